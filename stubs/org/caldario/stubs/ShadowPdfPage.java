// Stand-in for android.graphics.pdf.PdfRenderer.Page: sizes in points and drawing by Apache PDFBox,
// through the document that ShadowPdfRenderer opened.
package org.caldario.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
  private ShadowPdfRenderer owner;
  private int index;
  private PDRectangle box;

  @Implementation
  protected void __constructor__(PdfRenderer renderer, int index) {
    owner = Shadow.extract(renderer);
    this.index = index;
    box = owner.document.getPage(index).getCropBox();
  }

  @Implementation
  protected int getWidth() {
    return (int) box.getWidth();
  }

  @Implementation
  protected int getHeight() {
    return (int) box.getHeight();
  }

  /** Draws the whole page scaled to the bitmap's width. */
  @Implementation
  protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
    try {
      // Ignores the clip, the transform and the render mode, which the real Page.render applies.
      // Pixels beyond the rendered image are left untouched.
      BufferedImage image = owner.renderer.renderImage(index, bitmap.getWidth() / box.getWidth());
      int width = Math.min(bitmap.getWidth(), image.getWidth());
      int height = Math.min(bitmap.getHeight(), image.getHeight());
      int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Implementation
  protected void close() {}
}
