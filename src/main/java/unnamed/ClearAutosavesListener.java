package unnamed;

import android.content.DialogInterface;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

import java.util.ArrayList;

/**
 * Listener which, after the user confirms the autosave cleanup
 * dialog, runs the cleanup in a background thread together with
 * a progress dialog.
 */
public final class ClearAutosavesListener implements DialogInterface.OnClickListener
{
	public final OpenProjectActivity activity;
	public final ArrayList files;
	public final int mode;

	public ClearAutosavesListener(OpenProjectActivity activity, ArrayList files, int mode)
	{
		this.activity = activity;
		this.files = files;
		this.mode = mode;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		JobDialog progressDialog = new JobDialog(activity, null, null, activity.getString(R.string.clearing_autosaves));
		progressDialog.show();
		// Cleanup runs on its own thread so the UI thread stays free. The button index is not
		// checked, so any button wired here starts it.
		Thread clearThread = new Thread(new AutosaveClearTask(activity, files, mode, progressDialog, activity));
		clearThread.start();
	}
	
}
