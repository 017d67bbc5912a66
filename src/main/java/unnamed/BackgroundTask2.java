/*
 * Runs one of thirteen numbered jobs, or a default one, chosen by taskId, with up to three untyped
 * arguments stored at construction. The jobs include waiting for an autosave to clear before
 * posting a render, copying an export file to a chosen Uri, showing an error, launching export or
 * document-creation intents, reading and exporting tips, building a project's version list,
 * exporting a project to OpenRaster, loading a preview, and deleting a font file. Each case casts
 * first, second and third to the types it expects, so a caller must pass arguments in the order
 * that case reads them. Many cases end by posting follow-up work to a Handler or the UI thread, or
 * by calling complete() on a JobDialog.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.GenerateSpeedpaintActivity;
import com.zalverio.FP_sDraw.screens.MainActivity;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class BackgroundTask2 implements Runnable {

    /**
     * Any int is accepted by the general constructors; values outside 0–12 reach the default case,
     * which reads the arguments as a TextTool, FontVariant and Activity.
     */
    public final int taskId;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Fixes taskId at 11, the preview-loading case; only the adapter, project and image view are
     * kept, and context is not stored.
     */
    public BackgroundTask2(ProjectListAdapter adapter, Project project,
                           Context context, ImageView imageView) {
        taskId = 11;
        this.first = adapter;
        this.second = project;
        this.third = imageView;
    }

    // The work done is chosen by taskId; first, second and third hold its arguments.
    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                final CanvasResizeProvider canvasLimits = (CanvasResizeProvider) first;
                final JobDialog jobDialog = (JobDialog) second;
                final RenderTask renderTask = (RenderTask) third;
                try {
                    // Sleeps in 10 ms steps until AutoSaveManager.currentSaveFile is null,
                    // blocking the calling thread, so the render task is posted only after that
                    // field clears.
                    while (AutoSaveManager.currentSaveFile != null) {
                        Thread.sleep(10);
                    }
                } catch (Exception | OutOfMemoryError e) {
                    // Thread.sleep clears the interrupt flag when it throws, so the flag is set
                    // again before falling back to DispatchTask2 code 5 with the job dialog
                    // instead of the render task.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    Logger.error(e);
                    canvasLimits.editor.handler.post(new DispatchTask2(
                            canvasLimits, jobDialog, 5));
                    return;
                }
                // Posting to the editor's handler runs the render task on the thread that handler
                // is bound to, not on this one.
                canvasLimits.editor.handler.post(renderTask);
                return;
            }

            case 1: {
                final GenerateSpeedpaintActivity generateSpeedpaintActivity
                        = (GenerateSpeedpaintActivity) first;
                final Uri tmpFile = (Uri) third;
                final JobDialog jobDialog = (JobDialog) second;
                try {
                    // Copies GenerateSpeedpaintActivity.pendingExportFile into the Uri; an
                    // OutOfMemoryError gets a dedicated message through showError instead of the
                    // generic error toast.
                    Utils.copyFileToUri(generateSpeedpaintActivity,
                            GenerateSpeedpaintActivity.pendingExportFile, tmpFile);
                    Logger.showToast(R.string.export_done, generateSpeedpaintActivity);
                } catch (Exception e) {
                    Logger.error(e);
                    Logger.showToast(R.string.error, generateSpeedpaintActivity);
                } catch (OutOfMemoryError e) {
                    Logger.error(e);
                    generateSpeedpaintActivity.showError(generateSpeedpaintActivity.getString(R.string.speedpaint_export_out_of_memory));
                }
                // Reached after success or after either caught failure, so the dialog is completed
                // in all three outcomes.
                jobDialog.complete();
                return;
            }

            case 2: {
                final LayerMenuPopup colorPickerHolder = (LayerMenuPopup) first;
                final BackgroundTask backgroundTask = (BackgroundTask) third;
                final JobDialog jobDialog = (JobDialog) second;
                try {
                    // Same 10 ms wait as case 0, but only InterruptedException is caught; on
                    // interrupt, DispatchTask code 1 is posted instead of backgroundTask.
                    while (AutoSaveManager.currentSaveFile != null) {
                        Thread.sleep(10);
                    }
                    colorPickerHolder.core.handler.post(backgroundTask);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    colorPickerHolder.core.handler.post(new DispatchTask(colorPickerHolder, jobDialog, 1));
                    Logger.error(e);
                }
                return;
            }

            case 3: {
                final Activity activity = (Activity) first;
                final Throwable th = (Throwable) third;
                final JobDialog jobDialog = (JobDialog) second;
                // The message is the localized error word, a colon and newline, then the text
                // MainMenuDialog.errorMessage builds from the throwable.
                Logger.showMessage(activity, activity.getString(R.string.error) +
                        ":\n" + MainMenuDialog.errorMessage(activity, th));
                jobDialog.complete();
                return;
            }

            case 4: {
                final Activity activity = (MainActivity) first;
                final Intent intent = (Intent) third;
                final JobDialog jobDialog = (JobDialog) second;
                try {
                    // 8831 is the request code the result comes back with; if the launch throws,
                    // the temporary PDF is deleted when it exists and both static PDF export
                    // fields are reset.
                    activity.startActivityForResult(intent, 8831);
                } catch (Exception e) {
                    Logger.showToast(R.string.no_export_app, activity);
                    Logger.error(e);
                    if (MainActivity.tmpPdfFile != null &&
                            MainActivity.tmpPdfFile.isFile()) {
                        Logger.log("TMP PDF deleted after failed export start: " +
                                MainActivity.tmpPdfFile.delete());
                    }
                    MainActivity.tmpPdfFile = null;
                    MainActivity.pdfExportPending = false;
                } finally {
                    // Runs whether or not the launch threw, so the dialog is always completed.
                    jobDialog.complete();
                }
                return;
            }

            case 5: {
                final TipsTransfer tipsTransfer = (TipsTransfer) first;
                final Context context = (Context) second;
                final Uri uri = (Uri) third;
                ArrayList tips = null;
                try {
                    // The stream is closed in finally even when parseTips throws; any failure
                    // while opening, parsing or closing leaves tips null.
                    InputStream is = context.getContentResolver().openInputStream(uri);
                    ArrayList parsed;
                    try {
                        parsed = TipsTransfer.parseTips(is);
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                    tips = parsed;
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(e);
                }
                // TipsTask is queued on the UI thread in every outcome, receiving null after a
                // failure.
                tipsTransfer.activity.runOnUiThread(new TipsTask(tipsTransfer, tips, context));
                return;
            }

            case 6: {
                final TipsTransfer tipsTransfer = (TipsTransfer) first;
                final File exportFile = (File) second;
                final Context context = (Context) third;
                final Activity activity = tipsTransfer.activity;
                // Busy state and the progress dialog are cleared before branching, so each outcome
                // below starts with the transfer no longer in progress.
                tipsTransfer.busy = false;
                tipsTransfer.progressDialog.complete();
                tipsTransfer.progressDialog = null;
                if (exportFile == null) {
                    Logger.showToast(R.string.tip_export_error, context);
                } else if (Build.VERSION.SDK_INT < 19) {
                    Logger.showMessage(context, context.getString(R.string.tip_export_saved_to,
                            exportFile.getAbsolutePath()));
                } else if (!tipsTransfer.cancelled && !activity.isFinishing()) {
                    // The file is stored on tipsTransfer before launching request 8842; if the
                    // launch throws, the file is deleted and the field cleared, with a distinct
                    // toast when no activity handles the intent.
                    tipsTransfer.exportFile = exportFile;
                    try {
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TITLE, exportFile.getName());
                        activity.startActivityForResult(intent, 8842);
                    } catch (ActivityNotFoundException e) {
                        Logger.error(e);
                        TipsTransfer.deleteFile(tipsTransfer.exportFile);
                        tipsTransfer.exportFile = null;
                        Logger.showToast(R.string.no_files_app, activity);
                    } catch (Exception e) {
                        Logger.error(e);
                        TipsTransfer.deleteFile(tipsTransfer.exportFile);
                        tipsTransfer.exportFile = null;
                        Logger.showToast(R.string.tip_export_error, activity);
                    }
                } else {
                    // A cancelled transfer or a finishing activity gets no picker; the temporary
                    // file is deleted.
                    TipsTransfer.deleteFile(exportFile);
                }
                return;
            }

            case 7: {
                final Activity activity = (Activity) first;
                final Intent intent = (Intent) second;
                final File tmpInput = (File) third;
                final File unused = OpenProjectActivity.exportFile;
                try {
                    // Request code 344; if the launch throws, the temporary input file is deleted
                    // when present and OpenProjectActivity's export fields are reset.
                    activity.startActivityForResult(intent, 344);
                } catch (Exception e) {
                    Logger.showToast(R.string.no_export_app, activity);
                    Logger.error(e);
                    if (tmpInput.isFile()) {
                        Logger.log("TMP File deleted: " + tmpInput.delete());
                    }
                    OpenProjectActivity.exportFile = null;
                    OpenProjectActivity.exportPending = false;
                }
                return;
            }

            case 8: {
                final ProjectListAdapter projectListAdapter = (ProjectListAdapter) first;
                final LinearLayout optionsLayout = (LinearLayout) second;
                final ProjectVersions projectVersions = (ProjectVersions) third;
                try {
                    final Context context = optionsLayout.getContext();
                    if (context != null) {
                        // Toggles the panel between GONE and VISIBLE; hiding drops its child
                        // views, and showing rebuilds them from scratch, so repeated toggles never
                        // stack duplicate rows.
                        optionsLayout.setVisibility(
                                optionsLayout.getVisibility() == View.GONE ?
                                        View.VISIBLE : View.GONE);
                        if (optionsLayout.getVisibility() == View.GONE) {
                            optionsLayout.removeAllViews();
                        }
                        if (optionsLayout.getVisibility() == View.VISIBLE) {
                            Project newestProject;
                            newestProject = projectVersions.getNewestVersion();
                            for (final Project version : projectVersions.versions) {
                                // Compared by reference, so only versions other than the object
                                // getNewestVersion returned get rows.
                                if (version == newestProject) {
                                    continue;
                                }
                                // Each thumbnail is 50×50 dp, tagged with the version's id, and
                                // filled by a new thread running case 11 with this image view.
                                final ImageView versionImageView = new ImageView(context);
                                versionImageView.setTag(version.getId());
                                LinearLayout.LayoutParams versionParams =
                                        new LinearLayout.LayoutParams(
                                                Utils.dp(50),
                                                Utils.dp(50),
                                                0);
                                versionImageView.setLayoutParams(versionParams);
                                new Thread(new BackgroundTask2(
                                        projectListAdapter, version, context,
                                        versionImageView)).start();
                                final TextView descriptionTextView = new TextView(context);
                                descriptionTextView.setTextColor(MainMenuDialog.iconColor);
                                descriptionTextView.setTextSize(8);
                                descriptionTextView.setPadding(Utils.dp(10), 0, 0, 0);
                                // Four lines: name, saved time in AppSettings.dateFormat, the
                                // current page's action count, and "width x height, size", e.g.
                                // "800x600, " followed by Utils.formatSize of fileSize.
                                String description = "";
                                description += version.getName2() + "\n";
                                description += context.getString(R.string.saved_time) +
                                        AppSettings.dateFormat.format(new Date(version.dateSaved)) + "\n";
                                description += version.getCurrentPage().actions.size() +
                                        context.getString(R.string.actions) + "\n";
                                description += version.getCurrentPage().getWidth() + "x" +
                                        version.getCurrentPage().getHeight() + ", " +
                                        Utils.formatSize(version.fileSize);
                                descriptionTextView.setText(description);
                                LinearLayout versionLayout = new LinearLayout(context);
                                versionLayout.setOrientation(LinearLayout.HORIZONTAL);
                                versionLayout.setPadding(Utils.dp(15), Utils.dp(5), Utils.dp(10), Utils.dp(10));
                                versionLayout.setGravity(Gravity.CENTER_VERTICAL);
                                versionLayout.setBackgroundResource(R.drawable.highlighting_background);
                                versionLayout.setOnClickListener(
                                        new ClickHandler(projectListAdapter, version, 8));
                                versionLayout.setOnLongClickListener(
                                        new ItemMenuLongClickListener2(
                                                projectListAdapter, version, context, projectVersions, 0));
                                versionLayout.addView(versionImageView);
                                versionLayout.addView(descriptionTextView);
                                optionsLayout.addView(versionLayout);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                return;
            }

            case 9: {
                final ProjectListFragment projectListFragment = (ProjectListFragment) first;
                final Activity activity = (Activity) second;
                final ProjectVersions projectVersions = (ProjectVersions) third;
                final Intent intent = new Intent(activity, GenerateSpeedpaintActivity.class);
                // The speedpaint screen receives the newest version's file path under the
                // "project_path" extra.
                intent.putExtra("project_path", projectVersions.getNewestVersion().file.toString());
                final OpenProjectActivity hostActivity = projectListFragment.hostActivity;
                // Without a host activity the intent cannot be started, so this throws
                // IllegalStateException instead.
                if (hostActivity == null) {
                    throw new IllegalStateException("Fragment " + projectListFragment + " not attached to Activity");
                }
                hostActivity.startActivityFromFragment(projectListFragment, intent);
                return;
            }

            case 10: {
                final Project project = (Project) first;
                final Activity activity = (Activity) third;
                final JobDialog jobDialog = (JobDialog) second;
                File outputFile = null;
                try {
                    // Loads a fresh Project from the file rather than using the passed object,
                    // then writes an .ora file into the temporary project directory.
                    final Project project2 = new Project();
                    project2.load(project.file, activity, jobDialog);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd ",
                            Locale.US);
                    // Date and project name are sanitized together; "_", the current millis and
                    // ".ora" are appended after, giving names like "<date> Cat_<millis>.ora"
                    // before sanitizing.
                    final String fileName = Utils.sanitizeFileName(sdf.format(new Date()) +
                            project2.getName2()) +
                            "_" + System.currentTimeMillis() + ".ora";
                    outputFile = project2.exportToOra(Project.getTmpProjectDir(activity),
                            fileName, activity, jobDialog);
                    // Export fields are set before the picker intent is posted, so they are in
                    // place when IntentLauncherTask code 1 launches it on the UI thread.
                    OpenProjectActivity.exportFile = outputFile;
                    OpenProjectActivity.exportPending = true;
                    final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/openraster");
                    intent.putExtra(Intent.EXTRA_TITLE, fileName);
                    activity.runOnUiThread(new IntentLauncherTask(
                            activity, intent, jobDialog, 1));
                } catch (ErrorCodeException e) {
                    Logger.showError(e.code, activity);
                    Logger.error(e);
                    // outputFile is non-null only once exportToOra has returned, so the partial
                    // file is deleted only when it was created; every failure branch also
                    // completes the dialog.
                    if (outputFile != null && outputFile.isFile()) {
                        Logger.log("TMP ORA deleted after device limit: " +
                                outputFile.delete());
                    }
                    jobDialog.complete();
                } catch (Exception e) {
                    Logger.showToast(R.string.no_export_app, activity);
                    Logger.error(e);
                    if (outputFile != null && outputFile.isFile()) {
                        Logger.log("TMP ORA deleted after error: " +
                                outputFile.delete());
                    }
                    jobDialog.complete();
                } catch (OutOfMemoryError e) {
                    Logger.showToast(R.string.not_enough_RAM_memory_to_open_this_project, activity);
                    Logger.error(e);
                    if (outputFile != null && outputFile.isFile()) {
                        Logger.log("TMP ORA deleted after OOM: " +
                                outputFile.delete());
                    }
                    jobDialog.complete();
                }
                return;
            }

            case 11: {
                final ProjectListAdapter projectListAdapter = (ProjectListAdapter) first;
                final Project project = (Project) second;
                final ImageView imageView = (ImageView) third;
                final Handler handler = projectListAdapter.handler;
                try {
                    // Loads a preview only when none exists; a failed load is logged, yet
                    // DispatchTask2 code 24 is still posted to the adapter's handler with the
                    // image view.
                    if (project.preview == null && !project.loadPreview()) {
                        Logger.log("Can't load preview!");
                    }
                    handler.post(new DispatchTask2(imageView, project, 24));
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(e);
                }
                return;
            }

            case 12: {
                final SettingsScreen settingsScreen = (SettingsScreen) first;
                final Uri uri = (Uri) third;
                final JobDialog jobDialog = (JobDialog) second;
                try {
                    Utils.copyFileToUri(settingsScreen, settingsScreen.pendingExportFile, uri);
                    // The temporary file is deleted only while exportPending is set, and the flag
                    // is cleared so it is not deleted twice.
                    if (settingsScreen.exportPending) {
                        Logger.log("Delete TMP file after export: " + settingsScreen.pendingExportFile.delete());
                        settingsScreen.exportPending = false;
                    }
                    Logger.showToast(R.string.export_settings_done, settingsScreen);
                } catch (Exception e) {
                    Logger.error(e);
                    Logger.showToast(R.string.export_settings_error, settingsScreen);
                }
                jobDialog.complete();
                return;
            }

            default: {
                final TextTool textTool = (TextTool) first;
                final FontVariant fontVariant = (FontVariant) second;
                final Activity activity = (Activity) third;
                try {
                    // Closes any open font dialog, deletes the variant's file, shows the delete
                    // word followed by "OK" only when deletion succeeded, and reopens the font
                    // picker either way.
                    if (textTool.fontDialog != null) {
                        textTool.fontDialog.cancel();
                    }
                    if (fontVariant.file.delete()) {
                        Logger.showMessage(activity, activity.getString(R.string.delete) +
                                " OK");
                    }
                    textTool.showFontPicker();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
    }

    // The job dialog is passed third but kept as the second argument.
    public BackgroundTask2(Object first, Object third, JobDialog jobDialog, int t) {
        this.taskId = t;
        this.first = first;
        this.third = third;
        this.second = jobDialog;
    }

    /**
     * Arguments are stored in the positions run() reads them from, unlike the JobDialog
     * constructor above.
     */
    public BackgroundTask2(Object first, Object second, Object third, int t) {
        this.taskId = t;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
