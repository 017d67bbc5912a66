/*
 * Renames the current project when the keyboard's Done action fires in a name field. With caseId
 * 0, owner is treated as a LayerMenuPopup and core.project.name is written. Any other caseId
 * treats owner as a MainMenuDialog and writes state.project.name. Empty text leaves both the name
 * and the dialog as they were.
 */
package unnamed;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public final class DialogEditorActionListener implements TextView.OnEditorActionListener {
    public final int caseId;
    /**
     * owner must have the class that caseId expects. The cast runs before the try, so a mismatch
     * throws a ClassCastException that is not caught here.
     */
    public final Object owner; public final EditText projectNameEditText; public final Dialog itemEditDialog;

    public DialogEditorActionListener(Object owner, EditText projectNameEditText, Dialog itemEditDialog, int caseId) { this.caseId = caseId; this.owner = owner; this.projectNameEditText = projectNameEditText; this.itemEditDialog = itemEditDialog; }

    @Override
	public final boolean onEditorAction(final TextView view, final int actionId, KeyEvent event) {
        switch (caseId) {
            case 0: {
                Dialog itemEditDialog = this.itemEditDialog;
                LayerMenuPopup dialog = (LayerMenuPopup) owner;
                EditText projectNameEditText = this.projectNameEditText;
                // Done is consumed (true) even when the text is empty. Any other action returns
                // false, so the keyboard's normal handling proceeds.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        if (projectNameEditText.getText().length() > 0) {
                            dialog.core.project.name = projectNameEditText.getText().toString();
                            // The dialog is optional. With null, only the name changes.
                            if (itemEditDialog != null)
                                itemEditDialog.cancel();
                        }
                    } catch (Exception ex) {
                        // A failure while reading text or assigning the name is only logged, and
                        // Done is still reported as handled.
                        Logger.error(ex);
                    }

                    return true;
                }
                return false;
            } default: {
                Dialog itemEditDialog = this.itemEditDialog;
                MainMenuDialog dialog = (MainMenuDialog) owner;
                EditText projectNameEditText = this.projectNameEditText;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        if (projectNameEditText.getText().length() > 0) {
                            dialog.state.project.name = projectNameEditText.getText().toString();
                            if (itemEditDialog != null)
                                itemEditDialog.cancel();
                        }
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }

                    return true;
                }
                return false;
        	}
        }
    }
}
