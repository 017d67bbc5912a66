/*
 * Lets the keyboard's Done action rename a project from the input field's text through the
 * adapter, then cancels the dialog holding the field.
 */
package unnamed;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final ProjectListAdapter host;
    public final EditText input;
    public final View anchor;
    public final Project callback;
    public final Dialog dialog;

    public EditorActionListener(ProjectListAdapter host, EditText input, View anchor, Project callback, Dialog dialog) {
        this.host = host;
        this.input = input;
        this.anchor = anchor;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done is always consumed, even when the field is empty, in which case nothing is renamed
        // and the dialog stays open.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (input.getText().length() > 0) {
                host.renameProject(anchor, callback, input.getText().toString());

                // The dialog may be null, and then only the rename happens.
                if (dialog != null) dialog.cancel();
            }

            return true;
        }
        // Other IME actions fall through to the default handling.
        return false;
    }
}
