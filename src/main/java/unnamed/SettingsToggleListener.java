/*
 * Saves one app setting per click, with kind choosing which one. Most kinds read the checked state
 * of the clicked view, so that view must be a CheckableRowView. Some kinds write through dedicated
 * AppSettings setters. Others call save with a key: either a key method from AppSettings or an
 * array of 1, a default Boolean and the preference name. Kind 0 does nothing, and kinds 23 to 25
 * write fixed values.
 */
package unnamed;

import android.view.View;

public final class SettingsToggleListener implements View.OnClickListener {
    public final int kind;

    public SettingsToggleListener(int i) {
        this.kind = i;
    }

    /**
     * An intentional no-op used by kind 0, so that a row can be clicked without changing a
     * setting.
     */
    private void onEmptyClick(View view) {
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                onEmptyClick(view);
                return;
            case 1:
                // The same statusBar key is read by InsetsListener to decide whether cutout-only
                // insets are dropped.
                AppSettings.save(((CheckableRowView) view).getChecked(), new Object[]{1, Boolean.FALSE, "statusBar"}, false);
                return;
            case 2: {
                boolean checked = ((CheckableRowView) view).getChecked();
                // The static flag is updated before the save, so code that reads
                // AppSettings.showHelpMessages sees the change at once.
                AppSettings.showHelpMessages = checked;
                AppSettings.save(checked, new Object[]{1, Boolean.TRUE, "showHelpMessages"}, false);
                return;
            }
            case 3:
                AppSettings.save(((CheckableRowView) view).getChecked(), new Object[]{1, Boolean.FALSE, "showInstrumentsSelector"}, false);
                return;
            case 4:
                AppSettings.save(((CheckableRowView) view).getChecked(), new Object[]{1, Boolean.TRUE, "showColorsSelector"}, false);
                return;
            case 5:
                // These settings go through setters instead of a raw save, which lets AppSettings
                // act on them beyond storing the value.
                AppSettings.setSmoothDrawing(((CheckableRowView) view).getChecked());
                return;
            case 6:
                AppSettings.save(((CheckableRowView) view).getChecked(), new Object[]{1, Boolean.TRUE, "showScreenMenuKey"}, false);
                return;
            case 7:
                AppSettings.setFullscreen(((CheckableRowView) view).getChecked());
                return;
            case 8:
                // This and the next kind store whether the palette strip and the menu strip move
                // upward.
                AppSettings.save(((CheckableRowView) view).getChecked(), new Object[]{1, Boolean.FALSE, "PaletteStripMoveUpward"}, false);
                return;
            case 9:
                AppSettings.save(((CheckableRowView) view).getChecked(), new Object[]{1, Boolean.FALSE, "MenuStripMoveUpward"}, false);
                return;
            case 10:
                AppSettings.save(((CheckableRowView) view).getChecked(), AppSettings.twoFingerGestureKey(), false);
                return;
            case 11:
                AppSettings.setUseOnlySPen(((CheckableRowView) view).getChecked());
                return;
            case 12:
                AppSettings.setUseOnlySPenInUi(((CheckableRowView) view).getChecked());
                return;
            case 13:
                AppSettings.setPressureSensitivity(((CheckableRowView) view).getChecked());
                return;
            case 14:
                AppSettings.save(((CheckableRowView) view).getChecked(), new Object[]{1, Boolean.TRUE, "backKeyUndo"}, false);
                return;
            case 15:
                AppSettings.setVibration(((CheckableRowView) view).getChecked());
                return;
            case 16:
                AppSettings.setDebug(((CheckableRowView) view).getChecked());
                return;
            case 17:
                // The volume-keys setting is read by VolumeKeyHandler to decide whether a dialog
                // swallows volume presses.
                AppSettings.save(((CheckableRowView) view).getChecked(), AppSettings.volumeKeysKey(), false);
                return;
            case 18:
                AppSettings.setHardwareAcceleration(((CheckableRowView) view).getChecked());
                return;
            case 19:
                AppSettings.setSoundEffects(((CheckableRowView) view).getChecked());
                return;
            case 20:
                AppSettings.setAutoSave(((CheckableRowView) view).getChecked());
                return;
            case 21:
                AppSettings.save(((CheckableRowView) view).getChecked(), new Object[]{1, Boolean.FALSE, "keepScreenOn"}, false);
                return;
            case 22:
                AppSettings.save(((CheckableRowView) view).getChecked(), new Object[]{1, Boolean.FALSE, "maximumBrightness"}, false);
                return;
            case 23:
                // Kinds 23 to 25 ignore the view's state and store layout modes 2, 1 and 3, so
                // these kinds work with any view.
                AppSettings.save(2, AppSettings.layoutModeKey(), false);
                return;
            case 24:
                AppSettings.save(1, AppSettings.layoutModeKey(), false);
                return;
            case 25:
                AppSettings.save(3, AppSettings.layoutModeKey(), false);
                return;
            case 26:
                AppSettings.save(((CheckableRowView) view).getChecked(), AppSettings.antialiasKey(), false);
                return;
            case 27:
                AppSettings.save(((CheckableRowView) view).getChecked(), new Object[]{1, Boolean.FALSE, "fingerHover"}, false);
                return;
            case 28:
                // Kind 28 is followed directly by 30.
                AppSettings.save(((CheckableRowView) view).getChecked(), new Object[]{1, Boolean.FALSE, "einkClean"}, false);
                return;
            case 30:
                AppSettings.save(((CheckableRowView) view).getChecked(), new Object[]{1, Boolean.FALSE, "canvasResizeMode"}, false);
                return;
            case 31:
                AppSettings.save(((CheckableRowView) view).getChecked(), new Object[]{1, Boolean.FALSE, "AutoOpenLastProject"}, false);
                return;
            // Kind 29 and every kind from 32 upward land here and toggle the eraser hover setting.
            default:
                AppSettings.save(((CheckableRowView) view).getChecked(), AppSettings.eraserHoverKey(), false);
                return;
        }
    }
}
