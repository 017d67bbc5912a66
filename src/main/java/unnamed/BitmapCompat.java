/*
 * Static helpers that read the vertical and horizontal scroll axes of a motion event and mark a
 * bitmap as having alpha.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.MotionEvent;

public abstract class BitmapCompat {
    public static float getVerticalScroll(MotionEvent motionEvent) {
        return motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL);
    }

    public static void enableAlpha(Bitmap bitmap) {
        // Only the flag is set; the pixel data is left as it is.
        bitmap.setHasAlpha(true);
    }

    public static float getHorizontalScroll(MotionEvent motionEvent) {
        return motionEvent.getAxisValue(MotionEvent.AXIS_HSCROLL);
    }
}
