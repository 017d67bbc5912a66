package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Getter, pixel-mode logo check and knob preview of the fill tool's opacity slider. The opacity is
 * kept separately for pixel-art and normal mode, as ValueChangeListener mode 0 stores it.
 */
public final class PreviewRenderer implements PreviewOverlay, SizeProvider, Readiness {
	public final FillTool owner;

	public PreviewRenderer(FillTool owner) {
		this.owner = owner;
	}

	@Override
	public final int getSize() {
		PanScaleTool viewport = owner.editor.viewport;
		boolean pixelMode = viewport != null && viewport.isPixelArtMode();
		// Same 0..255 range as the saver.
		return Utils.clamp(pixelMode ? AppSettings.getPixelOpacity() : AppSettings.getOpacity(), 0, 255);
	}

	@Override
	public final boolean isReady() {
		return owner.editor.viewport.isPixelArtMode();
	}

	@Override
	public final boolean isVisible() {
		return false;
	}

	@Override
	public final void drawOverlay(Canvas canvas, RectF bounds, int x, int y) {
		RegulatorView.drawKnob(canvas, bounds, getSize());
	}
}
