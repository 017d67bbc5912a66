/*
 * Pads views by the window's system insets, with kind picking the layout rules. Kind 0 pads the
 * main activity's root on all four sides. It can drop the bottom inset, drop insets that come only
 * from a display cutout, and add room above gesture navigation when a strip is shown. Any other
 * kind pads only the top of a screen header and then asks the header to lay itself out again.
 */
package unnamed;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;

import com.zalverio.FP_sDraw.screens.MainActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public InsetsListener(KeyEvent.Callback callback, int i) {
        this.kind = i;
        this.target = callback;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        // Top stays 0 in the one case where the cutout's safe top equals the system top inset.
        int top = 0;
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                int left = windowInsets.getSystemWindowInsetLeft();
                int systemTop = windowInsets.getSystemWindowInsetTop();
                int right = windowInsets.getSystemWindowInsetRight();
                int bottom = windowInsets.getSystemWindowInsetBottom();
                // In fullscreen no bottom inset is applied, whatever the system reports.
                if (AppSettings.isFullscreen()) {
                    bottom = 0;
                }
                // Drop insets that only come from the display cutout unless the status bar is shown
                if (Build.VERSION.SDK_INT >= 28 && !(Boolean) AppSettings.get(new Object[]{1, Boolean.FALSE, "statusBar"})) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout != null) {
                        // A side inset that equals the cutout's safe inset is taken to come only
                        // from the cutout and is dropped. For example, a left inset of 80 with a
                        // safe left of 80 gives 0, while 80 against 40 keeps 80.
                        if (displayCutout.getSafeInsetLeft() == left) {
                            left = 0;
                        }
                        if (displayCutout.getSafeInsetRight() == right) {
                            right = 0;
                        }
                        if (displayCutout.getSafeInsetTop() != systemTop) {
                            top = systemTop;
                        }
                    } else {
                        top = systemTop;
                    }
                } else {
                    top = systemTop;
                }
                boolean firstPanel = (Boolean) AppSettings.get(AppSettings.getPaletteStripKey());
                boolean secondPanel = (Boolean) AppSettings.get(AppSettings.getMenuStripKey());
                // With gesture navigation and either the palette or the menu strip enabled, 10 dp
                // are added to the bottom. A bottom of 48 px at 2x density becomes 68 px.
                view.setPadding(left, top, right,
                        MainActivity.isGestureNavigation(activity) && (firstPanel || secondPanel) ? bottom + Utils.dpToPx(10)
                        : bottom);
                // The insets are returned unchanged, so they are not consumed here.
                return windowInsets;
            default:
                ScreenHeader header = (ScreenHeader) this.target;
                view.setPadding(0, windowInsets.getSystemWindowInsetTop(), 0, 0);
                header.updateLayout();
                return windowInsets;
        }
    }
}
