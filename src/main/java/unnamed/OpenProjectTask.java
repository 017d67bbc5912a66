/*
 * Carries out one OpenProjectActivity command chosen by kind. It can pick a zip or any file
 * through the system picker, or run an export behind a progress dialog on a worker thread. It can
 * also import from the free version or switch the project list between list and grid layout. Any
 * other kind analyses autosaves on a worker thread. Layout switches save the setting first and
 * then put each existing fragment into its loading state.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

import java.io.File;

public final class OpenProjectTask implements Runnable {
    public final int kind;
    public final OpenProjectActivity activity;

    public OpenProjectTask(final OpenProjectActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final int kind = this.kind;
        final OpenProjectActivity activity = this.activity;
        switch (kind) {
        case 0: {
            try {
                final Intent intent = new Intent();
                intent.setType("application/zip");
                intent.setAction("android.intent.action.GET_CONTENT");
                // startActivityForResult throws when no app handles the intent, which lands in the
                // catch and shows the no-files-app toast; request code 346 comes back to
                // onActivityResult for a zip pick, and 347 for an any-type pick.
                activity.startActivityForResult(intent, 346);
            }
            catch (Exception ex) {
                Logger.error(ex);
                Logger.showToast(R.string.no_files_app, activity);
            }
            return;
        }
        case 1: {
            try {
                final Intent intent2 = new Intent();
                intent2.setType("*/*");
                intent2.setAction("android.intent.action.GET_CONTENT");
                activity.startActivityForResult(intent2, 347);
            }
            catch (Exception ex2) {
                Logger.error(ex2);
                Logger.showToast(R.string.no_files_app, activity);
            }
            return;
        }
        case 2: {
            // The dialog is created and shown here, on the calling thread, and handed to the
            // worker together with the activity.
            final JobDialog jobDialog = new JobDialog(activity, null, null, activity.getString(R.string.export) + "...");
            jobDialog.show();
            new Thread(new DispatchTask2(activity, jobDialog, 22)).start();
            return;
        }
        case 3: {
            activity.importFromFreeVersion();
            return;
        }
        case 4: {
            final File tempFile = OpenProjectActivity.exportFile;
            AppSettings.setGridViewEnabled(false);
            // Either fragment may be null, hence the checks; each fragment that exists is put into
            // its loading state under the new layout setting.
            if (activity.projectsFragment != null) {
                activity.projectsFragment.showLoadingState();
            }
            if (activity.rescueFragment != null) {
                activity.rescueFragment.showLoadingState();
            }
            return;
        }
        case 5: {
            final File tempFile2 = OpenProjectActivity.exportFile;
            AppSettings.setGridViewEnabled(true);
            if (activity.projectsFragment != null) {
                activity.projectsFragment.showLoadingState();
            }
            if (activity.rescueFragment != null) {
                activity.rescueFragment.showLoadingState();
            }
            return;
        }
        default: {
            final File tempFile3 = OpenProjectActivity.exportFile;
            // new Handler() binds to the calling thread's Looper, so this branch must run on a
            // thread that has one; the handler goes to BackgroundTask along with the dialog.
            final Handler handler = new Handler();
            final JobDialog jobDialog2 = new JobDialog(activity, null, null, activity.getString(R.string.analyzing_autosaves));
            jobDialog2.show();
            new Thread(new BackgroundTask(activity, jobDialog2, activity, handler)).start();
        }
        }
    }
}
