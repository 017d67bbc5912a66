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
 * callback.close().
 */
public final class ProjectFileTask implements Runnable {
    public final OpenProjectActivity activity;
    public final LoadingTask callback;
    public final Uri uri;
    public final int kind;

    /**
     * Always sets kind to 2, so a task built here only exports. The argument order differs from
     * the four-argument constructor.
     */
    public ProjectFileTask(OpenProjectActivity activity, Uri uri, LoadingTask runnable) {
        this.kind = 2;
        this.activity = activity;
        this.uri = uri;
        this.callback = runnable;
    }

    public ProjectFileTask(OpenProjectActivity activity, LoadingTask task, Uri uri, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.callback = task;
        this.uri = uri;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        LoadingTask callback = this.callback;
        OpenProjectActivity activity = this.activity;
        Uri uri = this.uri;
        switch (kind) {
            case 0: {
                // The Uri content is copied into a temp file first. The finally block deletes it
                // whatever the outcome.
                File inFile = new File(Document2.getTempFolder(activity), Utils.newTempFileName());
                try {
                    callback.setMessage(R.string.receiving_data_);
                    ErrorReporter.log("Loading project file...");
                    Utils.copyUriToFile(activity, uri, inFile, activity.getString(R.string.receiving_data_), callback);
                    callback.setMessage(R.string.checking_file_);
                    ErrorReporter.log("Check project file: " + inFile.getAbsolutePath());

                    // A file that does not load as one project is imported as several projects.
                    boolean multiple = false;
                    try {
                        // This probe load is thrown away, and the file is loaded again below, so a
                        // single project is parsed twice.
                        new Document2().load(inFile);
                    } catch (Exception e2) {
                        multiple = true;
                    }

                    if (multiple) {
                        ErrorReporter.log("Import as multiple projects: " + inFile.getAbsolutePath());
                        activity.importMultipleProjects(inFile, callback);
                    } else {
                        callback.setMessage(R.string.import_signle_project_);
                        ErrorReporter.log("Import as single project: " + inFile.getAbsolutePath());
                        Document2 document2 = new Document2();
                        document2.load(inFile);
                        callback.setDetails(document2.getName());
                        File finalFile = new File(Document2.getProjectsFolder(activity), document2.getFileName());
                        ErrorReporter.log("Move project file to: " + finalFile.getAbsolutePath());
                        // On success the temp file no longer exists, so the cleanup below skips
                        // it. A failed move reaches the outer catch and shows
                        // project_file_invalid.
                        if (!inFile.renameTo(finalFile)) {
                            throw new IOException("Can't move file to " + finalFile);
                        }
                        ErrorReporter.log("Done! Imported here: " + finalFile.getAbsolutePath());
                        ErrorReporter.showToast(R.string.import_done, activity);
                    }

                    // Refresh runs only when the activity has a DocumentActions.
                    DocumentActions documentActions = activity.documentActions;
                    if (documentActions != null) {
                        documentActions.refresh();
                    }
                } catch (Exception e2) {
                    ErrorReporter.report(e2);
                    ErrorReporter.showToast(R.string.project_file_invalid, activity);
                } catch (OutOfMemoryError error) {
                    ErrorReporter.showError(R.string.not_enough_RAM_memory_to_open_this_project, activity);
                    ErrorReporter.report(error);
                } finally {
                    callback.setMessage(R.string.cleanup_);
                    if (inFile.isFile() && !inFile.delete()) {
                        ErrorLogger.warn(inFile, "Warning! Can't delete tmp file: ");
                    }

                    callback.close();
                }

                return;
            }
            case 1: {
                File inFile = new File(Document2.getTempFolder(activity), Utils.newTempFileName());
                Document2 document2 = null;
                try {
                    callback.setMessage(R.string.receiving_data_);
                    Utils.copyUriToFile(activity, uri, inFile, activity.getString(R.string.receiving_data_), callback);
                    callback.setMessage(R.string.checking_file_);
                    document2 = new Document2();
                    document2.importFile(inFile, activity, callback);
                    callback.setMessage(R.string.saving_project);
                    document2.save(Document2.getProjectsFolder(activity), document2.getFileName(), activity, callback, false, null);
                    ErrorReporter.showToast(R.string.import_done, activity);
                    DocumentActions documentActions = activity.documentActions;
                    if (documentActions != null) {
                        documentActions.refresh();
                    }
                } catch (ApiException exception) {
                    ErrorReporter.report(exception);
                    ErrorReporter.showError(exception.code, activity);
                } catch (Exception e) {
                    ErrorReporter.report(e);
                    ErrorReporter.showToast(R.string.project_file_invalid, activity);
                } catch (OutOfMemoryError error) {
                    ErrorReporter.showError(R.string.not_enough_RAM_memory_to_open_this_project, activity);
                    ErrorReporter.report(error);
                } finally {
                    // document2 stays null if the copy failed before it was created. Otherwise it
                    // is released on every outcome.
                    if (document2 != null) {
                        document2.release();
                    }

                    callback.setMessage(R.string.cleanup_);
                    if (inFile.isFile() && !inFile.delete()) {
                        ErrorLogger.warn(inFile, "Warning! Can't delete tmp file: ");
                    }

                    callback.close();
                }

                return;
            }
            case 2:
                try {
                    // exportFile and deleteExportFileAfterwards are static on OpenProjectActivity
                    // and must be set before this runs. The flag is cleared so a later export does
                    // not delete its file again.
                    Utils.copyFileToUri(activity, OpenProjectActivity.exportFile, uri);
                    if (OpenProjectActivity.deleteExportFileAfterwards) {
                        ErrorReporter.log("Delete TMP file after export: " + OpenProjectActivity.exportFile.delete());
                        OpenProjectActivity.deleteExportFileAfterwards = false;
                    }

                    ErrorReporter.showToast(R.string.export_done, activity);
                } catch (Exception exception) {
                    ErrorReporter.report(exception);
                    ErrorReporter.showToast(R.string.error, activity);
                }

                callback.close();
                return;
            // Skips the single-project probe and always imports as multiple projects. A failure is
            // shown through an ActivityTask posted to the UI thread instead of a toast.
            default: {
                File inFile = new File(Document2.getTempFolder(activity), Utils.newTempFileName());
                try {
                    callback.setMessage(R.string.receiving_data_);
                    ErrorReporter.log("Loading project file...");
                    Utils.copyUriToFile(activity, uri, inFile, activity.getString(R.string.receiving_data_), callback);
                    ErrorReporter.log("Check project file: " + inFile.getAbsolutePath());
                    ErrorReporter.log("Import as multiple projects: " + inFile.getAbsolutePath());
                    activity.importMultipleProjects(inFile, callback);
                    DocumentActions documentActions = activity.documentActions;
                    if (documentActions != null) {
                        documentActions.refresh();
                    }
                } catch (Exception exception) {
                    ErrorReporter.report(exception);
                    activity.runOnUiThread(new ActivityTask(activity, 22));
                } finally {
                    callback.setMessage(R.string.cleanup_);
                    if (inFile.isFile() && !inFile.delete()) {
                        ErrorLogger.warn(inFile, "Warning! Can't delete tmp file: ");
                    }

                    callback.close();
                }
            }
        }
    }
}
