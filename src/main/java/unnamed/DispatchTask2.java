/*
 * Bundles many small jobs into one Runnable: the integer kind picks a branch in run(), and each
 * branch casts target and arg to the types it needs, so a caller must pair each kind with matching
 * object types or the cast throws ClassCastException. Instances are handed to runOnUiThread,
 * handlers, view posts or other threads, and several branches create further instances to move
 * work between threads. Export (22) posts 23 to warn on old Android, font loading (25) posts 26 to
 * build the dialog, and 26 posts 27 once per font row; kind 13 posts 15 to open a found file. The
 * class keeps no state of its own beyond its three final fields; branches change fields of the
 * objects they receive.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.common.ZipProjectsProvider;
import com.zalverio.FP_sDraw.screens.GenerateSpeedpaintActivity;
import com.zalverio.FP_sDraw.screens.MainActivity;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipOutputStream;

/**
 * Holds no mutable state: run() reads only the final fields, and the switch on kind decides how
 * target and arg are interpreted.
 */
public final class DispatchTask2 implements Runnable {

    /**
     * Selects the branch in run(); values 0 to 27 and 29 have their own cases, and any other value
     * falls into the default branch, which streams a zip into a pipe.
     */
    public final int kind;

    /**
     * The object the job acts on; its runtime type must match the cast in the chosen branch, for
     * example an OpenProjectActivity for kind 22 or a TextTool for kinds 25 and 26.
     */
    public final Object target;

    /**
     * Second input of the job, such as a progress dialog, a thread to compare against, a file, a
     * message string or a pipe pair, depending on kind.
     */
    public final Object arg;

    /**
     * Parameter order is target, arg, kind, unlike the field order, as in new
     * DispatchTask2(activity, projectsDir, 23).
     */
    public DispatchTask2(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }


    /**
     * Lists the project and image folders, zips them into a temporary file and asks the system
     * save window to store it; dialogs and the save window are started through runOnUiThread, so
     * the zipping itself can run on another thread. The progress dialog in arg is completed on
     * every path, including no files, old Android and failure.
     */
    private final void exportProject() {
        OpenProjectActivity activity = (OpenProjectActivity) target;
        final JobDialog dialog = (JobDialog) arg;
        // Declared before the try so the catch block can delete a partly written temp file.
        File zipFile = null;
        try {
            // Find out all files
            File projectsDir = Project.getProjectsDir(activity);
            File imagesDir = AppSettings.getImagesDir(activity);
            File[] projectFiles = projectsDir.listFiles();
            File[] imageFiles = imagesDir.listFiles();

            // listFiles() returns null when the folder is missing or unreadable, so both null and
            // empty count as nothing; export goes ahead if either folder has at least one entry,
            // e.g. no projects but one image still exports.
            boolean noFiles = (projectFiles == null || projectFiles.length == 0)
                    && (imageFiles == null || imageFiles.length == 0);

            if (noFiles) {
                Logger.showMessage(R.string.no_files_to_export, activity);
            } else {

                // Temporary folder for the zip file
                File tmpDir = Project.getTmpProjectDir(activity);

                // The warning is built by kind 23 on the UI thread; projectsDir is passed as arg
                // so its absolute path can be shown in the message.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    //--- Android doesn't support ACTION_CREATE_DOCUMENT on versions 4.3 or below -------
                    // Warn that "export" isn't available on Android < 4.4 (KITKAT)

                    // Create a dialog in UI thread
                    activity.runOnUiThread(new DispatchTask2(activity, projectsDir, 23));

                } else {
                    //--- OK android supports, ACTION_CREATE_DOCUMENT ------------------------------------

                    // Generate file name (unique)
                    String displayName = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + "_sDraw_Projects_" + System.currentTimeMillis() + ".zip";
                    // The millisecond suffix keeps names apart even for several exports on the
                    // same day; the same name is shown in the dialog, used for the temp file and
                    // offered as the suggested title.
                    dialog.setMessage(displayName);

                    // The zip is first written into the temporary project folder; the user-chosen
                    // location only gets it after the save window returns.
                    zipFile = new File(tmpDir, displayName);
                    // Any exception thrown while zipping lands in the catch below, which deletes
                    // whatever part of zipFile was written.
                    Utils.zipProjects(projectFiles, imageFiles, zipFile, dialog);


                    Logger.log("Done. Zip file exists: " + zipFile.isFile());
                    Logger.log("Done. Zip file size: " + zipFile.length());

                    // Mark file as ready to use (zipped)
                    OpenProjectActivity.exportFile = zipFile;
                    // Both fields are static on OpenProjectActivity and are set before the save
                    // window is requested below, so code that reads them after the window returns
                    // already sees the finished zip.
                    OpenProjectActivity.exportPending = true;

                    //----------------------------------------------------------------------------------------------

                    // Create SAVE Document intent
                    Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    saveIntent.setType("application/zip");
                    // Pre-fills the system save picker with the generated name; CATEGORY_OPENABLE
                    // and the zip MIME type restrict what the picker offers.
                    saveIntent.putExtra(Intent.EXTRA_TITLE, displayName);

                    // Jump to SAVE window in UI thread
                    Logger.log("Opening SAVE window...");
                    // Starting the save window is handed to BackgroundTask2 with kind 7 on the UI
                    // thread, carrying both the intent and the temp zip file.
                    activity.runOnUiThread(new BackgroundTask2( activity, saveIntent, zipFile, 7 ));
                }

            }

        } catch (Exception e) {
            // Every exception here, including a failure inside zipProjects, shows the same
            // no_export_app message before being logged.
            Logger.showMessage(R.string.no_export_app, activity);
            Logger.error(e);

            // zipFile stays null if the failure came before the name was built, so the delete runs
            // only when a temp file was actually assigned and exists.
            if (zipFile != null && zipFile.isFile()) {
                Logger.log("TMP File deleted: " + zipFile.delete());
            }
        } finally {
            // Runs after the success path too, so the dialog is closed as soon as the save window
            // has been requested, not when the user finishes saving.
            dialog.complete();
        }
    }

    /**
     * Runs on the UI thread as kind 23; arg is the projects folder, whose absolute path is
     * formatted into the string resource.
     */
    private final void showExportUnsupported() {
        Activity activity = (Activity) target;
        File dir = (File) arg;
        // Warn that Android doesn't support that operation
        StyledDialog builder = new StyledDialog(activity);
        builder.setMessage(activity.getString(R.string.file_export_requires_android_4_4, dir.getAbsolutePath()));
        builder.setIcon(R.drawable.ic_export);
        builder.show();
    }

    /**
     * Runs as kind 24: applies the project's preview only while the view's tag still equals the
     * project id, so a preview finishing late does not land on a view now tagged for another
     * project; a null tag throws and is only logged.
     */
    private final void updateImageIfTagMatches() {
        ImageView imageView = (ImageView) target;
        Project proj = (Project) arg;
        try {
            if (imageView.getTag().equals(proj.getId())) {
                imageView.setImageBitmap(proj.preview);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Runs as kind 25: scans system fonts, then on API 8 and above adds fonts from the app's fonts
     * folder into the same family list, and posts kind 26 on the editor's handler to build the
     * dialog. The progress dialog is completed in finally, so it closes whether scanning failed or
     * not.
     */
    private final void loadFontList() {
        TextTool textInputInstrument = (TextTool) target;
        JobDialog progressDialog = (JobDialog) arg;

        DrawCore editor = textInputInstrument.context;

        try {
            progressDialog.setMessageRes(R.string.searching_system_fonts);
            ArrayList<FontFamily> families = FontScanner.loadSystemFonts();

            // Below API 8 only the system fonts are listed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                progressDialog.setMessageRes(R.string.searching_custom_fonts);
                File fontFolder = AppSettings.getFontsDir(editor.activity);
                // Adds entries into the existing families list rather than returning a new one.
                FontScanner.scanFontDirectory(families, fontFolder);
            }

            // The list object is handed to kind 26 as arg; building views is left to that task on
            // the handler.
            editor.handler.post(new DispatchTask2(textInputInstrument, families, 26));
        } catch (Exception e) {
            Logger.showMessage(R.string.error, editor.activity);
            Logger.error(e);
        } finally {
            progressDialog.complete();
        }
    }

    /**
     * Runs as kind 26: builds one scrollable card listing every font variant, with saved custom
     * paths first and starred, then all other variants. Each row previews the tool's current text;
     * the typeface is set afterwards by a kind 27 task posted to that row's preview view. The
     * dialog is stored in the tool's fontDialog field and sized to the editor view's width.
     */
    private final void showFontImportDialog() {
        // Import font
        TextTool textInputInstrument = (TextTool) target;
        ArrayList<FontFamily> families = (ArrayList<FontFamily>) arg;
        DrawCore editor = textInputInstrument.context;

        try {
            MainActivity ma = editor.activity;

            LinearLayout importLayout = new LinearLayout(ma);
            importLayout.setOrientation(LinearLayout.VERTICAL);

            // show button and add font from file
            //-------- Import TTF ---------------------
            LinearLayout titleLayout = new LinearLayout(ma);

            // Below API 19 no hint or import button is added, and titleLayout stays an empty
            // horizontal layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                titleLayout.setOrientation(LinearLayout.VERTICAL);

                TextView txt = new TextView(ma);
                txt.setText(R.string.font_import_hint);
                txt.setTextSize(MainMenuDialog.smallTextSize);
                txt.setTextColor(MainMenuDialog.iconColor);
                titleLayout.addView(txt);

                RippleLayout importFontButton = new RippleLayout(ma);
                importFontButton.setText(R.string.import_font);
                importFontButton.setImage(R.drawable.ic_import);
                // Mode 1 of TextClickListener receives the text tool; the click handling itself
                // lives there.
                importFontButton.setOnClickListener(new TextClickListener(textInputInstrument, 1));

                LinearLayout container = new LinearLayout(ma);
                container.setGravity(Gravity.CENTER);
                container.addView(importFontButton);
                container.setPadding(0, Utils.dp(10), 0, Utils.dp(15));
                titleLayout.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            //------------------------------------------

            LinearLayout fontListLayout = new LinearLayout(ma);
            fontListLayout.setOrientation(LinearLayout.VERTICAL);
            fontListLayout.addView(titleLayout);

            // Show custom fonts first
            ArrayList<String> overridenPaths = AppSettings.getOverriddenFontPaths();
            // Collects variants in display order; the same FontVariant objects from families are
            // reused, not copied.
            ArrayList<FontVariant> allVariants = new ArrayList<FontVariant>();

            // Add custom fonts entries
            for (String customFontPath : overridenPaths) {
                // The outer loop runs over the saved paths, so starred rows keep that list's
                // order; a saved path with no scanned file adds nothing, and a path matching
                // variants in two families adds both.
                for (FontFamily family : families) {
                    for (FontVariant fontVariant : family.variants) {
                        if (fontVariant.file.getAbsolutePath().equals(customFontPath)) {
                            // synthetic is a field on the shared variant and is rewritten on each
                            // dialog build; the second pass resets it to false for all other
                            // variants, so a font removed from the custom list loses its star next
                            // time.
                            fontVariant.synthetic = true;
                            allVariants.add(fontVariant);
                        }
                    }
                }
            }

            // Then add others entries
            for (FontFamily family : families) {

                // Add all variations in that family
                for (FontVariant fontVariant : family.variants) {
                    // Fonts not in the custom list are added unmarked
                    if (overridenPaths.contains(fontVariant.file.getAbsolutePath()) == false) {
                        // Example: families A with variants a1, a2 and B with b1, custom paths
                        // [b1]; allVariants becomes b1 starred, then a1, a2 unstarred.
                        fontVariant.synthetic = false;
                        allVariants.add(fontVariant);
                    }
                }
            }


            // Add all font variations to the scroll list
            for (FontVariant fontVariant : allVariants) {

                LazyBitmapView fontIcon = new LazyBitmapView(ma);
                fontIcon.setDrawable(R.drawable.ic_font2);
                fontIcon.setPadding(Utils.dp(6), 0, 0, 0);

                // View alpha setters exist from API 11, so older devices show both icons at full
                // opacity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ViewUtils3.dimAlpha(fontIcon);
                }

                LazyBitmapView starIcon = new LazyBitmapView(ma);
                starIcon.setDrawable(R.drawable.ic_star);
                // GONE also removes the star's space in its frame, so unstarred rows show only the
                // font icon.
                starIcon.setVisibility(fontVariant.synthetic ? View.VISIBLE : View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ViewUtils3.setAlpha60(starIcon);
                }

                TextView fontName = new TextView(ma);
                fontName.setTextColor(MainMenuDialog.iconColor);
                fontName.setTextSize(MainMenuDialog.smallTextSize);
                // Shows the file name up to its first dot, e.g. Serif-Bold.ttf shows as
                // Serif-Bold; a name without a dot is shown whole.
                fontName.setText(fontVariant.file.getName().split("\\.")[0]);

                TextView fontPreview = new TextView(ma);
                fontPreview.setTextColor(MainMenuDialog.textColor);
                fontPreview.setTextSize(24.f);
                fontPreview.setEllipsize(TextUtils.TruncateAt.END);
                fontPreview.setSingleLine(true);
                fontPreview.setText(textInputInstrument.text);
                // The typeface is applied by a separate posted kind 27 task instead of inline, so
                // the list is built first; a font that fails to load keeps the default typeface.
                fontPreview.post(new DispatchTask2(fontPreview, fontVariant, 27));

                TextView fontPath = new TextView(ma);
                fontPath.setTextColor(MainMenuDialog.iconColor);
                fontPath.setTextSize(MainMenuDialog.smallTextSize);
                fontPath.setText(fontVariant.file.getAbsolutePath());

                LinearLayout textColumn = new LinearLayout(ma);
                textColumn.setOrientation(LinearLayout.VERTICAL);
                textColumn.setPadding(Utils.dp(10), 0, 0, 0);
                textColumn.addView(fontName);
                textColumn.addView(fontPreview);
                textColumn.addView(fontPath);

                FrameLayout starFrame = new FrameLayout(ma);
                starFrame.addView(starIcon, new FrameLayout.LayoutParams(Utils.dp(10), Utils.dp(10), Gravity.TOP | Gravity.LEFT));
                starFrame.addView(fontIcon, new FrameLayout.LayoutParams(Utils.dp(28), Utils.dp(22), Gravity.CENTER));

                LinearLayout fontItemLayout = new LinearLayout(ma);
                fontItemLayout.setOrientation(LinearLayout.HORIZONTAL);
                fontItemLayout.setPadding(0, Utils.dp(5), 0, Utils.dp(5));
                fontItemLayout.setGravity(Gravity.CENTER_VERTICAL);
                fontItemLayout.addView(starFrame, new LinearLayout.LayoutParams(Utils.dp(28), LinearLayout.LayoutParams.MATCH_PARENT, 0.f));
                fontItemLayout.addView(textColumn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f));
                // Both listeners receive the variant; the long-click one also gets the same
                // overridenPaths list object and the activity.
                fontItemLayout.setOnClickListener(new ClickHandler(textInputInstrument, fontVariant, 12));
                fontItemLayout.setOnLongClickListener(new ItemMenuLongClickListener2(textInputInstrument, fontVariant, ma, overridenPaths, 1));

                fontListLayout.addView(fontItemLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // Split line
                View splitLine = new View(ma);
                splitLine.setBackgroundColor(MainMenuDialog.highlightColor);
                // A 1dp divider follows every row, the last one included.
                fontListLayout.addView(splitLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp(1)));
            }

            importLayout.addView(fontListLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // A new ExportDialog is created on every call and replaces the tool's previous
            // fontDialog reference.
            textInputInstrument.fontDialog = new ExportDialog(ma);


            // Width is the editor view width minus 16dp per side, at least 1dp, then capped at
            // 400dp below. At density 3 with a 1080px view: 1080 - 96 = 984px, under the 1200px
            // cap. At density 2 with a 2560px view: 2496px is capped to 800px. A view not yet laid
            // out (width 0) gives a negative value, so the floor of 3px applies.
            final int wanted = Math.max(Utils.dp(1), editor.view.getWidth() - Utils.dp(32));// with offset 16dip each edge
            ExportDialog fontDialog = textInputInstrument.fontDialog;
            final int dialogWidth = Math.min(Utils.dp(400), wanted);
            View rootView = fontDialog.rootLayout;
            // The root layout must already have layout params; the width is set on both the root
            // view and, when present, the window.
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            layoutParams.width = dialogWidth;
            rootView.setLayoutParams(layoutParams);
            if (fontDialog.getWindow() != null) {
                fontDialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }


            //----------- END -------------------------------------

            textInputInstrument.fontDialog.title = ma.getString(R.string.text_input_font_hint);
            // The spacer is appended after the card to itemContainer, so it adds 20dp below the
            // last card.
            textInputInstrument.fontDialog.addCard(importLayout);
            // Space below the last card
            ExportDialog spacedDialog = textInputInstrument.fontDialog;
            View lowerSpace = new View(spacedDialog.activity);
            lowerSpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Utils.dp(20)));
            spacedDialog.itemContainer.addView(lowerSpace);
            textInputInstrument.fontDialog.show();
        } catch (OutOfMemoryError e) {
            Logger.showMessage(R.string.error, editor.activity);
            Logger.error(e);
        } catch (Exception e) {
            Logger.showMessage(R.string.error, editor.activity);
            Logger.error(e);
        }
    }

    /**
     * Runs as kind 27 through the preview view's post; any failure in createTypeface is swallowed
     * and the view keeps its current typeface.
     */
    private final void applyTypeface() {
        TextView textView = (TextView) target;
        FontVariant fontVariant = (FontVariant) arg;

        try {
            textView.setTypeface(fontVariant.createTypeface());
        } catch (Exception e) {
            // Keep the default typeface if the font can't be loaded
        }
    }

    /**
     * Dispatches on kind; kinds 22 to 27 delegate to the private methods above, the rest run
     * inline.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((AccurateBrush) target).setTool((Tool) arg);
                break;
            // Stops the auto-save schedule: an interval of 0 means auto-save is off and nothing is
            // shut down. Otherwise the pending save is cancelled without interrupting one already
            // running, the executor is shut down, and awaitTermination blocks the calling thread
            // for up to 10 seconds before logging a warning.
            case 1: {
                Future<?> scheduledSave = (ScheduledFuture<?>) target;
                ExecutorService executor = (ScheduledExecutorService) arg;
                try {
                    if (AppSettings.getAutoSaveInterval() == 0) {
                        Logger.log("AutoSave: is disabled.");
                    } else {
                        Logger.log("AutoSave: stop schedule");
                        if (scheduledSave != null) {
                            scheduledSave.cancel(false);
                        }
                        executor.shutdown();
                        if (!executor.awaitTermination(10L, TimeUnit.SECONDS)) {
                            Logger.log("Warning! AutoSaver was interrupted! (not finished correctly)");
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            }
            // Performs one auto-save with the owner's activity; OutOfMemoryError is caught
            // alongside exceptions so a failed save is only logged.
            case 2: {
                AutoSaveManager autoSave = (AutoSaveManager) target;
                Project proj = (Project) arg;

                try {
                    autoSave.performAutoSave(autoSave.owner.activity, proj);
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(e);
                }
                break;
            }
            // Reports a BackgroundColorDetector failure: an OutOfMemoryError picks the memory
            // message, any other Throwable such as an IOException picks the generic insert error;
            // the progress dialog is completed and onDone runs only when set.
            case 3: {
                BackgroundColorDetector owner = (BackgroundColorDetector) target;
                Throwable cause = (Throwable) arg;

                final int messageRes;
                if (cause instanceof OutOfMemoryError) {
                    messageRes = R.string.image_processing_out_of_memory;
                } else {
                    messageRes = R.string.errorWhileInserting;
                }

                Logger.showMessage(messageRes, owner.context);
                owner.progressDialog.complete();
                Runnable onDone = owner.onDone;
                if (onDone != null) {
                    onDone.run();
                }
                break;
            }
            // Delayed long-press check for the blur tool. The task carries the thread that
            // scheduled it; if the tool's thread field now holds another thread or none, the press
            // ended or restarted and nothing happens.
            case 4: {
                BlurLiquifyTool blurTool = (BlurLiquifyTool) target;
                Thread checkThread = (Thread) arg;
                TouchPoint touchPoint = blurTool.moveTracker;
                DrawCore editor = blurTool.editor;

                try {
                    if (blurTool.thread == checkThread) {
                        // Check that only one finger pressed
                        float dist = blurTool.downTracker.distanceTo(touchPoint);
                        float threshold = Utils.getMoveThreshold();

                        // activePointers is a float count, so the check is equality with exactly
                        // 1.0; two fingers give 2.0 and block the switch.
                        boolean onlyOneFinger = blurTool.activePointers == 1.0f;
                        boolean unset = touchPoint.isUnset();
                        boolean stillHere = !unset;
                        // Example: a finger that drifted 5px with a threshold of 10px still counts
                        // as not moved; 12px does not.
                        boolean notMoved = dist < threshold;
                        boolean sameTool = (editor.activeInstrument == editor.blurTool);

                        StringBuilder sb = new StringBuilder();
                        sb.append("Show pipette?\n");
                        sb.append("   onlyOneFinger  = ").append(onlyOneFinger).append(" (").append(blurTool.activePointers).append(")\n");
                        sb.append("   stillHere      = ").append(stillHere).append("\n");
                        sb.append("   sameTool       = ").append(sameTool).append("\n");
                        sb.append("   notMoved       = ").append(notMoved).append("  (").append(dist).append("/").append(threshold).append(")\n");
                        Logger.log(sb.toString());

                        // All four conditions must hold: one finger, a recorded last point,
                        // movement under the threshold and the blur tool still active. The pipette
                        // records the blur tool as its previous tool, and the touch coordinates
                        // are copied before switching instruments.
                        if (onlyOneFinger && !unset && notMoved && sameTool) {
                            // Long press without moving: switch tools and replay the touch there
                            Utils.performHaptic(editor.view);
                            editor.pipetteTool.centerPosition();
                            editor.pipetteTool.previousTool = editor.blurTool;
                            editor.tileCache.clearSnapshots();
                            float x = touchPoint.x;
                            float y = touchPoint.y;
                            editor.setInstrument(editor.pipetteTool);
                            // The replay is an ACTION_MOVE event at the last point, handed to
                            // onTouchDown with no meta state; it is recycled right after because
                            // obtain() takes events from a shared pool.
                            MotionEvent replayEvent = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0);
                            editor.pipetteTool.onTouchDown(replayEvent);
                            replayEvent.recycle();
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            }
            // Resize failure: clears the editor's drawingThread, shows the error message,
            // completes the progress dialog and redraws.
            case 5: {
                CanvasResizeProvider resizer = (CanvasResizeProvider) target;
                JobDialog progressDialog = (JobDialog) arg;
                resizer.editor.drawingThread = null;
                Logger.showMessage(R.string.error, resizer.editor.activity);
                progressDialog.complete();
                resizer.editor.invalidateView();
                break;
            }
            // Resize finish without a message: clears drawingThread, completes the dialog and
            // redraws.
            case 6: {
                ResizeDialogController controller = (ResizeDialogController) target;
                JobDialog progressDialog = (JobDialog) arg;
                controller.owner.editor.drawingThread = null;
                progressDialog.complete();
                controller.owner.editor.invalidateView();
                break;
            }
            // Long-press check for the coloring brush with the same conditions as kind 4 except
            // that no active-tool check is made.
            case 7: {
                ColoringBrushTool brush = (ColoringBrushTool) target;
                Thread checkThread = (Thread) arg;
                TouchPoint lastPoint = brush.lastTouch;
                DrawCore editor = brush.editor;

                try {
                    if (brush.pipetteThread == checkThread) {
                        // Check that only one finger pressed
                        float dist = brush.downTouch.distanceTo(lastPoint);
                        float threshold = Utils.getMoveThreshold();

                        boolean onlyOneFinger = brush.pointerCount == 1.0f;
                        boolean unset = lastPoint.isUnset();
                        boolean stillHere = !unset;
                        boolean notMoved = dist < threshold;


                        StringBuilder sb = new StringBuilder();
                        sb.append("Show pipette?\n");
                        sb.append("   onlyOneFinger  = ").append(onlyOneFinger).append(" (").append(brush.pointerCount).append(")\n");
                        sb.append("   stillHere      = ").append(stillHere).append("\n");
                        sb.append("   notMoved       = ").append(notMoved).append("  (").append(dist).append("/").append(threshold).append(")\n");
                        Logger.log(sb.toString());

                        if (onlyOneFinger && !unset && notMoved) {
                            // Long press without moving: switch tools and replay the touch there
                            Utils.performHaptic(editor.view);
                            editor.pipetteTool.centerPosition();
                            editor.pipetteTool.previousTool = editor.coloringBrushTool;
                            // Unlike kinds 4, 11 and 16, the brush's strokes are cleared before
                            // the snapshots and the tool switch.
                            brush.clearStrokes();
                            editor.tileCache.clearSnapshots();
                            float x = lastPoint.x;
                            float y = lastPoint.y;
                            editor.setInstrument(editor.pipetteTool);
                            MotionEvent replayEvent = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0);
                            editor.pipetteTool.onTouchDown(replayEvent);
                            replayEvent.recycle();
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            }
            // Runs speedpaint generation: control changes are posted to each view first
            // (ActivityUiRunnable modes 0 and 5 to 9), generate() runs on the current thread, and
            // finally restores controls with modes 1 to 4 and clears currentTask on every outcome.
            case 8: {
                GenerateSpeedpaintActivity recorder = (GenerateSpeedpaintActivity) target;
                Activity activity = (Activity) arg;


                final AtomicBoolean stopFlag = recorder.running;


                try {
                    recorder.stopButton.post(new ActivityUiRunnable(recorder, 0));
                    recorder.startButton.post(new ActivityUiRunnable(recorder, 5));
                    recorder.resolutionButton.post(new ActivityUiRunnable(recorder, 6));
                    recorder.saveButton.post(new ActivityUiRunnable(recorder, 7));
                    recorder.shareButton.post(new ActivityUiRunnable(recorder, 8));
                    recorder.fileNameView.post(new ActivityUiRunnable(recorder, 9));
                    // The flag is set true before generate(); if it is false when a generic
                    // exception arrives, it was cleared during the run and the message reports a
                    // stop by the user instead of a failure.
                    stopFlag.set(true);

                    recorder.generate(activity, stopFlag);
                } catch (ErrorCodeException e) {
                    Logger.error(e);

                    // Show error dialog
                    String message = recorder.getString(e.code);
                    recorder.showError(message);
                } catch (Exception e) {
                    Logger.error(e);

                    // Show error dialog
                    String errorMsg = recorder.getString(stopFlag.get() ? R.string.video_generation_failed : R.string.stoppedByUser);
                    String exceptionMsg = e.getLocalizedMessage();

                    // Exception text is appended only when it is non-empty and not the same text;
                    // e.g. message X and exception text Y give X, a blank line, then Y.
                    if (exceptionMsg != null && exceptionMsg.length() > 0 && !errorMsg.equals(exceptionMsg)) {
                        errorMsg = errorMsg + "\n\n" + exceptionMsg;
                    }

                    recorder.showError(errorMsg);
                } catch (OutOfMemoryError e) {
                    Logger.error(e);

                    // Show error dialog
                    String errorMsg = recorder.getString(R.string.speedpaint_generation_out_of_memory);
                    recorder.showError(errorMsg);
                } finally {
                    recorder.currentTask = null;
                    recorder.stopButton.post(new ActivityUiRunnable(recorder, 1));
                    recorder.startButton.post(new ActivityUiRunnable(recorder, 2));
                    recorder.resolutionButton.post(new ActivityUiRunnable(recorder, 3));
                    recorder.progressSlider.post(new ActivityUiRunnable(recorder, 4));
                }
                break;
            }
            // Sets formatted status text on a view, so this kind has to run on the UI thread.
            case 9: {
                GenerateSpeedpaintActivity recorder = (GenerateSpeedpaintActivity) target;
                String description = (String) arg;
                recorder.statusText.setText(Utils.formatText(description));
                break;
            }
            // Same failure report as kind 3 for ImageAnalyzer, but finishAction is run without a
            // null check, so it must be set.
            case 10: {
                ImageAnalyzer analyzer = (ImageAnalyzer) target;
                Throwable cause = (Throwable) arg;

                final int msgRes;
                if (cause instanceof OutOfMemoryError) {
                    msgRes = R.string.image_processing_out_of_memory;
                } else {
                    msgRes = R.string.errorWhileInserting;
                }


                Logger.showMessage(msgRes, analyzer.context);
                analyzer.progressDialog.complete();
                analyzer.finishAction.run();
                break;
            }
            // Same long-press check as kind 4, but the liquify tool must be active and is recorded
            // as the pipette's previous tool.
            case 11: {
                BlurLiquifyTool blurLiquify = (BlurLiquifyTool) target;
                Thread scheduledThread = (Thread) arg;
                TouchPoint lastPoint = blurLiquify.moveTracker;
                DrawCore editor = blurLiquify.editor;

                try {
                    if (blurLiquify.thread == scheduledThread) {
                        // Check that only one finger pressed
                        float dist = blurLiquify.downTracker.distanceTo(lastPoint);
                        float threshold = Utils.getMoveThreshold();

                        boolean onlyOneFinger = blurLiquify.activePointers == 1.0f;
                        boolean unset = lastPoint.isUnset();
                        boolean stillHere = !unset;
                        boolean notMoved = dist < threshold;
                        boolean sameTool = (editor.activeInstrument == editor.liquifyTool);

                        StringBuilder sb = new StringBuilder();
                        sb.append("Show pipette?\n");
                        sb.append("   onlyOneFinger  = ").append(onlyOneFinger).append(" (").append(blurLiquify.activePointers).append(")\n");
                        sb.append("   stillHere      = ").append(stillHere).append("\n");
                        sb.append("   sameTool       = ").append(sameTool).append("\n");
                        sb.append("   notMoved       = ").append(notMoved).append("  (").append(dist).append("/").append(threshold).append(")\n");
                        Logger.log(sb.toString());

                        if (onlyOneFinger && !unset && notMoved && sameTool) {
                            // Long press without moving: switch tools and replay the touch there
                            Utils.performHaptic(editor.view);
                            editor.pipetteTool.centerPosition();
                            editor.pipetteTool.previousTool = editor.liquifyTool;
                            editor.tileCache.clearSnapshots();
                            float x = lastPoint.x;
                            float y = lastPoint.y;
                            editor.setInstrument(editor.pipetteTool);
                            MotionEvent replayEvent = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0);
                            editor.pipetteTool.onTouchDown(replayEvent);
                            replayEvent.recycle();
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            }
            // Updates the progress text only when the message view exists and the action button is
            // enabled; a hidden message view is made visible first.
            case 12: {
                JobDialog progressDialog = (JobDialog) target;
                String desc = (String) arg;

                TextView progressTextView = progressDialog.messageView;
                if (progressTextView != null) {
                    try {
                        if (progressDialog.actionButton.isEnabled()) {
                            if (progressTextView.getVisibility() == View.GONE) {
                                progressTextView.setVisibility(View.VISIBLE);
                            }
                            progressTextView.setText(desc);
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
                break;
            }
            // Looks for an exported file by name in the project and image folders, then in the
            // rescue folders; when found and the editor core exists, kind 15 opens it on the
            // core's handler. A name found nowhere leaves everything unchanged.
            case 13: {
                MainActivity window = (MainActivity) target;
                String fileName = (String) arg;
                try {
                    File foundFile = window.findExportedFile(fileName, Project.getProjectsDir(window), AppSettings.getImagesDir(window));

                    if (foundFile == null) {
                        foundFile = window.findExportedFile(fileName, Project.getRescueDir(window), AppSettings.getRescueImagesDir(window));
                    }

                    if (foundFile != null) {
                        DrawCore core = window.core;
                        if (core != null) {
                            core.handler.post(new DispatchTask2(window, foundFile, 15));
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            }
            // Both fields are cast to MainActivity: target supplies the strings and arg is the
            // dialog's context.
            case 14: {
                Context ctx = (MainActivity) target;
                MainActivity activity = (MainActivity) arg;
                StyledDialog dialog = new StyledDialog(activity);
                dialog.setTitle(ctx.getString(R.string.archive_format_arror));
                dialog.setMessage(ctx.getString(R.string.font_archive_format_error_hint));
                dialog.setIcon(R.drawable.ic_import);
                dialog.setPositiveButton("OK", R.drawable.ic_check2, null);
                dialog.show();
                break;
            }
            // Opens the file found by kind 13 in the main activity.
            case 15:
                ((MainActivity) target).openProjectFile((File) arg);
                break;
            // Uses the tool's renderThread as the guard thread; a task scheduled for an earlier
            // press finds a different thread and does nothing.
            case 16: {
                MosaicTool brush = (MosaicTool) target;
                Thread checkThread = (Thread) arg;
                TouchPoint touchPoint = brush.moveTracker;
                DrawCore editor = brush.editor;

                try {
                    // Same long-press check as kind 4 without the log; the mosaic tool must be
                    // active and is recorded as the previous instrument.
                    if (brush.renderThread == checkThread) {
                        // Check that only one finger pressed
                        float dist = brush.downTracker.distanceTo(touchPoint);
                        boolean onlyOneFinger = brush.pointerCount == 1.0f;
                        boolean unset = touchPoint.isUnset();
                        boolean notMoved = dist < Utils.getMoveThreshold();
                        boolean sameTool = editor.activeInstrument == editor.mosaicTool;

                        if (onlyOneFinger && !unset && notMoved && sameTool) {
                            // Long press without moving: switch tools and replay the touch there
                            Utils.performHaptic(editor.view);
                            editor.pipetteTool.centerPosition();
                            editor.pipetteTool.previousTool = editor.mosaicTool;
                            editor.tileCache.clearSnapshots();
                            float x = touchPoint.x;
                            float y = touchPoint.y;
                            editor.setInstrument(editor.pipetteTool);
                            MotionEvent replayEvent = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0);
                            editor.pipetteTool.onTouchDown(replayEvent);
                            replayEvent.recycle();
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            }
            // Stores the loaded logo bitmap, clears the thread reference to mark loading done, and
            // redraws the view.
            case 17: {
                RegulatorView layout = (RegulatorView) target;
                layout.pixelLogoBitmap = (Bitmap) arg;
                layout.pixelLogoThread = null;
                layout.invalidate();
                break;
            }
            case 18: {
                ToolPresetMenu presetMenu = (ToolPresetMenu) target;
                BrushTip preset = (BrushTip) arg;
                presetMenu.exportItems(preset);
                break;
            }
            // Opens a color picker seeded with the slot's current color; the chosen value goes to
            // ValueChangeListener mode 1 with the menu and slot.
            case 19: {
                Document2 menu = (Document2) target;
                BitmapTaskHost slot = (BitmapTaskHost) arg;
                new ColorPickerDialog(menu.editor.activity, new ValueChangeListener(menu, slot, 1), slot.color).show();
                break;
            }
            // Fires the tool's own click listener as if the editor view had been tapped.
            case 20: {
                Document2 menu = (Document2) target;
                ((Tool) arg).getClickListener().onClick(menu.editor.view);
                break;
            }
            // Shows the import summary dialog with arg as its message text.
            case 21: {
                OpenProjectActivity activity = (OpenProjectActivity) target;
                String message = (String) arg;

                StyledDialog builder = new StyledDialog(activity);
                builder.setTitleRes(R.string.import_done);
                builder.setIcon(R.drawable.ic_import);
                builder.setMessage(message);
                builder.setPositiveButton("OK", R.drawable.ic_check2, null);
                builder.show();
                break;
            }
            // Kind 22 may lead to 23, 25 leads to 26, and 26 posts 27 for each font row.
            case 22:
                exportProject();
                break;
            case 23:
                showExportUnsupported();
                break;
            case 24:
                updateImageIfTagMatches();
                break;
            case 25:
                loadFontList();
                break;
            case 26:
                showFontImportDialog();
                break;
            case 27:
                applyTypeface();
                break;
            case 29: {
                // The coloring brush's long press (LoadBitmapTask mode 5): still the same press
                // with one finger down, the stroke is rolled back and the pipette opens.
                ColoringBrushTool tool = (ColoringBrushTool) target;
                // The early break covers a different guard thread, any pointer count other than
                // exactly 1.0, or an unset last touch; unlike kind 7 there is no movement check.
                if (tool.pipetteThread != arg || tool.pointerCount != 1.0F || tool.lastTouch.isUnset()) break;
                try {
                    tool.clearStrokes();
                    // Order: strokes cleared, then the tile cache's recording rolled back, then
                    // the pipette opened at the last touch point.
                    tool.editor.tileCache.rollbackRecording();
                    LoadBitmapTask.openPipette(tool.editor, tool, tool.lastTouch);
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            }
            // Handles every kind without its own case: writes the projects and images folders as a
            // zip into the write end of a pipe pair, index 1. Closing the ZipOutputStream via
            // try-with-resources also closes the AutoCloseOutputStream and its descriptor, which
            // ends the data for the reader of the pipe. IOException is only logged; other
            // exceptions propagate out of run().
            default: {
                ZipProjectsProvider provider = (ZipProjectsProvider) target;
                ParcelFileDescriptor[] pipeOut = (ParcelFileDescriptor[]) arg;
                ParcelFileDescriptor.AutoCloseOutputStream outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pipeOut[1]);
                try (ZipOutputStream zos = new ZipOutputStream(outputStream)) {
                    // Find original path and pack it everything
                    Context context = provider.getContext();
                    File projectsDir = Project.getProjectsDir(context);
                    File imagesDir = AppSettings.getImagesDir(context);
                    Utils.zipProjectDirs(projectsDir, imagesDir, zos);
                } catch (IOException e) {
                    Log.d("my_sDraw", "Error sending file: " + e.getMessage());
                }
                break;
            }
        }
    }
}
