/*
 * Runs one deferred step chosen by kind. It can flush a FragmentManagerImpl's pending
 * transactions, fire a delayed long press on a RegulatorView, or show the rotation-lock hint for a
 * ScalePercentProvider. By default it settles and refreshes a LayoutAttrs.
 */
package unnamed;

import com.zalverio.FP_sDraw.R;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public TaskRunnable(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        final int kind = this.kind;
        final Object target = this.target;
        switch (kind) {
        case 0: {
            final FragmentManagerImpl pendingActionsHost = (FragmentManagerImpl) target;
            pendingActionsHost.executePendingTransactions();
            return;
        }

        case 1: {
            final RegulatorView canvasView = (RegulatorView) target;
            // Acts only if the view is still pressed in touchState 1; state 4 and the cleared
            // press are set before performLongClick runs.
            if (canvasView.touchState == 1 && canvasView.isPressed()) {
                canvasView.touchState = 4;
                canvasView.setPressed(false);
                canvasView.invalidate();
                canvasView.performLongClick();
            }
            return;
        }

        case 2: {
            final ScalePercentProvider scalePercentProvider = (ScalePercentProvider) target;
            final DrawCore host = scalePercentProvider.host;
            // Skipped unless the long press is still active and both host and its activity are
            // non-null; longPressHandled is set before the haptic and the toast.
            if (scalePercentProvider.longPressActive && host != null && host.activity != null) {
                scalePercentProvider.longPressHandled = true;
                Utils.performHaptic(host.view);
                Logger.showToast(R.string.rotation_lock_button_hint, host.activity);
            }

            return;
        }
        default: {
            final LayoutAttrs layoutAttrs = (LayoutAttrs) target;
            LayoutAttrs.settle(layoutAttrs);
            layoutAttrs.refresh();
        }
        }
    }
}
