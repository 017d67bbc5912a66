/*
 * Runnable that hands its drawing core, thread, project and job dialog to one of two static
 * MainMenuDialog release routines. Task type 0 selects the save release and every other value
 * selects the export release.
 */
package unnamed;

public final class DispatchRunnable implements Runnable {
    public final int taskType;
    public final Project project;
    public final DrawCore drawCore;
    public final JobDialog jobDialog;
    public final Thread thread;

    public DispatchRunnable(DrawCore drawCore, Thread thread, Project project, JobDialog jobDialog, int taskType) {
        this.taskType = taskType;
        this.drawCore = drawCore;
        this.thread = thread;
        this.project = project;
        this.jobDialog = jobDialog;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0:
                MainMenuDialog.releaseSaveTask(this.drawCore, this.thread, this.project, this.jobDialog);
                return;
            // Any task type other than 0 takes the export path.
            default:
                MainMenuDialog.releaseExportTask(this.drawCore, this.thread, this.project, this.jobDialog);
                return;
        }
    }
}
