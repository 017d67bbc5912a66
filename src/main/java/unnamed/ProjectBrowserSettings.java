/*
 * Reads and stores a brush size held in one of two settings slots: the alternate slot while the
 * viewport is in pixel-art mode, the normal slot otherwise. getSize and onEvent choose the slot
 * the same way and both clamp to 1..dp(60).
 */
package unnamed;

public final class ProjectBrowserSettings implements SizeProvider, IntCallback, Readiness{

    public final PanScaleTool browser;

    public ProjectBrowserSettings(PanScaleTool browser){
        this.browser = browser;
    }

    @Override
    public int getSize(){
        return Utils.clamp(browser.toolHost.viewport != null && browser.toolHost.viewport.isPixelArtMode() ? AppSettings.getBrushSizeAlt() : AppSettings.getBrushSize(), 1, Utils.dp(60));
    }

    @Override
    public boolean isReady(){
        return browser.toolHost.viewport.isPixelArtMode();
    }

    @Override
    public void onEvent(int value){
        // Clamping before storing means a value of 0 or below is saved as 1, and anything past
        // dp(60) is saved as dp(60).
        int size = Utils.clamp(value, 1, Utils.dp(60));
        PanScaleTool panScaleTool = browser.toolHost.viewport;
        if(panScaleTool != null && panScaleTool.isPixelArtMode()){
            AppSettings.setBrushSizeAlt(size);
        }else{
            AppSettings.setBrushSize(size);
        }
    }
}
