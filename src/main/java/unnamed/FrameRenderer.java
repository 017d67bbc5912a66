package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Brush-stroke preview drawn in a size regulator's value box: a short stroke of the state's brush
 * tip at the state's size, in the brush colour. Without a BrushState the default tool is shown.
 * isVisible() reports a heavy brush (estimated load of 80 ms or more, cleared below 70 ms), for
 * which the regulator shows its warning symbol. reset() drops the cached stroke.
 */
public final class FrameRenderer implements PreviewOverlay {
    public final DrawCore core;
    public final BrushState state;
    public final Paint paint = new Paint();
    public TiledBitmap bitmap = null;
    public CanvasDrawer drawer = null;
    public int lastKey = Integer.MIN_VALUE;
    public boolean overloaded = false;

    public FrameRenderer(DrawCore core) {
        this(core, new EdgeEffectHelper(0));
    }

    public FrameRenderer(DrawCore core, BrushState state) {
        this.core = core;
        this.state = state;
        paint.setFilterBitmap(false);
        paint.setAntiAlias(false);
    }

    @Override
    public boolean isVisible() {
        return overloaded;
    }

    @Override
    public void drawOverlay(Canvas canvas, RectF bounds, int width, int height) {
        try {
            BrushTip tip = state.getTool();
            int w = (int) bounds.width();
            int h = (int) bounds.height();
            if (tip == null || w <= 2 || h <= 2) return;
            boolean pixelMode = core != null && core.viewport != null && core.viewport.isPixelArtMode();
            int size = Math.max(1, state.getModeIndex(pixelMode));
            int color = AppSettings.getBrushColor();
            int key = (((tip.computeHash(pixelMode) * 31 + size) * 31 + w) * 31 + h) * 31 + color;

            if (bitmap == null || bitmap.width != w || bitmap.height != h) {
                reset();
                bitmap = new TiledBitmap(w, h);
                drawer = new CanvasDrawer(bitmap);
            }
            if (key != lastKey) {
                drawer.flushTiles();
                // Same insets as the brush settings preview: at most 10% of the width and 18% of
                // the height.
                float marginX = Math.max(1.0F, Math.min((float) Utils.dpToPx(18), w * 0.1F));
                float marginY = Math.max(1.0F, Math.min((float) Utils.dpToPx(12), h * 0.18F));
                Brush brush = Brush.create(drawer, tip, pixelMode, w, h, marginX, marginY, w - marginX, h - marginY, color, size);
                lastKey = key;
                Context context = core != null ? core.activity : null;
                if (brush != null && context != null) {
                    double load = brush.computeRate(AppSettings.getPreviewSetting(), Utils.getDevicePerformance(context));
                    if (load >= 80.0) overloaded = true;
                    else if (load < 70.0) overloaded = false;
                }
            }
            canvas.save();
            canvas.clipRect(bounds);
            bitmap.drawTiles(canvas, (int) bounds.left, (int) bounds.top, paint, null);
            canvas.restore();
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
            reset();
        }
    }

    /**
     * Frees the cached stroke; the next draw renders it again.
     */
    public void reset() {
        if (bitmap != null && !bitmap.recycled) bitmap.recycle();
        bitmap = null;
        drawer = null;
        lastKey = Integer.MIN_VALUE;
    }
}
