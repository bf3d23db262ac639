// Stand-in for android.print.PrintManager, which does nothing under Robolectric: print runs the
// adapter it is given in Android's order, onStart, onLayout, onWrite into a temporary file, onFinish.
package org.caldario.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
  @Implementation
  protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    PrintAttributes page = attributes != null ? attributes : new PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setResolution(new PrintAttributes.Resolution("stub", "stub", 300, 300))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
    CancellationSignal cancel = new CancellationSignal();
    // Runs the adapter synchronously on the caller's thread with no print dialog, unlike Android,
    // which drives the adapter from the system print UI.
    adapter.onStart();
    adapter.onLayout(null, page, cancel, new PrintDocumentAdapter.LayoutResultCallback() {
      @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        write(name, adapter, cancel);
      }
      @Override public void onLayoutFailed(CharSequence error) {
        adapter.onFinish();
      }
    }, new Bundle());
    // Gives null, whereas PrintManager.print returns a PrintJob.
    return null;
  }

  private static void write(String name, PrintDocumentAdapter adapter, CancellationSignal cancel) {
    ParcelFileDescriptor output;
    try {
      File spool = File.createTempFile(name, ".pdf");
      spool.deleteOnExit();
      output = ParcelFileDescriptor.open(spool,
          ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
    } catch (IOException e) {
      adapter.onFinish();
      return;
    }
    adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, output, cancel, new PrintDocumentAdapter.WriteResultCallback() {
      @Override public void onWriteFinished(PageRange[] pages) {
        finish();
      }
      @Override public void onWriteFailed(CharSequence error) {
        finish();
      }
      private void finish() {
        try {
          output.close();
        } catch (IOException ignored) {
        }
        adapter.onFinish();
      }
    });
  }
}
