/*
 * Stores a slider value for ArrowTool: mode 0 saves opacity and any other mode saves arrow size.
 * Each goes to the pixel-art or the normal setting depending on the viewport, and then the
 * regulator is redrawn.
 */
package unnamed;

import android.view.View;

public final class SliderListener implements IntCallback {
    public final int mode;
    public final ArrowTool owner;
    public final RegulatorView view;

    public SliderListener(ArrowTool owner, RegulatorView view, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void onEvent(int i) {
        int mode = this.mode;
        View view = this.view;
        ArrowTool owner = this.owner;
        switch (mode) {
            case 0:
                // Opacity is clamped to 0–255, so 300 becomes 255; size values are saved
                // unclamped.
                int newValue = Utils.clamp(i, 0, 255);
                PanScaleTool viewport = owner.editor.viewport;
                if (viewport.isPixelArtMode()) {
                    AppSettings.setPixelOpacity(newValue);
                } else {
                    AppSettings.setOpacity(newValue);
                }
                view.invalidate();
                return;

            default:
                PanScaleTool viewport2 = owner.editor.viewport;
                if (viewport2.isPixelArtMode()) {
                    AppSettings.setArrowSizePixelMode(i);
                } else {
                    AppSettings.setArrowSize(i);
                }
                view.invalidate();
                return;
        }
    }
}
