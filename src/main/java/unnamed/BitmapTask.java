/*
 * Prepares a bitmap for a BitmapLayer and hands the outcome back through the owner's view. run()
 * can remove a background, either by flood fill or by a tolerance pass around a given colour. It
 * can then convert the result with Utils.convertBitmap. Each intermediate bitmap is tracked, so
 * one that is replaced or left over from a failure is recycled. The result, a status code and the
 * possibly updated colour go to BitmapApplyTask through View.post.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;

public final class BitmapTask implements Runnable {
    public final BitmapLayer owner;
    public final int requestId;
    public final boolean useAlternate;
    public final boolean applyFilter;
    public final float scale;
    public final int strength;
    public final boolean copyResult;
    public final Bitmap bitmap;

    public BitmapTask(BitmapLayer owner, Bitmap bitmap, boolean applyFilter, boolean copyResult, boolean useAlternate, int strength, float scale, int requestId) {
        this.owner = owner;
        this.bitmap = bitmap;
        this.applyFilter = applyFilter;
        this.copyResult = copyResult;
        this.useAlternate = useAlternate;
        this.strength = strength;
        this.scale = scale;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        Bitmap source = this.bitmap;
        final boolean applyFilter = this.applyFilter;
        final boolean copyResult = this.copyResult;
        int strength = this.strength;
        final float scale = this.scale;
        Bitmap result = null;
        // latest finished bitmap
        Bitmap processed = null;
        // output of the filter step, set only when the step completed
        Bitmap filtered = null;
        // bitmap to free when a later step failed
        Bitmap leftover;
        // 0 = success, 1 = out of memory, 2 = failure
        int status;
        try {
            if (applyFilter) {
                final BackgroundColorDetector backgroundColorDetector = new BackgroundColorDetector(scale, new RectF());
                Bitmap bitmap2;
                if (this.useAlternate) {
                    bitmap2 = backgroundColorDetector.removeBackgroundByFlood(source);
                }
                else {
                    backgroundColorDetector.dominantColor = strength;
                    // Works on a mutable ARGB_8888 copy so the tolerance pass can write pixels
                    // without touching source.
                    bitmap2 = source.copy(Bitmap.Config.ARGB_8888, true);
                    if (Build.VERSION.SDK_INT >= 12) {
                        BitmapCompat.enableAlpha(bitmap2);
                    }
                    BackgroundColorDetector.applyTolerance(bitmap2, strength, backgroundColorDetector.tolerance);
                }
                filtered = bitmap2;
                // Passes the detector's dominantColor onward; in the tolerance branch it was
                // seeded with strength above, and in the flood branch it holds whatever
                // removeBackgroundByFlood left there.
                strength = backgroundColorDetector.dominantColor;
                source = filtered;
            }
            if (copyResult) {
                processed = Utils.convertBitmap(source);
                // Once conversion returns a new bitmap, the filter output is no longer needed; the
                // identity check stops a conversion that returned the same object from being
                // recycled.
                if (filtered != null && filtered != processed && !filtered.isRecycled()) {
                    filtered.recycle();
                }
                filtered = processed;
            }
            processed = filtered;
            leftover = null;
            // With neither applyFilter nor copyResult set, nothing is produced, so filtered stays
            // null and the run counts as a failure (2).
            status = filtered != null ? 0 : 2;
        }
        catch (OutOfMemoryError outOfMemoryError) {
            Logger.error(outOfMemoryError);
            leftover = filtered;
            status = 1;
        }
        catch (Exception ex) {
            Logger.error(ex);
            leftover = filtered;
            status = 2;
        }
        // On failure, the filter output made before the error is freed unless it is the same
        // bitmap still held as processed, which the next check handles.
        if (leftover != null && leftover != processed && !leftover.isRecycled()) {
            leftover.recycle();
        }
        if (status != 0 && processed != null && !processed.isRecycled()) {
            processed.recycle();
        }
        else {
            result = processed;
        }
        final BitmapLayer owner = this.owner;
        // View.post returns false when the runnable cannot be queued; then nothing will receive
        // result, so it is recycled here and processing is cleared so the layer can start another
        // request.
        if (!owner.drawCore.view.post(new BitmapApplyTask(owner, this.requestId, result, strength, applyFilter, copyResult, scale, status))) {
            if (result != null && !result.isRecycled()) {
                result.recycle();
            }
            owner.processing = false;
        }
    }
}
