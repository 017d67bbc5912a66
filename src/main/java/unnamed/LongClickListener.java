/*
 * Long-press handler for panel controls, chosen by kind. Kind 1 prepares settings from the
 * activity's canvas view and opens SettingsScreen. Kind 0 and every other kind start a background
 * thread running RepeatRunnable in mode 0 or 1.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.zalverio.FP_sDraw.screens.MainActivity;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class LongClickListener implements View.OnLongClickListener {
	public final DrawCore panel;
	public final int kind;

	public LongClickListener(final DrawCore panel, final int kind) {
		this.kind = kind;
		this.panel = panel;
	}

	@Override
	public final boolean onLongClick(final View view) {
		switch (this.kind) {
			case 0:
				// The Handler is created on the thread delivering the long click, so anything
				// RepeatRunnable posts to it runs back on that thread.
				new Thread(new RepeatRunnable(view, this.panel, new Handler(), 0)).start();
				break;
			case 1:
				final MainActivity activity = this.panel.activity;
				try {
					Utils.prepareSettings(activity.canvasView);
					activity.startActivity(new Intent(activity, SettingsScreen.class));
				} catch (final Throwable e) {
					Logger.error(e);
				}
				// Only the settings branch reports the long click as consumed; the repeat branches
				// fall through to return false.
				return true;
			default:
				new Thread(new RepeatRunnable(view, this.panel, new Handler(), 1)).start();
		}
		return false;
	}
}
