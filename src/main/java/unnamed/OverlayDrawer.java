package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * caseId changes only getSize (4 is the line width, the others the opacity); isReady and
 * drawOverlay ignore it.
 */
public final class OverlayDrawer implements Readiness, SizeProvider, PreviewOverlay {
    public final int caseId;
    public final LineTool lineTool;

    public OverlayDrawer(LineTool l, int c) { this.caseId = c; this.lineTool = l; }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getSize() {
        switch (caseId) {
            case 2: {
                // Case 2 clamps preview opacity to 5..255, e.g. 0 gives 5 and 300 gives 255. Other
                // opacity cases return the alpha setting unclamped.
                return Utils.clamp(lineTool.editor.viewport.isPixelArtMode() ?
            AppSettings.getPixelArtAlpha() :
            AppSettings.getNormalAlpha(), 5, 255);
            } case 4: {
                // The size slider reads the line width.
                return lineTool.editor.viewport.isPixelArtMode() ? AppSettings.getLineWidthAlt() : AppSettings.getLineWidth();
            } default: {
                // Unlike drawOverlay, getSize and isReady assume the viewport is non-null.
                return lineTool.editor.viewport.isPixelArtMode() ? AppSettings.getPixelArtAlpha() : AppSettings.getNormalAlpha();
                }
            }
        }

    @Override
	public boolean isReady() {
        switch (caseId) {
            case 0: {
        return lineTool.editor.viewport.isPixelArtMode();
   	} default: {
        return lineTool.editor.viewport.isPixelArtMode();
        	}
        }
    }

    @Override
    public void drawOverlay(Canvas native_canvas, RectF rect, int top, int bottom) {
        LineTool thiz = lineTool;
        PanScaleTool vp = thiz.editor.viewport;
        int alpha;
        // A null viewport falls back to normal opacity. The clamp matches getSize case 2.
        if (vp != null && vp.isPixelArtMode()) {
            alpha = AppSettings.getPixelArtAlpha();
        } else {
            alpha = AppSettings.getNormalAlpha();
        }
        alpha = Utils.clamp(alpha, 5, 255);
        RegulatorView.drawKnob(native_canvas, rect, alpha);
        }
}
