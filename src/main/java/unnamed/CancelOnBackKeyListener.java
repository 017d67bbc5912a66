/*
 * Dialog key listener that turns a released back key into a single cancel request on a JobDialog.
 * It shows a cancelling message, disables the action button and calls the dialog's cancel
 * listener.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

public final class CancelOnBackKeyListener implements DialogInterface.OnKeyListener {
    public final JobDialog dialog;
    public final DialogInterface.OnClickListener cancelListener;

    public CancelOnBackKeyListener(JobDialog jobDialog, DialogInterface.OnClickListener cancelListener) {
        this.dialog = jobDialog;
        this.cancelListener = cancelListener;
    }

    @Override // android.content.DialogInterface.OnKeyListener
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        JobDialog jobDialog = this.dialog;
        // Key code 4 is KEYCODE_BACK and action 1 is ACTION_UP, so other keys and the press-down
        // return false and get normal dialog handling.
        if (!((keyEvent.getKeyCode() == 4) & (keyEvent.getAction() == 1))) {
            return false;
        }
        // Without a listener the back key is still consumed, so the dialog stays open.
        if (this.cancelListener != null) {
            try {
                TextView messageView = jobDialog.messageView;
                RippleLayout actionButton = jobDialog.actionButton;
                DialogInterface.OnClickListener onClickListener = jobDialog.cancelListener;
                // Calls the dialog's own cancelListener, and because the button is disabled first,
                // later back presses skip this block.
                if ((onClickListener != null) && actionButton.isEnabled()) {
                    actionButton.setEnabled(false);
                    messageView.setVisibility(0);
                    messageView.setText(R.string.cancelling_);
                    // Passes a null dialog and 0 as the button.
                    onClickListener.onClick(null, 0);
                }
                return true;
            } catch (Exception e) {
                Logger.error(e);
                return true;
            }
        }
        return true;
    }
}
