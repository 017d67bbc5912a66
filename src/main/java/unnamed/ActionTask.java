/*
 * Carries out one layer-menu command for one layer, picked by switchId when run: move up, delete,
 * move down, copy to clipboard, export, or rename. The controller supplies the drawing core, the
 * layer list adapter and the delete and rename helpers, so each task is tied to one popup and one
 * layer when it is built. The move commands change the layer order first, then refresh the UI,
 * then the list. Copy and export use the activity's cache directory, the clipboard and a worker
 * thread. Failures are logged, not thrown.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

public final class ActionTask implements Runnable {
    /**
     * Selects the command in run: 0 up, 1 delete, 2 down, 3 copy, 4 export, and any other value
     * rename.
     */
    public final int switchId;
    public final LayerMenuPopup controller;
    public final Layer layer;

    public ActionTask(LayerMenuPopup controller, Layer layer, int switchId) {
        this.switchId = switchId;
        this.controller = controller;
        this.layer = layer;
    }

    @Override
    public final void run() {
        switch (this.switchId) {
            case 0:
                try {
                    // The order change comes first and the refresh and notify only read the
                    // result, so if moveUp throws, neither runs and the screen keeps the old
                    // order.
                    this.layer.moveUp();
                    this.controller.core.refreshUi();
                    ((LayerListAdapter) this.controller.items).notifyDataSetChanged();
                    return;
                } catch (Exception ex) {
                    try {
                        Logger.error(ex);
                        return;
                    } catch (Exception ex2) {
                        Logger.error(ex2);
                        return;
                    }
                }

            case 1:
                // Deletion is left entirely to the controller; this task adds no refresh of its
                // own.
                this.controller.deleteLayer(this.layer);
                return;

            case 2:
                try {
                    // Same as case 0 but with moveDown.
                    this.layer.moveDown();
                    this.controller.core.refreshUi();
                    ((LayerListAdapter) this.controller.items).notifyDataSetChanged();
                    return;
                } catch (Exception ex) {
                    try {
                        Logger.error(ex);
                        return;
                    } catch (Exception ex2) {
                        Logger.error(ex2);
                        return;
                    }
                }

            case 3:
                DrawCore drawCore = this.controller.core;
                Layer layer = this.layer;
                try {
                    // Below API 11 the copy does nothing at all.
                    if (Build.VERSION.SDK_INT >= 11) {
                        // The layer goes to one fixed file name in the cache directory, so each
                        // copy overwrites the previous one.
                        File cacheDir = new File(drawCore.activity.getCacheDir(), "clipboard_image.png");
                        FileOutputStream fos = new FileOutputStream(cacheDir);
                        try {
                            // exportBitmap(null) renders the layer's tiles into a single bitmap,
                            // which is written as PNG at quality 100.
                            Bitmap bitmap = layer.getTiles().exportBitmap(null);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        } catch (Throwable exception) {
                            try {
                                fos.close();
                            } catch (Throwable throwable) {
                                // attach the close failure to the original error
                                try {
                                    Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class).invoke(exception, throwable);
                                } catch (Exception throwable2) {
                                }
                            }
                            // The rethrow reaches the outer catch, which logs it, so no clip is
                            // set after a failed write.
                            throw exception;
                        }
                        // The stream is closed before the URI is handed out, so anything reading
                        // it gets the complete PNG.
                        fos.close();

                        // The URI is the package name plus ".clipboard_provider/cache/" plus the
                        // file name. It only resolves if a content provider with that authority
                        // serves the cache directory under cache/.
                        Uri uri = Uri.parse("content://" + drawCore.activity.getPackageName() + ".clipboard_provider/cache/" + cacheDir.getName());
                        Logger.log("imageUri: " + uri);
                        // The system UI package is granted read access (flag 1) before the clip is
                        // published.
                        drawCore.activity.grantUriPermission("com.android.systemui", uri, 1);
                        ClipData imageClip = ViewUtils3.createImageClip(drawCore.activity.getContentResolver(), uri);
                        ClipboardManager clipboardManager = (ClipboardManager) drawCore.activity.getSystemService("clipboard");
                        clipboardManager.setPrimaryClip(imageClip);
                    }
                } catch (Throwable t) {
                    Logger.error(t);
                }

                return;

            case 4:
                LayerMenuPopup controller = this.controller;
                Layer layer2 = this.layer;
                Logger.log("CLICK: Export");
                try {
                    DrawCore drawCore2 = controller.core;
                    // Without a core or an open project the export is skipped silently.
                    if (drawCore2 != null) {
                        Project currentProject = drawCore2.project;
                        if (currentProject != null) {
                            MainActivity activity = drawCore2.activity;
                            String string5 = activity.getString(R.string.export_to_gallery) + "...";
                            // The job dialog is shown on the calling thread before the worker
                            // starts, and ProjectTask is given it together with the project, layer
                            // and activity.
                            JobDialog jobDialog = new JobDialog(activity, null, null, string5);
                            jobDialog.show();
                            Thread thread = new Thread(new ProjectTask(controller, currentProject, layer2, activity, jobDialog));
                            thread.start();
                        }
                    }

                    return;
                } catch (Exception ex) {
                    Logger.error(ex);
                    return;
                }

            default:
                // Any unlisted switchId renames; errors from the controller are logged.
                try {
                    this.controller.renameLayer(this.layer);
                    return;
                } catch (Exception ex) {
                    Logger.error(ex);
                    return;
                }
        }
    }
}
