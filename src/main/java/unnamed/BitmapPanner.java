package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

/**
 * Draws a bitmap that eases toward a target position and loads the bitmap lazily on first draw.
 */
public final class BitmapPanner {
    public final GestureTool owner;
    public float currentX;
    public float currentY;
    public final float offset;
    public final float origin;
    public float targetX;
    public float targetY;
    public long lastFrameTime;
    public Thread loaderThread;
    public Bitmap bitmap;
    public final Paint paint;
    public final int mode;

    public BitmapPanner(GestureTool eraserTool, int i, float f) {
        this.owner = eraserTool;
        // -1 marks a position not yet placed; setTarget then jumps straight to the first target. A
        // real coordinate of exactly -1 is treated the same way.
        this.currentX = -1.0f;
        this.currentY = -1.0f;
        this.targetX = 0.0f;
        this.targetY = 0.0f;
        this.lastFrameTime = 0L;
        this.loaderThread = null;
        this.bitmap = null;
        this.paint = new Paint();
        this.mode = i;
        this.offset = f;
        this.origin = f;
    }

    public final void drawAnimated(Canvas canvas) {
        DrawCore drawCore = this.owner.screen;
        if (this.currentX != this.targetX || this.currentY != this.targetY) {
            long uptimeMillis = SystemClock.uptimeMillis();
            long j = this.lastFrameTime;
            // The first frame of a move counts as 0 ms and gaps are capped at 50 ms, so a stalled
            // frame does not cause a jump.
            long j2 = j == 0 ? 0L : Math.min(50L, Math.max(0L, uptimeMillis - j));
            this.lastFrameTime = uptimeMillis;
            float f = this.targetX;
            float f2 = f - this.currentX;
            float f3 = this.targetY;
            float f4 = f3 - this.currentY;
            // Snap once within 10px, otherwise ease toward the target based on elapsed time.
            if ((f2 * f2) + (f4 * f4) <= 100.0f) {
                this.currentX = f;
                this.currentY = f3;
                // Resetting the frame time makes the next move start from 0 ms.
                this.lastFrameTime = 0L;
                drawCore.view.invalidate();
            } else {
                // Covers 20% of the remaining distance per 10 ms; at the 50 ms cap that is 1 -
                // 0.8^5, about 67%.
                float f5 = 1.0f - ((float) Math.pow(0.8d, ((float) j2) / 10.0f));
                this.currentX += f2 * f5;
                this.currentY += f4 * f5;
                drawCore.view.invalidate();
            }
        }
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            Thread thread = this.loaderThread;
            if ((thread == null) && thread == null) {
                // Starts only when no loader thread exists; the field is never cleared, so a
                // failed load is not retried here.
                this.loaderThread = new Thread(new LoadBitmapTask(this, 11));
                this.loaderThread.start();
            }
        }
        if (this.bitmap != null) {
            canvas.drawBitmap(this.bitmap, this.currentX, this.currentY, this.paint);
        }
    }

    public final void setTarget(float f, float f2) {
        float f3;
        float f4;
        if (this.currentX == -1.0f) {
            this.currentX = f;
            f3 = f;
        } else {
            f3 = this.currentX;
        }
        if (this.currentY == -1.0f) {
            this.currentY = f2;
            f4 = f2;
        } else {
            f4 = this.currentY;
        }
        this.targetX = f;
        this.targetY = f2;
        // The first call places the bitmap at the target with no redraw; later calls redraw only
        // when the current position differs from the new target.
        if (f3 == f && f4 == f2) {
            return;
        }
        this.owner.screen.invalidateView();
    }
}
