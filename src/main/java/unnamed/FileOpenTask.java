/*
 * Runs one step of opening or exporting a file, chosen by kind. Kind 0 copies the temporary PDF to
 * the chosen URI. Kind 1 loads a project from a URI and, on success, posts kind 2 to the canvas
 * view to finish. On a file I/O failure, kind 1 posts kind 3 instead, which starts a new project
 * and inserts the URI as an image. The paths end by completing the JobDialog, either directly or
 * through the step they post, and the loading paths clear core.drawingThread.
 */
package unnamed;

import android.net.Uri;
import android.os.Build;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;

public final class FileOpenTask implements Runnable {
    /**
     * Dialog that is completed when the step finishes, whether it succeeded or failed.
     */
    public final JobDialog completion;
    public final Uri uri;
    /**
     * 0 exports the PDF, 1 loads, 2 finishes a load, and any other value (the three-argument
     * constructor uses 3) inserts the file as an image.
     */
    public final int kind;
    public final MainActivity activity;

    /**
     * Used as the fallback after a failed load; kind 3 selects the default branch.
     */
    public FileOpenTask(MainActivity activity, JobDialog completion, Uri uri) {
        this.kind = 3;
        this.activity = activity;
        this.completion = completion;
        this.uri = uri;
    }

    public FileOpenTask(MainActivity activity, Uri uri, JobDialog completion, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.uri = uri;
        this.completion = completion;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                Uri uri = this.uri;
                JobDialog completion = this.completion;
                try {
                    Utils.copyFileToUri(activity, MainActivity.tmpPdfFile, uri);
                    // The temporary file is deleted only when the export flag is set; the static
                    // reference is cleared either way.
                    if (MainActivity.pdfExportPending) {
                        Logger.log("Delete TMP PDF after export: " + MainActivity.tmpPdfFile.delete());
                        MainActivity.pdfExportPending = false;
                    }
                    MainActivity.tmpPdfFile = null;
                    Logger.showToast(R.string.export_done, activity);
                } catch (Exception exception) {
                    Logger.error(exception);
                    Logger.showToast(R.string.error, activity);
                }
                // Reached after success and failure alike.
                completion.complete();
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                Uri uri = this.uri;
                JobDialog completion = this.completion;
                try {
                    try {
                        Logger.log("Loading gallery file: " + uri);
                        // Drops the current project before building the new one, so its memory can
                        // be reclaimed first. Below API 26, a GC is also requested explicitly.
                        activity.core.project = null;
                        if (Build.VERSION.SDK_INT < 26) {
                            System.gc();
                        }
                        Project project = new Project(activity.core, activity.core.activity, uri);
                        project.loadPreferences();
                        activity.core.project = project;
                        if (activity.core.viewport != null) {
                            activity.core.viewport.resetScale();
                        }
                        // Finishing is posted to the canvas view, so kind 2 runs on the UI thread
                        // after the load.
                        activity.core.view.post(new FileOpenTask(activity, uri, completion, 2));
                    } catch (FileIoException exception) {
                        Logger.error(exception);
                        if (activity.core != null) {
                            activity.core.handler.post(new FileOpenTask(activity, completion, uri));
                        } else {
                            completion.complete();
                        }
                    } catch (Exception exception) {
                        Logger.error(exception);
                        Logger.showToast(R.string.corrupted_file, activity);
                        completion.complete();
                        if (activity.core != null) {
                            activity.core.drawingThread = null;
                            activity.core.newProject(true);
                        }
                    } catch (OutOfMemoryError error) {
                        Logger.showToast(R.string.not_enough_RAM_memory_to_open_this_project, activity);
                        Logger.error(error);
                        completion.complete();
                        if (activity.core != null) {
                            activity.core.handler.post(new ActivityTask(activity, 0));
                        }
                    }
                } finally {
                    // Clears drawingThread only when this thread holds it, so a drawing thread set
                    // elsewhere is left alone.
                    if (activity.core != null && activity.core.drawingThread == Thread.currentThread()) {
                        activity.core.drawingThread = null;
                    }
                }
            }
            break;
            case 2: {
                MainActivity activity = this.activity;
                Uri uri = this.uri;
                JobDialog completion = this.completion;
                try {
                    try {
                        Logger.log("Finishing loading gallery file: " + uri);
                        // Completes the job before refreshing, so the dialog is closed even if
                        // refreshUi throws.
                        completion.complete();
                        activity.core.drawingThread = null;
                        activity.core.refreshUi();
                    } catch (Exception exception) {
                        Logger.error(exception);
                        Logger.showToast(R.string.error, activity);
                        if (activity.core != null) {
                            activity.core.drawingThread = null;
                            activity.core.newProject(true);
                        }
                    }
                } finally {
                    // Here drawingThread is cleared whenever a core exists, unlike kind 1, which
                    // checks the owning thread.
                    if (activity.core != null) {
                        activity.core.drawingThread = null;
                    }
                }
            }
            break;
            default: {
                MainActivity activity = this.activity;
                JobDialog completion = this.completion;
                Uri uri = this.uri;
                try {
                    try {
                        // Starts a new project and hands the URI to an ImageInserter tool. The
                        // current instrument is recorded as its nextTool before setInstrument
                        // replaces it; afterwards activeInstrument would be the inserter.
                        activity.core.drawingThread = null;
                        Logger.showToast(R.string.open_from_gallery_image_too_large, activity);
                        completion.complete();
                        activity.core.newProject(true);
                        ImageInserter inserter = new ImageInserter(activity.core, uri);
                        inserter.nextTool = activity.core.activeInstrument;
                        activity.core.setInstrument(inserter);
                    } catch (Exception exception) {
                        Logger.error(exception);
                        Logger.showToast(activity, activity.getString(R.string.insertUnsupported));
                        activity.core.newProject(true);
                    } catch (OutOfMemoryError error) {
                        Logger.showToast(R.string.not_enough_RAM_memory_to_open_this_project, activity);
                        Logger.error(error);
                        activity.core.newProject(true);
                    }
                } finally {
                    activity.core.drawingThread = null;
                }
            }
        }
    }
}
