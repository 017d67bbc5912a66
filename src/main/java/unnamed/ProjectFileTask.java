/*
 * Copies a Uri into a temp file under the temp projects directory, named by Utils.generateId, then
 * imports it, or copies a prepared export file out to a Uri. Progress text goes to the JobDialog
 * as each step starts. Each import branch deletes its temp file in a finally block. After a
 * successful import, the project list is refreshed when the activity has a projects fragment.
 */
package unnamed;

import android.net.Uri;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

import java.io.File;
import java.io.IOException;

/**
 * Runnable that moves project data between a Uri and app storage. kind picks the job: 0 imports a
 * project file as one or several projects, 1 converts through importFile and saves, 2 exports
 * exportFile to the Uri, and any other value imports as multiple projects. Every path ends with
 * callback.complete().
 */
public final class ProjectFileTask implements Runnable {
    public final OpenProjectActivity activity;
    public final JobDialog callback;
    public final Uri uri;
    /**
     * Selects the branch in run(). The three-argument constructor always sets 2.
     */
    public final int kind;

    /**
     * Builds an export job. Only the Uri is needed, because the source file comes from
     * OpenProjectActivity.exportFile.
     */
    public ProjectFileTask(OpenProjectActivity activity, Uri uri, JobDialog runnable) {
        this.kind = 2;
        this.activity = activity;
        this.uri = uri;
        this.callback = runnable;
    }

    public ProjectFileTask(OpenProjectActivity activity, JobDialog task, Uri uri, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.callback = task;
        this.uri = uri;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        JobDialog callback = this.callback;
        OpenProjectActivity activity = this.activity;
        Uri uri = this.uri;
        switch (kind) {
            case 0: {
                File inFile = new File(Project.getTmpProjectDir(activity), Utils.generateId());
                try {
                    callback.setMessageRes(R.string.receiving_data_);
                    Logger.log("Loading project file...");
                    Utils.copyUriToFile(activity, uri, inFile, activity.getString(R.string.receiving_data_), callback);
                    callback.setMessageRes(R.string.checking_file_);
                    Logger.log("Check project file: " + inFile.getAbsolutePath());

                    // A file that does not load as one project is imported as several projects.
                    boolean multiple = false;
                    try {
                        // The project loaded here only tests the file and is thrown away; the
                        // single-project path loads it again. Only an Exception sets multiple, so
                        // an OutOfMemoryError reaches the outer handler.
                        new Project().load(inFile);
                    } catch (Exception e2) {
                        multiple = true;
                    }

                    if (multiple) {
                        Logger.log("Import as multiple projects: " + inFile.getAbsolutePath());
                        activity.importMultipleProjects(inFile, callback);
                    } else {
                        callback.setMessageRes(R.string.import_signle_project_);
                        Logger.log("Import as single project: " + inFile.getAbsolutePath());
                        Project document2 = new Project();
                        document2.load(inFile);
                        callback.setMessage(document2.getName2());
                        File finalFile = new File(Project.getProjectsDir(activity), document2.generateFileName());
                        Logger.log("Move project file to: " + finalFile.getAbsolutePath());
                        // A successful rename moves the temp file into the projects directory, so
                        // inFile.isFile() is false and the finally block skips deleting it. A
                        // failed rename throws IOException, which is reported as an invalid file.
                        if (!inFile.renameTo(finalFile)) {
                            throw new IOException("Can't move file to " + finalFile);
                        }
                        Logger.log("Done! Imported here: " + finalFile.getAbsolutePath());
                        Logger.showToast(R.string.import_done, activity);
                    }

                    // Refresh runs only when the activity has a projects page.
                    ProjectListFragment documentActions = activity.projectsFragment;
                    if (documentActions != null) {
                        documentActions.showLoadingState();
                    }
                } catch (Exception e2) {
                    Logger.error(e2);
                    Logger.showToast(R.string.project_file_invalid, activity);
                } catch (OutOfMemoryError error) {
                    Logger.showError(R.string.not_enough_RAM_memory_to_open_this_project, activity);
                    Logger.error(error);
                } finally {
                    callback.setMessageRes(R.string.cleanup_);
                    if (inFile.isFile() && !inFile.delete()) {
                        MenuUtils.logFile(inFile, "Warning! Can't delete tmp file: ");
                    }

                    callback.complete();
                }

                return;
            }
            case 1: {
                File inFile = new File(Project.getTmpProjectDir(activity), Utils.generateId());
                // Declared outside the try so the finally block can release the project even after
                // a failed import or save.
                Project document2 = null;
                try {
                    callback.setMessageRes(R.string.receiving_data_);
                    Utils.copyUriToFile(activity, uri, inFile, activity.getString(R.string.receiving_data_), callback);
                    callback.setMessageRes(R.string.checking_file_);
                    document2 = new Project();
                    document2.importFile(inFile, activity, callback);
                    callback.setMessageRes(R.string.saving_project);
                    // The converted project is saved under a generated name in the projects
                    // directory, and the temp copy is deleted in finally.
                    document2.save(Project.getProjectsDir(activity), document2.generateFileName(), activity, callback, false, null);
                    Logger.showToast(R.string.import_done, activity);
                    ProjectListFragment documentActions = activity.projectsFragment;
                    if (documentActions != null) {
                        documentActions.showLoadingState();
                    }
                } catch (ErrorCodeException exception) {
                    Logger.error(exception);
                    Logger.showError(exception.code, activity);
                } catch (Exception e) {
                    Logger.error(e);
                    Logger.showToast(R.string.project_file_invalid, activity);
                } catch (OutOfMemoryError error) {
                    Logger.showError(R.string.not_enough_RAM_memory_to_open_this_project, activity);
                    Logger.error(error);
                } finally {
                    if (document2 != null) {
                        document2.release();
                    }

                    callback.setMessageRes(R.string.cleanup_);
                    if (inFile.isFile() && !inFile.delete()) {
                        MenuUtils.logFile(inFile, "Warning! Can't delete tmp file: ");
                    }

                    callback.complete();
                }

                return;
            }
            // No temp file is created. The prepared export file is copied straight to the Uri.
            case 2:
                try {
                    // exportFile and exportPending are static on OpenProjectActivity
                    // and must be set before this runs. The flag is cleared so a later export does
                    // not delete its file again.
                    Utils.copyFileToUri(activity, OpenProjectActivity.exportFile, uri);
                    if (OpenProjectActivity.exportPending) {
                        // The result of the delete is only logged, not checked.
                        Logger.log("Delete TMP file after export: " + OpenProjectActivity.exportFile.delete());
                        OpenProjectActivity.exportPending = false;
                    }

                    Logger.showToast(R.string.export_done, activity);
                } catch (Exception exception) {
                    Logger.error(exception);
                    Logger.showToast(R.string.error, activity);
                }

                // Runs after both a successful export and a caught exception.
                callback.complete();
                return;
            // Skips the single-project probe and always imports as multiple projects. A failure is
            // shown through a FreeImportErrorTask posted to the UI thread instead of a toast.
            default: {
                File inFile = new File(Project.getTmpProjectDir(activity), Utils.generateId());
                try {
                    callback.setMessageRes(R.string.receiving_data_);
                    Logger.log("Loading project file...");
                    Utils.copyUriToFile(activity, uri, inFile, activity.getString(R.string.receiving_data_), callback);
                    Logger.log("Check project file: " + inFile.getAbsolutePath());
                    Logger.log("Import as multiple projects: " + inFile.getAbsolutePath());
                    activity.importMultipleProjects(inFile, callback);
                    ProjectListFragment documentActions = activity.projectsFragment;
                    if (documentActions != null) {
                        documentActions.showLoadingState();
                    }
                } catch (Exception exception) {
                    Logger.error(exception);
                    // The error dialog is posted to the UI thread through runOnUiThread.
                    activity.runOnUiThread(new FreeImportErrorTask(activity));
                } finally {
                    callback.setMessageRes(R.string.cleanup_);
                    if (inFile.isFile() && !inFile.delete()) {
                        MenuUtils.logFile(inFile, "Warning! Can't delete tmp file: ");
                    }

                    callback.complete();
                }
            }
        }
    }
}
