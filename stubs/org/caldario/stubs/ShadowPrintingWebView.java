// Stand-in for WebView.createPrintDocumentAdapter, which gives null under Robolectric: Robolectric's
// ShadowWebView with a plain adapter for a one-page document, written by Apache PDFBox.
package org.caldario.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPrintingWebView extends ShadowWebView {
  @Implementation
  protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
    return new PrintDocumentAdapter() {
      @Override public void onLayout(PrintAttributes before, PrintAttributes after, CancellationSignal cancel,
          LayoutResultCallback callback, Bundle extras) {
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
      }

      @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
          WriteResultCallback callback) {
        // Always writes one blank PDFBox page and ignores the requested pages and the cancel
        // signal, whereas WebView's adapter prints the loaded page's content.
        try (PDDocument document = new PDDocument()) {
          document.addPage(new PDPage());
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          document.save(bytes);
          new FileOutputStream(destination.getFileDescriptor()).write(bytes.toByteArray());
          callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
        } catch (IOException e) {
          callback.onWriteFailed(e.getMessage());
        }
      }
    };
  }
}
