/*
 * Runs one activity action chosen by its request code. Codes 0 and 1 both refresh the editor
 * core's UI, and any other code opens the image picker.
 */
package unnamed;

import com.zalverio.FP_sDraw.screens.MainActivity;

import java.io.File;

public final class ActivityTask implements Runnable {
	public final int action;

	public final MainActivity activity;

	public ActivityTask(final MainActivity domain, final int request) {
		this.action = request;
		this.activity = domain;
	}

	@Override
	public final void run() {
		switch (action) {
			case 0: {
				final File f = MainActivity.tmpPdfFile;
				activity.core.refreshUi();
				break;
			}
			case 1: {
				final File f = MainActivity.tmpPdfFile;
				activity.core.refreshUi();
				break;
			}
			default: {
				activity.openImagePicker();
				break;
			}
		}
	}
}
