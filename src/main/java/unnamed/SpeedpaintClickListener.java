/*
 * Dispatches button clicks on the speedpaint screen by the action code fixed at construction. Code
 * 0 goes back, 1 opens a menu of output resolutions, 2 starts the generator thread, and 3 clears
 * the activity's running flag. Any other code asks the user where to save the finished video.
 */
package unnamed;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.GenerateSpeedpaintActivity;

import java.io.File;

public final class SpeedpaintClickListener implements View.OnClickListener {

    public final int action;
    public final GenerateSpeedpaintActivity activity;


    public SpeedpaintClickListener(
        GenerateSpeedpaintActivity activity, int action
    ) {
        this.action = action;
        this.activity = activity;
    }


    @Override
    public final void onClick(View v) {

        GenerateSpeedpaintActivity activity = this.activity;

        switch (action) {

            case 0:
            {
                File pendingExportFile = GenerateSpeedpaintActivity.pendingExportFile;

                activity.goBack();
                return;
            }

            case 1:
            {
                File pendingExportFile = GenerateSpeedpaintActivity.pendingExportFile;

                try {
                    Utils.performHaptic(v);
                    Logger.log("CLICK: RESOLUTION");

                    // Anchors the popup at the centre of the clicked view.
                    PopupMenuBuilder menu = new PopupMenuBuilder(v.getWidth() / 2, v.getHeight() / 2, v);
                    menu.setTitle(R.string.defaultSizes);
                    menu.iconRes = R.drawable.ic_resize;

                    int[] sizes = GenerateSpeedpaintActivity.resolutions;
                    // Reads exactly the first six entries of resolutions, so that array needs at
                    // least six; each entry passes its size to DeferredAction with code 1.
                    for (int i = 0; i < 6; i++) {
                        int size = sizes[i];
                        MenuItemBuilder mMenuItem = menu.addItemText(size + "px max side");
                        mMenuItem.action = new DeferredAction(activity, size, 1);
                        mMenuItem.iconRes = R.drawable.ic_resize;
                    }
                    menu.show();
                }
                catch (Exception e) {
                    Logger.error(e);
                }
                return;
            }

            case 2:
            {
                File pendingExportFile = GenerateSpeedpaintActivity.pendingExportFile;

                // Only one generator thread is started; clicks while generatorThread is set do
                // nothing.
                if (activity.generatorThread == null) {
                    // Below API 21 generation is refused with an error message, and no thread is
                    // created.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        activity.showError(activity.getString(R.string.speedpaintUnsupportedAndroidVersion));
                        return;
                    }

                    // Keep-screen-on is switched through the UI thread before the worker starts.
                    activity.runOnUiThread(new KeepScreenOnTask(activity, true));

                    activity.generatorThread = new Thread(new DispatchTask2(activity, activity, 8));
                    activity.generatorThread.start();
                }

                return;
            }

            case 3:
            {
                File pendingExportFile = GenerateSpeedpaintActivity.pendingExportFile;

                // Only clears the flag; this click leaves generatorThread as it is.
                activity.running.set(false);
                return;
            }

            default:
            {
                File pendingExportFile = GenerateSpeedpaintActivity.pendingExportFile;

                try {
                    // ACTION_CREATE_DOCUMENT needs API 19; older versions get a dialog naming the
                    // output file path instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                        StyledDialog errorDialog = new StyledDialog(activity);
                        errorDialog.setMessage(
                                activity.getString(R.string.file_export_requires_android_4_4, activity.outputFile.getAbsolutePath()));
                        errorDialog.setIcon(R.drawable.ic_export);
                        errorDialog.show();
                        return;
                    }

                    // Use ACTION_CREATE_DOCUMENT to let the user pick where to save the video
                    com.zalverio.FP_sDraw.screens.GenerateSpeedpaintActivity.pendingExportFile = activity.outputFile;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("video/mp4");
                    // The suggested name is the sanitized project name, an underscore, the current
                    // epoch millis and .mp4, for example Sketch_123456.mp4.
                    intent.putExtra(Intent.EXTRA_TITLE, (Utils.sanitizeFileName(activity.project.getName2())) + "_" + System.currentTimeMillis() + ".mp4");
                    activity.startActivityForResult(intent, 348);
                }
                catch (Exception e) {
                    // Exceptions, such as no app handling the document intent, show a toast;
                    // OutOfMemoryError is caught separately and shown as an error.
                    Logger.showToast(R.string.no_export_app, activity);
                    Logger.error(e);
                }
                catch (OutOfMemoryError e) {
                    Logger.error(e);
                    activity.showError(activity.getString(R.string.speedpaint_export_out_of_memory));
                }
            }
        }
    }
}
