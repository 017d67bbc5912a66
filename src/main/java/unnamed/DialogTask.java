/*
 * Runnable that acts on a JobDialog when run: code 0 completes it, 1 cancels its dialog if shown,
 * 2 shows the dialog, and any other code reveals the progress slider and sets it.
 */
package unnamed;

import android.view.View;

public final class DialogTask implements Runnable {

    public final int mode;
    public final JobDialog owner;

    public DialogTask(JobDialog owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.complete();
                return;

            case 1:
                // Both the null check and isShowing guard skip cancelling a dialog that is absent
                // or already closed; exceptions are only logged.
                if (owner.dialog != null) {
                    try {
                        if (owner.dialog.isShowing()) {
                            owner.dialog.cancel();
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
                return;

            case 2:
                try {
                    owner.dialog.show();
                } catch (Exception e) {
                    Logger.error(e);
                }
                return;

            default:
                final RangeSlider logView = owner.logView;
                try {
                    if (logView.getVisibility() == View.GONE) {
                        logView.setVisibility(View.VISIBLE);
                    }
                    // owner.progress is read when the task runs, not when it is posted, so the
                    // latest value is shown.
                    logView.setProgress(owner.progress);
                } catch (Exception e) {
                    Logger.error(e);
                }
        }
    }
}
