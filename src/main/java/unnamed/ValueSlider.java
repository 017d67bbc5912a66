/*
 * Serves the lasso fill's opacity slider: getSize reads, onEvent writes and drawOverlay draws the
 * opacity for whichever mode the editor viewport is in, so the slider shows the value it stored.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Exposes the lasso fill opacity (the one the fill reads), kept separately for pixel-art and normal
 * mode.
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
			AppSettings.getPixelOpacity() : AppSettings.getOpacity();
	}

    @Override
    public final boolean isReady() {
        // The slider reports ready only while the viewport is in pixel-art mode.
        return owner.editor.viewport.isPixelArtMode();
    }
	
	@Override
	public final void drawOverlay(Canvas c, RectF box, int mx, int my) {
		PanScaleTool viewport = owner.editor.viewport;
		// Unlike the other methods, drawing tolerates a missing viewport and then shows the
		// normal-mode opacity.
		boolean pixelArt = viewport != null && viewport.isPixelArtMode();

		int opacity = pixelArt ? AppSettings.getPixelOpacity() : AppSettings.getOpacity();

		RegulatorView.drawKnob(
            c, box, opacity);
	}
	
	@Override
	public final void onEvent(int r) {
		if (owner.editor.viewport.isPixelArtMode()) {
			AppSettings.setPixelOpacity(r);
		} else {
			AppSettings.setOpacity(r);
		}
	}
}
