/*
 * Reads and stores the text tool size, keeping one value for pixel-art mode and one for normal
 * drawing, both limited to 1 through 60dp in pixels. getSize and onEvent pick the same setting by
 * checking the viewport, and isReady reports whether that viewport is in pixel-art mode.
 */
package unnamed;

import java.text.SimpleDateFormat;

public final class ToolSizeSetting implements SizeProvider, IntCallback, Readiness {

    public final TextTool host;


    public ToolSizeSetting(TextTool host) {
        this.host = host;
    }


    @Override
    public int getSize() {
        PanScaleTool viewport = host.context.viewport;
        // A null viewport counts as normal mode here and in onEvent.
        if (viewport != null && viewport.isPixelArtMode()) {
            return Utils.clamp(AppSettings.getTextToolSizePixel(), 1, Utils.dp(60));
        }
        else {
            return Utils.clamp(AppSettings.getTextToolSize(), 1, Utils.dp(60));
        }
    }


    @Override
    public void onEvent(int value) {

        SimpleDateFormat dateFormat = AppSettings.dateFormat;
        value = Utils.clamp(value, 1, Utils.dp(60));

        PanScaleTool viewport = host.context.viewport;
        if (viewport != null && viewport.isPixelArtMode()) {
            AppSettings.setTextToolSizePixel(value);
            return;
        }

        AppSettings.setTextToolSize(value);
    }

    @Override
    public boolean isReady() {
        return host.context.viewport.isPixelArtMode();
    }
}
