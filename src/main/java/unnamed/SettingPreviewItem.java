/*
 * Supplies values to a coloring-brush settings control. With useId 1, getSize returns the brush
 * size. With any other id, it returns the preset's stamp opacity. Pixel-art mode selects which
 * stored value is read. isReady reports whether pixel-art mode is on, for every id. isVisible is
 * always false, and drawOverlay draws a knob at the clamped opacity.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;

public final class SettingPreviewItem implements PreviewOverlay,
    SizeProvider, Readiness {
    public final int useId;
    public final ColoringBrushTool instance;

    public SettingPreviewItem(ColoringBrushTool instance, int useId) {
        this.useId = useId;
        this.instance = instance;
    }

    @Override
    public final boolean isVisible() {
        return false;
    }

    @Override
    public final int getSize() {
        // useId 1 returns the coloring brush size clamped to 1..dp(100), and a null viewport
        // counts as normal mode.
        switch(useId) {
            case 1:
                PanScaleTool pixelImageView = instance.editor.viewport;
                boolean pixelMode = pixelImageView != null && pixelImageView.isPixelArtMode();
                int value = pixelMode ? AppSettings.getColoringBrushSizeAlt() : AppSettings.getColoringBrushSize();
                value = Utils.clamp(value, 1, Utils.dp(100));
                return value;
            // Other ids return the opacity for the current mode clamped to 5..255, so 0 becomes 5
            // and 300 becomes 255. Unlike case 1, this branch needs a non-null viewport and
            // preset.
            default:
                BrushTip preset = AppSettings.getColoringPreset();
                PanScaleTool pixelImageView1 = instance.editor.viewport;
                boolean pixelMode1 = pixelImageView1.isPixelArtMode();
                int value1 = Utils.clamp(pixelMode1 ? preset.stampOpacityPixelMode255 : preset.stampOpacity255, 5, 255);
                return value1;
        }
    }

    @Override
    public final boolean isReady() {
        // Both branches return the same result, so useId does not affect readiness.
        switch(useId) {
            case 2:
                PanScaleTool pixelImageView = instance.editor.viewport;
                return pixelImageView.isPixelArtMode();
            default:
                PanScaleTool pixelImageView1 = instance.editor.viewport;
                return pixelImageView1.isPixelArtMode();
        }
    }

    @Override
    public final void drawOverlay(Canvas canvas, RectF rect, int points, int strokeWidth) {
        // drawOverlay has only a default branch, so every useId draws the same knob. Its opacity
        // is computed the same way as getSize's non-1 branch, except that a null viewport counts
        // as normal mode.
        switch (useId) {
            default:
                boolean pixelMode = instance.editor.viewport != null && instance.editor.viewport.isPixelArtMode();
                BrushTip preset = AppSettings.getColoringPreset();
                int opacity = Utils.clamp(pixelMode ? preset.stampOpacityPixelMode255 : preset.stampOpacity255, 5, 255);
                RegulatorView.drawKnob(canvas, rect, opacity);
                break;
        }
    }
}
