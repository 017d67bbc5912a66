/*
 * Performs one settings-screen action chosen by an integer. Actions 0 and 1 open confirmation
 * dialogs for importing and exporting settings, 2 opens a reset confirmation that states how many
 * preference entries are stored, and every other value fills the width and height inputs with a
 * preset canvas size and applies it. Confirmed dialog choices are passed to SettingsDialogListener
 * with its own action numbers, so the follow-up work happens there.
 */
package unnamed;

import android.graphics.Color;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

import java.util.Map;

public final class SettingsAction implements Runnable {

	public SettingsAction(SettingsScreen settingsScreen, int actionType) {
		this.actionType = actionType;
		this.settingsScreen = settingsScreen;
	}

	public final int actionType;

	public final SettingsScreen settingsScreen;

	@Override
	public final void run() {
		int actionType = this.actionType;
		final SettingsScreen settingsScreen = this.settingsScreen;
		switch (actionType) {
			case 0: {
				StyledDialog dialog = new StyledDialog(settingsScreen);
				dialog.setTitleRes(R.string.import_settings);
				dialog.setIcon(R.drawable.ic_import);
				dialog.setMessageRes(R.string.import_settings_confirmation);
				dialog.setNegativeButtonRes(R.string.cancel, R.drawable.ic_cancel, null);
				// Choosing a file maps to listener action 1, export to 2 and reset to 0; these
				// numbers must stay matched with SettingsDialogListener.
				dialog.setPositiveButtonRes(R.string.tip_import_select_file, R.drawable.ic_import, new SettingsDialogListener(settingsScreen, 1));
				dialog.positiveButton.setBackgroundColor(Color.argb(60, 100, 255, 100));
				dialog.show();
				break;
			}
			case 1: {
				// The count is taken when the dialog opens and passed as the format argument, e.g.
				// 42 stored entries give 42 in the message.
				int count = AppSettings.prefs.getAll().size();
				StyledDialog dialog = new StyledDialog(settingsScreen);
				dialog.setTitleRes(R.string.export_settings);
				dialog.setIcon(R.drawable.ic_export);
				dialog.setMessage(settingsScreen.getString(R.string.export_settings_confirmation, count));
				dialog.setNegativeButtonRes(R.string.cancel, R.drawable.ic_cancel, null);
				dialog.setPositiveButtonRes(R.string.export, R.drawable.ic_export, new SettingsDialogListener(settingsScreen, 2));
				dialog.positiveButton.setBackgroundColor(Color.argb(60, 100, 255, 100));
				dialog.show();
				break;
			}
			case 2: {
				Map<String, ?> all = AppSettings.prefs.getAll();
				// This string uses a literal %NUM% placeholder rather than a format argument; e.g.
				// 17 stored entries turn %NUM% into 17.
				String message = settingsScreen.getString(R.string.reset_settings_confirmation).replace("%NUM%", String.valueOf(all.size()));
				StyledDialog dialog = new StyledDialog(settingsScreen);
				dialog.setPositiveButton(settingsScreen.getString(R.string.reset), R.drawable.ic_delete, new SettingsDialogListener(settingsScreen, 0));
				// Reset gets a red-tinted confirm button, where import and export use a green
				// tint.
				dialog.positiveButton.setBackgroundColor(Color.argb(60, 255, 100, 100));
				dialog.setNegativeButton(settingsScreen.getString(R.string.back), R.drawable.ic_back, null);
				dialog.setTitle(settingsScreen.getString(R.string.reset_settings_confirmation_header));
				dialog.setMessage(message);
				dialog.setIcon(R.drawable.ic_delete);
				dialog.show();
				break;
			}
			case 3: {
				// Each preset case fills both inputs first and only then calls applyCanvasSize, so
				// the new width and height are in place together.
				settingsScreen.widthInput.setText("512");
				settingsScreen.heightInput.setText("512");
				settingsScreen.applyCanvasSize();
				break;
			}
			case 4: {
				settingsScreen.widthInput.setText("800");
				settingsScreen.heightInput.setText("600");
				settingsScreen.applyCanvasSize();
				break;
			}
			case 5: {
				settingsScreen.widthInput.setText("1080");
				settingsScreen.heightInput.setText("1080");
				settingsScreen.applyCanvasSize();
				break;
			}
			case 6: {
				settingsScreen.widthInput.setText("1080");
				settingsScreen.heightInput.setText("1350");
				settingsScreen.applyCanvasSize();
				break;
			}
			case 7: {
				settingsScreen.widthInput.setText("1280");
				settingsScreen.heightInput.setText("720");
				settingsScreen.applyCanvasSize();
				break;
			}
			case 8: {
				settingsScreen.widthInput.setText("1920");
				settingsScreen.heightInput.setText("1080");
				settingsScreen.applyCanvasSize();
				break;
			}
			case 9: {
				settingsScreen.widthInput.setText("2560");
				settingsScreen.heightInput.setText("1440");
				settingsScreen.applyCanvasSize();
				break;
			}
			case 10: {
				settingsScreen.widthInput.setText("3840");
				settingsScreen.heightInput.setText("2160");
				settingsScreen.applyCanvasSize();
				break;
			}
			case 11: {
				settingsScreen.widthInput.setText("2480");
				settingsScreen.heightInput.setText("3508");
				settingsScreen.applyCanvasSize();
				break;
			}
			// Any value above 11, and any negative value, lands here and applies 3508 by 4961.
			default: {
				settingsScreen.widthInput.setText("3508");
				settingsScreen.heightInput.setText("4961");
				settingsScreen.applyCanvasSize();
				break;
			}
		}
	}
}
