/*
 * Checks an effect job's finished result against the owning BitmapLayer's current state, then
 * applies the result, discards it or restarts the job. The task holds a snapshot from the job: the
 * layer index, bitmap, mode, enabled and flagged flags, opacity and a status code. It reads and
 * writes shared BitmapLayer state: processing, cancelled, restartPending, backupBitmap and the
 * applied* fields.
 */
package unnamed;

import android.graphics.Bitmap;

import com.zalverio.FP_sDraw.R;

/**
 * Takes a finished effect result back to the BitmapLayer. The bitmap is applied only if the layer,
 * settings and status still match; otherwise it is recycled.
 */
public final class BitmapApplyTask implements Runnable {
    public final BitmapLayer owner;
    public final int layerIndex;
    public final Bitmap bitmap;
    public final int mode;
    public final boolean enabled;
    public final boolean flagged;
    public final float opacity;
    public final int result;

    public BitmapApplyTask(final BitmapLayer owner, final int layerIndex, final Bitmap bitmap, final int mode, final boolean enabled, final boolean flagged, final float opacity, final int result) {
        this.owner = owner;
        this.layerIndex = layerIndex;
        this.bitmap = bitmap;
        this.mode = mode;
        this.enabled = enabled;
        this.flagged = flagged;
        this.opacity = opacity;
        this.result = result;
    }

    @Override
    public final void run() {
        BitmapLayer owner = this.owner;
        // The result belongs to the layer only if the layer index has not changed since the job
        // started.
        boolean LayerNumber = this.layerIndex == owner.currentLayerIndex;
        boolean isIndex = owner.effectEnabled;
        boolean enabled = this.enabled;
        boolean isValid = this.flagged;
        // Both flags must still equal the layer's current effect flags for the settings to count
        // as unchanged.
        boolean isNumber = enabled == isIndex && isValid == owner.effectFlagged;
        float newOpacity = this.opacity;
        boolean hasChanges = isNumber;
        if (hasChanges && enabled) {
            // Opacities within 0.01 count as equal, e.g. 0.505 against 0.5. With no
            // effectFilter, the value is compared with itself and always matches.
            float currentOpacity = owner.effectFilter != null ? owner.effectFilter.getClampedValue() : newOpacity;
            hasChanges = Math.abs(currentOpacity - newOpacity) < 0.01F;
        }
        Bitmap newBitmap = this.bitmap;
        int status = this.result;
        // A status of 0 means success. Status 1 is handled below as out of memory, and any other
        // non-zero value as a failure.
        boolean canApply = LayerNumber && !owner.cancelled && status == 0 && hasChanges && newBitmap != null;
        // Any bitmap that will not be applied is recycled here, so the branches below use
        // newBitmap only when canApply is true.
        if (newBitmap != null && !canApply && !newBitmap.isRecycled()) {
            newBitmap.recycle();
        }

        // The processing flag is cleared on every path before the outcome is handled.
        owner.processing = false;
        // Cancellation takes priority over the layer check. The backup bitmap is released, and a
        // new run starts only if a restart was requested.
        if (owner.cancelled) {
            owner.cancelled = false;
            Bitmap oldBitmap = owner.backupBitmap;
            owner.backupBitmap = null;
            if (oldBitmap != null && !oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }

            owner.updateControls();
            if (!owner.restartPending) {
                return;
            }

            owner.restartPending = false;
            if (!owner.startProcessing()) {
                owner.discardResult();
                return;
            }
        } else if (LayerNumber) {
            if (canApply) {
                owner.setResult(newBitmap);
                owner.appliedEnabled = enabled;
                owner.appliedFlagged = isValid;
                owner.appliedOpacity = newOpacity;
                // Only an enabled result records its mode and marks the result as ready.
                if (enabled) {
                    owner.appliedMode = this.mode;
                    owner.modeApplied = true;
                    owner.resultReady = true;
                } else {
                    owner.modeApplied = false;
                    owner.resultReady = false;
                }

                owner.updateControls();
                owner.drawCore.invalidateView();
            } else if (hasChanges) {
                owner.discardResult();
                if (status == 1) {
                    owner.showMessage(R.string.fragment_effect_not_enough_memory);
                } else if (status != 0) {
                    owner.showMessage(R.string.fragment_effect_failed);
                }

                owner.updateControls();
            } else if (!owner.startProcessing()) {
                owner.discardResult();
                owner.updateControls();
            }
        } else {
            // When the result is for a different layer, only the controls are refreshed.
            owner.updateControls();
        }
    }
}
