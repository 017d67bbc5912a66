package unnamed;

import android.view.View;

/**
 * Saver of the line tool sliders. Mode 0 stores the line opacity in the line tip, any other mode
 * stores the line width; both keep separate values for pixel-art mode. The other slider is
 * redrawn because its preview shows the changed value.
 */
public final class SliderListener3 implements IntCallback {
	public final int mode;
	public final LineTool owner;
	public final RegulatorView view;

	public SliderListener3(LineTool owner, RegulatorView view, int mode) {
		this.mode = mode;
		this.owner = owner;
		this.view = view;
	}

	@Override
	public final void onEvent(int value) {
		View view = this.view;
		LineTool owner = this.owner;
		PanScaleTool viewport = owner.editor.viewport;
		boolean pixelMode = viewport != null && viewport.isPixelArtMode();
		switch (mode) {
			case 0: {
				BrushTip tip = AppSettings.getLinePreset();
				// Same 5..255 range as the opacity getter.
				value = Utils.clamp(value, 5, 255);
				if (pixelMode) {
					tip.stampOpacityPixelMode255 = value;
				} else {
					tip.stampOpacity255 = value;
				}
				AppSettings.saveTip(tip);
				view.invalidate();
				break;
			}
			default: {
				// Same 1..dp(60) range as the size slider.
				value = Utils.clamp(value, 1, Utils.dpToPx(60));
				if (pixelMode) {
					AppSettings.setLineWidthAlt(value);
				} else {
					AppSettings.setLineWidth(value);
				}
				owner.lineWidth = value;
				view.invalidate();
				break;
			}
		}
	}
}
