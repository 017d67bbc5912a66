/*
 * Clears the menu dialog's subDialog reference when the sub-dialog is dismissed, so the menu stops
 * holding a dialog that has closed.
 */
package unnamed;

import android.content.DialogInterface;

public final class DismissClearListener implements DialogInterface.OnDismissListener {
    public final MainMenuDialog screen;

    public DismissClearListener(MainMenuDialog mainMenuDialog) {
        this.screen = mainMenuDialog;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        this.screen.subDialog = null;
    }
}
