/*
 * Runs one editor action chosen by its code: 0 undoes, 1 redoes, 2 redraws the view, 3 posts a
 * timed value sequence logged as an E-Ink clean, and any other code refreshes the activity's
 * bottom bar.
 */
package unnamed;

import com.zalverio.FP_sDraw.screens.MainActivity;

public final class EditorTask implements Runnable {
	public final int action;
	public final DrawCore editor;

	public EditorTask(final DrawCore core, final int flag) {
		this.action = flag;
		this.editor = core;
	}

	@Override
	public final void run() {
		final int action = this.action;
		final DrawCore editor = this.editor;
		switch (action) {
			case 0: {
				try {
					// Undo and redo only run while the activity window has focus, and haptic
					// feedback follows only when the step runs. Any exception is swallowed
					// silently.
					if (editor.activity.hasWindowFocus()) {
						editor.undo();
						Utils.performHaptic(editor.view);
					}
				} catch (Exception e) {}
				break;
			}
			case 1: {
				try {
					if (editor.activity.hasWindowFocus()) {
						editor.redo();
						Utils.performHaptic(editor.view);
					}
				} catch (Exception e) {}
				break;
			}
			case 2: {
				editor.invalidateView();
				break;
			}
			case 3: {
				// Blocks its thread for about two seconds in total (five sleeps of 400 ms). It
				// posts -16777216 (0xFF000000), then -1, then 0xFF000000 again, then -1, then 0.
				Logger.log("E-Ink clean...");
				Utils.sleep(400);
				editor.postAction(-16777216);
				Utils.sleep(400);
				editor.postAction(-1);
				Utils.sleep(400);
				editor.postAction(-16777216);
				Utils.sleep(400);
				editor.postAction(-1);
				Utils.sleep(400);
				editor.postAction(0);
				break;
			}
			default: {
				final MainActivity domain = editor.activity;
				// The activity may be null here, so the refresh is skipped in that case.
				if (domain != null) domain.refreshBottomBar();
				break;
			}
		}
	}
}
