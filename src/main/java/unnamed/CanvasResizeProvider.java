/*
 * Draws and drives an interactive canvas-resize overlay while AppSettings reports resize mode.
 * drawForeground places four grips around the page, or around the pending rectangle while a grip
 * is dragged, and turns their hit areas into screen-space regions. It also positions a rotated
 * label showing the size and megapixels and records that label's box. onTouchDown hit-tests the
 * label and the grip regions left by the most recent drawForeground, so drawing must run before
 * touches can land. Dragging a grip fills resizeRect, clamped by a binary search over
 * memory-budget estimates. Lifting the last finger hands the new size to a RenderTask, run inline
 * or on a worker thread behind a progress dialog; both entry points do nothing while
 * editor.drawingThread is set.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zalverio.FP_sDraw.R;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class CanvasResizeProvider implements Tool {

    public final Paint paint = new Paint();

    // State
    public final RectF canvasRect = new RectF();
    public final RectF resizeRect = new RectF();
    /**
     * Grip indices are 0 top, 1 right, 2 bottom and 3 left, and handleRects, handlePaths and
     * handleRegions use the same order. A touch-down activates at most one grip, and resetGrips
     * clears all four.
     */
    public final boolean[] gripActive = new boolean[4]; // up, right, down, left
    /**
     * Set on the first grip event of a gesture, once editor.estimateMemory has filled
     * originalState. It stops later move events from taking the snapshot again, and resetGrips
     * clears it.
     */
    public boolean undoSaved;

    /**
     * These sizes are in screen pixels. drawForeground divides each by the viewport scale, so
     * grips keep the same on-screen size at any zoom. The outset only widens the touch area beyond
     * the visible grip, and the offset is the gap between a canvas edge and its grip.
     */
    public final float handleOutset = Utils.dp(9);
    public final float handleWidth = Utils.dp(6);
    public final float handleHalfLength = Utils.dp(9);
    public final float outlineWidth = Utils.dp(1) * 1.4f;
    public final float handleOffset = Utils.dp(1) * 1.8f;

    /**
     * handleRects are in page coordinates and are used for drawing. handlePaths and handleRegions
     * are the matching screen-space hit shapes produced by buildHandleRegion.
     */
    public final RectF[] handleRects = {new RectF(), new RectF(), new RectF(), new RectF()};
    public final Path[] handlePaths = {new Path(), new Path(), new Path(), new Path()};
    public final Region[] handleRegions = {new Region(), new Region(), new Region(), new Region()};
    public final Region tmpRegion = new Region();

    public final Rect textBounds = new Rect();
    /**
     * Kept in label-local coordinates, where the origin is (originX, originY) and the axes are
     * turned by the view rotation. An empty box means the label is hidden and cannot be hit.
     */
    public final RectF infoBox = new RectF();
    public final DrawCore editor;
    public Bitmap previewBitmap;
    public Thread bitmapThread;
    /**
     * Screen position of the target rectangle's top-left corner. drawForeground anchors the label
     * here, and hitsResolutionLabel measures from it.
     */
    public float originX = 0;
    public float originY = 0;

    // Cache for info text
    public final StringBuilder textBuilder = new StringBuilder();
    public final String[] infoLines = new String[2];
    /**
     * Start at -1, which no real size equals, so the first drawForeground always builds infoLines.
     */
    public float lastWidth = -1;
    public float lastHeight = -1;

    public final float labelPadding = Utils.dp(8);
    public final float cornerRadius = OverlayRenderer.cornerRadius();
    public final float labelSpacing = Utils.dp(6);
    /**
     * True from an ACTION_DOWN on the label until the matching ACTION_UP. While it is set, the
     * label is drawn dimmed and move events are swallowed.
     */
    public boolean movingFrame = false;

    public CanvasResizeProvider(final DrawCore editor) {
        this.editor = editor;

        previewBitmap = null;
        bitmapThread = null;
    }

    public static final float MAX_CANVAS_SIZE;

    public static final float MIN_CANVAS_HEIGHT;

    public static final float MIN_CANVAS_WIDTH;

    static {
        // reading it initialises Utils first
        Point displaySize = Utils.displaySize;
        int sdk = Build.VERSION.SDK_INT;
        // Per-side limit by SDK level: 2048 below 16, 4096 from 16 to 25 (the "sdk < 21 ||" test
        // adds nothing beyond "sdk < 26"), 8192 from 26 to 28, and 999999 from 29 upward.
        MAX_CANVAS_SIZE = sdk < 16 ? 2048 : sdk < 21 || sdk < 26 ? 4096 : sdk < 29 ? 8192 : 999999;
        MIN_CANVAS_HEIGHT = 8.0F;
        MIN_CANVAS_WIDTH = 8.0F;
    }

    /**
     * Rejects non-positive sides, then multiplies in long so the product cannot overflow int. The
     * pixel count must stay within Integer.MAX_VALUE / 4 = 536,870,911. For example, 23170x23170 =
     * 536,848,900 passes, while 23171x23171 = 536,895,241 fails.
     */
    public static boolean isSizeValid(final int w, final int h) {
        if (w <= 0)
            return false;
        if (h <= 0)
            return false;
        final long size = (long) w * h;
        return size <= (long) Integer.MAX_VALUE / 4;
    }

    /**
     * Returns a string resource id, or 0 when the size is acceptable. Too-small is tested first,
     * so 4x99999 reports too small rather than too big. isSizeValid then catches sides that are
     * each within MAX_CANVAS_SIZE but whose pixel count is too large.
     */
    public static int getCanvasSizeError(final int w, final int h) {
        if (w < MIN_CANVAS_WIDTH || h < MIN_CANVAS_HEIGHT) {
            return R.string.resize_result_too_small_canvas;
        }
        if (w > MAX_CANVAS_SIZE || h > MAX_CANVAS_SIZE) {
            return R.string.resize_result_too_big_canvas;
        }
        if (!isSizeValid(w, h)) {
            return R.string.resize_result_too_big_canvas;
        }
        return 0;
    }

    /**
     * Returns 0 both when the estimate fits and when budget data is unavailable (limit <= 0).
     */
    public static int checkRamBudget(final Context context,
                                     final int w,
                                     final int h) {
        // The budget is built only for this check: it is loaded with the device memory figures and
        // then charged for the proposed size.
        final MemoryBudget fakeBudget = new MemoryBudget();
        fakeBudget.readMemoryInfo(context);

        // Charges a single layer whatever the page holds, so the check only covers the smallest
        // case.
        Page.reserveMemory(fakeBudget, w, h, 1);

        if (fakeBudget.limit <= 0) {
            // Fail safe if RAM info fails or budget data is invalid
            return 0;
        }

        if (fakeBudget.getRemaining() < 0) {
            return R.string.canvas_exceeds_ram_budget;
        }

        return 0; // OK
    }

    /**
     * originalState is filled by editor.estimateMemory at the start of a grip gesture, and the
     * findMax methods use it as their baseline. Each estimateResize probe overwrites scratchState.
     */
    public final MemoryBudget originalState = new MemoryBudget();
    public final MemoryBudget scratchState = new MemoryBudget();

    /**
     * Finds the widest width at this height for which estimateResize leaves non-negative cache
     * space, searching from MIN_CANVAS_WIDTH up to the per-side and pixel-count caps. The search
     * assumes a wider canvas never fits where a narrower one fails. For example, with height 1000
     * the pixel cap is 536,870,911 / 1000 = 536,870, so MAX_CANVAS_SIZE becomes the upper bound.
     * originalState must already hold the baseline.
     */
    public final int findMaxWidthForHeight(int heightPx,
                                           int layers,
                                           final MemoryBudget originalState,
                                           final MemoryBudget scratchState) {

        int bestW = Math.max(1, (int) MIN_CANVAS_WIDTH);

        // An out-of-range height cannot be searched, so the minimum width is returned as a floor.
        if (heightPx < MIN_CANVAS_HEIGHT || heightPx > MAX_CANVAS_SIZE)
            return bestW;

        final long maxCellBudget = (long) Integer.MAX_VALUE / 4L;
        final int absoluteMaxW = (int) Math.min((long) MAX_CANVAS_SIZE,
                maxCellBudget / (long) heightPx);

        int low = bestW;
        int high = absoluteMaxW;

        // Check lower bound first (should fit)
        editor.project.getCurrentPage().estimateResize(originalState, scratchState, low, heightPx, layers);
        // Only a real budget (limit > 0) that cannot hold even the minimum width stops the search
        // early.
        if (scratchState.limit > 0 && scratchState.getAvailableForCache() < 0) {
            return bestW; // Can't fit even minimum width
        }

        // Binary search for max width that fits
        while (low < high) {
            // mid rounds up so that "low = mid" always moves forward. With low 8 and high 9, mid
            // is 9; rounding down would give 8 and loop forever.
            int mid = low + (high - low + 1) / 2;

            editor.project.getCurrentPage().estimateResize(originalState, scratchState, mid, heightPx, layers);

            // A non-positive limit means no usable budget data and counts as a fit, the same
            // fail-open rule as checkRamBudget.
            if (scratchState.limit <= 0 || scratchState.getAvailableForCache() >= 0) {
                // Budget OK: expand low bound
                low = mid;
            } else {
                // Budget broken: reduce high bound
                high = mid - 1;
            }
        }

        return low;
    }

    /**
     * Mirror of findMaxWidthForHeight with the axes swapped: the largest fitting height for a
     * fixed width, with the same fail-open treatment of a non-positive limit.
     */
    public final int findMaxHeightForWidth(int widthPx,
                                           int layers,
                                           final MemoryBudget originalState,
                                           final MemoryBudget scratchState) {

        int bestH = Math.max(1, (int) MIN_CANVAS_HEIGHT);

        if (widthPx < MIN_CANVAS_WIDTH || widthPx > MAX_CANVAS_SIZE)
            return bestH;

        final long maxCellBudget = (long) Integer.MAX_VALUE / 4L;
        final int absoluteMaxH = (int) Math.min((long) MAX_CANVAS_SIZE,
                maxCellBudget / (long) widthPx);

        int low = bestH;
        int high = absoluteMaxH;

        // Check lower bound first (should fit)
        editor.project.getCurrentPage().estimateResize(originalState, scratchState, widthPx, low, layers);
        if (scratchState.limit > 0 && scratchState.getAvailableForCache() < 0) {
            return bestH; // Can't fit even minimum height
        }

        // Binary search for max height that fits
        while (low < high) {
            int mid = low + (high - low + 1) / 2;

            editor.project.getCurrentPage().estimateResize(originalState, scratchState, widthPx, mid, layers);

            if (scratchState.limit <= 0 || scratchState.getAvailableForCache() >= 0) {
                // Budget OK: expand low bound
                low = mid;
            } else {
                // Budget broken: reduce high bound
                high = mid - 1;
            }
        }

        return low;
    }

    @Override
    public final void reset2() {

    }

    @Override
    public final String getName() {
        return "canvasResizeProvider";
    }

    @Override
    public final String getDescription() {
        return "";
    }

    @Override
    public final void release() {
    }

    @Override
    public final List getItems() {
        return Collections.emptyList();
    }


    @Override
    public final void attachTo(View v) {
    }

    @Override
    public final boolean onKey(final KeyEvent event) {
        return false;
    }

    /**
     * Despite its name, this method receives the whole gesture, including DOWN, MOVE,
     * POINTER_DOWN, CANCEL and UP, while onTouchMove always returns false. Returning true consumes
     * the event; returning false lets the canvas handle it.
     */
    @Override
    public final boolean onTouchDown(MotionEvent event) {

        // Ignore touches while the editor is not ready or busy
        if (editor == null ||
                editor.project == null ||
                editor.view == null ||
                editor.drawingThread != null) {
            return false;
        }

        // Sync "Canvas Resize" transient state with setting toggle
        if (!AppSettings.isCanvasResizeMode()) {
            // Leaving resize mode clears every piece of transient state, so a later re-entry
            // starts with no active grips and no stale hit areas.
            resizeRect.setEmpty();
            movingFrame = false;
            infoBox.setEmpty();
            resetGrips();
            for (int i = 0; i < 4; i++) {
                resetHandle(i);
            }
            return false; // Pass touch through to the canvas if feature is disabled
        }

        // Initialize/update canvas rect to current project size
        canvasRect.set(0, 0, editor.project.getCurrentPage().getWidth(), editor.project.getCurrentPage().getHeight());

        // Pre-Check: Handle the "Move" logic for the Info Box first
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
            // The label is tested before Utils.isDrawingInput, so it can be pressed even when that
            // check would reject the touch.
            if (hitsResolutionLabel(event.getX(), event.getY())) {
                movingFrame = true;
                editor.invalidateView();
                Utils.performHaptic(editor.view);
                Logger.log("Resize: touched on resolution frame.");
                return true; // Consume this touch so we don't start a resize
            }
            if (!Utils.isDrawingInput(event)) {
                return false;
            }

            // Grips are checked in the order bottom, top, left, right
            for (int idx : new int[]{2, 0, 3, 1}) {
                // The regions are in screen pixels and were built during the last drawForeground.
                // Coordinates are truncated to int for Region.contains. When regions overlap, the
                // first match in the loop order wins.
                if (handleRegions[idx].contains((int) event.getX(), (int) event.getY())) {
                    gripActive[idx] = true;
                    editor.invalidateView();
                    Utils.performHaptic(editor.view);
                    Logger.log("Resize: touched on " +
                            (idx == 2 ? "BOTTOM" : idx == 0 ? "TOP" : idx == 3 ? "LEFT" : "RIGHT") + " grip.");
                    return true;
                }
            }
        }

        // If we're in the middle of a move or touch, keep consuming events
        if (event.getAction() == MotionEvent.ACTION_MOVE && movingFrame) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && movingFrame) {

            movingFrame = false;
            editor.invalidateView();
            if (hitsResolutionLabel(event.getX(), event.getY())) {
                new ResizeDialogController(this).showResizeDialog();
            }

            return true;
        }


        boolean anyActive = false;

        for (int i = 0; i < 4; i++) {
            if (gripActive[i]) {
                anyActive = true;
                break;
            }
        }

        // Masking removes the pointer index bits, so a second finger's ACTION_POINTER_DOWN matches
        // below whatever its index is.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        // 2. RESIZE GRIP LOGIC
        if (anyActive) {
            // The memory snapshot is taken once per gesture. The findMax methods read it on every
            // move, and resetGrips allows it to be taken again.
            if (!undoSaved) {
                editor.estimateMemory(originalState);
                undoSaved = true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                // The screen touch is mapped back into page coordinates through the inverse view
                // matrix, after refreshing the matrix so it is not stale.
                touchPoint[0] = event.getX();
                touchPoint[1] = event.getY();
                editor.viewport.updateMatrix();
                editor.viewport.inverseMatrix.mapPoints(touchPoint);

                // The snap distance is 10 dp on screen, converted to page units. If Utils.dp(10)
                // is 30 px at scale 2, the edge snaps back to its current position within 15 page
                // pixels. The 0.001 floor avoids dividing by zero.
                final float magnet = Utils.dp(10) / Math.max(editor.viewport.scale, 0.001f);

                // The bottom grip moves only the bottom edge, so the width is fixed and bounds the
                // height search. Using the larger of the current height and the searched height
                // means the present size is always reachable. For example, with top 0, current
                // height 1000 and a searched maximum of 3000, the bottom is clamped to [8, 3000].
                if (gripActive[2]) { // Bottom
                    int widthPx = editor.project.getCurrentPage().getWidth();
                    int layers = Math.max(1, editor.project.getCurrentPage().layers.size());
                    float maxHeightCap = Math.min(editor.project.getCurrentPage().getHeight(), MAX_CANVAS_SIZE);
                    float maxHeightAllowedFloat = findMaxHeightForWidth(widthPx, layers,
                            originalState, scratchState);
                    maxHeightAllowedFloat = Math.max(maxHeightCap, maxHeightAllowedFloat);
                    float minHeight = canvasRect.top + MIN_CANVAS_HEIGHT;
                    float maxHeight = canvasRect.top + maxHeightAllowedFloat;

                    float newY = touchPoint[1];
                    if (Math.abs(newY - canvasRect.bottom) < magnet)
                        newY = canvasRect.bottom;
                    resizeRect.set(canvasRect.left, canvasRect.top, canvasRect.right, Utils.clamp(newY,
                            minHeight, maxHeight));
                }
                // The top edge moves while the bottom stays fixed, so the limits are measured down
                // from the bottom. Because canvasRect.top is 0, dragging upward gives a negative
                // top, which grows the canvas above its current area.
                if (gripActive[0]) { // Top
                    int widthPx = editor.project.getCurrentPage().getWidth();
                    int layers = Math.max(1, editor.project.getCurrentPage().layers.size());
                    float maxHeightCap = Math.min(editor.project.getCurrentPage().getHeight(), MAX_CANVAS_SIZE);
                    float maxHeightAllowedFloat = findMaxHeightForWidth(widthPx, layers,
                            originalState, scratchState);
                    maxHeightAllowedFloat = Math.max(maxHeightCap, maxHeightAllowedFloat);

                    float maxTop = canvasRect.bottom - MIN_CANVAS_HEIGHT;
                    float minTop = canvasRect.bottom - maxHeightAllowedFloat;

                    float newY = touchPoint[1];
                    if (Math.abs(newY - canvasRect.top) < magnet)
                        newY = canvasRect.top;

                    resizeRect.set(canvasRect.left, Utils.clamp(newY, minTop,
                            maxTop), canvasRect.right, canvasRect.bottom);
                }
                // Horizontal counterpart of the top grip: the right edge stays fixed and the left
                // edge is clamped to between right minus the allowed width and right minus
                // MIN_CANVAS_WIDTH.
                if (gripActive[3]) { // Left
                    int heightPx = editor.project.getCurrentPage().getHeight();
                    int layers = Math.max(1, editor.project.getCurrentPage().layers.size());

                    float maxWidthCap = Math.min(editor.project.getCurrentPage().getWidth(), MAX_CANVAS_SIZE);
                    float maxWidthAllowedFloat = findMaxWidthForHeight(heightPx, layers, originalState,
                            scratchState);
                    maxWidthAllowedFloat = Math.max(maxWidthCap, maxWidthAllowedFloat);
                    float maxLeft = canvasRect.right - MIN_CANVAS_WIDTH;
                    float minLeft = canvasRect.right - maxWidthAllowedFloat;

                    float newX = touchPoint[0];
                    if (Math.abs(newX - canvasRect.left) < magnet)
                        newX = canvasRect.left;

                    resizeRect.set(Utils.clamp(newX, minLeft, maxLeft), canvasRect.top, canvasRect.right,
                            canvasRect.bottom);
                }
                // Horizontal counterpart of the bottom grip: the left edge stays fixed and the
                // right edge is clamped to between left + MIN_CANVAS_WIDTH and left plus the
                // allowed width.
                if (gripActive[1]) { // Right
                    int heightPx = editor.project.getCurrentPage().getHeight();
                    int layers = Math.max(1, editor.project.getCurrentPage().layers.size());
                    float maxWidthCap = Math.min(editor.project.getCurrentPage().getWidth(), MAX_CANVAS_SIZE);
                    float maxWidthAllowedFloat = findMaxWidthForHeight(heightPx, layers, originalState, scratchState);

                    maxWidthAllowedFloat = Math.max(maxWidthCap, maxWidthAllowedFloat);

                    float minRight = canvasRect.left + MIN_CANVAS_WIDTH;

                    float maxRight = canvasRect.left + maxWidthAllowedFloat;

                    float newX = touchPoint[0];
                    if (Math.abs(newX - canvasRect.right) < magnet)
                        newX = canvasRect.right;

                    resizeRect.set(canvasRect.left, canvasRect.top, Utils.clamp(newX, minRight, maxRight),
                            canvasRect.bottom);
                }
                editor.invalidateView();
            }
            // A second finger abandons the resize and passes the event to the viewport, so the
            // gesture carries on as pan or zoom.
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                resizeRect.setEmpty();
                resetGrips();
                editor.viewport.onTouchDown(event);
                editor.invalidateView();
            }

            if (action == MotionEvent.ACTION_CANCEL) {
                resizeRect.setEmpty();
                resetGrips();
                editor.invalidateView();
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                // The UP action is only handled when one pointer is reported; with more than one
                // pointer, the grip state is left as it is.
                if (event.getPointerCount() == 1) {

                    // 1. If no MOVE event set the rectangle, start from the current canvas
                    if (resizeRect.isEmpty()) {
                        resizeRect.set(canvasRect);
                    }

                    // 2. Retrieve dimensions
                    float curW = editor.project.getCurrentPage().getWidth();
                    float curH = editor.project.getCurrentPage().getHeight();
                    float newW = resizeRect.width();
                    float newH = resizeRect.height();

                    // 3. Largest change in either dimension
                    float changeAmount = Math.max(Math.abs(curW - newW), Math.abs(curH - newH));

                    // Use a small threshold (5 dp on screen)
                    // If the change is less than this, we treat it as a "Zero" move.
                    final float threshold = Utils.dp(5) / editor.viewport.scale;
                    // Grip indices: left is grip 3, top is 0, right is 1 and bottom is 2.
                    boolean leftGrip = gripActive[3];
                    boolean topGrip = gripActive[0];
                    boolean rightGrip = gripActive[1];
                    boolean bottomGrip = gripActive[2];

                    // 4. Zero-movement check: If the user just taps or picks up, ignore.
                    if (changeAmount < threshold) {
                        Logger.log("Resize: NO CHANGES are made.");
                        resizeRect.setEmpty();
                        resetGrips();
                        editor.invalidateView();
                        return anyActive;
                    }

                    final Page page = editor.project.getCurrentPage();
                    // Once drawingThread is non-null, this method and drawForeground both return
                    // early, so the overlay stays idle while the resize is being applied.
                    editor.drawingThread = Thread.currentThread();
                    editor.viewHelper.saving.set(false);

                    final JobDialog progressJob;
                    // A progress dialog and a worker thread are used only when
                    // AutoSaveManager.currentSaveFile is set; otherwise the task runs
                    // synchronously on the calling thread.
                    if (AutoSaveManager.currentSaveFile != null) {
                        try {
                            progressJob = new JobDialog(R.string.resizing_canvas, editor.activity);
                            progressJob.show();
                        } catch (RuntimeException | java.lang.OutOfMemoryError e) {
                            editor.drawingThread = null;
                            resizeRect.setEmpty();
                            resetGrips();
                            editor.invalidateView();

                            throw e;
                        }
                    } else {
                        progressJob = null;
                    }

                    // RenderTask receives the target and current sizes together with a flag for
                    // each edge, which tells it which grip produced the change.
                    final Runnable currentTask = new RenderTask(this, page, newW, newH,
                            curW, curH, bottomGrip, topGrip, rightGrip, leftGrip, progressJob);

                    if (progressJob == null) {
                        currentTask.run();
                    } else {
                        try {
                            // drawingThread now refers to the worker instead of the calling
                            // thread. The thread name is the localized "resizing canvas" string,
                            // or empty when there is no activity.
                            editor.drawingThread = new Thread(new BackgroundTask2(this, progressJob,
                                    currentTask, 0), (editor.activity == null ?
                                    "" : editor.activity.getString(R.string.resizing_canvas)));

                            editor.drawingThread.start();
                        } catch (RuntimeException | java.lang.OutOfMemoryError e) {
                            // If the worker cannot start, the dialog is completed and the error is
                            // logged; the overlay state is still cleared below.
                            editor.drawingThread = null; // Detach reference on failure

                            progressJob.complete();
                            Logger.error(e);
                        }
                    }

                    // The overlay is cleared as soon as the task has run or its thread has
                    // started, whichever path was taken.
                    resizeRect.setEmpty();
                    resetGrips();
                    editor.invalidateView();
                }
            }
        }
        return anyActive;
    }

    /**
     * Scratch pair reused to avoid allocation: onTouchDown maps the touch into page coordinates
     * with it, and drawForeground maps the label anchor to the screen with it. Its contents mean
     * something only within the call that wrote them.
     */
    public final float[] touchPoint = new float[2];

    @Override
    public final boolean onTouchMove(final MotionEvent event) {
        return false;
    }

    /**
     * Reverses the label's drawing transform: it subtracts the anchor, then rotates by minus the
     * view angle, which is in radians. For example, at 90 degrees a touch 10 px below the anchor
     * (dx 0, dy 10) becomes local (10, 0), which is the point that canvas.rotate(90) draws at
     * screen (0, 10).
     */
    public final boolean hitsResolutionLabel(float x, float y) {
        if (infoBox.isEmpty())
            return false;

        // 1. Translate screen touch to origin-relative screen space
        float dx = x - originX;
        float dy = y - originY;

        // 2. Inverse rotate by the current view rotation
        float cos = (float) Math.cos(editor.viewport.rotationAnimator.value),
                sin = (float) Math.sin(editor.viewport.rotationAnimator.value);

        // 3. Test against the info box
        return infoBox.contains(cos * dx + sin * dy, -sin * dx + cos * dy);
    }

    /**
     * Clearing all three parts hides the grip on screen and also removes it from hit testing.
     */
    public final void resetHandle(int i) {
        handleRects[i].setEmpty();
        handlePaths[i].reset();
        handleRegions[i].setEmpty();
    }

    /**
     * Also clears undoSaved, so the next grip gesture takes a fresh memory snapshot.
     */
    public final void resetGrips() {
        for (int i = 0; i < 4; i++)
            gripActive[i] = false;
        undoSaved = false;
    }

    public final RectF scratchRect = new RectF();

    /**
     * Maps the four corners of a page-space rectangle through imageMatrix, so rotation turns it
     * into a screen quadrilateral, and stores the result as a closed path. The region is then cut
     * from that path using the path's bounds padded by 1 px, because Region.setPath only keeps the
     * parts inside its clip.
     */
    public final void buildHandleRegion(RectF rectImg, Path pathScreen, Region regionScreen) {
        cornerPoints[0] = rectImg.left;
        cornerPoints[1] = rectImg.top;
        cornerPoints[2] = rectImg.right;
        cornerPoints[3] = rectImg.top;
        cornerPoints[4] = rectImg.right;
        cornerPoints[5] = rectImg.bottom;
        cornerPoints[6] = rectImg.left;
        cornerPoints[7] = rectImg.bottom;

        editor.viewport.imageMatrix.mapPoints(cornerPoints);

        pathScreen.reset();
        pathScreen.moveTo(cornerPoints[0], cornerPoints[1]);
        pathScreen.lineTo(cornerPoints[2], cornerPoints[3]);
        pathScreen.lineTo(cornerPoints[4], cornerPoints[5]);
        pathScreen.lineTo(cornerPoints[6], cornerPoints[7]);
        pathScreen.close();

        pathScreen.computeBounds(scratchRect, true);

        // A shape that lies entirely outside the view gets an empty path and region, so it can
        // neither be touched nor drawn in debug mode.
        if (scratchRect.right < 0 || scratchRect.left > editor.view.getWidth()
                || scratchRect.bottom < 0 || scratchRect.top > editor.view.getHeight()) {
            pathScreen.reset();
            regionScreen.setEmpty();
        } else {
            int l = (int) Math.floor(scratchRect.left) - 1;
            int t = (int) Math.floor(scratchRect.top) - 1;
            int r = (int) Math.ceil(scratchRect.right) + 1;
            int b = (int) Math.ceil(scratchRect.bottom) + 1;

            tmpRegion.set(l, t, r, b);
            regionScreen.setPath(pathScreen, tmpRegion);
        }
    }

    /**
     * Drawn in page coordinates under imageMatrix, with the corner radius and stroke divided by
     * scale so they look the same at every zoom. An active grip is filled with the accent color,
     * and a black outline is drawn over the fill.
     */
    public final void drawHandle(Canvas canvas, RectF rect, boolean active, float scale) {
        if (rect.isEmpty())
            return;

        int count = canvas.save();
        canvas.concat(editor.viewport.imageMatrix);

        int fillColor = active ? MainMenuDialog.accentColor : Color.WHITE;
        paint.setColor(fillColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        float rounded = (handleWidth / 2f) / scale;
        canvas.drawRoundRect(rect, rounded, rounded, paint);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outlineWidth / scale);
        canvas.drawRoundRect(rect, rounded, rounded, paint);

        canvas.restoreToCount(count);
    }

    /**
     * Scratch buffer holding four x,y pairs: top-left, top-right, bottom-right and bottom-left.
     */
    public final float[] cornerPoints = new float[8];

    @Override
    public final View createView(final int index, final Context context) {
        return null;
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    public final float[] pointBuffer = new float[2];

    /**
     * Converts a page-space point to screen pixels through the current imageMatrix.
     */
    public final void mapPoint(float x, float y, float[] out) {
        out[0] = x;
        out[1] = y;
        editor.viewport.imageMatrix.mapPoints(out);
    }

    public final float[] mappedPoint = new float[2];

    /**
     * Maps (screenX, screenY) through imageMatrix and shifts the viewport offset by the gap to
     * (safeX, safeY). For example, a point mapped to (100, 200) with a target of (50, 50) moves
     * the offset by (-50, -150). The matrix is rebuilt before and after, so the mapping and later
     * drawing use current values.
     */
    public final void panView(float safeX, float safeY, float screenX, float screenY) {
        // Force sync to ensure we aren't operating on stale math
        editor.viewport.updateMatrix();

        // 1. Map the BASE screen coordinates to see where the point currently sits
        mapPoint(screenX, screenY, mappedPoint);

        // 2. Adjust offset to move the point to the safe destination (Simple Delta)
        editor.viewport.offsetX += safeX - mappedPoint[0];
        editor.viewport.offsetY += safeY - mappedPoint[1];

        editor.viewport.updateMatrix();
    }

    @Override
    public final void bindView(final View view, DrawCore core) {
        MenuUtils.addMenuToView(this, view);
    }

    @Override
    public final void drawOverlay(final Canvas canvas) {

    }

    @Override
    public final View.OnClickListener getClickListener() {
        return null;
    }

    @Override
    public final View.OnLongClickListener getLongClickListener() {
        return null;
    }

    @Override
    public final Integer getIcon(boolean active) {
        return MenuUtils.getMenuIconTint(active);
    }

    @Override
    public final Tool copy() {
        return null;
    }

    @Override
    public final int getOrder() {
        return 0;
    }

    @Override
    public final void drawPreview(Canvas c) {
    }

    @Override
    public final boolean isSelectable() {
        return false;
    }

    /**
     * Also rebuilds the grip regions, infoBox and anchor that onTouchDown hit-tests, so touches
     * always act on the geometry of the last frame drawn.
     */
    @Override
    public final void drawForeground(Canvas c) {
        // Abort entirely if the editor is in a transition or invalid state
        if (editor == null ||
                editor.project == null ||
                editor.view == null ||
                editor.drawingThread != null) {
            return;
        }

        if (!AppSettings.isCanvasResizeMode()) {
            resizeRect.setEmpty();
            movingFrame = false;
            infoBox.setEmpty();
            resetGrips();
            for (int i = 0; i < 4; i++) {
                resetHandle(i);
            }
            return;
        }

        editor.viewport.updateMatrix();
        canvasRect.set(0, 0, editor.project.getCurrentPage().getWidth(), editor.project.getCurrentPage().getHeight());
        // While a grip is dragged, the grips and label follow the pending rectangle; otherwise
        // they follow the page bounds.
        RectF target = resizeRect.isEmpty() ? canvasRect : resizeRect;

        // --- MATH UPDATE (Consistent scale) ---

        float scale = Math.max(editor.viewport.scale, 0.001f);

        float sOut = handleOutset / scale;
        float sWidth = handleWidth / scale;
        float sHalf = handleHalfLength / scale;
        float sOff = handleOffset / scale;

        // Left/Right handles
        if (target.height() > (sHalf * 3f)) {
            handleRects[3].set(target.left - sWidth - sOff,
                    target.centerY() - sHalf, target.left - sOff, target.centerY() + sHalf);
            // The hit area extends sOut past the grip on its outer side and at both ends, but its
            // inner edge stops at the canvas edge so it does not cover the page.
            scratchRect.set(handleRects[3].left - sOut, handleRects[3].top - sOut, target.left,
                    handleRects[3].bottom + sOut);
            buildHandleRegion(scratchRect, handlePaths[3], handleRegions[3]);

            handleRects[1].set(target.right + sOff, target.centerY() - sHalf,
                    target.right + sWidth + sOff, target.centerY() + sHalf);
            scratchRect.set(target.right, handleRects[1].top - sOut, handleRects[1].right + sOut,
                    handleRects[1].bottom + sOut);
            buildHandleRegion(scratchRect, handlePaths[1], handleRegions[1]);
        } else {
            resetHandle(3);
            resetHandle(1);
        }

        // Top/Bottom handles
        if (target.width() > (sHalf * 3f)) {
            handleRects[0].set(target.centerX() - sHalf, target.top - sWidth - sOff,
                    target.centerX() + sHalf, target.top - sOff);
            scratchRect.set(handleRects[0].left - sOut, handleRects[0].top - sOut,
                    handleRects[0].right + sOut, target.top);
            buildHandleRegion(scratchRect, handlePaths[0], handleRegions[0]);

            handleRects[2].set(target.centerX() - sHalf, target.bottom + sOff,
                    target.centerX() + sHalf, target.bottom + sWidth + sOff);
            scratchRect.set(handleRects[2].left - sOut, target.bottom, handleRects[2].right + sOut,
                    handleRects[2].bottom + sOut);
            buildHandleRegion(scratchRect, handlePaths[2], handleRegions[2]);
        } else {
            resetHandle(0);
            resetHandle(2);
        }

        // --- DRAWING ---

        int count = c.save();
        c.concat(editor.viewport.imageMatrix);

        // A wider white stroke with a thinner black stroke on top keeps the pending edge visible
        // on both light and dark content.
        if (!resizeRect.isEmpty()) {
            // 1. Draw the high-contrast border for the active selection
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(Utils.dp(1) / scale);
            c.drawRect(resizeRect, paint);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(1.0f / scale);
            c.drawRect(resizeRect, paint);
        } else {
            // 2. No selection: Draw the canvas boundary with a semi-transparent border
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);

            float baseWidth = Utils.dp(1) / scale;
            paint.setColor(Color.argb(50, 255, 255, 255));
            paint.setStrokeWidth(baseWidth);

            // Grow the rectangle by half the stroke width so the line lies just outside the canvas.
            scratchRect.set(canvasRect);
            // A negative inset grows the rectangle outward.
            scratchRect.inset(-baseWidth / 2f, -baseWidth / 2f);
            c.drawRect(scratchRect, paint);
        }
        c.restoreToCount(count);

        // --- INFO BOX ---
        mapPoint(target.left, target.top, touchPoint);
        if (touchPoint[1] > Utils.dp(1)) {
            originX = touchPoint[0];
            originY = touchPoint[1];

            float boxOffset = -Utils.dp(12);
            int w = editor.project.getCurrentPage().getWidth(), h = editor.project.getCurrentPage().getHeight();
            // During a drag, only the dimension the active grip changes comes from resizeRect,
            // truncated to int; the other dimension keeps the page value.
            if (!resizeRect.isEmpty()) {
                if (gripActive[3] || gripActive[1])
                    w = (int) resizeRect.width();
                if (gripActive[2] || gripActive[0])
                    h = (int) resizeRect.height();
            }

            // Update Text ONLY if dimensions changed
            if (w != lastWidth || h != lastHeight) {
                lastWidth = w;
                lastHeight = h;
                textBuilder.setLength(0);
                textBuilder.append(w).append('x').append(h).append('\n');
                // Megapixels to one decimal place with US formatting, so the separator is always a
                // dot. For example, 4000x3000 shows "12.0MP".
                float mp = (w * h) / 1000000f;
                textBuilder.append(String.format(Locale.US, "%.1fMP", mp));
                String raw = textBuilder.toString().trim();
                infoLines[0] = raw.split("\n")[0];
                infoLines[1] = raw.split("\n")[1];
            }

            paint.setTextSize(Utils.sp(MainMenuDialog.smallTextSize));
            paint.setTypeface(Typeface.DEFAULT);
            paint.setAntiAlias(true);

            // maxW is the widest line. totalH ends up as the tallest single line's height, which
            // is used below as the step between lines.
            float maxW = 0, totalH = 0;
            for (String line : infoLines) {
                if (line != null) {
                    paint.getTextBounds(line, 0, line.length(), textBounds);
                    maxW = Math.max(maxW, textBounds.width());
                    totalH = Math.max(totalH, textBounds.height());
                }
            }

            float iconSpace = MainMenuDialog.iconSize * 0.5f;
            float infoBoxTextPad = Utils.dp(9);
            // The box starts with its bottom at 0 and room for two lines plus the icon. It is then
            // padded on every side and moved so that its bottom sits 12 dp above the anchor, which
            // places the label above the target's corner.
            infoBox.set(0, -((totalH + labelSpacing) * infoLines.length) + labelSpacing + Utils.dp(1),
                    maxW + iconSpace + infoBoxTextPad, 0);
            infoBox.inset(-labelPadding, -labelPadding);
            infoBox.offsetTo(0, boxOffset - infoBox.height());

            // This translate and rotate is the frame that hitsResolutionLabel reverses. The
            // finally block restores the canvas even if drawing throws.
            int sc = c.save();
            c.translate(originX, originY);
            c.rotate((float) Math.toDegrees(editor.viewport.rotationAnimator.value));
            try {
                paint.setColor(MainMenuDialog.scrimColor);
                if (movingFrame)
                    paint.setAlpha(90);
                paint.setStyle(Paint.Style.FILL);

                if (AppSettings.isSquareCorners()) {
                    c.drawRect(infoBox, paint);
                } else {
                    c.drawRoundRect(infoBox, cornerRadius, cornerRadius, paint);
                }

                // Box Border
                paint.setColor(Color.argb(70, 255, 255, 255));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Utils.dp(1));

                if (AppSettings.isSquareCorners()) {
                    c.drawRect(infoBox, paint);
                } else {
                    c.drawRoundRect(infoBox, cornerRadius, cornerRadius, paint);
                }

                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < infoLines.length; i++) {
                    String line = infoLines[i];
                    if (line != null) {
                        c.drawText(line, 0 + labelPadding + iconSpace + infoBoxTextPad,
                                boxOffset - labelPadding - (labelSpacing + totalH) * (1 - i), paint);
                    }
                }

                if (previewBitmap == null || bitmapThread == null) {
                    bitmapThread = new Thread(new ResizeIconLoader(this, iconSpace));
                    bitmapThread.start();
                }
                if (previewBitmap != null) {
                    // The same margin centres the icon vertically and sets its inset from the left
                    // edge.
                    float margin = (infoBox.height() - iconSpace) / 2f;
                    c.drawBitmap(previewBitmap, infoBox.left + margin, infoBox.top + margin, paint);
                }
            } finally {
                c.restoreToCount(sc);
            }
        } else {
            infoBox.setEmpty(); // Hide
        }

        // --- GRIPS ---
        drawHandle(c, handleRects[2], gripActive[2], scale);
        drawHandle(c, handleRects[0], gripActive[0], scale);
        drawHandle(c, handleRects[3], gripActive[3], scale);
        drawHandle(c, handleRects[1], gripActive[1], scale);

        // With no matrix applied at this point, the debug outlines show the screen-space hit paths
        // exactly as they are tested.
        if (AppSettings.isDebug()) {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Utils.dp(1));
            paint.setColor(Color.argb(180, 255, 80, 80));
            for (int i = 0; i < 4; i++) c.drawPath(handlePaths[i], paint);
        }
    }

}
