/*
 * Builds and shows the app's main menu as a full-width dialog anchored to the bottom of the
 * screen, and provides static helpers that run save, image-export and PDF-export jobs. buildMenu
 * builds the whole view tree and window setup on the first call only, then refreshes the memory
 * readout, palette swatches and paste-row visibility and shows the dialog on every call. Save and
 * export start a worker thread stored in the shared DrawCore.drawingThread field, which also
 * blocks new jobs while it is set. Each job gets a JobDialog whose cancel button shares an
 * AtomicBoolean with the worker. releaseSaveTask and releaseExportTask clear that field again, and
 * dismiss and hide restore the navigation bar that show recolours.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MainMenuDialog
        extends Dialog {

    /**
     * Pixel size computed once, when the class initializes, from Utils.dp(37), and passed to
     * ButtonBar.addButton for every tool button built in buildMenu.
     */
    public static final int iconSize = Utils.dp(37);
    /** Request code of the project browser; MainActivity.onActivityResult matches it. */
    public static final int openProjectRequestCode = 286;

    public static final int scrimColor = Color.argb(230, 0, 0, 0);

    public static final int darkScrimColor = Color.argb(250, 0, 0, 0);

    /**
     * Tinted background for the menu and its buttons.
     */
    public static final int menuBackgroundColor = Color.rgb(39, 50, 56);

    public static final int highlightColor = Color.argb(15, 255, 255, 255);
    public static final int textColor      = Color.rgb(255, 255, 255);

    public static final int rowColor       = Color.argb(255, 57, 66, 73);
    public static final int dimTextColor   = Color.argb(200, 255, 255, 255);
    public static final int titleTextSize  = 16;
    
    public static final int smallTextSize = 10;
    public static final int mediumTextSize = 13;
    public static final int dividerColor = Color.argb(40, 255, 255, 255);
    public static final int accentFillColor = Color.argb(90, 171, 247, 233);
    public static final int accentColor = Color.rgb(141, 217, 203);
    public static final int iconColor = Color.argb(100, 255, 255, 255);
    public static final int secondaryTextColor = Color.argb(150, 255, 255, 255);
    public static final int textSize = 14;
    public static final int normalTextSize = 14;
    public static final int labelTextSize = 12;
    public static final int backgroundColor = Color.rgb(39, 50, 56);
    public static final int popupBackgroundColor = Color.rgb(39, 50, 56);
    public static final int stripBackgroundColor = Color.argb(230, 39, 50, 56);
    public static final int buttonColor = Color.rgb(57, 66, 73);
    public static final int selectedColor = Color.argb(90, 171, 247, 233);
    public static final int labelBackgroundColor = Color.argb(180, 0, 0, 0);
    public static final int headerBackgroundColor = Color.rgb(29, 37, 42);
    public static final int headerTextColor = Color.rgb(255, 255, 255);
    public static final int headerTextSize = 18;
    public static final int navigationBarColor = Color.rgb(29, 37, 42);

    /**
     * Palette of brush colours created in buildMenu; every later buildMenu call invalidates its
     * swatches so they match the current settings.
     */
    public PaletteView toolbar;
    /**
     * Memory readout created on the first build; its text is rewritten on each buildMenu call from
     * a fresh MemoryBudget estimate.
     */
    public TextView memoryText;
    /**
     * Optional child dialog opened from the menu; dismiss closes it first, and
     * onWindowFocusChanged ignores focus loss while it is showing.
     */
    public Dialog subDialog;
    
    /**
     * Non-null means the menu was built successfully; buildMenu resets it to null on any build
     * failure so the next call builds again from scratch.
     */
    public ScrollView scrollView = null;
    /**
     * Paste item kept so buildMenu can show or hide it each time, depending on whether the
     * clipboard holds a readable image URI.
     */
    public RippleLayout2 pasteRow = null;
    /**
     * Frame that hosts the active instrument's own view; its height depends on layoutMode (100dp
     * for mode 2, 52dp otherwise).
     */
    public FrameLayout instrumentContainer = null;

    public final MainActivity activity;
    /**
     * Drawing core whose project, instruments, active instrument, view and memory estimate the
     * menu reads while building and refreshing.
     */
    public final DrawCore state;
    
    public MainMenuDialog(MainActivity context, DrawCore state)
    {
        super(context);
        this.activity = context;
        // Touching outside the menu cancels it, which reaches the DialogCancelListener that
        // buildMenu installs.
        setCanceledOnTouchOutside(true);
        this.state = state;
    }

    /**
     * Starts an asynchronous export of the current project in the given compression format. The
     * work runs in ImageExportTask on a new thread, with a JobDialog showing progress. Nothing
     * starts when core is null, another job's thread is still set, there is no project or
     * activity, or the gallery permission request does not return true. All exceptions and
     * OutOfMemoryErrors end in the outer catch and are only logged.
     */
    public static void exportImage(DrawCore core, Bitmap.CompressFormat type)
    {
        Logger.log("CLICK: Export");
        try{

            if( core != null  ){
                final Project project = core.project;
                final MainActivity activity = core.activity;
                // A non-null drawingThread means a save or export is still running, so a second
                // job is refused; requestGalleryExportPermission is called only after the cheaper
                // null checks pass.
                if(core.drawingThread == null && project != null&& activity != null && activity.requestGalleryExportPermission(type) == true){
                    final String jobTitle = activity.getString(R.string.export_to_gallery) + "...";
                    // Cancellation flag shared by the cancel button listener and the worker task;
                    // it starts true while the job is wanted.
                    final AtomicBoolean saving = new AtomicBoolean(true);

                    final JobDialog jobDialog = new JobDialog(activity, activity.getString(R.string.cancel), new FlagResetClickListener(saving, 0), jobTitle);

                    jobDialog.show();
                    // The dialog is shown before the thread starts so the message is already in
                    // place when the worker begins updating it.
                    jobDialog.setMessageRes(R.string.export_creating_image);
                    try
                    {
                        // The image is rendered and exported on a separate thread
                        core.drawingThread = new Thread(new ImageExportTask(saving, project, type, jobDialog, activity, core), jobTitle);
                        core.viewHelper.saving.set(false); // just for sure
                        core.drawingThread.start();
                    }
                    catch(RuntimeException ex)
                    {
                        // If creating or starting the thread fails, the field is cleared so later
                        // saves and exports are not blocked forever, the progress dialog is closed
                        // and the view redrawn; the rethrow lands in the outer catch, which only
                        // logs.
                        core.drawingThread = null;
                        jobDialog.complete();
                        core.invalidateView();
                        throw ex;
                    }
                    catch(OutOfMemoryError ex)
                    {
                        core.drawingThread = null;
                        jobDialog.complete();
                        core.invalidateView();
                        throw ex;
                    }
                    // Runs on the calling thread right after the worker has started, so the
                    // reminder can appear while the export is still in progress.
                    int daysToBuyReminder = Utils.getDaysToBuyReminder();
                    Logger.log("daysToBuyReminder =  "+daysToBuyReminder+" days.");
                    if (daysToBuyReminder<=0){
                        Utils.showReminder(activity);
                    }
                }
            }

        }catch(Exception ex){
            // Logging here swallows every failure, so callers never see an exception from this
            // method.
            Logger.error(ex);
        }
        catch(OutOfMemoryError ex){
            Logger.error(ex);
        }
    }
    
    /**
     * Opens a system image picker, and each path uses request code 43 with the same slide
     * animation, so the result handler must match 43 for all of them. Order tried: ACTION_PICK if
     * some app resolves it; otherwise, on API 33 and up, ACTION_PICK_IMAGES if resolvable;
     * otherwise ACTION_OPEN_DOCUMENT on API 19 and up. Below API 19 with no ACTION_PICK handler
     * nothing is started. Any exception falls back to an ACTION_GET_CONTENT chooser, and if that
     * also fails a toast is shown.
     */
    public static void pickImage(Activity activity)
    {
        try{
            // Open file dialog
            PackageManager packageManager = activity.getPackageManager();
            Intent openImageDialog = new Intent(Intent.ACTION_PICK);
            openImageDialog.setType("image/*");
            // EXTRA_ALLOW_MULTIPLE exists from API 18, so it is only set there; false asks for a
            // single image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                openImageDialog.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            }
            // resolveActivity returns null when no installed activity handles the intent, which
            // sends control to the fallbacks below.
            if(openImageDialog.resolveActivity(packageManager) != null) {
                activity.startActivityForResult(openImageDialog, 43);
                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            }
            else {
                // Системный выбор фото на Android 13+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    openImageDialog = new Intent(MediaStore.ACTION_PICK_IMAGES);
                    openImageDialog.setType("image/*");
                    openImageDialog.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    if (openImageDialog.resolveActivity(packageManager) != null) {
                        activity.startActivityForResult(openImageDialog, 43);
                        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            openImageDialog = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            openImageDialog.setType("image/*");
                            openImageDialog.addCategory(Intent.CATEGORY_OPENABLE);
                            // This launch has no resolveActivity check, so a missing handler
                            // throws here and is caught below, where the GET_CONTENT chooser is
                            // tried.
                            activity.startActivityForResult(openImageDialog, 43);
                            activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        openImageDialog = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        openImageDialog.setType("image/*");
                        openImageDialog.addCategory(Intent.CATEGORY_OPENABLE);
                        activity.startActivityForResult(openImageDialog, 43);
                        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                    }
                }
            }
        }
        catch (Exception e){

            // Reached by any exception from the attempts above, including a missing activity for
            // ACTION_OPEN_DOCUMENT.
            Logger.log("ERROR opening image inserter, trying different action...");
            Logger.error(e);
            try{
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                }
                activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 43);
                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            }
            catch(Exception t){
                Logger.error(t);
                // Last resort when even the chooser cannot be started: the user only sees a
                // message, and no picker opens.
                Logger.showToast(R.string.no_gallery_app, activity);
            }
        }
    }
    
    /**
     * Saves the current project on a background ProjectTask thread behind a cancellable JobDialog.
     * It follows the same guard and failure pattern as exportImage: it runs only when core and
     * project exist and no job thread is set, and any thrown error is logged, not propagated.
     */
    public static void saveProject(DrawCore core){
        Logger.log("CLICK: Save");
        try{

            if( core != null  ){

                // The shared drawingThread field serializes save and export; while it is set, a
                // click here does nothing.
                if(core.drawingThread == null){
                    final MainActivity activity = core.activity;
                    final Project project = core.project;
                    if(project != null){

                        String loading = activity.getString(R.string.saving_project) + "...";

                        Page currentLayers = project.getCurrentPage();
                        // Only the current page is measured: with 201 layers the extra warning is
                        // appended to the dialog text, with exactly 200 it is not.
                        if (currentLayers.layers.size() > 200) {
                            loading += "\n\n" + activity.getString(R.string.project_is_big_so_it_can_take_some_time);
                        }

                        final AtomicBoolean saving = new AtomicBoolean(true);
                        // The same loading text also becomes the worker thread's name below.
                        final JobDialog progress = new JobDialog(activity, activity.getString(R.string.cancel), new FlagResetClickListener(saving, 1), loading);
                        progress.show();
                        try {
                            core.drawingThread = new Thread(new ProjectTask(saving, project, progress, activity, core), loading);
                            core.viewHelper.saving.set(false); // just for sure
                            core.drawingThread.start();
                        } catch (RuntimeException ex) {
                            // Undoes the partial start so the next save is not refused, closes the
                            // dialog, and rethrows into the outer logging catch.
                            core.drawingThread = null;
                            progress.complete();
                            core.invalidateView();
                            throw ex;
                        } catch (OutOfMemoryError ex) {
                            core.drawingThread = null;
                            progress.complete();
                            core.invalidateView();
                            throw ex;
                        }
                        // Checked after the save thread has started; zero or negative days left
                        // shows the reminder.
                        int daysToBuyReminder = Utils.getDaysToBuyReminder();
                        Logger.log("daysToBuyReminder =  "+daysToBuyReminder+" days.");
                        if (daysToBuyReminder<=0){
                            Utils.showReminder(activity);
                        }
                    }
                }

            }
        }catch(Exception ex){
            Logger.error(ex);
        }
        catch(OutOfMemoryError ex){
            Logger.error(ex);
        }
    }

    /**
     * Turns a failure into text for an error dialog. An OutOfMemoryError always maps to the
     * localized not-enough-memory string. Otherwise the exception message is used, unless it is
     * null or only whitespace; a NullPointerException with no message, for example, yields
     * "NullPointerException".
     */
    public static String errorMessage(Context c, Throwable e)
    {
        if(e instanceof OutOfMemoryError)
            return c.getString(R.string.not_enough_memory_to_save);

        String msg = e.getMessage();
        if(msg == null || msg.trim().length() == 0)
        {
            // No usable message, fall back to the exception class name
            msg = e.getClass().getSimpleName();
        }

        return msg;
    }

    /**
     * Clean-up to run once a save job finishes. drawingThread is cleared only if it still refers
     * to thread t, so a job started later keeps its entry. refreshUi runs only if the finished
     * project is still the open one. The finally block closes the progress dialog and redraws the
     * view even when refreshUi throws.
     */
    public static void releaseSaveTask(DrawCore core, Thread t, Project project, JobDialog progress)
    {
        try
        {
            // An identity comparison against the finishing thread; any other value is left
            // untouched.
            if (core.drawingThread == t)
                core.drawingThread = null;

            if (core.project == project)
            {

                core.refreshUi();
            }
        }
        catch(Exception ex){
            Logger.error(ex);
        }
        finally
        {
            // Always reached, so the progress dialog never stays open after the job ends, even
            // after a logged exception.
            progress.complete();
            core.invalidateView();
        }
    }

    /**
     * Renders the current page into a temporary PDF file and asks the user where to store it.
     */
    public static void exportPdf(Project project, MainActivity activity, DrawCore core, JobDialog progress)
    {
        // Declared before the try so the catch can delete a partly written file and the finally
        // block can close the document and recycle the bitmap on every path.
        File file = null;
        PdfDocument document = null;
        Bitmap bitmap = null;
        try
        {
            // Preferences are loaded before rendering, so the page renders with the project's
            // current settings.
            project.loadPreferences();
            // A null bitmap is turned into an exception so it takes the same error path as any
            // other rendering failure.
            bitmap = project.getCurrentPage().renderBitmap(true, null);
            if (bitmap == null) {
                throw new Exception("Image is null");
            }
            String datePrefix = new SimpleDateFormat("yyyyMMdd_", Locale.US).format(new Date());
            // Names longer than 15 characters are cut to their first 15, so a 20-character name
            // keeps only its first 15 in the file name.
            String name = project.getName2().length() > 15 ? project.getName2().substring(0, 15) : project.getName2();
            Point screenRes = Utils.displaySize;
            String timeSuffix = "_" + System.currentTimeMillis() / 1000L;
            // Built as date prefix, name, an underscore with seconds since the epoch, and ".pdf",
            // then passed through Utils.sanitizeFileName; the file goes into the project temp
            // directory.
            String fileName = Utils.sanitizeFileName(datePrefix + name + timeSuffix + ".pdf");
            file = new File(Project.getTmpProjectDir(activity), fileName);

            document = new PdfDocument();
            // One PDF page, page number 1, whose width and height equal the bitmap's pixel size,
            // so the drawing is placed unscaled at the origin.
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 1).create());
            page.getCanvas().drawBitmap(bitmap, 0.0f, 0.0f, null);
            document.finishPage(page);
            // Opened with append set to false, so an existing file with the same name is
            // overwritten; try-with-resources closes the stream before the temp file is recorded
            // below.
            try (FileOutputStream stream = new FileOutputStream(file, false)) {
                document.writeTo(stream);
            }
            // The temp file and pending flag are stored in MainActivity statics before the
            // create-document intent is posted, so both are set by the time the user picks a
            // destination.
            MainActivity.tmpPdfFile = file;
            MainActivity.pdfExportPending = true;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            // Posted to the drawing view's thread, so BackgroundTask2 handles the intent and the
            // progress dialog there instead of on this worker thread.
            core.view.post(new BackgroundTask2(activity, intent, progress, 4));
        }
        catch(Throwable e)
        {
            // The user sees the localized PDF error title followed by errorMessage's text, such as
            // the not-enough-memory string for an OutOfMemoryError.
            Logger.showError(activity, activity.getString(R.string.error_exporting_pdf) + ":\n" + errorMessage(activity, e));
            Logger.error(e);
            // A file left half-written by a failed write is removed; the log records whether
            // delete succeeded.
            if (file != null && file.isFile()) {
                Logger.log("TMP PDF deleted after error: " + file.delete());
            }
            // On failure the progress dialog is handed to DialogTask on the view's thread rather
            // than touched from the worker.
            core.view.post(new DialogTask(progress, 0));
        }
        finally
        {
            // Releases the PdfDocument on success and on failure alike.
            if (document != null) {
                document.close();
            }
            // The rendered bitmap is used only for drawing into the PDF, so it is recycled once
            // the method is done; the isRecycled check avoids recycling twice.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Clean-up run after an export job; the steps match releaseSaveTask: clear drawingThread only
     * if it is still t, refresh only for the same project, and always close the dialog and redraw.
     */
    public static void releaseExportTask(DrawCore core, Thread t, Project project, JobDialog progress)
    {
        try
        {
            if (core.drawingThread == t)
                core.drawingThread = null;

            if (core.project == project)
            {

                core.refreshUi();
            }
        }
        catch(Exception ex){
            Logger.error(ex);
        }
        finally
        {
            progress.complete();

            core.invalidateView();
        }
    }

    /**
     * Clears the activity's overlayMenu reference before dismissing, so the activity no longer
     * points at this menu.
     */
    public final void close(){
        if(activity != null) activity.overlayMenu = null;
        dismiss();
    }

    /**
     * Closes the child dialog before the menu itself, then restores the navigation bar colour from
     * AppSettings that buildMenu overrode. The light or dark bar style is chosen from
     * Utils.isDarkColor, so a dark colour gets a light-content style. setNavigationBarColor exists
     * only from API 21, hence the version check.
     */
    @Override
    public final void dismiss()
    {
        // Сначала закрываем дочернее окно, если оно открыто, а уже потом само меню
        if(subDialog != null){
            subDialog.dismiss();
        }
        super.dismiss();
        if(android.os.Build.VERSION.SDK_INT >= 21) {
            final MainActivity activity = this.activity;
            int color = AppSettings.getNavigationBarColor();
            activity.getWindow().setNavigationBarColor(color);
            Utils.setNavigationBarStyle(!Utils.isDarkColor(color), activity, state.view);
        }
    }

    /**
     * Creates an icon-text pair to be used as a button in the main menu.
     */
    public final RippleLayout2 createMenuItem(String text, int iconId, View.OnClickListener onClick, View.OnLongClickListener onLongClick, boolean showHint, int layoutMode) {
        // Stays null if any exception or OutOfMemoryError interrupts construction, since both are
        // only logged; callers then receive null.
        RippleLayout2 result = null;
        try{

            MainActivity activity = this.activity;
            result = new RippleLayout2(activity);
            // Uses the same layoutMode == 2 test as the header in buildMenu, so in that mode the
            // icon sits above the label and otherwise beside it.
            result.setOrientation(layoutMode == 2 ? 1 : 0);
            // Weight 1 lets all items in one row split the row's width between them.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            result.setLayoutParams(layoutParams);
            result.setPadding(Utils.dp(7), Utils.dp(7), Utils.dp(7), Utils.dp(7));
            result.setGravity(17);
            result.setBackgroundColor(menuBackgroundColor);
            result.setOnClickListener(onClick);
            // A null long-click handler leaves the view's long-click behaviour unset.
            if (onLongClick != null) {
                result.setOnLongClickListener(onLongClick);
            }
            LazyBitmapView icon = new LazyBitmapView(activity);
            icon.setDrawable(iconId);
            icon.setPadding(Utils.dp(5), 0, Utils.dp(5), 0);
            // Icon box fixed at 37 by 27 dp; the horizontal padding above shrinks the drawable
            // area inside it.
            result.addView(icon, new LinearLayout.LayoutParams(Utils.dp(37), Utils.dp(27)));
            TextView label = new TextView(activity);
            label.setGravity(17);
            label.setTextColor(textColor);
            // ViewHelper.dimText is called only on API 11 and up.
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                ViewHelper.dimText(label);
            }
            label.setText(text);
            label.setTextSize(smallTextSize);
            result.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Adds a small dotted hint line under the label; in buildMenu only the save, open and
            // export items pass true.
            if (showHint) {
                TextView hint = new TextView(activity);
                hint.setText("●  ●  ●");
                hint.setTextSize(2.0f);
                hint.setTextColor(Color.argb(100, 255, 255, 255));
                hint.setPadding(Utils.dp(5), Utils.dp(3), Utils.dp(5), 0);
                result.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        catch(Exception ex)
        {
            Logger.error(ex);
        }
        catch(OutOfMemoryError ex)
        {
            Logger.error(ex);
        }
        return result;
    }

    /**
     * Primary palette listener; mode 0 of ClickTask, passed to PaletteView as its first click
     * handler.
     */
    public final ClickTask createPrimaryListener() {
        return new ClickTask(this, 0);
    }

    /**
     * Secondary palette listener; mode 1 of ClickTask, passed to PaletteView alongside the primary
     * one.
     */
    public final ClickTask createSecondaryListener() {
        return new ClickTask(this, 1);
    }

    /**
     * Listener for the paste item, which buildMenu shows or hides depending on the clipboard.
     */
    public final MenuClickListener createInsertListener() {
        return new MenuClickListener(this, 7);
    }

    /**
     * Hides the menu without dismissing it and restores the navigation bar colour and style in the
     * same way as dismiss.
     */
    @Override
    public final void hide()
    {
        super.hide();
        if(android.os.Build.VERSION.SDK_INT >= 21) {
            final MainActivity activity = this.activity;
            int color = AppSettings.getNavigationBarColor();
            activity.getWindow().setNavigationBarColor(color);
            Utils.setNavigationBarStyle(!Utils.isDarkColor(color), activity, state.view);
        }
    }

    /**
     * Shows the menu, building it first if needed. The first call, or the first after a failed
     * build, creates every view, the window attributes and the listeners. Later calls skip that
     * and only refresh the memory text, palette swatches and paste item before calling show().
     * After showing, the navigation bar takes the menu's background colour until dismiss or hide
     * restores it.
     */
    public final void buildMenu()
    {
        final MainActivity activity = this.activity;
        int backgroundColor = menuBackgroundColor;

        // Если это первая инициализация всего Menu, то создаём все внутренние контейнеры и наполняем их
        if(scrollView == null){
            // Any exception or OutOfMemoryError during construction is logged, scrollView is reset
            // to null and the method returns without showing the menu, so the next call retries
            // the full build.
            try {
                // layoutMode drives several choices below: mode 2 stacks icons above labels and
                // makes the instrument frame taller, mode 1 uses a single palette column and a
                // single five-item bottom row, and other values use three columns and two bottom
                // rows.
                final int layoutMode = Utils.getLayoutMode(activity);
                TimingLog.logStarted("MainMenu");

                // Основные контейнеры
                scrollView = new ScrollView(activity);
                LinearLayout mainLayout = new LinearLayout(activity);
                mainLayout.setOrientation(LinearLayout.VERTICAL);
                mainLayout.setBackgroundColor(backgroundColor);
                scrollView.addView(mainLayout);

                // Заголовок с названием приложения
                RippleLayout2 topControls = new RippleLayout2(activity);
                topControls.setBackgroundColor(rowColor);
                topControls.setGravity(Gravity.CENTER);
                topControls.setOrientation(layoutMode == 2 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                topControls.setPadding(Utils.dp(8), Utils.dp(5), Utils.dp(8), Utils.dp(6));

                TextView createdBy = new TextView(activity);
                // The header text is the localized app name with a version suffix appended.
                String appName = activity.getString(R.string.app_name) + " 10.2";
                createdBy.setText(appName);
                createdBy.setTextSize(titleTextSize);
                createdBy.setTextColor(dimTextColor);

                createdBy.setGravity(Gravity.CENTER);
                topControls.addView(createdBy, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                // Если есть открытый проект, то показываем его имя
                Project currentProject = state.project;
                if(currentProject != null){
                    TextView nameText = new TextView(activity);
                    nameText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // An asterisk marks a project with edits, so a project "Sketch" with editCount
                    // 3 shows "Sketch*"; with editCount 0 it shows "Sketch".
                    String filename = state.project.getName2() + (state.project.editCount > 0 ? "*" : "");
                    nameText.setText(filename);
                    nameText.setTextSize(smallTextSize);
                    nameText.setTextColor(iconColor);
                    nameText.setPadding(0, 0, Utils.dp(5), 0);

                    ImageView pencilImage = new ImageView(activity);
                    pencilImage.setAlpha(android.graphics.Color.alpha(iconColor));
                    // The pencil icon is a square half the title text size, converted through
                    // Utils.dpFloat.
                    pencilImage.setLayoutParams(new ViewGroup.LayoutParams((int) (Utils.dpFloat(titleTextSize)*0.5f), (int) (Utils.dpFloat(titleTextSize)*0.5f)));

                    pencilImage.setImageResource(R.drawable.ic_edit);

                    LinearLayout linear = new LinearLayout(activity);
                    linear.setGravity(Gravity.CENTER);
                    linear.addView(nameText);
                    linear.addView(pencilImage);

                    topControls.addView(linear, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                    // The header becomes clickable only when a project is open; with no project it
                    // has no click listener.
                    topControls.setOnClickListener(new MenuClickListener(this, 0));

                }

                // Top row: the memory readout on the left, the header in the middle and the share
                // button on the right, both side buttons at least 42dp.
                LinearLayout memoryRow = new LinearLayout(activity);
                memoryRow.setGravity(Gravity.CENTER);
                memoryRow.setOrientation(LinearLayout.HORIZONTAL);
                memoryRow.setBackgroundColor(rowColor);

                memoryText = new TextView(activity);
                memoryText.setGravity(Gravity.CENTER);
                memoryText.setTextSize(smallTextSize);
                memoryText.setTextColor(iconColor);
                memoryText.setMinWidth(Utils.dp(42));
                memoryText.setMinHeight(Utils.dp(42));
                memoryText.setBackgroundResource(R.drawable.highlighting_background);
                memoryText.setContentDescription(activity.getString(R.string.memory_title));
                Utils.setTooltip(memoryText, R.string.memory_title);
                memoryText.setOnClickListener(new MenuClickListener(this, 1));
                memoryRow.addView(memoryText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Zero width with weight 1 gives the header all the width the two fixed 42dp
                // controls leave.
                memoryRow.addView(topControls, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                ImageView leftShareButton = new ImageView(activity);
                leftShareButton.setImageResource(R.drawable.ic_share);
                leftShareButton.setBackgroundResource(R.drawable.highlighting_background);
                leftShareButton.setAlpha(100);
                leftShareButton.setPadding(Utils.dp(12), Utils.dp(12), Utils.dp(12), Utils.dp(12));
                leftShareButton.setContentDescription(activity.getString(R.string.share));
                Utils.setTooltip(leftShareButton, R.string.tooltip_share_drawing);
                leftShareButton.setOnClickListener(new MenuClickListener(this, 2));
                memoryRow.addView(leftShareButton, new LinearLayout.LayoutParams(Utils.dp(42), Utils.dp(42)));
                mainLayout.addView(memoryRow);

                mainLayout.addView(new GradientShadowView(activity));

                // The hint view appears only on API 11 and up on non-tablets; tablets get a 10dp
                // spacer instead, and below API 11 neither is added.
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    if (!Utils.isTablet()) {
                        mainLayout.addView(new MainMenuHintView(layoutMode, activity));
                    }
                    else{
                        // tablet spacer instead of the hint
                        View hintSpacer = new View(activity);
                        mainLayout.addView(hintSpacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(10)));
                    }
                }

                // Группа кнопок для режима Save & Open
                LinearLayout saveAndOpenButtons = new LinearLayout(activity);
                saveAndOpenButtons.setOrientation(LinearLayout.HORIZONTAL);
                saveAndOpenButtons.setBackgroundColor(backgroundColor);
                mainLayout.addView(saveAndOpenButtons);

                // Добавляем все кнопки в группу с обработчиками событий нажатия на элемент
                saveAndOpenButtons.addView(createMenuItem(activity.getString(R.string.menuSaveProject), R.drawable.menu_save, new MenuClickListener(this, 3), new LayerLongClickListener(this, 0), true, layoutMode));

                saveAndOpenButtons.addView(createMenuItem(activity.getString(R.string.menuOpenProject), R.drawable.ic_open_256, new MenuClickListener(this, 4), new LayerLongClickListener(this, 1), true, layoutMode));

                saveAndOpenButtons.addView(createMenuItem(activity.getString(R.string.menuExportToGallery), R.drawable.ic_export_256, new MenuClickListener(this, 5), new LayerLongClickListener(this, 2), true, layoutMode));

                saveAndOpenButtons.addView(createMenuItem(activity.getString(R.string.menuInsertFromGallery), R.drawable.ic_gallery_256, new MenuClickListener(this, 6), null, false, layoutMode));

                // The reference is kept in pasteRow so the refresh code below can toggle its
                // visibility on every call.
                saveAndOpenButtons.addView(pasteRow = createMenuItem(activity.getString(R.string.menuPaste), R.drawable.menu_insert, createInsertListener(), null, false, layoutMode));

                // ============   Колоды цвета   ============

                int columns = layoutMode == 1 ? 1 : 3;

                int[] colors = AppSettings.getBrushPalette();

                // В режиме одной колонки цвета переставляются так, чтобы шли по столбцам из трёх
                int[] reorderedColors;
                if (columns == 1) {
                    int colorCount = colors.length;
                    reorderedColors = new int[colorCount];
                    int index = 0;
                    int numColumns = 3;
                    for (int col = 0; col < numColumns; col++) {
                        // Walks the palette with stride 3, starting from each of the three offsets
                        // in turn. With nine colours c0..c8 the order becomes c0 c3 c6 c1 c4 c7 c2
                        // c5 c8; with seven it becomes c0 c3 c6 c1 c4 c2 c5. Each index belongs to
                        // exactly one start offset, so the array is filled exactly once with no
                        // gaps.
                        for (int i = col; i < colorCount; i += numColumns) {
                            reorderedColors[index++] = colors[i];
                        }
                    }
                } else {
                    reorderedColors = colors;
                }

                SliderHandler callback = new SliderHandler(10);
                // The toolbar gets the possibly reordered colours, the column count and both
                // palette click listeners.
                this.toolbar = new PaletteView(this.activity, 1, reorderedColors, columns, createPrimaryListener(), callback, createSecondaryListener());
                this.toolbar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
                mainLayout.addView(this.toolbar);

                // Контейнер для инструментов
                this.instrumentContainer = new FrameLayout(activity);
                // высота контейнера
                int heightFrame = layoutMode == 2 ? Utils.dp(100) : Utils.dp(52);
                mainLayout.addView(this.instrumentContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightFrame));

                // Cleared before adding, so the frame holds only the active instrument's view;
                // createView may return null, in which case the frame stays empty.
                this.instrumentContainer.removeAllViews();
                View instrumentView = state.activeInstrument.createView(layoutMode, activity);
                if (instrumentView != null) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    this.instrumentContainer.addView(instrumentView, params);
                }

                int count = 0;
                // Polls every 100 ms while no active instrument is set; count exceeds 100 after
                // 101 sleeps, about ten seconds, after which the build continues anyway.
                while (state.activeInstrument == null){
                    try {
                        Logger.log("Menu: Waiting, while instruments will be ready...");
                        Thread.sleep(100);
                    } catch (Exception e) {
                        Logger.log("Exception while sleep() o_O");
                    }

                    count++;
                    if (count > 100) {
                        Logger.log("Menu: время ожидания исчерпано. Будь что будет!");
                        break;
                    }
                }

                // Only tools that report isSelectable get a button, and they keep the order of
                // state.instruments.
                final ArrayList<Tool> allButtonsArray = new ArrayList<Tool>();
                ArrayList instruments = state.instruments;
                for(int k = 0; k < instruments.size(); k++)
                {
                    Tool button = (Tool) instruments.get(k);
                    if (button.isSelectable()) {
                        allButtonsArray.add(button);
                    }
                }

                final ButtonBar typeButtons = new ButtonBar(1, activity);
                typeButtons.setBackgroundColor(backgroundColor);
                for(int i2 = 0; i2 < allButtonsArray.size(); i2++)
                {
                    final Tool tool = allButtonsArray.get(i2);
                    tool.getClass();

                    StateCondition condition = new StateCondition(tool, 14);
                    DelegatingClickListener clickListener = new DelegatingClickListener(this, tool, layoutMode);
                    // Each button is built from the tool's order value, a delegating click
                    // listener that receives layoutMode, a StateCondition bound to the tool, and
                    // the tool description.
                    View button = typeButtons.addButton(tool.getOrder(), clickListener, condition, iconSize, tool.getDescription());

                    View.OnLongClickListener onLongClick = tool.getLongClickListener();
                    if(onLongClick != null)
                    {
                        // The tool's own long-click handler is wrapped in LongClickHandler; tools
                        // without one get no long-click listener.
                        button.setOnLongClickListener(new LongClickHandler(tool, onLongClick, 1));
                    }
                }

                mainLayout.addView(typeButtons);

                // ============   Остальные кнопки   ============
                LinearLayout otherButtons = new LinearLayout(activity);
                otherButtons.setOrientation(LinearLayout.HORIZONTAL);
                mainLayout.addView(otherButtons);

                // Mode 1 puts settings, undo, clear, redo and about in one row, followed by a 15dp
                // spacer.
                if(layoutMode == 1) {
                    otherButtons.addView(createMenuItem(activity.getString(R.string.menuSettings), R.drawable.ic_settings_256, new MenuClickListener(this, 8), null, false, layoutMode));

                    otherButtons.addView(createMenuItem(activity.getString(R.string.menuUndo), R.drawable.menu_undo, new MenuClickListener(this, 11), null, false, layoutMode));

                    otherButtons.addView(createMenuItem(activity.getString(R.string.menuClear), R.drawable.menu_clear, new MenuClickListener(this, 9), null, false, layoutMode));

                    otherButtons.addView(createMenuItem(activity.getString(R.string.menuRedo), R.drawable.menu_redo, new MenuClickListener(this, 12), null, false, layoutMode));

                    otherButtons.addView(createMenuItem(activity.getString(R.string.menuAboutFpSdraw), R.drawable.ic_about_256, new MenuClickListener(this, 10), new LayerLongClickListener(this, 3), false, layoutMode));

                    View buttonSpacer = new View(activity);
                    mainLayout.addView(buttonSpacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(15)));
                } else {
                    otherButtons.addView(createMenuItem(activity.getString(R.string.menuUndo), R.drawable.menu_undo, new MenuClickListener(this, 11), null, false, layoutMode));
                    
                    otherButtons.addView(createMenuItem(activity.getString(R.string.menuClear), R.drawable.menu_clear, new MenuClickListener(this, 9), null, false, layoutMode));

                    otherButtons.addView(createMenuItem(activity.getString(R.string.menuRedo), R.drawable.menu_redo, new MenuClickListener(this, 12), null, false, layoutMode));

                    LinearLayout otherButtonsSec = new LinearLayout(activity);
                    mainLayout.addView(otherButtonsSec);

                    otherButtonsSec.addView(createMenuItem(activity.getString(R.string.menuSettings), R.drawable.ic_settings_256, new MenuClickListener(this, 8), null, false, layoutMode));

                    otherButtonsSec.addView(createMenuItem(activity.getString(R.string.menuAboutFpSdraw), R.drawable.ic_about_256, new MenuClickListener(this, 10), new LayerLongClickListener(this, 3), false, layoutMode));
                }

                // Window features must be requested before content is set, so this precedes
                // setContentView.
                requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
                if (getWindow() != null) {
                    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                setContentView(scrollView);
                // The window is full width with a content-sized height, has no margins, uses the
                // DialogAnimation style and sits at the bottom of the screen.
                WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(1003);
                windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                windowParams.horizontalMargin = 0.0f;
                windowParams.verticalMargin = 0.0f;
                windowParams.windowAnimations = R.style.DialogAnimation;
                windowParams.gravity = Gravity.BOTTOM;
                if (getWindow() != null) {
                    getWindow().setAttributes(windowParams);
                }
                // Key and cancel listeners are attached once, during the first successful build.
                setOnKeyListener(new VolumeKeyHandler(1));
                setOnCancelListener(new DialogCancelListener(this, 0));
                TimingLog.logFinished("MainMenu");
            }
            catch(Exception e)
            {
                Logger.error(e);
                scrollView = null;
                return;
            }
            catch(OutOfMemoryError e)
            {
                Logger.error(e);
                scrollView = null;
                return;
            }
        }

        // Обновляем данные
        if(memoryText != null)
        {
            // The dashes remain as placeholders if the estimate throws or no limit is known.
            String renderMb = "—", heapPct = "—";
            try
            {
                MemoryBudget budget = new MemoryBudget();
                state.estimateMemory(budget);
                // The usage figure is divided by 1,000,000 and rounded to a whole number, so
                // 45,600,000 shows as "46".
                double used = (double)budget.sumOtherUsage() / 1000000D;
                renderMb = String.format(Locale.US, "%.0f", used);
                long limit = budget.limit, reserved = budget.getReserved();
                // Percentage of reserved to limit: reserved 150,000,000 with limit 600,000,000
                // gives "25%"; a limit of zero or less leaves the dash, which also avoids dividing
                // by zero.
                if(limit > 0L)
                    heapPct = String.format(Locale.US, "%.0f%%", (double)reserved * 100D / (double)limit);
            }
            catch(Exception e)
            {
                Logger.error(e);
            }
            catch(OutOfMemoryError e)
            {
                Logger.error(e);
            }
            // Written even when estimation failed, in which case the dash placeholders fill the
            // formatted string.
            memoryText.setText(activity.getString(R.string.main_menu_ram_usage, renderMb, heapPct));
        }
        // Refreshes the swatches on every call so palette changes made while the menu was closed
        // appear when it reopens.
        toolbar.invalidateSwatches();

        final View pasteAsNewImage = this.pasteRow;
        // The paste item is visible only on API 11 and up, and only when the first clipboard item
        // has a URI that passes the path check and can be opened; every other case sets it GONE.
        if(pasteAsNewImage != null)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                final ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Each condition guards the next: a clipboard service, a primary clip, at least
                // one item, a first item, and a URI on that item.
                if(clipboard != null && clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() != 0 && ViewHelper.firstClipItem(clipboard.getPrimaryClip()) != null && ViewHelper.firstClipItem(clipboard.getPrimaryClip()).getUri() != null)
                {
                    Uri pdata = ViewHelper.firstClipItem(clipboard.getPrimaryClip()).getUri();
                    Logger.log(ViewHelper.firstClipItem(clipboard.getPrimaryClip()).toString());

                    // Check if clipboard is image file
                    String clipPathLocation = pdata.getPath();
                    Logger.log("Clipboard path=" + clipPathLocation);
                    // The path test is case-insensitive: a path ending in ".jpg" or ".png", or
                    // containing "image" anywhere, as in ".../images/media/12", passes on to the
                    // open check.
                    if(clipPathLocation != null && (clipPathLocation.toLowerCase().endsWith(".jpg") || clipPathLocation.toLowerCase().endsWith(".png") || clipPathLocation.toLowerCase().contains("image")))
                    {
                        try
                        {
                            // The stream is opened only to prove the URI is readable and is closed
                            // immediately; any failure, such as a revoked permission, hides the
                            // item.
                            InputStream stream = activity.getContentResolver().openInputStream(pdata);
                            if(stream != null)
                                stream.close();

                            pasteAsNewImage.setVisibility(View.VISIBLE);

                        }
                        catch(Exception ex)
                        {
                            pasteAsNewImage.setVisibility(View.GONE);

                        }
                    }
                    else
                        pasteAsNewImage.setVisibility(View.GONE);

                }
                else
                    pasteAsNewImage.setVisibility(View.GONE);

            }
            else
                pasteAsNewImage.setVisibility(View.GONE);

        }

        // Shown only after the refresh, so the user never sees stale memory text or a stale paste
        // item.
        show();

        // While the menu is up, the navigation bar takes the menu background colour with the
        // light-content style; dismiss and hide put back the AppSettings colour.
        if(android.os.Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().setNavigationBarColor(backgroundColor);
            Utils.setNavigationBarStyle(true, activity, state.view);
        }
    }

    /**
     * Ignores focus loss while the child dialog is showing, so the default handling runs only for
     * focus changes not caused by that dialog.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        // Пока открыто дочернее окно, потеря фокуса меню не обрабатывается
        if((hasFocus == false) && (subDialog != null) && (subDialog.isShowing() == true)){
            return;
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
