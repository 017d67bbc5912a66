/*
 * Colour-change listener that writes the new colour into one slot of a stored palette and then
 * asks the owning SettingsScreen to reapply it. Action 0 edits the brush palette, and every other
 * action edits the background palette.
 */
package unnamed;

import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class SettingsValueListener implements ColorChangeListener {
    public final int action;
    public final int index;
    public final Object owner;

    public SettingsValueListener(Object owner, int index, int action) {
        this.action = action;
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void onColorChanged(int color) {
        switch (this.action) {
            case 0:
                // The stored palette is read, changed at index and written back whole. The index
                // must lie inside the array or the write throws.
                int[] brushPalette = AppSettings.getBrushPalette();
                brushPalette[this.index] = color;
                AppSettings.setBrushPalette(brushPalette);
                ((SettingsScreen) this.owner).applyBrushPalette();
                return;
            default:
                int[] backgroundPalette = AppSettings.getBackgroundPalette();
                backgroundPalette[this.index] = color;
                AppSettings.setBackgroundPalette(backgroundPalette);
                ((SettingsScreen) this.owner).applyBackgroundPalette();
                return;
        }
    }
}
