/*
 * Runs one of nine jobs (types 0 to 7, plus a default branch), each of which casts the four
 * untyped constructor arguments to the classes that job expects. A caller must pass arguments that
 * match the type, or run() throws ClassCastException. Some jobs chain into others: type 4 saves a
 * project copy on its worker thread and posts a type 5 task to the dialog's handler, types 2 and 7
 * post follow-up tasks to a view or handler, and type 6 hands back to the activity's UI thread.
 * Types 0, 5 and 7 call job.complete() in a finally block, while types 2 and 4 pass the job on to
 * the task they post.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;
import com.zalverio.FP_sDraw.screens.TestActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch of run(). Values 0 to 7 have their own cases, and any other value runs
     * the default TestActivity branch.
     */
    public final int type;
    /**
     * The four argument fields carry different objects depending on type. Each case reads them
     * back with its own casts.
     */
    public final Object first;
    public final Object fourth;
    public final Object second;
    public final Object third;

    public BackgroundTask(Object arg0, Object arg1, Object arg2, Object arg3, int type) {
        this.type = type;
        this.first = arg0;
        this.second = arg1;
        this.third = arg2;
        this.fourth = arg3;
    }

    /**
     * Constructor for type 7. The job goes into fourth and the handler into third, which matches
     * the casts in case 7.
     */
    public BackgroundTask(OpenProjectActivity activity, JobDialog job, Context context, Handler mainHandler) {
        this.type = 7;
        this.first = activity;
        this.fourth = job;
        this.second = context;
        this.third = mainHandler;
    }

    @Override
    public final void run() {

        Bitmap bmp;

        switch (type) {

            case 0:

                // Deletes a layer. The work is done only while the popup core's project is still
                // the page's project and the page is still current, so a task that runs after the
                // page was switched changes nothing.
                LayerMenuPopup menuPopup = (LayerMenuPopup) this.first;
                Page page = (Page) this.second;
                Layer layer = (Layer) this.third;
                JobDialog job = (JobDialog) this.fourth;

                try {
                    Project prj = menuPopup.core.project;
                    if (prj == page.project && prj.getCurrentPage() == page) {
                        // If the layer's tiles report blank, the tile set is dropped before the
                        // layer is marked deleted.
                        if (!layer.hasNoTiles()) {
                            if (layer.getTiles().isBlank())
                                layer.setTiles(null);
                        }
                        layer.deleted = true;
                        try {
                            page.registerLayerDeleted(layer.getLayerId());
                            page.refresh();
                        } finally {
                            // The adapter is refreshed in a finally block, so the list shows the
                            // deleted flag even if registering the deletion or refreshing the page
                            // throws.
                            LayerListAdapter adapter = (LayerListAdapter) menuPopup.items;
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception | OutOfMemoryError ex) {
                    // OutOfMemoryError is caught along with exceptions, so the cleanup below still
                    // runs and the error is only logged.
                    Logger.error(ex);
                } finally {
                    // Cleanup repeats the project and page check, so only the page still on screen
                    // is refreshed. The inner finally clears the drawing thread, completes the job
                    // and invalidates the view even if refreshUi throws.
                    try {
                        menuPopup.core.drawingThread = null;
                        Project prj = menuPopup.core.project;
                        if (prj == page.project && prj.getCurrentPage() == page) {
                            menuPopup.core.refreshUi();
                            LayerListAdapter adapter = (LayerListAdapter) menuPopup.items;
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    } finally {
                        menuPopup.core.drawingThread = null;
                        job.complete();
                        menuPopup.core.invalidateView();
                    }
                }
                break;

            case 1:
                LinearLayout boxAutoColorsContainer = (LinearLayout) this.first;
                LinearLayout boxAutoColorsDivider = (LinearLayout) this.second;
                RippleLayout[] autoColorsBtn = (RippleLayout[]) this.third;
                int[] autoColors = (int[]) this.fourth;
                // The grid mode is compared with each autoColors entry below, so the button whose
                // value equals the current mode gets the highlight.
                int color = AppSettings.getGridMode();
                // Grid mode 0 (no grid) hides the grid size and opacity rows.
                boolean autoColorsEnabled = color != 0;
                boxAutoColorsContainer.setVisibility(autoColorsEnabled ? View.VISIBLE : View.GONE);
                boxAutoColorsDivider.setVisibility(autoColorsEnabled ? View.VISIBLE : View.GONE);
                // Expects at least six entries in both arrays. Null buttons are skipped, and only
                // the button of the current grid mode gets the accent fill.
                for (int o = 0; o < 6; o++) {
                    if (autoColorsBtn[o] != null)
                        autoColorsBtn[o].setBackgroundColor(autoColors[o] == color ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
                }
                break;

            case 2:
                // Renders the current page, writes it as a PNG into the cache dir, and posts a
                // share chooser that points to that file.
                Project project = (Project) this.first;
                Activity activity = (Activity) this.second;
                DrawCore core = (DrawCore) this.third;
                job = (JobDialog) this.fourth;
                // bmp is reset here so the finally block recycles only a bitmap rendered in this
                // run.
                bmp = null;
                try {
                    project.loadPreferences();
                    bmp = project.getCurrentPage().renderBitmap(true, null);
                    if (bmp == null)
                        throw new Exception("Image is null");
                    DateFormat df = new SimpleDateFormat("yyyyMMdd_", Locale.US);
                    String dateStr = df.format(new Date(System.currentTimeMillis()));
                    String name = project.getName2();
                    // The name is a yyyyMMdd_ prefix, then at most 15 characters of the project
                    // name, an underscore, epoch seconds and ".png", and the whole name is then
                    // sanitized. For example, "MyLongProjectName" becomes "MyLongProjectNa".
                    if (name.length() > 15) name = name.substring(0, 15);
                    name = Utils.sanitizeFileName(dateStr + name + "_" + System.currentTimeMillis() / 1000 + ".png");
                    File f = new File(activity.getCacheDir(), name);

                    // With append set to false, any file with the same name is overwritten. The
                    // stream is closed before the URI is built.
                    try (FileOutputStream out = new FileOutputStream(f, false)) {
                        boolean success = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                        if (!success)
                            throw new Exception("Error writing PNG");
                    }
                    // The URI reaches the file through a content authority built from the package
                    // name. Both the send intent and the chooser carry the read grant, so the
                    // receiving app can open the file.
                    Uri uri = Uri.parse("content://" + activity.getPackageName() + ".clipboard_provider" + "/cache/" + f.getName());
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/png");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(shareIntent, activity.getString(R.string.share));
                    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The launch is posted to the view so that it runs on the UI thread.
                    core.view.post(new IntentLauncherTask(activity, chooser, job, 0));
                } catch (Throwable e) {
                    Logger.error(e);
                    // Any failure, including a null bitmap or a failed compress, posts an error
                    // task with the throwable and hands the job to it.
                    core.view.post(new BackgroundTask2(activity, e, job, 3));
                } finally {
                    // The bitmap is recycled on success and on failure. On success the PNG has
                    // already been written by this point.
                    if (bmp != null && !bmp.isRecycled())
                        bmp.recycle();
                }
                break;

            case 3:
                MainMenuDialog.exportPdf((Project) this.first, (MainActivity) this.second, (DrawCore) this.third, (JobDialog) this.fourth);
                break;

            case 4:
                MainMenuDialog menuDialog = (MainMenuDialog) this.first;
                AtomicBoolean keepRunning = (AtomicBoolean) this.second;
                Project project1 = (Project) this.third;
                JobDialog job1 = (JobDialog) this.fourth;
                try {
                    // Wait while another save is still running
                    while (AutoSaveManager.currentSaveFile != null && keepRunning.get())
                        Thread.sleep(10);
                    // If the wait ended because keepRunning was cleared, the save is abandoned
                    // before any project field is changed.
                    if (!keepRunning.get())
                        throw new CancellationException();
                    // Save as a copy with a new id and a "copy" name; the old values come back if the save fails or is cancelled
                    long write_date = project1.dateSaved;
                    String id = project1.getId();
                    String name = project1.getName2();
                    File zip;
                    try {
                        project1.dateSaved = System.currentTimeMillis();
                        project1.loadPreferences();
                        project1.id = Utils.generateId();
                        project1.name = menuDialog.activity.getString(R.string.copyya) + " " + project1.getName2();
                        job1.setMessage(menuDialog.activity.getString(R.string.saving_project) + "...");
                        File dir = Project.getProjectsDir(menuDialog.activity);
                        String fileName = project1.generateFileName();
                        zip = project1.save(dir, fileName, menuDialog.activity, job1, AppSettings.getSaveFlag(), keepRunning);
                    } catch (Throwable e) {
                        project1.dateSaved = write_date;
                        project1.id = id;
                        project1.name = name;
                        // The error is rethrown after the restore, so the outer handlers report it
                        // as a cancellation or as an error.
                        throw e;
                    }
                    // These lines run only after a successful save. The reminder time and edit
                    // count are reset, and the copy's new id becomes the last project id.
                    project1.lastReminderTime = System.currentTimeMillis();
                    project1.editCount = 0;
                    AppSettings.setLastProjectId(project1.getId());
                    Logger.log("Project saved to: " + zip);
                    String msg = menuDialog.activity.getString(R.string.save_as_copy_done);
                    Logger.showToast(menuDialog.activity, msg);
                } catch (CancellationException e) {
                    // A cancellation shows the stopped-by-user toast instead of the error message.
                    Logger.showToast(R.string.stoppedByUser, menuDialog.activity);
                } catch (Throwable e) {
                    // Restores the interrupt flag, which was cleared when InterruptedException was
                    // thrown from Thread.sleep.
                    if (e instanceof InterruptedException)
                        Thread.currentThread().interrupt();
                    String msg = menuDialog.activity.getString(R.string.error_saving_saving) + ":\n" + MainMenuDialog.errorMessage(menuDialog.activity, e);
                    Logger.showToast(menuDialog.activity, msg);
                    Logger.error(e);
                } finally {
                    // This worker thread is passed along, so type 5 clears drawingThread only if
                    // drawingThread still refers to this worker.
                    Thread thread = Thread.currentThread();
                    // The post is made in finally, so the job is finished on the handler's thread
                    // whether the save succeeded, failed or was cancelled.
                    menuDialog.state.handler.post(new BackgroundTask(menuDialog, thread, project1, job1, 5));
                }
                break;

            case 5:
                // Runs on the dialog state's handler as the last step of a type 4 save.
                MainMenuDialog menuDialog2 = (MainMenuDialog) this.first;
                Thread thread = (Thread) this.second;
                Project project2 = (Project) this.third;
                JobDialog job2 = (JobDialog) this.fourth;

                try {
                    // The thread is compared by identity, so a drawingThread that a newer task has
                    // already replaced is left alone.
                    if (menuDialog2.state.drawingThread == thread)
                        menuDialog2.state.drawingThread = null;
                    // The UI refresh is skipped if another project was opened while the save ran.
                    if (menuDialog2.state.project == project2) {
                        menuDialog2.state.refreshUi();
                    }
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    // The job is completed and the view invalidated even if refreshUi throws.
                    job2.complete();
                    menuDialog2.state.invalidateView();
                }
                break;

            case 6:

                // Copies the exported tips file to the chosen Uri and reports the result with a
                // toast. The temporary file is deleted whether or not the copy worked.
                TipsTransfer transfer = (TipsTransfer) this.first;
                Context context = (Context) this.second;
                File inFile = (File) this.third;
                Uri destFile = (Uri) this.fourth;
                Activity act = transfer.activity;
                try {
                    Utils.copyFileToUri(context, inFile, destFile);
                    Logger.showToast(R.string.tip_export_done, context);
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(e);
                    Logger.showToast(R.string.tip_export_error, context);
                } finally {
                    TipsTransfer.deleteFile(inFile);
                    // The follow-up step runs on the activity's UI thread through LoadBitmapTask
                    // type 21.
                    act.runOnUiThread(new LoadBitmapTask(transfer, 21));
                }
                break;

            case 7:

                // The activity variable declared in case 2 is reused here, so it is cast back to
                // OpenProjectActivity when the follow-up task is built.
                activity = (OpenProjectActivity) this.first;
                job = (JobDialog) this.fourth;
                context = (Context) this.second;
                Handler mainHandler = (Handler) this.third;

                try {
                    File rescuedDir = Project.getRescueDir(context);
                    job.setMessageRes(R.string.loading_autosaves_list);
                    // Every version in every group is counted and its fileSize added. For example,
                    // groups holding 2 and 3 versions give projectsCount 5.
                    ArrayList<ProjectVersions> autosaves = Project.loadProjectList(context,
                            rescuedDir, AppSettings.getRescueImagesDir(context));
                    job.setMessageRes(R.string.calculating_stats);
                    int projectsCount = 0;
                    long autosavesSize = 0;
                    for (ProjectVersions versions : autosaves)
                        for (Project savedProject : versions.versions) {
                            projectsCount++;
                            autosavesSize += savedProject.fileSize;
                        }
                    // The totals and the list are posted to the main handler, which builds the
                    // clearing task. The job completes in finally even if loading fails.
                    mainHandler.post(new ClearAutosavesTask((OpenProjectActivity) activity, autosavesSize, projectsCount, context, autosaves));
                } catch (Throwable e) {
                    Logger.showToast(R.string.error, context);
                    Logger.error(e);
                } finally {
                    job.complete();
                }

                break;


            default:
                // Test branch: the text is set only if the given thread has not been interrupted.
                // The latch is always counted down, so a waiting thread is released even if
                // setText throws.
                TestActivity testActivity = (TestActivity) this.first;
                Thread thread2 = (Thread) this.second;
                String test = (String) this.third;
                CountDownLatch countDownLatch = (CountDownLatch) this.fourth;
                try {
                    if (!thread2.isInterrupted()) {
                        testActivity.readyView.setText(test);
                    }
                } finally {
                    countDownLatch.countDown();
                }
        }

    }

}
