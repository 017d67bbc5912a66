/*
 * Click listener that cancels the owning MessageDialog's dialog, and does nothing when that dialog
 * is null.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

public final class CancelClickListener implements View.OnClickListener {

    public final MessageDialog owner;

    public CancelClickListener(MessageDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        Dialog dialog = this.owner.dialog;
        if (dialog != null) {
            dialog.cancel();
        }

    }
}
