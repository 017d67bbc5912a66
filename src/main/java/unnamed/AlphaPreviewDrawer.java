/*
 * Supplies the eraser's preview values to callers through three interfaces. In mode 0, getSize
 * returns the eraser diameter, using the alternate setting in pixel-art mode; any other mode
 * returns the preset's stamp opacity. isReady reports pixel-art mode in every mode, isVisible is
 * always false, and drawOverlay draws a knob at the clamped opacity.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;

public final class AlphaPreviewDrawer implements PreviewOverlay, SizeProvider, Readiness
    {
        public final int mode;
        public final EraserTool owner;

    public AlphaPreviewDrawer(EraserTool owner, int mode)
    {
    	this.mode = mode;
    	this.owner = owner;
    }

	public final int getSize()
	{
		EraserTool that = owner;
		switch(mode)
    	{
    		case 0:
				int defaultSize;
				PanScaleTool viewport = that.host.viewport;
				if(viewport != null && viewport.isPixelArtMode())
				{
					defaultSize = AppSettings.getEraserSizeAlt();
				}
				else defaultSize = AppSettings.getEraserSize();
				// Clamped to 1 through Utils.dp(90); a stored size of 0 becomes 1.
				return Utils.clamp(defaultSize, 1, Utils.dp(90));

    		default:
    		{
    			BrushTip p = AppSettings.getEraserPreset();
    			// Opacity is clamped to 5..255, so 2 becomes 5 and 300 becomes 255.
    			return Utils.clamp(that.host.viewport.isPixelArtMode() ? p.stampOpacityPixelMode255 : p.stampOpacity255, 5, 255);
    		}
		}
	}

	public final boolean isReady()
	{
		EraserTool that = owner;
		switch(mode)
    	{
    		case 1: return that.host.viewport.isPixelArtMode();

    		default: return that.host.viewport.isPixelArtMode();
		}
	}

	public final boolean isVisible()
	{
		return false;
	}

	public final void drawOverlay(Canvas canvas, RectF previewBounds, int x, int y)
	{
		EraserTool that = owner;

		PanScaleTool viewport = that.host.viewport;
		boolean isPixelMode = viewport != null && viewport.isPixelArtMode();

        BrushTip p = AppSettings.getEraserPreset();

		// Same clamp as getSize, but here a null viewport counts as not being in pixel mode.
		int knobOpacity = Utils.clamp(isPixelMode ? p.stampOpacityPixelMode255 : p.stampOpacity255, 5, 255);

		RegulatorView.drawKnob(canvas, previewBounds, knobOpacity);
	}
}
