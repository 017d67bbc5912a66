/*
 * Loads the about text into a TextView in two passes. Mode 0 waits half a second on the calling
 * thread, then posts a mode 1 copy to the UI thread.
 */
package unnamed;

import android.widget.TextView;

import com.zalverio.FP_sDraw.screens.AboutActivity;

public final class AboutTextTask implements Runnable {
	public final AboutActivity activity;
	public final TextView view;
	public final int mode;

	public AboutTextTask(final AboutActivity domain, final TextView text, final int mode) {
		this.mode = mode;
		this.activity = domain;
		this.view = text;
	}

	@Override
	public final void run() {
		final int mode = AboutActivity.defaultMode;
		switch (this.mode) {
			case 0: {
				Utils.sleep(500);
				// Only this posted copy touches the view, because a TextView may only be changed
				// on the UI thread.
				activity.runOnUiThread(new AboutTextTask(activity, view, 1));
				break;
			}
			default: {
				try {
					view.setText(Utils.getAboutText(activity.getApplicationContext()));
				} catch (final Exception e) {
					// Any failure while building the text is shown in the view itself instead of
					// being thrown.
					view.setText("Error: " + e.getMessage());
				}
			}
		}
	}
}
