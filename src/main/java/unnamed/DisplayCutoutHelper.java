/*
 * Sets the given window layout parameters so the window extends into display cutouts on the short
 * screen edges.
 */
package unnamed;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {
   public static void setShortEdgesCutout(WindowManager.LayoutParams params) {
      params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
   }
}
