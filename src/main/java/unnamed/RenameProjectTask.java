/*
 * Renames a project by loading its file into a fresh Project, setting the new name and saving it
 * in the old file's folder under a name from generateFileName, then deleting the old files. An
 * ErrorCodeException shows its own message code; an out-of-memory error gets a RAM message; any
 * other exception gets a generic one. The progress dialog is completed and the host's loading
 * state shown on every outcome.
 */
package unnamed;

import android.content.Context;

import com.zalverio.FP_sDraw.R;

/**
 * Background job that renames a saved project version: the file is loaded, saved under the new
 * name and file name, and the old file is deleted only after that save succeeds.
 */
public final class RenameProjectTask implements Runnable {
    public final ProjectListAdapter owner;
    public final JobDialog progress;
    public final Project project;
    public final Context context;
    public final String newName;

    public RenameProjectTask(ProjectListAdapter owner, JobDialog progress, Project project, Context context, String newName) {
        this.owner = owner;
        this.progress = progress;
        this.project = project;
        this.context = context;
        this.newName = newName;
    }

    @Override
    public final void run() {
        try {
            // A fresh object, so the listed project is left unchanged if loading fails.
            Project renamed = new Project();
            progress.setMessageRes(R.string.opening_);
            renamed.load(project.file, context, progress);
            renamed.name = newName;
            progress.setMessageRes(R.string.saving_project);
            renamed.save(project.file.getParentFile(), renamed.generateFileName(), context, progress, true, null);
            // A failed delete is only logged, so both files can remain on disk.
            if (!project.deleteFiles()) {
                Logger.log("Warning! Can't delete project file: " + project.file);
            }
        } catch (ErrorCodeException e) {
            Logger.showToast(e.code, context);
            Logger.error(e);
        } catch (Exception e) {
            Logger.showToast(R.string.error, context);
            Logger.error(e);
        } catch (OutOfMemoryError e) {
            Logger.showToast(R.string.not_enough_RAM_memory_to_open_this_project, context);
            Logger.error(e);
        } finally {
            progress.complete();
            owner.host.showLoadingState();
        }
    }
}
