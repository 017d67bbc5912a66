package unnamed;

import android.view.View;

/**
 * Slider callback. Mode 0 stores opacity, any other mode stores size, each into the pixel-mode or
 * normal setting as the viewport currently reports.
 */
public final class SliderListener implements SliderPreview {
    public final int mode;
    public final ToolSettingsPanel owner;
    public final RegulatorView view;

    public SliderListener(ToolSettingsPanel owner, RegulatorView view, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void onEvent(int i) {
        int mode = this.mode;
        View view = this.view;
        ToolSettingsPanel owner = this.owner;
        switch (mode) {
            case 0:
                // Opacity is clamped to 0..255, so 300 is stored as 255. Size values are passed on
                // unclamped.
                int newValue = Utils.clamp(i, 0, 255);
                ArrowTool viewport = owner.host.viewport;
                if (viewport.isPixelMode()) {
                    AppSettings.setOpacityPixelMode(newValue);
                } else {
                    AppSettings.setOpacity(newValue);
                }
                view.invalidate();
                return;

            default:
                ArrowTool viewport2 = owner.host.viewport;
                if (viewport2.isPixelMode()) {
                    AppSettings.setSizePixelMode(i);
                } else {
                    AppSettings.setSize(i);
                }
                view.invalidate();
                return;
        }
    }
}
