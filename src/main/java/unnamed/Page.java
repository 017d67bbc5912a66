package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One page of a project: its layers, bottom layer first, and its undo history, newest step first.
 * historyIndex is the index of the newest undone step (-1 when nothing is undone), so undo steps
 * back to actions[historyIndex + 1] and redo forward to actions[historyIndex]. A step swaps its
 * stored pixels with the layer's pixels, so after an undo it holds the pixels redo brings back.
 */
public final class Page {
    public final Project project;
    public final ArrayList<Layer> layers = new ArrayList<>();
    public final ArrayList<UndoAction> actions = new ArrayList<>();
    public int historyIndex = -1;
    /** Undo calls made with nothing left to undo. */
    public int undoEndCount = 0;
    public int width;
    public int height;
    /** Total growth at the top (y) and left (x) edges, so the view can keep content in place. */
    public int offsetX = 0;
    public int offsetY = 0;
    public Layer activeLayer = null;

    public Page(Project project, int width, int height) {
        this.project = project;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    // ---------------------------- LAYERS ----------------------------

    public Layer getActiveLayer() {
        if (activeLayer == null || activeLayer.deleted || !layers.contains(activeLayer)) {
            selectDefaultLayer();
        }
        return activeLayer;
    }

    public void setActiveLayer(Layer layer) {
        activeLayer = layer;
    }

    /** Selects the topmost layer that is not deleted, or none. */
    public void selectDefaultLayer() {
        activeLayer = null;
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (!layers.get(i).deleted) {
                activeLayer = layers.get(i);
                return;
            }
        }
    }

    public int getActiveLayerIndex() {
        return layers.indexOf(getActiveLayer());
    }

    /** Counts the layers that are not deleted. */
    public int getLayerCount() {
        int count = 0;
        for (Layer layer : layers) {
            if (!layer.deleted) count++;
        }
        return count;
    }

    public Layer findLayer(String layerId) {
        if (layerId == null) return null;
        for (Layer layer : layers) {
            if (layerId.equals(layer.layerId)) return layer;
        }
        return null;
    }

    /**
     * Moves the layer to a row of the layer list, where row 0 is the top layer and deleted layers
     * have no row; a row past the last one moves it to the bottom.
     */
    public void setLayerPos(Layer layer, int position) {
        if (!layers.remove(layer)) return;
        int index = 0;
        int row = 0;
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (layers.get(i).deleted) continue;
            if (row == position) {
                index = i + 1;
                break;
            }
            row++;
        }
        layers.add(index, layer);
    }

    /** Called before a background job edits the layer: it must still be on this page. */
    public void prepareLayer(Layer layer) {
        if (layer.deleted || !layers.contains(layer)) {
            throw new IllegalStateException("Layer is not on this page: " + layer.getName());
        }
        layer.getTiles().checkNotRecycled();
    }

    /** Makes sure a live layer is active after layers were deleted or restored. */
    public void refresh() {
        getActiveLayer();
    }

    // ---------------------------- HISTORY ----------------------------

    /**
     * Records one edit of a layer: before holds the pixels of dirty as they were before the edit
     * and is owned by the history from now on. Returns false (and recycles before) when there is
     * nothing to record or the layer is not on this page.
     */
    public boolean addHistoryStep(Bitmap before, Rect dirty, String layerId) {
        if (before == null) return false;
        if (dirty == null || findLayer(layerId) == null) {
            before.recycle();
            return false;
        }
        push(new UndoAction(before, dirty.left, dirty.top, layerId));
        return true;
    }

    /** Records that the layer with this id was added to the page. */
    public void registerLayerAdded(String layerId) {
        push(new UndoAction(3, layerId));
    }

    /** Records that the layer with this id was marked deleted. */
    public void registerLayerDeleted(String layerId) {
        push(new UndoAction(2, layerId));
    }

    /** Adds a step as the newest one; steps undone so far can no longer be redone. */
    public void push(UndoAction step) {
        synchronized (actions) {
            for (int i = historyIndex; i >= 0; i--) {
                actions.remove(i).reset();
            }
            historyIndex = -1;
            actions.add(0, step);
        }
        trimHistory();
    }

    /** Drops the oldest steps while the memory budget is exceeded, keeping at least one. */
    public void trimHistory() {
        Context context = project == null || project.editor == null ? null : project.editor.activity;
        if (context == null) return;
        MemoryBudget budget = new MemoryBudget();
        budget.readMemoryInfo(context);
        if (!budget.infoAvailable) return;
        project.accountMemory(budget);
        synchronized (actions) {
            while (actions.size() > 1 && budget.getFreeBudget() < 0) {
                UndoAction oldest = actions.remove(actions.size() - 1);
                budget.cacheBytes -= oldest.getMemorySize();
                oldest.reset();
                historyIndex = Math.min(historyIndex, actions.size() - 1);
            }
        }
    }

    public void clearHistory() {
        synchronized (actions) {
            for (UndoAction action : actions) action.reset();
            actions.clear();
            historyIndex = -1;
        }
    }

    /** Undoes the newest step not yet undone and returns it, or null when there is none. */
    public UndoAction undo() {
        synchronized (actions) {
            int index = historyIndex + 1;
            if (index >= actions.size()) {
                undoEndCount++;
                return null;
            }
            UndoAction step = actions.get(index);
            apply(step, true);
            historyIndex = index;
            return step;
        }
    }

    /** Redoes the oldest undone step and returns it, or null when there is none. */
    public UndoAction redo() {
        synchronized (actions) {
            if (historyIndex < 0 || historyIndex >= actions.size()) return null;
            UndoAction step = actions.get(historyIndex);
            apply(step, false);
            historyIndex--;
            return step;
        }
    }

    public void apply(UndoAction step, boolean undo) {
        switch (step.getAction()) {
            case 1: // layer fragment
                swapFragment(step);
                break;
            case 2: // layer deleted: undo brings it back
                requireLayer(step.getLayerId()).deleted = !undo;
                break;
            case 3: // layer added: undo hides it
                requireLayer(step.getLayerId()).deleted = undo;
                break;
            case 5:
            case 6:
            case 7:
            case 8: // resize
                swapResize(step, undo);
                break;
            default: // 4: the whole project is swapped by DrawCore
                break;
        }
    }

    public Layer requireLayer(String layerId) {
        Layer layer = findLayer(layerId);
        if (layer == null) throw new IllegalStateException("History layer not found: " + layerId);
        return layer;
    }

    public void swapFragment(UndoAction step) {
        Layer layer = requireLayer(step.getLayerId());
        Bitmap stored = step.getBitmap();
        if (stored == null) throw new IllegalStateException("History bitmap missing");
        TiledBitmap tiles = layer.getTiles();
        synchronized (tiles) {
            Bitmap current = tiles.copyRegion(step.getOffsetX(), step.getOffsetY(), stored.getWidth(), stored.getHeight());
            CanvasDrawer drawer = new CanvasDrawer(tiles);
            drawer.clearRect(step.getOffsetX(), step.getOffsetY(), step.getOffsetX() + stored.getWidth(), step.getOffsetY() + stored.getHeight());
            drawer.drawBitmapNew(stored, step.getOffsetX(), step.getOffsetY(), null);
            step.setBitmap(current);
        }
        layer.lastModified = System.currentTimeMillis();
    }

    /** Swaps every layer with the copy the step keeps and sets the size the step leads to. */
    public void swapResize(UndoAction step, boolean undo) {
        TouchPoint oldSize = step.getOldSize();
        TouchPoint newSize = step.getNewSize();
        TouchPoint target = undo ? oldSize : newSize;
        width = (int) target.x;
        height = (int) target.y;
        for (Layer layer : layers) {
            String id = layer.getLayerId();
            Bitmap stored = step.getFragmentBitmap(id);
            Bitmap current = layer.hasNoTiles() ? null : layer.getTiles().exportBitmap(null);
            layer.setTiles(stored == null ? null : new TiledBitmap(stored));
            synchronized (step) {
                if (step.fragmentBitmaps == null) step.fragmentBitmaps = new HashMap();
                if (step.fragmentInfos == null) step.fragmentInfos = new HashMap();
                if (current == null) {
                    step.fragmentBitmaps.remove(id);
                    step.fragmentInfos.remove(id);
                } else {
                    step.fragmentBitmaps.put(id, current);
                    FileInfo info = (FileInfo) step.fragmentInfos.get(id);
                    if (info == null) {
                        info = new FileInfo();
                        info.label = Utils.generateId() + ".png";
                        step.fragmentInfos.put(id, info);
                    }
                    info.width = current.getWidth();
                    info.height = current.getHeight();
                }
            }
            if (stored != null) stored.recycle();
        }
        int sign = undo ? -1 : 1;
        if (step.getAction() == 6) offsetY += sign * (int) (newSize.y - oldSize.y);
        if (step.getAction() == 7) offsetX += sign * (int) (newSize.x - oldSize.x);
    }

    // ---------------------------- RESIZE ----------------------------

    /**
     * Resizes the page as one history step. mode 0-8 anchors the content in a 3x3 grid (0 top
     * left, 4 center, 8 bottom right), 9 scales the content and 10 scales it with filtering.
     */
    public void resize(int newWidth, int newHeight, int mode) {
        if (mode >= 9) {
            resizeLayers(newWidth, newHeight, 0, 0, true, mode == 10, 5);
            return;
        }
        int column = mode % 3;
        int row = mode / 3;
        int dx = column == 0 ? 0 : column == 1 ? (newWidth - width) / 2 : newWidth - width;
        int dy = row == 0 ? 0 : row == 1 ? (newHeight - height) / 2 : newHeight - height;
        resizeLayers(newWidth, newHeight, dx, dy, false, false, 5);
    }

    /**
     * Keeps the top edge (RenderTask pins it on screen) and moves the bottom edge so the page gets
     * newHeight; the content stays in place.
     */
    public void drawTopEdge(int newHeight) {
        resizeLayers(width, newHeight, 0, 0, false, false, 5);
    }

    /** Keeps the bottom edge and moves the top edge; the content moves down by the growth. */
    public void drawBottomEdge(int newHeight) {
        resizeLayers(width, newHeight, 0, newHeight - height, false, false, 6);
    }

    /** Keeps the left edge and moves the right edge; the content stays in place. */
    public void drawLeftEdge(int newWidth) {
        resizeLayers(newWidth, height, 0, 0, false, false, 8);
    }

    /** Keeps the right edge and moves the left edge; the content moves right by the growth. */
    public void drawRightEdge(int newWidth) {
        resizeLayers(newWidth, height, newWidth - width, 0, false, false, 7);
    }

    public void resizeLayers(int newWidth, int newHeight, int dx, int dy, boolean scale, boolean filter, int action) {
        HashMap before = new HashMap();
        for (Layer layer : layers) {
            if (layer.hasNoTiles()) continue;
            TiledBitmap old = layer.getTiles();
            Bitmap full = old.exportBitmap(null);
            before.put(layer.getLayerId(), full);
            TiledBitmap tiles;
            if (scale) {
                Bitmap scaled = Bitmap.createScaledBitmap(full, newWidth, newHeight, filter);
                tiles = new TiledBitmap(scaled);
                if (scaled != full) scaled.recycle();
            } else {
                tiles = new TiledBitmap(newWidth, newHeight);
                new CanvasDrawer(tiles).drawTiledBitmap(old, dx, dy, null);
            }
            layer.setTiles(tiles);
        }
        UndoAction step = new UndoAction(action, new TouchPoint(newWidth, newHeight), new TouchPoint(width, height), before);
        width = newWidth;
        height = newHeight;
        if (action == 6) offsetY += dy;
        if (action == 7) offsetX += dx;
        push(step);
    }

    // ---------------------------- MEMORY ----------------------------

    /** Reserves the layer tiles of a w x h page plus the two composition caches around the current layer. */
    public static void reserveMemory(MemoryBudget budget, int w, int h, int layerCount) {
        long layerBytes = TiledBitmap.estimateMemoryBytes(w, h);
        budget.graphicsReserve = MemoryBudget.saturatingAdd(budget.graphicsReserve, MemoryBudget.saturatingMultiply(layerBytes, layerCount));
        budget.nativeReserve = MemoryBudget.saturatingAdd(budget.nativeReserve, MemoryBudget.saturatingMultiply(layerBytes, 2));
    }

    /** Fills scratch with original plus what this page would need at w x h. */
    public void estimateResize(MemoryBudget original, MemoryBudget scratch, int w, int h, int layerCount) {
        scratch.copyFrom(original);
        reserveMemory(scratch, w, h, layerCount);
    }

    public boolean fitsInMemory(int w, int h, int layerCount) {
        MemoryBudget budget = new MemoryBudget();
        budget.readMemoryInfo(project == null || project.editor == null ? null : project.editor.activity);
        reserveMemory(budget, w, h, layerCount);
        return budget.limit <= 0 || budget.getRemaining() >= 0;
    }

    // ---------------------------- RENDER ----------------------------

    /** Draws the visible layers into one new bitmap, over the project background when asked. */
    public Bitmap renderBitmap(boolean withBackground, AtomicBoolean running) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(result);
            if (withBackground) canvas.drawColor(project.getBgColor());
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            for (Layer layer : layers) {
                if (!layer.visible || layer.deleted || layer.opacity <= 0 || layer.hasNoTiles()) continue;
                paint.setAlpha(Utils.opacityToAlpha(layer.opacity));
                layer.getTiles().drawTiles(canvas, 0, 0, paint, running);
            }
        } catch (RuntimeException | Error e) {
            result.recycle();
            throw e;
        }
        return result;
    }
}
