/*
 * Deferred action on one project version in a project list. Action 0 duplicates it, 1 asks to
 * clear its history, and any other value asks the user to confirm deletion. The first two paths
 * delegate to the list adapter with the same view, version group and project. The delete path
 * builds a confirmation dialog whose positive button carries those values to
 * ProjectDialogClickListener; this runnable deletes nothing itself.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.zalverio.FP_sDraw.R;

public final class ProjectActionRunnable implements Runnable {
    public final int action;
    public final Project project;
    public final ProjectListAdapter owner;
    public final View view;
    public final ProjectVersions version;

    public ProjectActionRunnable(final ProjectListAdapter owner, final View view, final ProjectVersions version, final Project project, final int action) {
        this.action = action;
        this.owner = owner;
        this.view = view;
        this.version = version;
        this.project = project;
    }

    @Override
    public final void run() {
        final ProjectVersions version = this.version;
        final View view = this.view;
        final Project project = this.project;
        final ProjectListAdapter owner = this.owner;

        switch (action) {
            case 0:
                owner.duplicateProject(view, version, project);
                break;
            case 1:
                owner.confirmClearHistory(view, version, project);
                break;
            default:
                // Errors while building or showing the dialog are logged rather than thrown out of
                // run.
                try {
                    Utils.performHaptic(view);
                    final Context context = view.getContext();
                    final StyledDialog dialog = new StyledDialog(context);
                    dialog.setPositiveButton(context.getString(R.string.FileOpenDeleteconfirmationConfirm), R.drawable.ic_delete, new ProjectDialogClickListener(owner, project, view, version));
                    // Tints the confirm button translucent red, at alpha 60 of 255.
                    dialog.positiveButton.setBackgroundColor(Color.argb(60, 255, 100, 100));
                    dialog.setNegativeButton(context.getString(R.string.FileOpenDeleteconfirmationCancel), R.drawable.ic_cancel, null);
                    dialog.setTitle(context.getString(R.string.FileOpenDeleteconfirmationHeader));
                    // The message appends the project's name in quotes, on a new line after the
                    // question text.
                    dialog.setMessage(owner.host.hostActivity.getString(R.string.delete_this_version_of_project_confirmation) + "\n\"" + project.getName2() + "\"?");
                    dialog.setIcon(R.drawable.ic_delete);
                    dialog.show();
                } catch (final Exception e) {
                    Logger.error(e);
                }
        }
    }
}
