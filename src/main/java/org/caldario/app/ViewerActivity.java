/*
 * Hosts a single-page web app in a WebView, served from the appassets origin out of the APK
 * assets, and bridges it to Android for opening, saving and printing documents. Content URIs from
 * VIEW or SEND intents are registered under random tokens in inbox and announced over a
 * WebMessagePort that is set up once the entry page loads; the page then fetches each one from
 * /incoming/<token>. Saving needs a fixed order: a "save" message opens the create-document
 * picker, onActivityResult opens output on the files executor, data-URL or "chunk" messages append
 * to it, and "finish" or "abort" closes it. If the render process dies, the WebView is dropped and
 * BasicReader takes over with the last PDF.
 */
package org.caldario.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewerActivity extends Activity {
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final String ENTRY = ORIGIN + "/index.html";
    private static final String DATA_PREFIX = "data:application/octet-stream;base64,";
    /**
     * Caps the base64 body of one data-URL message at 262144 characters; since every 4 characters
     * decode to at most 3 bytes, one message writes at most 196608 bytes.
     */
    private static final int MAX_BASE64 = 256 * 1024;
    /**
     * Request codes told apart in onActivityResult: the WebView file chooser, the save destination
     * picker, and the picker launched from BasicReader.
     */
    private static final int OPEN = 10;
    private static final int SAVE = 11;
    private static final int BASIC_OPEN = 12;
    /**
     * Launch action that selects the light page instead of the entry page, both in onCreate and
     * when onNewIntent compares modes.
     */
    private static final String LIGHT = "org.caldario.app.TRADUCIR";
    /**
     * A single thread runs the decode, write and close tasks in the order they were queued, so
     * chunks reach the file in sequence; output is only assigned or closed from tasks on this
     * executor.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor();
    /**
     * Maps a one-time token to a content URI; it is filled on the executor and drained in
     * shouldInterceptRequest, which WebView calls off the UI thread, hence the concurrent map.
     */
    private final Map<String, Uri> inbox = new ConcurrentHashMap<>();
    /**
     * URIs that arrived before the message port existed; onPageFinished sends and clears them.
     */
    private final List<Uri> pending = new ArrayList<>();
    private WebView web;
    private WebMessagePort port;
    private OutputStream output;
    private ValueCallback<Uri[]> chooser;
    private Uri lastPdf;
    /**
     * selectingSave is true from launching the create-document picker until its result arrives, so
     * only one save destination request is open at a time.
     */
    private boolean light, selectingSave;
    private BasicReader basic;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        light = LIGHT.equals(getIntent().getAction());
        web = new WebView(this);
        // Los insets son propiedad exclusiva de la activity: toda la WebView
        // se desplaza fuera de la barra del sistema; ninguna barra oculta
        // herramientas ni se superpone con el lienzo.
        web.setOnApplyWindowInsetsListener((v, insets) -> {
            // Pads the WebView by the system bar sizes, e.g. a 24px status bar and 48px navigation
            // bar give top padding 24 and bottom padding 48.
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // Consuming the insets stops them from reaching views inside the WebView a second
            // time.
            return insets.consumeSystemWindowInsets();
        });
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(0xff243b34);
        setContentView(web);
        WebSettings ajustes = web.getSettings();
        ajustes.setJavaScriptEnabled(true);
        ajustes.setAllowFileAccess(false);
        ajustes.setAllowContentAccess(true);
        ajustes.setDomStorageEnabled(true);
        ajustes.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest peticion) {
                Uri url = peticion.getUrl();
                if (!ORIGIN.equals(url.getScheme() + "://" + url.getAuthority()) || !"GET".equals(peticion.getMethod()))
                    return missing();
                try {
                    if ((ORIGIN + "/ligero.html").equals(url.toString()))
                        return new WebResourceResponse("text/html", "utf-8", getAssets().open("ligero.html"));
                    if (ENTRY.equals(url.toString()))
                        return new WebResourceResponse("text/html", "utf-8", getAssets().open("index.html"));
                    // Every other path must match one of the fixed lists below, each mapped to its
                    // asset with a set MIME type.
                    List<String> partes = url.getPathSegments();
                    if (partes.size() == 2 && "catalogos".equals(partes.get(0))
                            && Arrays.asList("en.json", "fr.json", "de.json").contains(partes.get(1)))
                        return new WebResourceResponse("application/json", "utf-8", getAssets().open("catalogos/" + partes.get(1)));
                    if (partes.size() == 2 && "idiomas".equals(partes.get(0))
                            && Arrays.asList("motor.js", "translator-worker.js", "bergamot-translator-worker.js", "bergamot-translator-worker.wasm").contains(partes.get(1)))
                        return new WebResourceResponse(partes.get(1).endsWith(".wasm") ? "application/wasm" : "text/javascript", null, getAssets().open("idiomas/" + partes.get(1)));
                    if (partes.size() == 1 && Arrays.asList(
                            "ligero.js", "idiomas-ui.js", "editor.js", "worker.js", "ocrWorker.js", "qpdfWorker.js", "scriptsWorker.js").contains(partes.get(0)))
                        return new WebResourceResponse("text/javascript", "utf-8", getAssets().open(partes.get(0)));
                    // A bin name may hold only letters, digits, underscore, dot and hyphen and may
                    // not start with a dot, so ".config" or "a b" fall through to the 404.
                    if (partes.size() == 2 && "bin".equals(partes.get(0)) && partes.get(1).matches("[A-Za-z0-9_.-]+") && !partes.get(1).startsWith("."))
                        return new WebResourceResponse("application/octet-stream", null, getAssets().open("bin/" + partes.get(1)));
                    if (partes.size() == 2 && "incoming".equals(partes.get(0))) {
                        // remove makes each token single-use: a second fetch of the same
                        // /incoming/<token> finds nothing and gets the 404.
                        Uri pdf = inbox.remove(url.getLastPathSegment());
                        if (pdf != null) {
                            InputStream entrada = getContentResolver().openInputStream(pdf);
                            if (entrada != null)
                                return new WebResourceResponse("application/pdf", null, entrada);
                        }
                    }
                } catch (IOException | SecurityException ignorado) {
                    // Rutas y resguardos rechazados comparten el mismo 404.
                }
                return missing();
            }

            // Always returns true, so the WebView itself never leaves the loaded page; only
            // user-initiated main-frame http, https or mailto links are handed to the system.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest peticion) {
                Uri destino = peticion.getUrl();
                if (peticion.isForMainFrame() && peticion.hasGesture() && (
                    "https".equals(destino.getScheme()) || "http".equals(destino.getScheme()) || "mailto".equals(destino.getScheme()))) {
                    try {
                        // Enlaces de aviso y acciones dirigidos hacia afuera
                        // se entregan al sistema; el módulo jamás navega.
                        startActivity(new Intent(Intent.ACTION_VIEW, destino));
                    } catch (ActivityNotFoundException ignorado) {
                        // Sin app responsable, el módulo no navega.
                    }
                }
                return true;
            }

            // Returning true tells WebView the crash is handled so the app is not killed; the
            // port, chooser callback, save state and stream are released before the view is
            // destroyed.
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detalle) {
                if (port != null) {port.close(); port = null;}
                if (chooser != null) {chooser.onReceiveValue(null); chooser = null;}
                selectingSave = false;
                // The close is queued on the executor so it runs after any write already queued.
                files.execute(() -> {try {closeOutput();} catch (IOException ignorado) {}});
                ((ViewGroup) v.getParent()).removeView(v);
                v.destroy();
                web = null;
                // BasicReader gets three callbacks: one opens a PDF picker answered under
                // BASIC_OPEN, one recreates the activity on the last PDF, one recreates it in
                // light mode.
                basic = new BasicReader(ViewerActivity.this,
                    () -> {Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf"); startActivityForResult(intent, BASIC_OPEN);},
                    () -> {
                        // After recreate, onCreate calls receive with this VIEW intent, which
                        // queues lastPdf in pending until the new page's port is ready.
                        setIntent(lastPdf == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, lastPdf));
                        recreate();
                    },
                    () -> {
                        setIntent(new Intent(LIGHT));
                        recreate();
                    });
                basic.open(lastPdf);
                return true;
            }

            @Override public void onPageFinished(WebView v, String url) {
                // Only the entry page gets a channel, and only once per port; the light page and
                // repeated finishes are skipped.
                if (!ENTRY.equals(url) || port != null) return;
                WebMessagePort[] p = web.createWebMessageChannel();
                port = p[0];
                port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {@Override public void onMessage(WebMessagePort p, WebMessage m) {command(m.getData());}});
                // Java keeps p[0] and transfers p[1] to the page, restricted to ORIGIN as target.
                web.postWebMessage(new WebMessage("taller-port", new WebMessagePort[] {p[1]}), Uri.parse(ORIGIN));
                for (Uri pdf : pending) sendFile(pdf);
                pending.clear();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // While a chooser result is still pending, a new request is answered with null at
                // once.
                if (chooser != null) {callback.onReceiveValue(null); return true;}
                chooser = callback;
                Intent seleccion = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
                Set<String> tipos = new LinkedHashSet<>();
                for (String accepted : params.getAcceptTypes()) for (String item : accepted.split(",")) {
                    String tipo = item.trim();
                    if (tipo.startsWith(".")) tipo = MimeTypeMap.getSingleton().getMimeTypeFromExtension(tipo.substring(1));
                    if (tipo != null && tipo.contains("/")) tipos.add(tipo);
                }
                seleccion.setType(tipos.size() == 1 ? tipos.iterator().next() : "*/*");
                if (tipos.size() > 1) seleccion.putExtra(Intent.EXTRA_MIME_TYPES, tipos.toArray(new String[0]));
                seleccion.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {startActivityForResult(seleccion, OPEN);}
                catch (RuntimeException sinSelectores) {chooser = null; callback.onReceiveValue(null);}
                return true;
            }
        });
        // Runs before the page loads, so with port still null any document URI goes to pending.
        receive(getIntent());
        web.loadUrl(light ? ORIGIN + "/ligero.html" : ENTRY);
    }

    /**
     * Every rejected request gets the same 404 with an empty body.
     */
    private static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A change between light and normal mode rebuilds the activity; otherwise the new document
        // is routed into the current page.
        if (light != LIGHT.equals(intent.getAction())) recreate();
        else receive(intent);
    }

    private void receive(Intent intent) {
        // Takes the URI from VIEW data or from a SEND stream extra; anything that is not a content
        // URI is ignored.
        Uri pdf = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Parcelable temporal = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (temporal instanceof Uri) pdf = (Uri) temporal;
        }
        if (pdf == null || !"content".equals(pdf.getScheme())) return;
        // Routes by state: to BasicReader after a render crash, to pending before the port exists,
        // otherwise straight to the page.
        lastPdf = pdf; if (basic != null) basic.open(pdf); else if (port == null) {pending.add(pdf); return;} else sendFile(pdf);
    }

    private void sendFile(Uri pdf) {
        files.execute(() -> {
            // Fallback name when the provider has no display name or the query fails.
            String nombre = "Documento.pdf";
            try (Cursor cursor = getContentResolver().query(pdf, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) nombre = cursor.getString(0);
            } catch (RuntimeException ignorado) {}
            // El token identifica en la URL la lectura aún no consumida.
            String token = UUID.randomUUID().toString();
            inbox.put(token, pdf);
            // The page receives {"type":"open","token":...,"name":...} and fetches
            // ORIGIN/incoming/<token> to read the file.
            post(message("type", "open", "token", token, "name", nombre));
        });
    }

    /**
     * Arguments alternate key and value, e.g. message("ok", true) gives {"ok":true}; keys must be
     * Strings.
     */
    private static JSONObject message(Object... parejas) {
        JSONObject resultado = new JSONObject();
        try {
            for (int i = 0; i < parejas.length; i += 2) resultado.put((String) parejas[i], parejas[i + 1]);
        } catch (JSONException imposible) {throw new IllegalArgumentException(imposible);}
        return resultado;
    }

    private void post(JSONObject mensaje) {
        runOnUiThread(() -> {
            // The port is read on the UI thread; replies posted after the port was closed are
            // silently dropped.
            if (port != null) port.postMessage(new WebMessage(mensaje.toString()));
        });
    }

    private void closeOutput() throws IOException {
        // The field is cleared before close, so even if close throws, no closed stream stays in
        // output.
        OutputStream temporal = output; output = null; if (temporal != null) temporal.close();
    }

    private void command(String raw) {
        // Data-URL messages skip JSON parsing and go straight to the open stream.
        if (raw != null && raw.startsWith(DATA_PREFIX)) {
            // La decodificación y la escritura corren en el hilo de archivos,
            // no en el de puertos del WebView.
            files.execute(() -> {
                try {
                    int cuerpo = raw.length() - DATA_PREFIX.length();
                    // Rejects the chunk when no stream is open or the body is empty, over the cap,
                    // or not a multiple of 4; e.g. a 10-character body fails.
                    if (output == null || cuerpo <= 0 || cuerpo > MAX_BASE64 || (cuerpo % 4) != 0)
                        throw new IOException();
                    byte[] ascii = raw.getBytes(StandardCharsets.US_ASCII);
                    // Decodes in place from the prefix offset instead of copying the substring.
                    output.write(Base64.decode(ascii, DATA_PREFIX.length(), cuerpo, Base64.NO_WRAP));
                    post(message("ok", true));
                } catch (IOException | IllegalArgumentException fragmentoInvalido) {
                    // Any failure closes the stream, so later chunks fail too until a new save
                    // opens one.
                    try {closeOutput();} catch (IOException ignorado) {}
                    post(message("error", "Android no pudo completar la escritura."));
                }
            });
            return;
        }
        try {
            JSONObject mensaje = new JSONObject(raw);
            String type = mensaje.getString("type");
            if ("print".equals(type)) {
                printDocument();
                return;
            }
            if ("save".equals(type)) {
                if (selectingSave) {post(message("error", "Ya hay un guardado en curso.")); return;}
                // getName keeps only the last path element, e.g. "a/b/report.pdf" becomes
                // "report.pdf".
                String nombre = new File(mensaje.getString("name")).getName();
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mensaje.getString("mime")).putExtra(Intent.EXTRA_TITLE, nombre);
                // Set before launching so a second "save" arriving meanwhile is refused.
                selectingSave = true;
                try {startActivityForResult(intent, SAVE);}
                catch (RuntimeException sinDestino) {
                    selectingSave = false;
                    post(message("error", "No se pudo abrir el selector de destino."));
                }
                return;
            }
            // Queued behind any data-URL writes, so "finish" closes only after earlier chunks are
            // written.
            files.execute(() -> {
                try {
                    if ("chunk".equals(type) && output != null) output.write(Base64.decode(mensaje.getString("data"), Base64.DEFAULT));
                    else if ("finish".equals(type) && output != null || "abort".equals(type)) closeOutput();
                    else throw new IOException();
                    post(message("ok", true));
                } catch (Exception fragmentoInvalido) {
                    try {closeOutput();} catch (IOException ignorado) {}
                    post(message("error", "Android no pudo completar la escritura."));
                }
            });
        } catch (JSONException mensajeInvalido) {
            post(message("error", "Operación de archivo no válida."));
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Only acted on while the fallback reader exists.
        if (code == BASIC_OPEN && basic != null && result == RESULT_OK && data != null && data.getData() != null) {
            lastPdf = data.getData(); basic.open(lastPdf); return;
        }
        if (code == OPEN && chooser != null) {
            ValueCallback<Uri[]> devolucion = chooser; chooser = null;
            List<Uri> pdfs = new ArrayList<>();
            if (result == RESULT_OK && data != null) {
                ClipData lote = data.getClipData();
                // A multi-selection arrives as ClipData, a single pick as getData.
                if (lote != null) {for (int i = 0; i < lote.getItemCount(); i++) pdfs.add(lote.getItemAt(i).getUri());}
                else if (data.getData() != null) pdfs.add(data.getData());
            }
            pdfs.removeIf(item -> item == null || !"content".equals(item.getScheme()));
            // lastPdf changes only when exactly one PDF was chosen, so that file is the one
            // reopened after a render crash.
            if (pdfs.size() == 1 && "application/pdf".equals(getContentResolver().getType(pdfs.get(0)))) lastPdf = pdfs.get(0);
            // An empty selection is reported as null, which the page treats as a cancelled
            // chooser.
            devolucion.onReceiveValue(pdfs.isEmpty() ? null : pdfs.toArray(new Uri[0]));
            return;
        }
        // A SAVE result with no save in progress, e.g. after a render crash, is ignored.
        if (code != SAVE || !selectingSave) return;
        selectingSave = false;
        if (result != RESULT_OK || data == null || data.getData() == null) {post(message("ok", false)); return;}
        Uri destino = data.getData();
        files.execute(() -> {
            try {
                // Any earlier stream is closed first; mode "wt" truncates an existing file.
                closeOutput();
                OutputStream salida = getContentResolver().openOutputStream(destino, "wt");
                if (salida == null) throw new IOException();
                output = new BufferedOutputStream(salida);
                // Tells the page to send its bytes as data-URL messages.
                post(message("ok", true, "chunks", "data-url"));
            } catch (Exception destinoImposible) {
                post(message("error", "No se puede escribir en el destino elegido."));
            }
        });
    }

    private void printDocument() {
        PrintManager impresion = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // The system adapter is wrapped so onFinish can tell the page that printing ended.
        PrintDocumentAdapter contenido = web.createPrintDocumentAdapter("VentoPDF");
        try {
            impresion.print("VentoPDF", new PrintDocumentAdapter() {
                @Override public void onStart() {contenido.onStart();}
                @Override public void onLayout(PrintAttributes antes, PrintAttributes despues, CancellationSignal cancel, LayoutResultCallback callback, Bundle metadata) {contenido.onLayout(antes, despues, cancel, callback, metadata);}
                @Override public void onWrite(PageRange[] paginas, ParcelFileDescriptor destino, CancellationSignal cancel, WriteResultCallback callback) {contenido.onWrite(paginas, destino, cancel, callback);}
                @Override public void onFinish() {
                    contenido.onFinish();
                    post(message("type", "printed"));
                }
            }, null);
        } catch (RuntimeException noSeImprime) {
            // The page is told printing ended even on failure, so it does not wait.
            post(message("type", "printed"));
            Toast.makeText(this, "No se pudo abrir la impresión.", Toast.LENGTH_LONG).show();
        }
    }

    @Override public void onBackPressed() {
        // After a render crash there is no page to ask, so back just closes.
        if (web == null) { finish(); return; }
        // evaluateJavascript returns the result JSON-encoded, hence the quoted strings; "confirm"
        // asks first, "stay" does nothing, any other result including 'exit' finishes.
        web.evaluateJavascript("window.tallerVolver ? tallerVolver() : 'exit'", resultado -> {
            if ("\"confirm\"".equals(resultado)) new AlertDialog.Builder(this)
                .setMessage("¿Salir y descartar los cambios sin guardar?")
                .setNegativeButton("Seguir editando", null)
                .setPositiveButton("Descartar y salir", (d, w) -> finish()).show();
            else if (!"\"stay\"".equals(resultado)) finish();
        });
    }

    @Override public void onDestroy() {
        if (port != null) {port.close(); port = null;}
        if (chooser != null) {chooser.onReceiveValue(null); chooser = null;}
        // The close is queued before shutdown, which still runs tasks already queued.
        files.execute(() -> {try {closeOutput();} catch (IOException ignorado) {}});
        files.shutdown();
        if (web != null) web.destroy();
        if (basic != null) basic.close();
        super.onDestroy();
    }
}
