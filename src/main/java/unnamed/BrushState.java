/*
 * Brush contract: tip, mode index per pixel-art mode, active flag.
 */
package unnamed;

public interface BrushState {
    BrushTip getTool();

    int getModeIndex(boolean pixelArtMode);

    boolean isActive();
}
