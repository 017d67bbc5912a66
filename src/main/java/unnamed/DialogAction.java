/*
 * Handles the confirm button of several dialogs in one listener, with kind deciding what owner,
 * view and extra must be. Kind 0 hands a typed value to an OverlayRenderer and kind 1 renames a
 * layer. Kind 2 checks a fixed export size, renders the current page to a temporary PNG and opens
 * SaveCroppedActivity with it. Any other kind deletes every version of a project from a list.
 * Failures are logged and, for the export, also shown to the user.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SaveCroppedActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public final class DialogAction implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final View view;
    public final Object extra;


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ((OverlayRenderer) owner).applyTypedValue((RangeValue) extra, (EditText) view);
                return;
            case 1:
                EditText text = (EditText) view;
                Layer layer = (Layer) extra;
                try {
                    // An empty field keeps the old name, but the layer list is refreshed either
                    // way.
                    if (text.getText().length() > 0) {
                        layer.name = text.getText().toString();
                    }
                    ((LayerListAdapter) ((LayerMenuPopup) owner).items).notifyDataSetChanged();
                    return;
                } catch (Exception e) {
                    Logger.error(e);
                    return;
                }
            case 2:
                MainMenuDialog exportDialog = (MainMenuDialog) owner;
                EditText widthEditText = (EditText) view;
                EditText heightEditText = (EditText) extra;
                Context appContext = exportDialog.activity;
                try {
                    String widthText = widthEditText.getText().toString();
                    String heightText = heightEditText.getText().toString();
                    // Blank fields are rejected with a readable message. Text that is not a number
                    // makes parseInt throw NumberFormatException, which the catch below reports in
                    // the same way.
                    if (widthText.trim().length() == 0 || heightText.trim().length() == 0) {
                        throw new Exception(appContext.getString(R.string.save_size_must_be_not_empty));
                    }
                    int width = Integer.parseInt(widthText);
                    int height = Integer.parseInt(heightText);
                    // The accepted range per side is 4 to 5500 inclusive: 3 is too small, 4
                    // passes, 5500 passes and 5501 is too big.
                    if (width <= 3 || height <= 3) {
                        throw new Exception(appContext.getString(R.string.save_size_is_too_small));
                    }
                    if (width > 5500 || height > 5500) {
                        throw new Exception(appContext.getString(R.string.save_size_is_too_big));
                    }
                    Logger.log("CLICK: Export fragment with defined size to gallery");
                    // Both sizes are stored through AppSettings before any rendering, so they are
                    // kept even if the export below fails.
                    AppSettings.save(width, new Object[]{0, 400, "save_fixed_size_last_width"}, false);
                    AppSettings.save(height, new Object[]{0, 300, "save_fixed_size_last_height"}, false);
                    DrawCore drawCore = exportDialog.state;
                    // Without a DrawCore or a project, nothing is exported and the dialog closes
                    // silently.
                    if (drawCore != null && drawCore.project != null) {
                        Project project = drawCore.project;
                        project.loadPreferences();
                        Bitmap pageBitmap = project.getCurrentPage().renderBitmap(true, null);
                        File tempFile = new File(Project.getTmpProjectDir(appContext), "tmpImage.png");
                        // A null render skips writing the file, yet the activity is still started
                        // with the same path.
                        if (pageBitmap != null) {
                            try (FileOutputStream outputStream = new FileOutputStream(tempFile, false)) {
                                pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            }
                        }
                        Intent intent = new Intent(appContext, SaveCroppedActivity.class);
                        intent.putExtra("filename", tempFile.getAbsolutePath());
                        intent.putExtra("fixed_width", width);
                        intent.putExtra("fixed_height", height);
                        appContext.startActivity(intent);
                    }
                    return;
                } catch (Exception e2) {
                    Logger.error(e2);
                    Logger.showError(appContext, e2.getMessage());
                    return;
                }
            default:
                ProjectListAdapter projectListAdapter = (ProjectListAdapter) owner;
                ProjectVersions versions = (ProjectVersions) extra;
                // The size and the newest version are captured up front because the loop below
                // empties the list. firstVersion's name is still needed for the log lines after
                // the loop.
                int initialSize = ((ArrayList) versions.versions).size();
                Project firstVersion = versions.getNewestVersion();
                if (firstVersion != null) {
                    Logger.log("Deleting " + initialSize + " versions of " + firstVersion.getName2() + " ...");
                    int i = 0;
                    // Index 0 is removed on every pass whether or not its files were deleted, so
                    // the loop always ends and the versions list is left empty. i counts only the
                    // successful deletions.
                    while (((ArrayList) versions.versions).size() > 0) {
                        if (((Project) ((ArrayList) versions.versions).get(0)).deleteFiles()) {
                            i++;
                        } else {
                            Logger.log("Warning! Can't delete project files: " + ((Project) ((ArrayList) versions.versions).get(0)).file.getName());
                        }
                        ((ArrayList) versions.versions).remove(0);
                    }
                    if (i > 0) {
                        Logger.log("Deleted " + i + " versions of " + firstVersion.getName2());
                    }
                    // The entry leaves the adapter only when every version was deleted. For
                    // example, 3 versions with one failure give i = 2 and an error toast, and the
                    // entry stays listed.
                    if (i == initialSize) {
                        Logger.showToast(R.string.project_and_all_its_versions_deleted, view.getContext());
                        projectListAdapter.projects.remove(versions);
                        projectListAdapter.notifyDataSetChanged();
                        return;
                    }
                }
                Logger.showToast(R.string.error_deleting_project, view.getContext());
                return;
        }
    }

    /**
     * Used when view is an EditText. The argument order differs from the other constructor, where
     * the View comes third.
     */
    public DialogAction(Object owner, EditText editText, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.view = editText;
        this.extra = extra;
    }

    public DialogAction(Object owner, Object extra, View view, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
        this.view = view;
    }
}
