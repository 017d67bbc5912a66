/*
 * One handler object serves several settings-screen sliders, with mode choosing the setting that
 * onValueChanged writes. The OptionProvider methods (getIndex, setValue, getCount,
 * getDefaultValue, getLabel) ignore mode and always deal with brush size, where plural selects the
 * alternate size. Each write goes straight to AppSettings, and the tip bar preview is then
 * invalidated so it redraws. onCommit acts only for the grid-opacity mode.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class SettingsItemHandler implements SliderListener2, OptionProvider {
    public final int mode;
    public final SettingsScreen screen;

    public SettingsItemHandler(SettingsScreen screen, int mode) {
        this.mode = mode;
        this.screen = screen;
    }

    @Override
    public int getIndex(boolean plural) {
        // plural picks the alternate brush size.
        return plural ? AppSettings.getBrushSizeAlt() : AppSettings.getBrushSize();
    }

    @Override
    public int getCount() {
        // The count is 60 dp in pixels, the same upper bound that modes 7 and 8 clamp to.
        return Utils.dp(60);
    }

    @Override
    public void setValue(int value, boolean plural) {
        if (plural) {
            AppSettings.setBrushSizeAlt(value);
        } else {
            AppSettings.setBrushSize(value);
        }
    }

    @Override
    public int getDefaultValue() {
        // Returns a drawable resource id rather than a numeric setting value.
        return R.drawable.menu_brush;
    }

    @Override
    public void onCommit() {
        switch (mode) {
            case 0:
            case 1:
            case 2:
                break;
            case 3:
                // The grid opacity row is shown or hidden only on commit, not on every drag step;
                // it is hidden when opacity is 0.
                screen.gridOpacityRow.setVisibility(AppSettings.getGridOpacity() > 0 ? View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    public void reset() {
        screen.refreshTips();
    }

    @Override
    public void onValueChanged(int value, boolean down) {
        switch (mode) {
            // Alpha of the background color
            case 0: {
                // The alpha is clamped and recombined with the current RGB channels, e.g. 300
                // becomes 255 and the color itself is kept.
                int newValue = Utils.clamp(value, 0, 255);
                final int toolBarColor = AppSettings.getBackgroundColor();
                AppSettings.setBackgroundColor(
                   Color.argb(newValue, Color.red(toolBarColor), Color.green(toolBarColor), Color.blue(toolBarColor))
                );

                screen.tipBar.invalidate();
                break;
            }
            case 1: {
                // Modes 1, 2, 7 and 8 write only while down is true; the other modes write on
                // every call.
                if (down) {
                    // Get the set brush preset
                    BrushTip curPreset = AppSettings.getBrushPreset();

                    // The lower bound is 5, so an input of 0 is stored as 5.
                    curPreset.stampOpacity255 = Utils.clamp(value, 5, 255);

                    // The edited preset is written back through saveTip before the preview
                    // redraws.
                    AppSettings.saveTip(curPreset);

                    screen.tipBar.invalidate();
                }
                break;
            }
            case 2: {
                if (down) {
                    // Get the set brush preset
                    BrushTip curPreset = AppSettings.getBrushPreset();

                    curPreset.stampOpacityPixelMode255 = Utils.clamp(value, 5, 255);

                    AppSettings.saveTip(curPreset);

                    screen.tipBar.invalidate();
                }
                break;
            }
            case 3: {
                // Grid opacity and grid size are stored as given, with no clamping here.
                AppSettings.setGridOpacity(value);

                screen.tipBar.invalidate();
                break;
            }
            case 4: {
                AppSettings.setGridSize(value);

                screen.tipBar.invalidate();
                break;
            }
            case 5: {
                AppSettings.setBrushSize(value);

                // Only this mode checks whether tipBar exists; the other modes dereference it
                // directly.
                if (screen.tipBar != null) screen.tipBar.invalidate();
                break;
            }
            case 7:
                if (down) {
                    // The size is kept between 1 and 60 dp in pixels, matching getCount.
                    AppSettings.setBrushSize(Utils.clamp(value, 1, Utils.dp(60)));

                    screen.tipBar.invalidate();
                }
                break;
            case 8:
                if (down) {
                    AppSettings.setBrushSizeAlt(Utils.clamp(value, 1, Utils.dp(60)));

                    screen.tipBar.invalidate();
                }
                break;
            // Mode 6 and any other unlisted mode set the general opacity without clamping.
            default: {
                AppSettings.setOpacity(value);

                screen.tipBar.invalidate();
                break;
            }
        }
    }

    @Override
    public String getLabel() {
        return screen.getString(R.string.instrumentBrush);
    }
}
