/*
 * Applies a colour picked on the settings screen. Mode 0 stores it as the background colour
 * combined with the saved background alpha; any other mode stores it as the brush colour
 * unchanged. Either way the tip bar is invalidated so it redraws, and the matching palette is then
 * reapplied.
 */
package unnamed;

import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class SettingsValueListener2 implements ColorChangeListener {
    public final int mode;
    public final SettingsScreen screen;

    public SettingsValueListener2(SettingsScreen settingsScreen, int mode) {
        this.mode = mode;
        screen = settingsScreen;
    }

    @Override
    public final void onColorChanged(int value) {
        int currentMode = mode;
        SettingsScreen settingsScreen = screen;
        switch (currentMode) {
            case 0: {
                int iconSize = SettingsScreen.iconSize;
                // The picked value goes through Utils.withAlpha with the saved background alpha
                // before it is stored, while the brush branch stores value as given.
                AppSettings.setBackgroundColor(Utils.withAlpha(value, AppSettings.getBackgroundAlpha()));
                settingsScreen.tipBar.invalidate();
                settingsScreen.applyBackgroundPalette();
                return;
            }
            default: {
                int iconSize = SettingsScreen.iconSize;
                AppSettings.setBrushColor(value);
                settingsScreen.tipBar.invalidate();
                settingsScreen.applyBrushPalette();
                return;
            }
        }
    }
}
