/*
 * Performs one of two UI adjustments, chosen by the constructor that built the task. For a text
 * field it either selects all text or moves the caret to the end. For the speedpaint activity it
 * adds or clears the keep-screen-on window flag. Failures in either branch are logged rather than
 * thrown.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.EditText;

import com.zalverio.FP_sDraw.screens.GenerateSpeedpaintActivity;

import java.io.File;

public final class KeepScreenOnTask implements Runnable {
	public final boolean enable;
	/**
	 * Set only by the constructors, 1 for an EditText and 0 for the activity, and run casts target
	 * to match.
	 */
	public final int mode;
	public final KeyEvent.Callback target;

	public KeepScreenOnTask(EditText target, boolean enable) {
		this.mode = 1;
		this.enable = enable;
		this.target = target;
	}

	public KeepScreenOnTask(GenerateSpeedpaintActivity target, boolean enable) {
		this.mode = 0;
		this.target = target;
		this.enable = enable;
	}

	@Override
	public final void run() {
		switch (this.mode) {
		default:
			EditText editText = (EditText) this.target;
			try {
				// Selecting from zero to length highlights everything, while the single-argument
				// form leaves a caret after the last character.
				if (this.enable) {
					editText.setSelection(0, editText.length());
				} else {
					editText.setSelection(editText.length());
				}
			} catch (Exception e) {
				Logger.error(e);
			}
			return;
		case 0:
			GenerateSpeedpaintActivity activity = (GenerateSpeedpaintActivity) this.target;
			File file = GenerateSpeedpaintActivity.pendingExportFile;
			try {
				// 128 = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				if (this.enable)
					activity.getWindow().addFlags(128);
				else
					activity.getWindow().clearFlags(128);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}
}
