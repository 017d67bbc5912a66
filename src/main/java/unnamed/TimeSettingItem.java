/*
 * getSize reads the stored width for the current mode and clamps it to 1..dp(60). onEvent clamps
 * an incoming width to the same range and stores it in the slot for the current mode. A null
 * viewport counts as normal mode in both methods, so a width written there is read back from the
 * same slot. isReady reports pixel-art mode and needs a non-null viewport.
 */
package unnamed;

import java.text.SimpleDateFormat;

/**
 * Reads and writes the figure line width, keeping separate values for pixel-art mode and normal
 * mode.
 */
public final class TimeSettingItem implements SizeProvider,
    IntCallback, Readiness {

    public final FigureTool instance;
    public TimeSettingItem(FigureTool instance){
        this.instance = instance;
    }

    @Override
    public final int getSize() {
        PanScaleTool pixelImageView = instance.editor.viewport;
        boolean pixelMode = pixelImageView != null && pixelImageView.isPixelArtMode();
        int value =
            pixelMode ? AppSettings.getFigureLineWidthPixelMode() : AppSettings.getFigureLineWidth();
        value = Utils.clamp(value, 1, Utils.dp(60));
        return value;
    }

    @Override
    public final boolean isReady() {
        PanScaleTool pixelImageView = instance.editor.viewport;
        return pixelImageView.isPixelArtMode();
    }

    @Override
    public final void onEvent(int paramInt) {
        SimpleDateFormat dateFormat = AppSettings.dateFormat;
        // Incoming values are clamped before storing. For example, 0 is saved as 1, and anything
        // above dp(60) is saved as dp(60).
        int value = Utils.clamp(paramInt, 1, Utils.dp(60));
        PanScaleTool pixelImageView = instance.editor.viewport;
        boolean pixelMode = pixelImageView != null && pixelImageView.isPixelArtMode();
        if(pixelMode)
            AppSettings.setFigureLineWidthPixelMode(value);
        else AppSettings.setFigureLineWidth(value);
    }
}
