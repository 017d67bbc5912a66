/*
 * Dialog-button handler for project versions, in two modes chosen by constructor. Mode 0 clears a
 * project's history on a worker thread behind a progress dialog, falling back to the newest
 * version when no project was given. Mode 1 deletes the given version's files, then updates the
 * version list and the adapter.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.zalverio.FP_sDraw.R;

public final class ProjectDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ProjectListAdapter adapter;
    public final View view;
    public final ProjectVersions projects;
    public final Project project;

    /**
     * The argument order picks the mode: view before versions gives mode 0, and project second
     * gives mode 1.
     */
    public ProjectDialogClickListener(ProjectListAdapter adapter, View view, ProjectVersions projects, Project project) {
        this.mode = 0;
        this.adapter = adapter;
        this.view = view;
        this.projects = projects;
        this.project = project;
    }

    public ProjectDialogClickListener(ProjectListAdapter adapter, Project project, View view, ProjectVersions projects) {
        this.mode = 1;
        this.adapter = adapter;
        this.project = project;
        this.view = view;
        this.projects = projects;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int mode = this.mode;
        ProjectVersions projectVersions = this.projects;
        View view = this.view;
        Project project = this.project;
        switch (mode) {
            case 0:
                Context context = view.getContext();
                // A null project falls back to the newest version, and when there is none the
                // click does nothing.
                if (project == null) {
                    project = projectVersions.getNewestVersion();
                }
                if (project != null) {
                    JobDialog jobDialog = new JobDialog(R.string.clear_project_history, context);
                    jobDialog.show();
                    // The dialog is shown before the thread starts and is passed to the task.
                    new Thread(new ProjectActionTask(this.adapter, jobDialog, project, context, 0)).start();
                    return;
                }
                return;
            default:
                // Mode 1 needs a non-null project.
                if (project.deleteFiles()) {
                    ProjectListAdapter projectListAdapter = this.adapter;
                    String message = projectListAdapter.host.hostActivity.getString(R.string.this_version_of_project_deleted);
                    Logger.showMessage(view.getContext(), message);
                    // The entry is removed and the adapter notified only after the files were
                    // deleted, so on failure the list stays unchanged.
                    projectVersions.versions.remove(project);
                    projectListAdapter.notifyDataSetChanged();
                    return;
                }
                Logger.showMessage(R.string.error_deleting_project, view.getContext());
                return;
        }
    }
}
