/*
 * Saves a checkbox's new checked state to the canvas-scrollbars setting whenever it toggles.
 */
package unnamed;

import android.widget.CompoundButton;

public final class SettingCheckListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppSettings.save(isChecked, AppSettings.showCanvasScrollbarsSetting, false);
    }
}
