/*
 * Builds a one-column reading screen in code and shows a PDF one page at a time. open copies the
 * source, either a content URI or the bundled sample asset when the URI is null, into a cache file
 * on a single background executor, opens a PdfRenderer on it, then shows page 0 on the UI thread.
 * show renders the chosen page into a bitmap on the same executor and posts it back to the screen.
 * Every open, show and close bumps the shared revision counter, and any task whose token no longer
 * matches drops its result.
 */
package org.caldario.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small fallback reader shown after Android has closed the editor. It renders one page at a time
 * on a background thread so the UI thread is not blocked while a PDF is copied or drawn.
 */
final class BasicReader implements Closeable {
  /**
   * One worker thread runs the open, render and dispose tasks in order, so pdf and copy are never
   * touched by two tasks at once.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final Activity activity;
  private final ImageView image;
  private final TextView status;
  private final Button prev;
  private final Button next;
  /**
   * Volatile so executor tasks see the latest value when they compare it against the token they
   * captured.
   */
  private volatile int revision;
  /**
   * pdf and copy are read and written only inside executor tasks, while page and count are changed
   * only in UI-thread code.
   */
  private PdfRenderer pdf;
  private File copy;
  private int page;
  private int count;

  BasicReader(Activity activity, Runnable openDocument, Runnable reopenEditor, Runnable offlineTranslator) {
    this.activity = activity;
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setFitsSystemWindows(true);

    TextView title = new TextView(activity);
    title.setText("VentoPDF · Lectura básica");
    title.setTextSize(21);
    title.setPadding(16, 12, 16, 6);
    root.addView(title);

    TextView message = new TextView(activity);
    message.setPadding(16, 0, 16, 8);
    message.setText("Android ha cerrado el editor. Puedes seguir leyendo. Los cambios sin guardar pueden haberse perdido.");
    root.addView(message);

    LinearLayout actions = new LinearLayout(activity);
    root.addView(actions);
    button(actions, "Abrir PDF", openDocument);
    button(actions, "Reabrir editor", reopenEditor);
    button(root, "Traductor sin conexión", offlineTranslator);

    image = new ImageView(activity);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setBackgroundColor(0xFFDFDFDA);
    // The width fills the row, and height 0 with weight 1 lets the page image take all the leftover
    // vertical space.
    root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

    LinearLayout pages = new LinearLayout(activity);
    pages.setGravity(Gravity.CENTER);
    root.addView(pages);
    prev = button(pages, "Anterior", () -> show(page - 1));
    status = new TextView(activity);
    pages.addView(status);
    next = button(pages, "Siguiente", () -> show(page + 1));
    // Both stay disabled until a document loads and show sets them from the page position.
    prev.setEnabled(false);
    next.setEnabled(false);
    activity.setContentView(root);
  }

  /**
   * The button is returned so the caller can enable or disable it later.
   */
  private Button button(LinearLayout parent, String text, Runnable action) {
    Button button = new Button(activity);
    button.setText(text);
    button.setAllCaps(false);
    button.setOnClickListener(view -> action.run());
    parent.addView(button);
    return button;
  }

  void open(Uri source) {
    // Taking a new token also cancels any page render still queued from the previous document.
    int token = ++revision;
    status.setText("Abriendo PDF…");
    prev.setEnabled(false);
    next.setEnabled(false);
    io.execute(() -> {
      try {
        // Runs on the executor after earlier tasks, so the old renderer is closed and its temp
        // file deleted before the new copy is made.
        disposeDocument();
        copy = File.createTempFile("taller-lectura-", ".pdf", activity.getCacheDir());
        try (InputStream input = source == null ? activity.getAssets().open("muestra.pdf")
                : activity.getContentResolver().openInputStream(source);
             FileOutputStream output = new FileOutputStream(copy)) {
          // openInputStream can return null, which is treated as an unreadable PDF.
          if (input == null) throw new IOException();
          byte[] buffer = new byte[64 * 1024];
          int read;
          while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        // PdfRenderer needs a seekable file descriptor, which is why the stream is copied to a
        // file first.
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
          pdf = new PdfRenderer(descriptor);
        } catch (Exception e) {
          descriptor.close();
          throw e;
        }
        int loaded = pdf.getPageCount();
        activity.runOnUiThread(() -> {
          // A newer request has replaced this one; discard completed work instead of touching the UI.
          if (token != revision) return;
          count = loaded;
          show(0);
        });
      } catch (Exception e) {
        activity.runOnUiThread(() -> {
          if (token != revision) return;
          // With count at 0, show rejects every target, so the paging buttons do nothing.
          count = 0;
          image.setImageDrawable(null);
          status.setText("No se puede leer este PDF.");
        });
      }
    });
  }

  private void show(int target) {
    // This also covers the case where no document has loaded, because count is then 0.
    if (target < 0 || target >= count) return;
    page = target;
    prev.setEnabled(page > 0);
    next.setEnabled(page + 1 < count);
    status.setText((page + 1) + " / " + count);
    // If the user clicks quickly, only the last requested page ends up drawn.
    final int token = ++revision;
    final int pageIndex = page;
    // The width is clamped to 600–1800 pixels, so a 1080-pixel screen gives 1080 and a 400-pixel
    // screen gives 600.
    final int maxWidth = Math.max(600, Math.min(1800, activity.getResources().getDisplayMetrics().widthPixels));
    io.execute(() -> {
      // pdf is null when open failed or the reader was closed.
      if (token != revision || pdf == null) return;
      try (PdfRenderer.Page drawn = pdf.openPage(pageIndex)) {
        // The smaller scale is used, so the image fits the width and is never taller than 2400
        // pixels; for example, a 612×792 page at 1080 gives about 1.765, which makes a bitmap of
        // 1080×1397.
        double scale = Math.min(maxWidth / (double) drawn.getWidth(), 2400.0 / drawn.getHeight());
        // At least 1 pixel per side keeps createBitmap from being given a zero size.
        Bitmap bitmap = Bitmap.createBitmap(
            Math.max(1, (int) (drawn.getWidth() * scale)),
            Math.max(1, (int) (drawn.getHeight() * scale)),
            Bitmap.Config.ARGB_8888);
        // The page is drawn over the existing pixels, so the bitmap starts white instead of
        // transparent.
        bitmap.eraseColor(Color.WHITE);
        drawn.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        activity.runOnUiThread(() -> {
          if (token == revision) {
            image.setImageBitmap(bitmap);
            image.setContentDescription("Página " + (pageIndex + 1));
          } else {
            // A stale bitmap is freed right away instead of waiting for garbage collection.
            bitmap.recycle();
          }
        });
      } catch (Exception e) {
        activity.runOnUiThread(() -> {
          if (token == revision) status.setText("Error al mostrar la página.");
        });
      }
    });
  }

  private void disposeDocument() {
    if (pdf != null) { pdf.close(); pdf = null; }
    if (copy != null) { copy.delete(); copy = null; }
  }

  @Override
  public void close() {
    // Invalidates every pending render and UI callback.
    revision++;
    // Disposal is queued before shutdown, so it runs after the tasks already waiting, and no new
    // tasks are accepted after that.
    io.execute(this::disposeDocument);
    io.shutdown();
  }
}
