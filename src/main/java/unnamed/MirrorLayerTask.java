/*
 * Builds a horizontally or vertically flipped copy of a layer's pixels. It hands both the
 * unflipped snapshot and the flipped result to LayerMirrorTask on drawCore's handler. On any
 * exception or OutOfMemoryError it posts a MessageOverlayTask with a not-enough-memory or general
 * failure message instead.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.zalverio.FP_sDraw.R;

public final class MirrorLayerTask implements Runnable {
    public final LayerMenuPopup owner;
    public final TiledBitmap source;
    public final int width;
    public final int height;
    public final boolean mirrorX;
    public final Activity activity;
    public final Project history;
    public final Page layerList;
    public final Layer layerSet;
    public final long timestamp;
    public final JobDialog progressDialog;

    public MirrorLayerTask(LayerMenuPopup owner, TiledBitmap source, int width, int height, boolean mirrorX, Activity activity, Project history, Page layerList, Layer layerSet, long timestamp, JobDialog progressDialog) {
        this.owner = owner;
        this.source = source;
        this.width = width;
        this.height = height;
        this.mirrorX = mirrorX;
        this.activity = activity;
        this.history = history;
        this.layerList = layerList;
        this.layerSet = layerSet;
        this.timestamp = timestamp;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        final LayerMenuPopup owner = this.owner;
        final TiledBitmap source = this.source;
        final int width = this.width;
        final int height = this.height;
        final boolean mirrorX = this.mirrorX;
        final Activity activity = this.activity;
        final Project history = this.history;
        final Page layerList = this.layerList;
        final Layer layerSet = this.layerSet;
        final long timestamp = this.timestamp;
        final JobDialog progressDialog = this.progressDialog;

        final DrawCore drawCore = owner.core;
        Bitmap original = null;
        TiledBitmap mirrored = null;
        try {
            // Snapshot of the full width by height region; mirrorX selects a horizontal flip,
            // otherwise the flip is vertical.
            original = source.copyRegion(0, 0, width, height);
            mirrored = new TiledBitmap(width, height);
            final Matrix matrix = new Matrix();
            final float scaleX = mirrorX ? -1f : 1f;
            final float scaleY = mirrorX ? 1f : -1f;
            matrix.setScale(scaleX, scaleY);
            // Scaling by -1 makes coordinates negative, so translating by the flipped dimension
            // brings them back: with width 100, x 10 becomes -10 and then 90.
            matrix.postTranslate(mirrorX ? width : 0, !mirrorX ? height : 0);

            final Paint paint2 = new Paint();
            // Filtering is off so the flip stays pixel-exact.
            paint2.setFilterBitmap(false);

            new CanvasDrawer(mirrored).drawBitmapMatrix(original, matrix, paint2);

            final boolean posted = drawCore.handler.post(new LayerMirrorTask(owner, activity, history, layerList, layerSet, width, height, source, timestamp, original, mirrored, progressDialog));
            // A refused post becomes an exception so the failure path reports it and the finally
            // block frees both bitmaps.
            if (!posted) {
                throw new IllegalStateException("Cannot publish mirrored layer");
            }
            // the posted task now owns both bitmaps, so they must not be released here
            original = null;
            mirrored = null;
        }
        catch (Exception | OutOfMemoryError e2) {
            Logger.error(e2);
            // OutOfMemoryError is caught alongside exceptions so a large layer gets its own
            // not-enough-memory message.
            final int message = e2 instanceof OutOfMemoryError ? R.string.layer_mirror_not_enough_memory : R.string.layer_mirror_failed;
            drawCore.handler.post(new MessageOverlayTask(owner, progressDialog, activity, message));
        }
        finally {
            // The references are non-null here only when the hand-off did not happen; this
            // releases whatever was allocated before the failure.
            if (original != null && !original.isRecycled()) {
                original.recycle();
            }
            if (mirrored != null) {
                mirrored.recycle();
            }
        }
    }
}
