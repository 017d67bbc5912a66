/*
 * Reads and stores the brush size for its owning tool, keeping a separate stored size for
 * pixel-art mode and clamping every value to 1 through 60 dp converted to pixels.
 */
package unnamed;

public final class BrushSizeController implements SizeProvider, IntCallback, Readiness {
	
	public BrushSizeController(BannerTool owner) {
		this.host = owner;
	}
	
	public final BannerTool host;
	
	@Override
	public boolean isReady() {
		return host.editor.viewport.isPixelArtMode();
	}

	@Override
	public void onEvent(int size) {
		// Clamping before storing keeps the saved setting in the same range getSize returns; e.g.
		// 0 is stored as 1.
		size = Utils.clamp(size, 1, Utils.dpToPx(60));
		PanScaleTool viewport = host.editor.viewport;
		if (viewport != null && viewport.isPixelArtMode()) {
			AppSettings.setBrushSizeAlt(size);
		}
		else {
			AppSettings.setBrushSize(size);
		}
	}
	
	@Override
	public int getSize() {
		// A null viewport counts as normal mode, so the regular brush size is read.
		PanScaleTool viewport = host.editor.viewport;
		boolean c = viewport != null && viewport.isPixelArtMode();
		return Utils.clamp(c ? AppSettings.getBrushSizeAlt() : AppSettings.getBrushSize(), 1, Utils.dpToPx(60));
	}
}
