/*
 * Deletes the files of every project version in the given groups, posting a progress message to
 * the job dialog after each deletion. It then shows a toast with the number of versions processed
 * and, if the activity holds a rescue fragment, puts that list into its loading state. Any
 * throwable is reported with an error message and logged. The dialog is completed on both the
 * success path and the failure path.
 */
package unnamed;

import android.content.Context;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

import java.util.ArrayList;

public final class AutosaveClearTask implements Runnable {

    public final OpenProjectActivity activity;
    public final ArrayList<ProjectVersions> groups;
    public final int total;
    public final JobDialog callback;
    public final Context context;

    public AutosaveClearTask(OpenProjectActivity activity,
                             ArrayList<ProjectVersions> groups, int total, JobDialog callback,
                             Context context) {
        this.activity = activity;
        this.groups = groups;
        this.total = total;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public final void run() {
        OpenProjectActivity openProjectActivity = activity;
        ArrayList<ProjectVersions> projectGroups = groups;
        // total is used only to fill the %TOTAL% placeholder and is never compared with the number
        // of versions actually deleted.
        int totalChunks = total;
        JobDialog dialog = callback;
        Context context = this.context;

        try {
            int position = 0;
            for(ProjectVersions p: projectGroups)
                for(Project p2: p.versions) {
                    p2.deleteFiles();
                    // The progress text is re-read and both placeholders are replaced on every
                    // iteration, because String.replace returns a new string each time.
                    String msg = activity.getString(R.string.clear_autosaves_progress);
                    msg = msg.replace("%CNT%", position + "");
                    msg = msg.replace("%TOTAL%", totalChunks + "");
                    callback.setMessage(msg);
                    position++;
                }
            // After the loop, position equals the number of versions visited; for example, two
            // groups with three and two versions give a count of 5.
            String msg = activity.getString(R.string.clear_autosaves_report);
            msg = msg.replace("%CNT%", position + "");
            Logger.showToast(context, msg);
            ProjectListFragment list = openProjectActivity.rescueFragment;
            if (list != null)
                list.showLoadingState();
        } catch (Throwable error) {
            // The finally block completes the dialog even if showing or logging the error throws.
            // The early return stops the success-path complete() from running a second time.
            try {
                Logger.showError(R.string.error, context);
                Logger.error(error);
            } finally {
                dialog.complete();
            }
            return;
        }

        dialog.complete();
    }
}
