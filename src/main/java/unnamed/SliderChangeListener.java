/*
 * Applies an eraser slider's new value to the stored settings for the current drawing mode, then
 * invalidates the slider view so it redraws with the stored value.
 */
package unnamed;

import android.view.View;

import java.text.SimpleDateFormat;

/**
 * kind 0 sets the eraser size. Any other kind sets the eraser stamp opacity. Both are stored
 * separately for pixel-art mode.
 */
public final class SliderChangeListener implements IntCallback {
    public final int kind;
    public final EraserTool owner;
    public final RegulatorView view;

    public SliderChangeListener(EraserTool owner, RegulatorView view, int kind) {
		this.kind = kind;
		this.owner = owner;
        this.view = view;
    }
	
	@Override
	public final void onEvent(int e) {
		
		int kind = this.kind;
		EraserTool host = this.owner;
        View s = this.view;
		
		switch(kind) {
			case 0: {
				PanScaleTool viewport = host.host.viewport;
				boolean pixelMode = viewport != null && viewport.isPixelArtMode();
				SimpleDateFormat dateFormat = AppSettings.dateFormat;

				// The size is clamped to the range 1 through dp(90), so 0 becomes 1.
				int v = Utils.clamp(
                    e, 1, Utils.dp(90));

				if (pixelMode) {
					AppSettings.setEraserSizeAlt(v);
				} else {
					AppSettings.setEraserSize(v);
				}

				s.invalidate();
				
				break;
			}
			default: {
				BrushTip bc = AppSettings.getEraserPreset();

				// Opacity is clamped to the range 5 through 255, so 0 becomes 5 and 300 becomes
				// 255.
				int v = Utils.clamp(
                    e, 5, 255);

				if (host.host.viewport.isPixelArtMode()) {
					bc.stampOpacityPixelMode255 = v;
				} else {
					bc.stampOpacity255 = v;
				}

				// The preset is changed in place and then saved, so the new opacity persists.
				AppSettings.saveTip(bc);
				
				s.invalidate();
				
				break;
			}
		}
	}
}
