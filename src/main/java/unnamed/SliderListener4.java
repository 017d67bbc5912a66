/*
 * Receives slider values for a brush tool and stores them by kind: kind 0 saves the brush size,
 * clamped to 1 through 60 dp in pixels and kept separately for pixel-art mode, while any other
 * kind saves the current preset's stamp opacity, clamped to 5 through 255, per mode. Each change
 * then invalidates the target view so it redraws.
 */
package unnamed;

import android.view.View;

public final class SliderListener4 implements IntCallback {
	
	public SliderListener4(BrushTool owner, RegulatorView targetView, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.targetView = targetView;
	}
	
	public final int kind;
	public final BrushTool owner;
	public final RegulatorView targetView;
	
	@Override
	public final void onEvent(int seekValue) {
		int kind = this.kind;
		View targetView = this.targetView;
		BrushTool owner = this.owner;
		switch (kind) {
			case 0: {
				PanScaleTool viewport = owner.editor.viewport;
				// A null viewport counts as normal mode here.
				boolean z = viewport != null && viewport.isPixelArtMode();
				seekValue = Utils.clamp(seekValue, 1, Utils.dpToPx(60));
				if (z) {
					AppSettings.setBrushSizeAlt(seekValue);
				}
				else {
					AppSettings.setBrushSize(seekValue);
				}
				targetView.invalidate();
				break;
			}
			default: {
				BrushTip preset = AppSettings.getBrushPreset();
				// E.g. a slider value of 2 is stored as 5, and 300 as 255.
				seekValue = Utils.clamp(seekValue, 5, 255);
				if (owner.editor.viewport.isPixelArtMode()) {
					preset.stampOpacityPixelMode255 = seekValue;
				}
				else {
					preset.stampOpacity255 = seekValue;
				}
				// The preset object is edited first and then passed to saveTip.
				AppSettings.saveTip(preset);
				targetView.invalidate();
				break;
			}
		}
	}
}
