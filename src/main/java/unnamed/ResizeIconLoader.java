/*
 * Decodes the resize icon at size × size pixels, with size truncated to an int, and stores it as
 * the owner's previewBitmap. It then asks the editor to redraw so the icon appears. A failure is
 * logged and leaves previewBitmap unchanged.
 */
package unnamed;

import android.content.res.Resources;

import com.zalverio.FP_sDraw.R;

public final class ResizeIconLoader implements Runnable {
   public final CanvasResizeProvider owner;
   public final float size;

   public ResizeIconLoader(CanvasResizeProvider owner, float size) {
      this.owner = owner;
      this.size = size;
   }

   @Override
   public final void run() {
      float size = this.size;
      CanvasResizeProvider owner = this.owner;
      DrawCore manager = owner.editor;
      try {
         Resources resources = manager.activity.getResources();
         int pixels = (int)size;
         owner.previewBitmap = Utils.decodeResource(resources, R.drawable.ic_resize, pixels, pixels);
         manager.invalidateView();
      } catch (Exception e) {
         Logger.error(e);
      }
   }
}
