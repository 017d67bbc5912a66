/*
 * Updates the memory test screen. Code 0 appends a message to the log. Any other code ends the
 * test by clearing the shared test thread, resetting the button label, and showing the message in
 * the ready view and the log.
 */
package unnamed;

import com.zalverio.FP_sDraw.screens.TestActivity;

public final class MemoryTestTask implements Runnable {
	public final String text;
	public final int action;
	public final TestActivity activity;

	public MemoryTestTask(final TestActivity a, final String msg, final int action) {
		this.action = action;
		this.activity = a;
		this.text = msg;
	}

	@Override
	public final void run() {
		final String msg = text;
		final TestActivity a = activity;
		switch (action) {
			case 0: {
				final Thread th = TestActivity.testThread;
				a.appendLog(msg);
				break;
			}
			default: {
				TestActivity.testThread = null;
				a.testButton.setText("Test memory");
				a.readyView.setText(msg);
				a.appendLog(msg);
				break;
			}
		}
	}
}
