/*
 * Handles a button press in a settings dialog, with the action fixed by the kind given at
 * construction and not by which button was pressed. Kind 0 resets the settings and confirms with a
 * message; kind 1 opens a picker for a plain-text file, showing a message when no app can handle
 * it; any other kind exports the settings through the screen.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final SettingsScreen screen;

    public SettingsDialogListener(final SettingsScreen settingsScreen, final int kind) {
        this.kind = kind;
        this.screen = settingsScreen;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        switch (this.kind) {
        case 0: {
            AppSettings.reset();
            Logger.showMessage(this.screen, this.screen.getString(R.string.reset_settings_done));
            break;
        }
        case 1: {
            try {
                final Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.setType("text/plain");
                // The picked file comes back to the screen's onActivityResult under request code
                // 8831.
                this.screen.startActivityForResult(intent, 8831);
            }
            catch (Exception ex) {
                Logger.error(ex);
                Logger.showMessage(R.string.no_files_app, this.screen);
            }
            break;
        }
        default: {
            this.screen.exportSettings();
            break;
        }
        }
    }
}
