/*
 * Tests the WebView side of ViewerActivity through Host, which plays the page. The tests cover the
 * URL loaded, the messages exchanged over the channel (open, save in data-URL chunks, print,
 * errors), the requests the WebViewClient serves or refuses, the file chooser, back handling,
 * links, and switching to and from the LIGHT action. Shared files reach the activity as content
 * URIs that content() registers on Robolectric's resolver. Message assertions wait for a running
 * total of messages on the page's port, so await(n) means the n-th message overall since the
 * activity started.
 */
package org.caldario.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
  static final String ORIGIN = "https://appassets.androidplatform.net";
  static final String ENTRY = ORIGIN + "/index.html";
  static final String LIGHT = "org.caldario.app.TRADUCIR";
  /**
   * Prefix of each save chunk the page posts. The base64 text after it is decoded and appended to
   * the chosen destination.
   */
  static final String DATA = "data:application/octet-stream;base64,";

  /**
   * Registers the bytes under a content URI on the application's resolver, the way another app
   * sharing a file would provide them, and returns that URI.
   */
  static Uri content(String name, byte[] bytes) {
    Uri uri = Uri.parse("content://org.caldario.prueba/" + name);
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
    return uri;
  }

  @Test public void launcherStartsTheEditorFromAssets() throws Exception {
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("org.caldario.app");
    Host host = new Host(launcher);
    // The launcher intent loads the entry page, which is served from the app's assets.
    assertEquals(ENTRY, host.shadow.getLastLoadedUrl());
    WebResourceResponse page = host.get(ENTRY);
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("editor.js"));
  }

  @Test public void sharedPdfWaitsForThePageAndIsServedOnce() throws Exception {
    byte[] pdf = "%PDF-1.4 compartido".getBytes(StandardCharsets.US_ASCII);
    Host host = new Host(new Intent(Intent.ACTION_VIEW, content("compartido.pdf", pdf)));
    // Before the page reports that it has loaded, there is no channel yet, so the shared file must
    // wait. The open message is the first thing sent after ready().
    assertNull(host.page());
    JSONObject open = new JSONObject(host.ready().await(1));
    assertEquals("open", open.getString("type"));
    // The page receives a fixed name, not the shared file's own name.
    assertEquals("Documento.pdf", open.getString("name"));
    WebResourceResponse served = host.get(ORIGIN + "/incoming/" + open.getString("token"));
    assertEquals("application/pdf", served.getMimeType());
    assertArrayEquals(pdf, served.getData().readAllBytes());
    // A token is served only once. Asking for it again gives 404.
    assertEquals(404, host.get(ORIGIN + "/incoming/" + open.getString("token")).getStatusCode());
  }

  @Test public void fileUrisAreIgnoredAndASentStreamReachesTheOpenPage() throws Exception {
    // Had the file:// URI been taken, the page would get it first: the file thread keeps order.
    Host host = new Host(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/otro.pdf"))).ready();
    Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, content("enviado.pdf", new byte[] {1, 2, 3}));
    // ACTION_SEND carries its file in EXTRA_STREAM, not in the data URI, and arrives through
    // onNewIntent without recreating the activity.
    host.controller.newIntent(send);
    JSONObject open = new JSONObject(host.await(1));
    assertFalse(host.activity.isDestroyed());
    assertEquals("open", open.getString("type"));
    assertArrayEquals(new byte[] {1, 2, 3}, host.get(ORIGIN + "/incoming/" + open.getString("token")).getData().readAllBytes());
    assertEquals(1, host.page().getReceivedMessages().size());
  }

  @Test public void onlyAllowlistedGetsOfTheOriginAreServed() throws Exception {
    Host host = new Host(new Intent(Intent.ACTION_MAIN));
    // Each allowlisted path must come back with its MIME type and a non-empty body.
    String[][] served = {{"/index.html", "text/html"}, {"/editor.js", "text/javascript"}, {"/ligero.html", "text/html"},
        {"/ligero.js", "text/javascript"}, {"/catalogos/de.json", "application/json"}};
    for (String[] file : served) {
      WebResourceResponse answer = host.get(ORIGIN + file[0]);
      assertEquals(file[0], file[1], answer.getMimeType());
      assertTrue(file[0], answer.getData().readAllBytes().length > 0);
    }
    // The refused requests are a non-GET method, another host, a hidden path, a catalogue and a
    // script that are not on the list, and an unknown token.
    String[][] refused = {{"POST", ORIGIN + "/index.html"}, {"GET", "https://example.org/index.html"},
        {"GET", ORIGIN + "/bin/.oculto"}, {"GET", ORIGIN + "/catalogos/es.json"}, {"GET", ORIGIN + "/worker.js"},
        {"GET", ORIGIN + "/incoming/desconocido"}};
    for (String[] request : refused) {
      WebResourceResponse answer = host.fetch(request[0], request[1]);
      assertEquals(request[1], 404, answer.getStatusCode());
      // A refusal is a 404 with an empty body, not a null response, so the WebView does not fall
      // back to the network.
      assertEquals(0, answer.getData().readAllBytes().length);
    }
  }

  static WebChromeClient.FileChooserParams chooserFor(String accept, int mode) {
    // Only the mode and the accept types are filled in. createIntent gives null, so the picker
    // checked below comes from these two values.
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() {return mode;}
      @Override public String[] getAcceptTypes() {return new String[] {accept};}
      @Override public boolean isCaptureEnabled() {return false;}
      @Override public CharSequence getTitle() {return null;}
      @Override public String getFilenameHint() {return null;}
      @Override public Intent createIntent() {return null;}
    };
  }

  @Test public void fileChooserAsksForTheAcceptedTypesAndReturnsContentUris() {
    Host host = new Host(new Intent(Intent.ACTION_MAIN)).ready();
    List<Uri[]> first = new ArrayList<>();
    List<Uri[]> second = new ArrayList<>();
    WebChromeClient chrome = host.shadow.getWebChromeClient();
    chrome.onShowFileChooser(host.web, first::add, chooserFor("application/pdf, image/png", WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
    ShadowActivity shadow = shadowOf(host.activity);
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("*/*", picker.getType());
    assertArrayEquals(new String[] {"application/pdf", "image/png"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

    // A second chooser opened while the first is still pending is answered at once with null, so
    // the page is not left waiting.
    chrome.onShowFileChooser(host.web, second::add, chooserFor("application/pdf", WebChromeClient.FileChooserParams.MODE_OPEN));
    assertEquals(1, second.size());
    assertNull(second.get(0));

    ClipData picked = ClipData.newRawUri("", Uri.parse("content://org.caldario.prueba/a.pdf"));
    picked.addItem(new ClipData.Item(Uri.parse("file:///sdcard/b.pdf")));
    Intent result = new Intent();
    result.setClipData(picked);
    shadow.receiveResult(picker, Activity.RESULT_OK, result);
    // The first callback runs exactly once, with the filtered array.
    assertEquals(1, first.size());
    assertArrayEquals(new Uri[] {Uri.parse("content://org.caldario.prueba/a.pdf")}, first.get(0));
  }

  @Test public void savingWritesTheDataUrlChunksToThePickedDestination() throws Exception {
    Host host = new Host(new Intent(Intent.ACTION_MAIN)).ready();
    // The destination picker opens as soon as a save message arrives. A name containing folders is
    // reduced to its last segment for the suggested title.
    host.send("{\"type\":\"save\",\"name\":\"carpeta/sub/copia.pdf\",\"mime\":\"application/pdf\"}");
    Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("copia.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
    host.send("{\"type\":\"save\",\"name\":\"otra.pdf\",\"mime\":\"application/pdf\"}");
    // A second save while the first picker is still open is refused with an error message. This
    // error is message 1.
    assertEquals("Ya hay un guardado en curso.", new JSONObject(host.await(1)).getString("error"));

    Uri destination = Uri.parse("content://org.caldario.prueba/copia.pdf");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(host.activity.getContentResolver()).registerOutputStream(destination, written);
    shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(destination));
    // After a destination is chosen, message 2 confirms the save and asks the page to send the
    // bytes as data-URL chunks.
    JSONObject ready = new JSONObject(host.await(2));
    assertTrue(ready.getBoolean("ok"));
    assertEquals("data-url", ready.getString("chunks"));
    // Each chunk is acknowledged by a message of its own (messages 3 and 4). The finish message is
    // acknowledged by message 5.
    host.send(DATA + "aG9sYSwg");
    assertTrue(new JSONObject(host.await(3)).getBoolean("ok"));
    host.send(DATA + "bXVuZG8=");
    assertTrue(new JSONObject(host.await(4)).getBoolean("ok"));
    host.send("{\"type\":\"finish\"}");
    assertTrue(new JSONObject(host.await(5)).getBoolean("ok"));
    // The two chunks are written in the order they were sent, one after the other.
    assertEquals("hola, mundo", written.toString(StandardCharsets.US_ASCII));
  }

  @Test public void cancelledPickerSaysNoAndABadChunkClosesTheOutput() throws Exception {
    Host host = new Host(new Intent(Intent.ACTION_MAIN)).ready();
    ShadowActivity shadow = shadowOf(host.activity);
    host.send("{\"type\":\"save\",\"name\":\"a.pdf\",\"mime\":\"application/pdf\"}");
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    // A cancelled picker answers the save with ok false.
    assertFalse(new JSONObject(host.await(1)).getBoolean("ok"));

    Uri destination = Uri.parse("content://org.caldario.prueba/a.pdf");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(host.activity.getContentResolver()).registerOutputStream(destination, written);
    host.send("{\"type\":\"save\",\"name\":\"a.pdf\",\"mime\":\"application/pdf\"}");
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(destination));
    host.await(2);
    // A malformed chunk makes the write fail, and the output is then closed.
    host.send(DATA + "aG9");
    String failure = "Android no pudo completar la escritura.";
    assertEquals(failure, new JSONObject(host.await(3)).getString("error"));
    host.send(DATA + "aG9sYSwg");
    // A well-formed chunk sent afterwards still gets the same error, because the save is no longer
    // open.
    assertEquals(failure, new JSONObject(host.await(4)).getString("error"));
    // Nothing reaches the destination, not even the valid chunk.
    assertEquals(0, written.size());
  }

  @Test public void printingEndsInPrinted() throws Exception {
    // The two-second margin keeps a spool file from being missed when the filesystem rounds its
    // modification time down.
    long start = System.currentTimeMillis() - 2000;
    Host host = new Host(new Intent(Intent.ACTION_MAIN)).ready();
    host.send("{\"type\":\"print\"}");
    assertEquals("printed", new JSONObject(host.await(1)).getString("type"));
    // A successful print shows no toast; the page is told through the printed message instead.
    assertNull(ShadowToast.getLatestToast());
    File[] spooled = new File(System.getProperty("java.io.tmpdir"))
        .listFiles((folder, name) -> name.startsWith("VentoPDF") && new File(folder, name).lastModified() >= start && new File(folder, name).length() > 0);
    assertTrue(spooled.length > 0);
  }

  @Test public void backAsksThePage() {
    Host host = new Host(new Intent(Intent.ACTION_MAIN)).ready();
    host.activity.onBackPressed();
    // evaluateJavascript returns its value as JSON, so the page's answer arrives as a quoted
    // string.
    host.shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"stay\"");
    // An answer of stay leaves the activity open. Confirm shows a dialog, and only its positive
    // button finishes the activity.
    assertFalse(host.activity.isFinishing());
    host.activity.onBackPressed();
    host.shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"confirm\"");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertFalse(host.activity.isFinishing());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Host.waitFor(host.activity::isFinishing);

    Host other = new Host(new Intent(Intent.ACTION_MAIN)).ready();
    other.activity.onBackPressed();
    // An answer of exit finishes the activity at once, with no dialog.
    other.shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
    assertTrue(other.activity.isFinishing());
  }

  @Test public void userLinksGoToTheSystemAndTheWebViewNeverNavigates() {
    Host host = new Host(new Intent(Intent.ACTION_MAIN)).ready();
    ShadowActivity shadow = shadowOf(host.activity);
    String link = "https://example.org/ayuda";
    // Both calls return true, so the WebView itself never navigates. A link without a user gesture
    // opens nothing at all.
    assertTrue(host.shadow.getWebViewClient().shouldOverrideUrlLoading(host.web, Host.request(link, "GET", true, false)));
    assertNull(shadow.getNextStartedActivity());
    assertTrue(host.shadow.getWebViewClient().shouldOverrideUrlLoading(host.web, Host.request(link, "GET", true, true)));
    // A link clicked by the user is handed to the system as ACTION_VIEW.
    Intent view = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse(link), view.getData());
  }

  @Test public void traducirStartsLightModeAndSwitchingModeRecreatesWithTheNewIntent() {
    Host full = new Host(new Intent(Intent.ACTION_MAIN));
    full.controller.newIntent(new Intent(LIGHT));
    // A new intent that changes mode recreates the activity, and the recreated activity keeps the
    // new intent.
    Host.waitFor(full.activity::isDestroyed);
    Intent kept = full.activity.getIntent();
    assertEquals(LIGHT, kept.getAction());
    Host light = new Host(kept).ready();
    assertEquals(ORIGIN + "/ligero.html", light.shadow.getLastLoadedUrl());
    // The LIGHT page gets no message channel, even after it has loaded.
    assertNull(light.page());
    light.controller.newIntent(new Intent(Intent.ACTION_MAIN));
    // Going back to ACTION_MAIN recreates the activity in the same way.
    Host.waitFor(light.activity::isDestroyed);
    assertEquals(Intent.ACTION_MAIN, light.activity.getIntent().getAction());
  }
}
