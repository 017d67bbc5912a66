/*
 * Asks the user to confirm clearing autosaves. It fills the total size and count into a message,
 * wires the confirm button to a ClearAutosavesListener holding the activity, list and count, and
 * gives the cancel button no listener. Any failure while building or showing the dialog shows an
 * error toast and is logged.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

import java.io.File;
import java.util.ArrayList;

public final class ClearAutosavesTask implements Runnable {
	public final ArrayList autosaves;
	public final OpenProjectActivity activity;
	public final long size;
	public final int count;
	public final Context context;

	/**
	 * The parameter named count carries the byte size and is stored as size. The parameter named
	 * saves carries the number of autosaves and is stored as count.
	 */
	public ClearAutosavesTask(final OpenProjectActivity domain, final long count, final int saves, final Context context, final ArrayList arr) {
		this.activity = domain;
		this.size = count;
		this.count = saves;
		this.context = context;
		this.autosaves = arr;
	}

	@Override
	public final void run() {
		final OpenProjectActivity a = activity;
		final long size = this.size;
		final int cnt = this.count;
		final Context ctx = this.context;
		final ArrayList arr = this.autosaves;
		final File autosaveDir = OpenProjectActivity.exportFile;
		try {
			// The placeholders are replaced as plain text, so the string resource must contain
			// %SIZE% and %CNT% literally. If a placeholder is missing, that part of the message is
			// left unchanged.
			final String msg = a.getString(R.string.clear_autosaves_confirmation).replace("%SIZE%", Utils.formatSize(size)).replace("%CNT%", cnt + "");
			final StyledDialog dialog = new StyledDialog(ctx);
			dialog.setPositiveButton(ctx.getString(R.string.clear_project_history_confirmation_confirm), R.drawable.ic_wipe, new ClearAutosavesListener(a, arr, cnt));
			// Tints the confirm button with a translucent red: alpha 60 of 255 over RGB 255, 100,
			// 100.
			dialog.setPositiveButtonColor(Color.argb(60, 255, 100, 100));
			dialog.setNegativeButton(ctx.getString(R.string.clear_project_history_confirmation_reject), R.drawable.ic_cancel, null);
			dialog.setTitleRes(R.string.clear_autosaves);
			dialog.setMessage(msg);
			dialog.setIcon(R.drawable.ic_wipe);
			dialog.show();
		} catch (final Throwable e) {
			// The toast is shown before logging, so the user sees the error even if logging fails.
			Logger.showToast(R.string.error, ctx);
			Logger.error(e);
		}
	}
}
