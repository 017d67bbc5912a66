/*
 * Packages one postponed UI update as a Runnable, where kind picks the action, target is cast to
 * the type that action needs, and value is its only argument. Kind 0 sets a DrawCore background
 * colour and redraws, kind 1 updates a GenerateSpeedpaintActivity value and refreshes it, and any
 * other kind renders a tool bitmap for a RegulatorView.
 */
package unnamed;

import android.graphics.Bitmap;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.GenerateSpeedpaintActivity;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;


    @Override
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    ((DrawCore) target).layers.backgroundColor = value;
                    ((DrawCore) target).invalidateView();
                    return;
                } catch (Exception e) {
                    Logger.log("Error in clearEink(...): " + Utils.stackTraceOf(e));
                    return;
                }
            case 1:
                try {
                    ((GenerateSpeedpaintActivity) target).currentValue = value;
                    ((GenerateSpeedpaintActivity) target).refresh();
                    return;
                } catch (Exception e) {
                    Logger.error(e);
                    return;
                }
            default:
                // Unlike the other cases there is no try block here, so a wrong target type or a
                // failed bitmap load escapes run. The bitmap is built on the calling thread, and
                // View.post hands the follow-up to the view's UI thread.
                RegulatorView pixelArtView = (RegulatorView) target;
                int mode = value;
                Bitmap img = pixelArtView.loadToolBitmap(R.drawable.ic_pixel_art, mode, Utils.dp(2));
                pixelArtView.post(new DispatchTask2(pixelArtView, img, 17));
                return;
        }
    }

    public DeferredAction(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }
}
