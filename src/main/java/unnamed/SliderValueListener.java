/*
 * Applies a slider value to the coloring brush settings, with the mode fixed at construction: mode
 * 0 sets the brush size, and any other mode sets the stamp opacity. Each setting keeps a separate
 * value for pixel-art mode. The regulator view is redrawn after saving.
 */
package unnamed;

import java.text.SimpleDateFormat;

public final class SliderValueListener implements IntCallback {

    public final ColoringBrushTool host;
    public final RegulatorView view;
    public final int mode;

    public SliderValueListener(
            ColoringBrushTool host,
            RegulatorView view,
            int mode
    ) {
        this.mode = mode;
        this.host = host;
        this.view = view;
    }

    @Override
    public final void onEvent(int value) {

        switch (mode) {

            case 0:
            {
                boolean pixelMode = host.editor.viewport != null && host.editor.viewport.isPixelArtMode();

                SimpleDateFormat dateFormat = AppSettings.dateFormat;
                // Example: 0 is stored as 1, and anything above 100dp in pixels is capped there.
                value = Utils.clamp(value, 1, Utils.dp(100));
                if (pixelMode) {
                    AppSettings.setColoringBrushSizeAlt(value);
                }
                else {
                    AppSettings.setColoringBrushSize(value);
                }

                view.invalidate();
                return;
            }


            default:
            {
                BrushTip preset = AppSettings.getColoringPreset();
                // Example: 300 is stored as 255 and 2 as 5, so the stamp is never fully
                // transparent.
                value = Utils.clamp(value, 5, 255);

                if (host.editor.viewport.isPixelArtMode()) preset.stampOpacityPixelMode255 = value;
                else preset.stampOpacity255 = value;

                AppSettings.saveTip(preset);

                view.invalidate();
                return;
            }
        }
    }
}
