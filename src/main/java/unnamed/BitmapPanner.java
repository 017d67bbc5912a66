/*
 * Draws a lazily loaded bitmap that glides toward a target point. setTarget sets the target, and
 * on the first call it also places the bitmap there. Each drawAnimated frame eases the position by
 * an amount that depends on elapsed time, requests another frame until the bitmap snaps within 10
 * px, and starts a one-time background load when the bitmap is still missing.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

public final class BitmapPanner {
    public final GestureTool owner;
    /**
     * -1 marks an unset position, so setTarget jumps straight to its first target.
     */
    public float currentX;
    public float currentY;
    public final float offset;
    public final float origin;
    public float targetX;
    public float targetY;
    /**
     * 0 means no frame has been timed yet, so the next step uses an elapsed time of 0.
     */
    public long lastFrameTime;
    /**
     * Non-null once a load has started, so the load is launched at most once.
     */
    public Thread loaderThread;
    public Bitmap bitmap;
    public final Paint paint;
    public final int mode;

    public BitmapPanner(GestureTool owner, int drawableResId, float size) {
        this.owner = owner;
        this.currentX = -1.0f;
        this.currentY = -1.0f;
        this.targetX = 0.0f;
        this.targetY = 0.0f;
        this.lastFrameTime = 0L;
        this.loaderThread = null;
        this.bitmap = null;
        this.paint = new Paint();
        this.mode = drawableResId;
        this.offset = size;
        this.origin = size;
    }

    public final void drawAnimated(Canvas canvas) {
        DrawCore drawCore = this.owner.screen;
        if (this.currentX != this.targetX || this.currentY != this.targetY) {
            long now = SystemClock.uptimeMillis();
            long lastFrame = this.lastFrameTime;
            // Elapsed time is clamped to 0..50 ms so that a long pause cannot overshoot.
            long elapsed = lastFrame == 0 ? 0L : Math.min(50L, Math.max(0L, now - lastFrame));
            this.lastFrameTime = now;
            float targetX = this.targetX;
            float dx = targetX - this.currentX;
            float targetY = this.targetY;
            float dy = targetY - this.currentY;
            // Snap once within 10px, otherwise ease toward the target based on elapsed time.
            if ((dx * dx) + (dy * dy) <= 100.0f) {
                this.currentX = targetX;
                this.currentY = targetY;
                this.lastFrameTime = 0L;
                drawCore.view.invalidate();
            } else {
                // fraction = 1 - 0.8^(elapsed/10): 16 ms covers about 0.30 of the gap, the 50 ms
                // cap covers 1 - 0.8^5 ≈ 0.67, and 0 ms covers nothing, so movement starts on the
                // following frame.
                float fraction = 1.0f - ((float) Math.pow(0.8d, ((float) elapsed) / 10.0f));
                this.currentX += dx * fraction;
                this.currentY += dy * fraction;
                drawCore.view.invalidate();
            }
        }
        if (this.bitmap == null) {
            if (this.loaderThread == null) {
                this.loaderThread = new Thread(new LoadBitmapTask(this, 11));
                this.loaderThread.start();
            }
        }
        if (this.bitmap != null) {
            canvas.drawBitmap(this.bitmap, this.currentX, this.currentY, this.paint);
        }
    }

    public final void setTarget(float x, float y) {
        float fromX;
        float fromY;
        if (this.currentX == -1.0f) {
            this.currentX = x;
            fromX = x;
        } else {
            fromX = this.currentX;
        }
        if (this.currentY == -1.0f) {
            this.currentY = y;
            fromY = y;
        } else {
            fromY = this.currentY;
        }
        this.targetX = x;
        this.targetY = y;
        // No redraw is requested when neither coordinate would move.
        if (fromX == x && fromY == y) {
            return;
        }
        this.owner.screen.invalidateView();
    }
}
