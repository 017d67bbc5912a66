package unnamed;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

/**
 * Posted to the UI thread when the free version's projects could not be read: tells the user so.
 */
public final class FreeImportErrorTask implements Runnable {
    public final OpenProjectActivity activity;

    public FreeImportErrorTask(OpenProjectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        StyledDialog dialog = new StyledDialog(activity);
        dialog.setIcon(R.drawable.ic_exclamation);
        dialog.setMessageRes(R.string.cant_access_free_projects_files);
        dialog.show();
    }
}
