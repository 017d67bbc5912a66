package unnamed;

import android.content.res.Resources;

import com.zalverio.FP_sDraw.R;

/**
 * Loads the resize icon at the given size, then refreshes the manager so it appears.
 */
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
      DrawManager manager = owner.manager;
      try {
         Resources resources = manager.context.getResources();
         // Fractional sizes are truncated to whole pixels.
         int pixels = (int)size;
         owner.resizeIcon = Utils.loadScaledBitmap(resources, R.drawable.ic_resize, pixels, pixels);
         manager.refresh();
      } catch (Exception e) {
         ErrorLog.report(e);
      }
   }
}
