/*
 * Brush-panel adapter whose mode picks what getSize reports. Mode 0 reports the brush size, and
 * mode 1 reports the stamp opacity of the brush preset; both use the pixel-art variant when the
 * viewport is in pixel-art mode. isReady reports that mode, and drawOverlay draws a knob for the
 * clamped stamp opacity.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;

public final class OverlayStyle implements SizeProvider, Readiness, PreviewOverlay {
    public final int mode;
    public final BrushTool screen;

    public OverlayStyle(BrushTool brushPanel, int i) {
        this.mode = i;
        this.screen = brushPanel;
    }

    @Override
    public boolean isVisible() {
        // False for both modes.
        return false;
    }

    @Override
    public int getSize() {
        int mode = this.mode;
        BrushTool brushPanel = this.screen;
        switch (mode) {
            case 0:
                PanScaleTool panScaleTool = brushPanel.editor.viewport;
                // Mode 0 uses the standard size when the viewport is null, and it clamps to
                // 1..dp(60), so a stored 0 becomes 1.
                return Utils.clamp(panScaleTool != null && panScaleTool.isPixelArtMode() ? AppSettings.getBrushSizeAlt() : AppSettings.getBrushSize(), 1, Utils.dp(60));
            default:
                BrushTip preset = AppSettings.getBrushPreset();
                // Clamped to 5..255, so 300 becomes 255 and 2 becomes 5. This branch reads the
                // viewport without a null check, so one must be set.
                return Utils.clamp(brushPanel.editor.viewport.isPixelArtMode() ? preset.stampOpacityPixelMode255 : preset.stampOpacity255, 5, 255);
        }
    }

    @Override
    public boolean isReady() {
        int mode = this.mode;
        BrushTool brushPanel = this.screen;
        // Both modes return the same pixel-art flag.
        switch (mode) {
            case 1:
                return brushPanel.editor.viewport.isPixelArtMode();
            default:
                return brushPanel.editor.viewport.isPixelArtMode();
        }
    }

    @Override
    public void drawOverlay(Canvas canvas, RectF rectF, int i, int i2) {
        PanScaleTool panScaleTool = this.screen.editor.viewport;
        boolean z = false;
        if (panScaleTool != null && panScaleTool.isPixelArtMode()) {
            z = true;
        }
        BrushTip preset = AppSettings.getBrushPreset();
        // Draws the same opacity knob whatever the mode.
        RegulatorView.drawKnob(canvas, rectF, Utils.clamp(z ? preset.stampOpacityPixelMode255 : preset.stampOpacity255, 5, 255));
    }
}
