/*
 * Resizes the current page's canvas and pans the view to keep the resized edges in view. The
 * fields left and top hold the new width and height, and width and height hold the old ones. A
 * grow is first checked against size limits and the memory budget, with a warning when usage
 * passes 80%. Each requested edge is then applied. Any failure restores the old dimensions. The
 * finally block always clears drawingThread, completes onDone and invalidates the view.
 */
package unnamed;

import com.zalverio.FP_sDraw.R;

public final class RenderTask implements Runnable {
    public final CanvasResizeProvider editor;
    public final Page layer;
    public final float left;
    public final float top;
    public final float width;
    public final float height;
    public final boolean drawTop;
    public final boolean drawBottom;
    public final boolean drawLeft;
    public final boolean drawRight;
    public final JobDialog onDone;

    public RenderTask(CanvasResizeProvider editor, Page layer, float left, float top, float width, float height, boolean drawTop, boolean drawBottom, boolean drawLeft, boolean drawRight, JobDialog onDone) {
        this.editor = editor;
        this.layer = layer;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.drawTop = drawTop;
        this.drawBottom = drawBottom;
        this.drawLeft = drawLeft;
        this.drawRight = drawRight;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        try {
            Project project = editor.editor.project;
            // Returns early if the project changed or the page is no longer current; the finally
            // block still runs.
            if (project != layer.project || project.getCurrentPage() != layer) {
                return;
            }

            // At least one layer is assumed, so the estimate never uses a zero count.
            int layerCount = Math.max(1, layer.layers.size());
            editor.editor.estimateMemory(editor.originalState);
            int newWidth = (int) left;
            int newHeight = (int) top;
            layer.estimateResize(editor.originalState, editor.scratchState, newWidth, newHeight, layerCount);
            MemoryBudget budget;
            // The canvas grows when either new dimension exceeds the old one. Only a grow is
            // checked against size errors and the RAM budget; a shrink skips both checks.
            if (!(left > width) && !(top > height)) {
                budget = editor.scratchState;
            } else {
                // the canvas grows: check size limits and the memory budget first
                int sizeError = CanvasResizeProvider.getCanvasSizeError(newWidth, newHeight);
                if (sizeError != 0) {
                    throw new RuntimeException(editor.editor.activity.getString(sizeError));
                }

                if (!layer.fitsInMemory(newWidth, newHeight, layerCount)) {
                    throw new RuntimeException(editor.editor.activity.getString(R.string.canvas_exceeds_ram_budget));
                }

                budget = editor.scratchState;
            }

            long limit = budget.limit;
            boolean nearLimit;
            if (limit > 0L) {
                // warn when more than 80% of the budget is in use
                long threshold = limit / 100L * 80L;
                nearLimit = budget.getReserved() > threshold;
            } else {
                nearLimit = false;
            }

            if (nearLimit) {
                Logger.showToast(R.string.resize_warning, editor.editor.activity);
            }

            // For each edge, the view scale is reset and the old edge midpoint is mapped into
            // pointBuffer. The edge change is then applied. Finally the view is panned from the
            // mapped point to that edge's midpoint in new-size coordinates.
            if (drawTop) {
                editor.editor.viewport.resetScale();
                float centerX = width / 2.0F;
                editor.mapPoint(centerX, 0.0F, editor.pointBuffer);
                layer.drawTopEdge(newHeight);
                float[] point = editor.pointBuffer;
                editor.panView(point[0], point[1], centerX, 0.0F);
            }

            if (drawBottom) {
                editor.editor.viewport.resetScale();
                float centerX = width / 2.0F;
                editor.mapPoint(centerX, height, editor.pointBuffer);
                layer.drawBottomEdge(newHeight);
                float[] point = editor.pointBuffer;
                editor.panView(point[0], point[1], centerX, top);
            }

            if (drawLeft) {
                editor.editor.viewport.resetScale();
                float centerY = height / 2.0F;
                editor.mapPoint(0.0F, centerY, editor.pointBuffer);
                layer.drawLeftEdge(newWidth);
                float[] point = editor.pointBuffer;
                editor.panView(point[0], point[1], 0.0F, centerY);
            }

            if (drawRight) {
                editor.editor.viewport.resetScale();
                float centerY = height / 2.0F;
                editor.mapPoint(width, centerY, editor.pointBuffer);
                layer.drawRightEdge(newWidth);
                float[] point = editor.pointBuffer;
                editor.panView(point[0], point[1], left, centerY);
            }
        } catch (OutOfMemoryError e) {
            Logger.showToast(R.string.not_enough_memory_try_make_canvas_smaller, editor.editor.activity);
            layer.width = (int) width;
            layer.height = (int) height;
        } catch (Exception e) {
            Logger.error(e);
            // A non-empty exception message is shown as is; otherwise the generic memory message
            // is used.
            if (e.getMessage() != null && e.getMessage().length() > 0) {
                String message = e.getMessage();
                Logger.showToast(editor.editor.activity, message);
            } else {
                Logger.showToast(R.string.not_enough_memory_try_make_canvas_smaller, editor.editor.activity);
            }
            layer.width = (int) width;
            layer.height = (int) height;
        } finally {
            // The nested finally still completes onDone and invalidates the view if refreshUi
            // throws. The UI is refreshed only when this page is still current.
            try {
                editor.editor.drawingThread = null;
                Project current = editor.editor.project;
                if (current == layer.project && current.getCurrentPage() == layer) {
                    editor.editor.refreshUi();
                }
            } finally {
                if (onDone != null) {
                    onDone.complete();
                }
                editor.editor.invalidateView();
            }
        }
    }
}
