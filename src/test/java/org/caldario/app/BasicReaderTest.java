/*
 * Tests ViewerActivity's fallback reader, which it shows after being told that the WebView's
 * renderer died. The fallback shows a two-page sample when there is no PDF, shows a shared PDF,
 * refuses a file that is not a PDF, and has buttons that pick a PDF or leave for the editor or the
 * translator. Views are found by a depth-first search of the content tree for a TextView with
 * matching text. Each wait goes through Host.waitFor, which idles the main looper until the
 * expected view or state appears or ten seconds pass.
 */
package org.caldario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BasicReaderTest {
  /** The WebView reports that its renderer died, and the activity puts up BasicReader. */
  static Host crash(Intent intent) {
    Host host = new Host(intent).ready();
    // The client must return true, which tells Android the app has handled the renderer's death;
    // with false, the system would end the app's process.
    assertTrue(host.shadow.getWebViewClient().onRenderProcessGone(host.web, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() {return true;}
      @Override public int rendererPriorityAtExit() {return 0;}
    }));
    return host;
  }

  static View find(Activity activity, String text) {
    // contentEquals compares the text as characters, so styled text also matches. The result is
    // null when no TextView in the tree has exactly this text.
    return find(activity.findViewById(android.R.id.content), view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
  }

  /** The first view, depth first, that matches. */
  static View find(View view, Predicate<View> match) {
    // The root itself is tested first. For a view that is not a ViewGroup, the loop condition
    // fails at once, so a leaf with no match gives null.
    if (match.test(view)) return view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), match);
      if (found != null) return found;
    }
    return null;
  }

  static void await(Activity activity, String text) {
    // Fails with an AssertionError from Host.waitFor if the text has not appeared within ten
    // seconds.
    Host.waitFor(() -> find(activity, text) != null);
  }

  /**
   * Builds a real one-page PDF in memory, so the renderer under test receives a document that
   * PDFBox can load.
   */
  static byte[] onePagePdf() throws Exception {
    try (PDDocument document = new PDDocument()) {
      document.addPage(new PDPage());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      document.save(bytes);
      return bytes.toByteArray();
    }
  }

  @Test public void withNoPdfTheSampleShowsPageByPage() {
    Host host = crash(new Intent(Intent.ACTION_MAIN));
    await(host.activity, "1 / 2");
    ImageView image = (ImageView) find(host.activity.findViewById(android.R.id.content), view -> view instanceof ImageView);
    // The test polls for the drawable instead of reading it at once, because the page bitmap
    // arrives only after the looper has been idled.
    Host.waitFor(() -> image.getDrawable() != null);
    Bitmap page = ((BitmapDrawable) image.getDrawable()).getBitmap();
    // A portrait page is taller than it is wide.
    assertTrue(page.getWidth() < page.getHeight());
    assertEquals("Página 1", image.getContentDescription().toString());
    // On the first of two pages, only the forward button is enabled; after one step, the forward
    // button is disabled on the last page.
    assertFalse(find(host.activity, "Anterior").isEnabled());
    assertTrue(find(host.activity, "Siguiente").isEnabled());
    find(host.activity, "Siguiente").performClick();
    await(host.activity, "2 / 2");
    Host.waitFor(() -> "Página 2".contentEquals(image.getContentDescription()));
    assertFalse(find(host.activity, "Siguiente").isEnabled());
  }

  @Test public void theLastSharedPdfShowsAndANonPdfIsRefused() throws Exception {
    Host host = crash(new Intent(Intent.ACTION_VIEW, ViewerActivityTest.content("uno.pdf", onePagePdf())));
    await(host.activity, "1 / 1");
    // The second file comes through onNewIntent on the same activity and replaces the one-page
    // PDF. Its bytes are not a PDF, so the reader shows its error text.
    host.controller.newIntent(new Intent(Intent.ACTION_VIEW,
        ViewerActivityTest.content("texto.pdf", "no es un PDF".getBytes(StandardCharsets.US_ASCII))));
    await(host.activity, "No se puede leer este PDF.");
  }

  @Test public void readerButtonsOpenAPdfAndLeaveForTheEditorOrTheTranslator() throws Exception {
    Host host = crash(new Intent(Intent.ACTION_MAIN));
    await(host.activity, "1 / 2");
    ShadowActivity shadow = shadowOf(host.activity);
    find(host.activity, "Abrir PDF").performClick();
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("application/pdf", picker.getType());
    Uri picked = ViewerActivityTest.content("elegido.pdf", onePagePdf());
    // The picked content URI goes back as the result data, exactly as a document picker would
    // return it.
    shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    await(host.activity, "1 / 1");

    find(host.activity, "Reabrir editor").performClick();
    // Reopening the editor destroys this activity. The recreated intent is ACTION_VIEW with the
    // picked URI, so the editor reopens that document.
    Host.waitFor(host.activity::isDestroyed);
    Intent editor = host.activity.getIntent();
    assertEquals(Intent.ACTION_VIEW, editor.getAction());
    assertEquals(picked, editor.getData());
    // A fresh activity built from that intent loads the editor's entry page.
    assertEquals(ViewerActivityTest.ENTRY, new Host(editor).shadow.getLastLoadedUrl());

    // A second activity is crashed as well, so the translator button can be tested from a fresh
    // reader.
    Host other = crash(new Intent(Intent.ACTION_MAIN));
    find(other.activity, "Traductor sin conexión").performClick();
    Host.waitFor(other.activity::isDestroyed);
    assertEquals(ViewerActivityTest.LIGHT, other.activity.getIntent().getAction());
  }
}
