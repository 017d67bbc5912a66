/*
 * Runs a project save or a layer PNG export off the UI thread and reports the outcome with toasts
 * or messages. The save path polls the shared AutoSaveManager.currentSaveFile until no autosave is
 * running, stamps the save time and writes the project. Once the write returns, it resets the edit
 * counter and stores the project id as the last one; a failed write restores the earlier stamp.
 * Cleanup runs on every outcome: the save posts a DispatchRunnable to the core's handler, and the
 * export recycles its bitmap and completes the job dialog.
 */
package unnamed;

import android.graphics.Bitmap;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Worker thread body for one project job, chosen by the constructor: mode 0 saves the project to
 * the projects folder (the menu's Save, on core.drawingThread), mode 1 exports one layer to the
 * gallery (the layer menu's Export).
 */
public final class ProjectTask implements Runnable {
    /**
     * 0 selects the save branch; the default branch handles every other value, so only 0 and
     * non-zero matter.
     */
    public final int mode;
    /**
     * An AtomicBoolean in save mode and the LayerMenuPopup in export mode; run casts it only in
     * the save branch.
     */
    public final Object owner;
    public final Project project;
    public final Layer layer;
    public final MainActivity activity;
    public final JobDialog job;
    public final DrawCore core;

    /** Save: saving is the go-on flag that the dialog's cancel button clears. */
    public ProjectTask(AtomicBoolean saving, Project project, JobDialog job, MainActivity activity, DrawCore core) {
        this.mode = 0;
        this.owner = saving;
        this.project = project;
        this.layer = null;
        this.activity = activity;
        this.job = job;
        this.core = core;
    }

    public ProjectTask(LayerMenuPopup popup, Project project, Layer layer, MainActivity activity, JobDialog job) {
        this.mode = 1;
        this.owner = popup;
        this.project = project;
        this.layer = layer;
        this.activity = activity;
        this.job = job;
        // Taken from the popup; the export branch of run does not use it.
        this.core = popup.core;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                AtomicBoolean saving = (AtomicBoolean) owner;
                try {
                    // wait while an autosave is running
                    while (AutoSaveManager.currentSaveFile != null && saving.get()) {
                        Thread.sleep(10);
                    }
                    // The wait loop also ends when the flag is cleared, so a cancel during the
                    // wait is reported as stopped by the user, not as an error.
                    if (!saving.get()) {
                        throw new CancellationException();
                    }
                    // The new stamp is set before save runs, so the old one is kept for the catch
                    // below to put back.
                    long oldDate = project.dateSaved;
                    project.loadPreferences();
                    project.dateSaved = System.currentTimeMillis();
                    File zip;
                    try {
                        zip = project.save(Project.getProjectsDir(activity), project.generateFileName(), activity, job, AppSettings.getSaveFlag(), saving);
                    } catch (IOException | RuntimeException e) {
                        project.dateSaved = oldDate;
                        throw e;
                    }
                    // Reached only after save returned a file.
                    project.editCount = 0;
                    project.lastReminderTime = System.currentTimeMillis();
                    AppSettings.setLastProjectId(project.getId());
                    Logger.log("Project saved to: " + zip);
                    Logger.showToast(R.string.saved, activity);
                } catch (CancellationException e) {
                    Logger.showToast(R.string.stoppedByUser, activity);
                } catch (Throwable e) {
                    // Catching InterruptedException from sleep clears the thread's interrupt flag,
                    // so it is set again here.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    Logger.showToast(activity, activity.getString(R.string.error_saving_saving) + ":\n" + MainMenuDialog.errorMessage(activity, e));
                    Logger.error(e);
                } finally {
                    // Posted on success, cancel and error alike; unlike the export branch, this
                    // one does not call job.complete itself.
                    core.handler.post(new DispatchRunnable(core, Thread.currentThread(), project, job, 0));
                }
                return;
            }
            default: {
                Bitmap bitmap = null;
                try {
                    bitmap = layer.getTiles().exportBitmap(null);
                    // Date prefix in US locale, the layer name, then seconds since the epoch; the
                    // layer name may hold characters such as / or :, hence the sanitizing below.
                    String name = new SimpleDateFormat("yyyyMMdd_", Locale.US).format(new Date()) + layer.getName() + "_" + System.currentTimeMillis() / 1000L + ".png";
                    File file = Utils.saveImageToGallery(activity, bitmap, Utils.sanitizeFileName(name), Bitmap.CompressFormat.PNG, null);
                    // Turned into an exception so the error message path reports it.
                    if (file == null) {
                        throw new IOException("Image export returned no file");
                    }
                    Logger.log("Layer saved to: " + file);
                    Logger.showMessage(activity, activity.getString(R.string.image_exported_to_gallery));
                } catch (Throwable e) {
                    Logger.showMessage(activity, activity.getString(R.string.error_exporting_image) + ":\n" + MainMenuDialog.errorMessage(activity, e));
                    Logger.error(e);
                } finally {
                    // Null when exportBitmap threw; otherwise the pixels are freed on both success
                    // and failure.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    // Closes the dialog whatever the outcome.
                    job.complete();
                }
            }
        }
    }
}
