/*
 * Reacts to a cancelled dialog by casting the stored dialog according to mode. It either pushes
 * the active colour picker's current value to the dialog's listener, or reapplies the fullscreen
 * system UI state to the owning activity's window.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;

/**
 * Mode 0 restores the system UI after a MainMenuDialog is cancelled. Other modes report the active
 * picker's value from an ColorPickerDialog.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
	public final Dialog dialog;
	public final int mode;

	public DialogCancelListener(Dialog dialog, int mode) {
		this.mode = mode;
		this.dialog = dialog;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		switch (this.mode) {
		default:
			ColorPickerDialog optionsDialog = (ColorPickerDialog) this.dialog;
			ColorChangeListener listener = optionsDialog.listener;
			IntValueListener activePicker = optionsDialog.activePicker;
			// With no active picker nothing is reported, and the listener is left untouched.
			if (activePicker != null)
				listener.onColorChanged(activePicker.getValue());

			return;
		case 0:
			MainMenuDialog mainMenuDialog = (MainMenuDialog) this.dialog;
			// System UI is adjusted only on API 19 and later. The fullscreen setting chooses
			// between hiding and showing the bars on the decor view.
			if (android.os.Build.VERSION.SDK_INT >= 19) {
				boolean fullscreen = AppSettings.isFullscreen();
				if (fullscreen) {
					ViewHelper.hideSystemUi(mainMenuDialog.activity.getWindow().getDecorView());
				} else {
					ViewUtils3.showSystemUi(mainMenuDialog.activity.getWindow().getDecorView());
				}
			}
		}
	}
}
