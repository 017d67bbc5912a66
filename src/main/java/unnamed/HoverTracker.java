/*
 * Records the pointer position and time from hover enter and move events, so a caller can ask
 * whether a hover happened within the last 500 ms. Any other event clears the position.
 */
package unnamed;

import android.graphics.Paint;
import android.view.MotionEvent;

public final class HoverTracker {
    /**
     * The value -1 means "no position". It is also the starting value of lastTime.
     */
    public float x = -1, y = -1;
    public long lastTime = -1;
    public final Paint paint = new Paint();

    public HoverTracker() {
        paint.setAntiAlias(true);
    }

    public final boolean isRecentlyHovered() {
        // A cleared coordinate makes this report false even when lastTime is recent.
        if (x == -1 || y == -1 || HoverTracker.this.lastTime == -1)
            return false;
        long diff = System.currentTimeMillis() - HoverTracker.this.lastTime;
        return diff < 500;
    }

    public final void onMotionEvent(MotionEvent event) {
        int mAction = event.getAction();
        if ((mAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_HOVER_ENTER) {
            x = event.getX();
            y = event.getY();
            lastTime = System.currentTimeMillis();
        } else if ((mAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_HOVER_MOVE) {
            x = event.getX();
            y = event.getY();
            lastTime = System.currentTimeMillis();
        } else if ((mAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_HOVER_EXIT) {
            // Exit leaves lastTime unchanged. Clearing x and y alone is enough to make
            // isRecentlyHovered return false.
            x = -1;
            y = -1;
        } else {
            x = -1;
            y = -1;
        }
    }

}
