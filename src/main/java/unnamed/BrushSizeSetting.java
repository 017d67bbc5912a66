/*
 * Reads and writes the brush size for the pipette tool's drawing core. Pixel-art mode keeps its
 * own stored size, and both sizes are clamped to 1 through Utils.dp(60).
 */
package unnamed;

import java.text.SimpleDateFormat;

public final class BrushSizeSetting implements SizeProvider, IntCallback, Readiness {
    public final PipetteTool tool;

    public BrushSizeSetting(PipetteTool pipetteTool) {
        this.tool = pipetteTool;
    }

    public int getSize() {
        boolean isPixelMode = false;
        int value;
        PanScaleTool viewport = this.tool.drawCore.viewport;
        if (viewport != null && viewport.isPixelArtMode()) {
            isPixelMode = true;
        }

        // A null viewport counts as normal mode here.
        if (isPixelMode) {
            value = AppSettings.getBrushSizeAlt();
        } else {
            value = AppSettings.getBrushSize();
        }

        // For example, a stored 0 comes back as 1, and a value above the upper bound comes back as
        // the bound.
        value = Utils.clamp(value, 1, Utils.dp(60));
        return value;
    }

    public boolean isReady() {
        return tool.drawCore.viewport.isPixelArtMode();
    }

    public void onEvent(int paramInt) {
        int value;
        SimpleDateFormat dateFormat = AppSettings.dateFormat;

        // The value is clamped before storing, so getSize reads back the same value in the same
        // mode.
        value = Utils.clamp(paramInt, 1, Utils.dp(60));
        PanScaleTool viewport = this.tool.drawCore.viewport;
        if (viewport != null && viewport.isPixelArtMode()) {
            AppSettings.setBrushSizeAlt(value);
        } else {
            AppSettings.setBrushSize(value);
        }
    }
}
