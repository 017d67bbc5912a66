package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Exposes the lasso size, kept separately for pixel-art and normal mode.
 */
public final class ValueSlider
implements Readiness, SizeProvider, IntCallback, 
    PreviewOverlay {

    public final LassoFillTool owner;

    public ValueSlider(LassoFillTool owner) {
        this.owner = owner;
    }

    @Override
    public final boolean isVisible() {
        return false;
    }

    @Override
    public final int getSize() {
        return owner.editor.viewport.isPixelArtMode() ?
			AppSettings.getLassoSizePixelMode() : AppSettings.getLassoSize();
	}

    @Override
    public final boolean isReady() {
        return owner.editor.viewport.isPixelArtMode();
    }
	
	@Override
	public final void drawOverlay(Canvas c, RectF box, int mx, int my) {
		PanScaleTool viewport = owner.editor.viewport;
		// Only drawOverlay tolerates a null viewport. The other methods dereference it directly.
		boolean pixelArt = viewport != null && viewport.isPixelArtMode();

		int size = pixelArt ? AppSettings.getLassoSizePixelMode() : AppSettings.getLassoSize();

		RegulatorView.drawKnob(
            c, box, size);
	}
	
	@Override
	public final void onEvent(int r) {
		// The value is stored as given, without clamping.
		if (owner.editor.viewport.isPixelArtMode()) {
			AppSettings.setLassoSizePixelMode(r);
		} else {
			AppSettings.setLassoSize(r);
		}
	}
}
