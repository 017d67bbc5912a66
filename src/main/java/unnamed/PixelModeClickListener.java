/*
 * Click handler for the settings screen's standard and pixel-art toggle. Mode 0 selects pager page
 * 0 and turns the tip-bar pixel preview off, and mode 1 selects page 1 and turns it on. Both then
 * redraw the tip bar and recolor the two buttons.
 */
package unnamed;

import android.view.View;

import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class PixelModeClickListener implements View.OnClickListener {
    public final int mode;
    public final SettingsScreen screen;
    public final WrapHeightPager modeSwitcher;
    public final RippleLayout standardButton;
    public final RippleLayout pixelButton;

    public PixelModeClickListener(SettingsScreen settingsScreen, WrapHeightPager wrapHeightPager, RippleLayout rippleLayout, RippleLayout rippleLayout2, int i) {
        this.mode = i;
        this.screen = settingsScreen;
        this.modeSwitcher = wrapHeightPager;
        this.standardButton = rippleLayout;
        this.pixelButton = rippleLayout2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int mode = this.mode;
        RippleLayout rippleLayout = this.pixelButton;
        RippleLayout rippleLayout2 = this.standardButton;
        LayoutAttrs s = this.modeSwitcher;
        SettingsScreen screen = this.screen;
        switch (mode) {
            case 0:
                int i = SettingsScreen.iconSize;
                // Mode 0 selects the standard page, and the default branch below selects the pixel
                // page.
                s.setCurrentItem(0);
                screen.tipBar.setPreviewPixelMode(false);
                screen.tipBar.invalidate();
                // Colors are read back from the pager's current item rather than from mode, so
                // exactly one button gets the accent when the page is 0 or 1, and both get the
                // divider color for any other page.
                rippleLayout2.setBackgroundColor(s.getCurrentItem() == 0 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
                rippleLayout.setBackgroundColor(s.getCurrentItem() == 1 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
                return;
            default:
                int i2 = SettingsScreen.iconSize;
                s.setCurrentItem(1);
                screen.tipBar.setPreviewPixelMode(true);
                screen.tipBar.invalidate();
                rippleLayout2.setBackgroundColor(s.getCurrentItem() == 0 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
                rippleLayout.setBackgroundColor(s.getCurrentItem() == 1 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
                return;
        }
    }
}
