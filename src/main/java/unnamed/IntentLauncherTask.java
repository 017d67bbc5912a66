/*
 * Starts a prepared Intent from an activity, then closes the given JobDialog in a finally block,
 * whether the launch worked or threw.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

public final class IntentLauncherTask implements Runnable {
	public final int mode;
	public final Activity activity;
	public final Intent intent;
    public final JobDialog progressDialog;

    public IntentLauncherTask(Activity activity, Intent intent, JobDialog progressDialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.intent = intent;
        this.progressDialog = progressDialog;
	}

    @Override
    public void run() {
        // Mode 0 is a plain start that reports a missing share app. Any other mode starts for
        // result with request code 344 and, on failure, discards the pending export state.
        switch (mode) {
            case 0: {
                try {
                    activity.startActivity(intent);
                } catch (final Exception e) {
                    Logger.showToast(R.string.no_share_app, activity);
                    Logger.error(e);
                } finally {
                    progressDialog.complete();
                }
                break;
            }
            default: {
                try {
                    activity.startActivityForResult(intent, 344);
                } catch (final Exception e) {
                    Logger.showToast(R.string.no_export_app, activity);
                    Logger.error(e);
                    // The temporary export file is deleted only if it exists as a regular file;
                    // the static fields are cleared either way, so no export stays marked as
                    // pending.
                    if (OpenProjectActivity.exportFile != null && OpenProjectActivity.exportFile.isFile()) {
                        Logger.log("TMP ORA deleted after failed export start: " + OpenProjectActivity.exportFile.delete());
                    }
                    OpenProjectActivity.exportFile = null;
                    OpenProjectActivity.exportPending = false;
                } finally {
                    progressDialog.complete();
                }
            }
        }
	}
}
