package unnamed;

import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;
import com.zalverio.FP_sDraw.screens.TestActivity;

/**
 * Small jobs of many owners, picked by mode. Icon loads (0, 9, 10, 11, 12, 17, 20) run on their
 * owner's loader thread and keep that thread set, so a failed load is not retried on every frame.
 * Long-press modes (3, 5, 13, 15, 18) wait the long-press delay on their own thread, then post
 * the check that the owner still holds that thread and one finger is still down to the UI thread
 * (DispatchTask2 for 3, 5, 15 and 18). The others are posted to the UI thread or run
 * by the autosave schedule.
 */
public final class LoadBitmapTask implements Runnable {
    public final Object owner;
    public final int mode;

    public LoadBitmapTask(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // The accurate-brush pad icon, half the pad size.
                AccurateBrush brush = (AccurateBrush) owner;
                try {
                    int iconSize = brush.size / 2;
                    brush.icon = Utils.decodeResource(brush.editor.activity.getResources(), R.drawable.ic_target, iconSize, iconSize);
                    brush.editor.invalidateView();
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(e);
                }
                break;
            }
            case 1:
                // The click that performClick deferred until the ripple showed.
                RippleLayout2.performSuperClick((RippleLayout2) owner);
                break;
            case 2: {
                // Scheduled every 10 s: saves once the interval in minutes has passed since the
                // last autosave and the drawing changed after it. Errors are caught, because one
                // escaping would stop the schedule.
                AutoSaveManager manager = (AutoSaveManager) owner;
                try {
                    DrawCore core = manager.owner;
                    Project project = core.project;
                    long interval = (long) AppSettings.getAutoSaveInterval() * 60000L;
                    if (interval > 0 && project != null
                            && System.currentTimeMillis() - manager.lastSaveTime >= interval
                            && project.lastModified > manager.lastSaveTime) {
                        manager.performAutoSave(core.activity, project);
                    }
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(e);
                }
                break;
            }
            case 3:
            case 15: {
                BlurLiquifyTool tool = (BlurLiquifyTool) owner;
                waitLongPress();
                // The check and the switch run on the UI thread: DispatchTask2 kind 4 (blur), 11 (liquify).
                tool.editor.handler.post(new DispatchTask2(tool, Thread.currentThread(), mode == 3 ? 4 : 11));
                break;
            }
            case 5: {
                ColoringBrushTool tool = (ColoringBrushTool) owner;
                waitLongPress();
                // The check and the switch run on the UI thread: DispatchTask2 kind 29.
                tool.editor.handler.post(new DispatchTask2(tool, Thread.currentThread(), 29));
                break;
            }
            case 7:
                // The hold timer of a floating circle button fired.
                ((BitmapTaskHost) ((CallbackTask) owner).target).onLongPress();
                break;
            case 8: {
                // The long-press timer of the tool panel fired: the hint bubble starts rising.
                OverlayRenderer panel = (OverlayRenderer) ((CallbackTask) owner).target;
                panel.holding = true;
                panel.holdStartTime = SystemClock.uptimeMillis();
                panel.host.invalidate();
                break;
            }
            case 9: {
                BitmapJob button = (BitmapJob) owner;
                try {
                    int iconSize = (int) (OverlayRenderer.buttonHeight() - OverlayRenderer.innerPadding() * 2);
                    button.bitmap = Utils.decodeResource(button.host.host.getResources(), button.id, iconSize, iconSize);
                    button.host.host.postInvalidate();
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(e);
                }
                break;
            }
            case 10: {
                // A slider keeps its icon resource in precision, as addSlider passes it.
                RangeValue slider = (RangeValue) owner;
                try {
                    int iconSize = (int) (OverlayRenderer.rowHeight() / 2f);
                    slider.bitmap = Utils.decodeResource(slider.host.host.getResources(), slider.precision, iconSize, iconSize);
                    slider.host.host.postInvalidate();
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(e);
                }
                break;
            }
            case 11: {
                // A gesture-screen button: mode holds the drawable and offset the size.
                BitmapPanner panner = (BitmapPanner) owner;
                try {
                    DrawCore core = panner.owner.screen;
                    panner.bitmap = Utils.decodeResource(core.activity.getResources(), panner.mode, (int) panner.offset, (int) panner.offset);
                    core.invalidateView();
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(e);
                }
                break;
            }
            case 12: {
                HintBubble hint = (HintBubble) owner;
                try {
                    hint.icon = Utils.decodeResource(hint.host.activity.getResources(), R.drawable.ic_help, hint.iconSize, hint.iconSize);
                    hint.host.invalidateView();
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(e);
                }
                break;
            }
            case 13: {
                final LassoFillTool tool = (LassoFillTool) owner;
                waitLongPress();
                final Thread waiter = Thread.currentThread();
                // The check and the switch run on the UI thread.
                tool.editor.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tool.longPressThread != waiter || tool.pointerCount != 1.0F || tool.lastPoint.isUnset()) return;
                        try {
                            tool.points.clear();
                            openPipette(tool.editor, tool, tool.lastPoint);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                });
                break;
            }
            case 14: {
                // A layer moved while dragging: the list and the canvas show the new order.
                LayerMenuPopup popup = (LayerMenuPopup) owner;
                ((LayerListAdapter) popup.items).notifyDataSetChanged();
                popup.core.invalidateView();
                break;
            }
            case 16: {
                // One press of Back with back-key undo on, and no second press within the window.
                MainActivity activity = (MainActivity) ((CallbackTask) owner).target;
                try {
                    if (activity.core != null) activity.core.undo();
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            }
            case 17: {
                // A toolbar button: index holds the drawable, drawn inside the padding. A load
                // replaced by a newer one (size change) drops its result.
                PreviewView view = (PreviewView) owner;
                int w = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
                int h = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
                if (w <= 0 || h <= 0) break;
                android.graphics.Bitmap bitmap = view.loadScaledBitmap(view.index, w, h);
                if (view.loaderThread == Thread.currentThread()) {
                    view.bitmap = bitmap;
                    view.postInvalidate();
                }
                break;
            }
            case 18: {
                MosaicTool tool = (MosaicTool) owner;
                waitLongPress();
                // The check and the switch run on the UI thread: DispatchTask2 kind 16.
                tool.editor.handler.post(new DispatchTask2(tool, Thread.currentThread(), 16));
                break;
            }
            case 19: {
                // A StyledDialog shown from its handler's looper.
                try {
                    ((StyledDialog) owner).dialog.show();
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            }
            case 20: {
                // A LazyBitmapView's drawable at its padded size. The loader is cleared once the
                // bitmap is set, so a later change of drawable or size loads again; a view not yet
                // laid out loads on its next draw, and a failed load keeps the loader set.
                LazyBitmapView view = (LazyBitmapView) owner;
                int id = view.drawableId;
                if (view.availableWidth <= 0 || view.availableHeight <= 0) {
                    view.loader = null;
                    break;
                }
                try {
                    android.graphics.Bitmap bitmap = Utils.decodeResource(view.getResources(), id, view.availableWidth, view.availableHeight);
                    if (bitmap == null) break;
                    view.bitmap = bitmap;
                    view.loadedDrawableId = id;
                    view.loader = null;
                    view.postInvalidate();
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(e);
                }
                break;
            }
            case 23: {
                // The crop screen's image, decoded on the view's load thread.
                CropView view = (CropView) owner;
                try {
                    view.sourceBitmap = BitmapFactory.decodeFile(view.imageFile.getAbsolutePath());
                    view.postInvalidate();
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(e);
                } finally {
                    view.loadThread = null;
                }
                break;
            }
            case 25:
                // The debug screen's bitmap memory test thread.
                ((TestActivity) owner).runMemoryTest();
                break;
            case 21: {
                // The tips export copy ended: the transfer is idle again.
                TipsTransfer transfer = (TipsTransfer) owner;
                transfer.busy = false;
                if (transfer.progressDialog != null) {
                    transfer.progressDialog.complete();
                    transfer.progressDialog = null;
                }
                break;
            }
            case 24: {
                // A quick two-finger tap on the viewport undoes one step.
                DrawCore host = ((PanScaleTool) owner).toolHost;
                try {
                    host.undo();
                    Utils.performHaptic(host.view);
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            }
            default:
                Logger.log("LoadBitmapTask: unknown mode " + mode);
                break;
        }
    }

    /** Sleeps the long-press delay; an interrupt only ends the wait early. */
    public static void waitLongPress() {
        try {
            Thread.sleep(AppSettings.getLongPressDelay());
        } catch (InterruptedException e) {
            // the checks after the wait still decide
        }
    }

    /**
     * Switches to the pipette, which returns to the given tool on release, and samples the colour
     * under the finger at once. The point is read before the switch, as the tool's release may
     * reset it.
     */
    public static void openPipette(DrawCore editor, Tool tool, TouchPoint at) {
        Utils.performHaptic(editor.view);
        PipetteTool pipette = editor.pipetteTool;
        pipette.previousTool = tool;
        float x = at.x, y = at.y;
        editor.setInstrument(pipette);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0);
        pipette.onTouchDown(event);
        event.recycle();
    }
}
