/*
 * Handles clicks for the settings screen's controls, choosing its work by the action id fixed at
 * construction. Most branches write a setting through AppSettings and then refresh the
 * SettingsScreen by invalidating the tip bar or settings container and by showing or hiding rows
 * that depend on the new value. Others open color pickers, dialogs, popup menus or other
 * activities. Branches that read a check state cast the clicked view to CheckableRowView, so those
 * ids must only be attached to such rows. Any id that matches no case, including values above 28,
 * builds the canvas size preset menu.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.FullVersionInfoActivity;
import com.zalverio.FP_sDraw.screens.OtherSettingsActivity;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class SettingsClickListener implements View.OnClickListener {
	/**
	 * Selects the switch branch in onClick and is set once per listener.
	 */
	public final int actionId;
	public final SettingsScreen screen;

	public SettingsClickListener(SettingsScreen settingsScreen, int i) {
        this.actionId = i;
		this.screen = settingsScreen;
	}

	@Override
	public final void onClick(View view) {
		int actionId = this.actionId;
		// 8 is the value of View.GONE, and 0, used below, is View.VISIBLE.
		int gone = 8;
        SettingsScreen settingsScreen = this.screen;
		switch (actionId) {
		// Opens a color picker seeded with the current brush color, handing the choice to a
		// SettingsValueListener2 built with 1.
		case 0: {
			int size = SettingsScreen.iconSize;
			(new ColorPickerDialog(settingsScreen, new SettingsValueListener2(settingsScreen, 1), AppSettings.getBrushColor())).show();
          return;
		}
		// Same for the background: the picker is seeded with the background color made opaque
		// through Utils.toOpaque, and its listener is built with 0.
		case 1: {
			int size = SettingsScreen.iconSize;
			(new ColorPickerDialog(settingsScreen, new SettingsValueListener2(settingsScreen, 0), Utils.toOpaque(AppSettings.getBackgroundColor()))).show();
          return;
		}
		case 2: {
			int size = SettingsScreen.iconSize;
			boolean checked = ((CheckableRowView)view).getChecked();
          // The in-memory flag is set before saving, then the tip bar is invalidated so it redraws
          // with the new state.
          AppSettings.addWatermark = checked;
			AppSettings.save(checked, new Object[]{1, Boolean.TRUE, "addWatermark", "{\"nonPaid\":true}"}, false);
          settingsScreen.tipBar.invalidate();
			break;
		}
		case 3: {
			int size = SettingsScreen.iconSize;
          // Modes 0 and 1 here both hide the custom canvas size row, while case 6 shows it and
          // applies the size instead.
          AppSettings.setCanvasSizeMode(0);
          settingsScreen.newCanvasSizeRow.setVisibility(8);
          return;
		}
		case 4: {
			int size = SettingsScreen.iconSize;
          AppSettings.setCanvasSizeMode(1);
          settingsScreen.newCanvasSizeRow.setVisibility(8);
          return;
		}
		case 5: {
			int size = SettingsScreen.iconSize;
			try {
				// A failure while storing or redrawing is logged instead of escaping the click.
				AppSettings.setSmallWatermark(((CheckableRowView)view).getChecked());
				settingsScreen.tipBar.invalidate();
			} catch (Exception e) {
				Logger.error(e);
			}
          return;
		}
		case 6: {
			int size = SettingsScreen.iconSize;
			settingsScreen.newCanvasSizeRow.setVisibility(0);
          settingsScreen.applyCanvasSize();
          return;
		}
		case 7: {
			int size = SettingsScreen.iconSize;
          // Opens the system per-app language screen for this package, with 333 as the request
          // code seen by the screen's activity result callback.
          settingsScreen.startActivityForResult(new Intent("android.settings.APP_LOCALE_SETTINGS", Uri.parse("package:" + settingsScreen.getPackageName())), 333);
			return;
		}
		case 8: {
			int size = SettingsScreen.iconSize;
			// Cases 8 to 10 clear the three theme caches, save theme 0, 1 or 2 under the theme
			// key, and redraw the settings container.
			AppSettings.themeCacheFirst = null;
			AppSettings.themeCacheSecond = null;
			AppSettings.themeCacheThird = null;
          AppSettings.save(0, AppSettings.getThemeKey(), false);
          settingsScreen.settingsContainer.invalidate();
          return;
		}
		case 9: {
			int size = SettingsScreen.iconSize;
			AppSettings.themeCacheFirst = null;
			AppSettings.themeCacheSecond = null;
			AppSettings.themeCacheThird = null;
          AppSettings.save(1, AppSettings.getThemeKey(), false);
          settingsScreen.settingsContainer.invalidate();
          return;
		}
		case 10: {
			int size = SettingsScreen.iconSize;
			AppSettings.themeCacheFirst = null;
			AppSettings.themeCacheSecond = null;
			AppSettings.themeCacheThird = null;
          AppSettings.save(2, AppSettings.getThemeKey(), false);
          settingsScreen.settingsContainer.invalidate();
          return;
		}
		case 11: {
			int size = SettingsScreen.iconSize;
			CheckableRowView row = (CheckableRowView)view;
			boolean checked = row.getChecked();
			// The palette strip check follows the row, while the on-top check follows the value
			// read back from settings, which must be a Boolean for the cast below.
			AppSettings.save(checked, AppSettings.getPaletteStripKey(), false);
          settingsScreen.paletteStripCheck.setVisibility(row.getChecked() ? 0 : 8);
          Object paletteStripValue = AppSettings.get(AppSettings.getPaletteStripKey());
			int visibility;
			if (((Boolean)paletteStripValue).booleanValue()) {
				visibility = 0;
			} else {
				visibility = gone;
			}

          settingsScreen.paletteOnTopCheck.setVisibility(visibility);
         return;
		}
		case 12: {
			int size = SettingsScreen.iconSize;
			boolean checked = ((CheckableRowView)view).getChecked();
			// Saves the menu strip flag, then shows its on-top check only while the stored value
			// is true.
			AppSettings.save(checked, AppSettings.getMenuStripKey(), false);
			Object menuStripValue = AppSettings.get(AppSettings.getMenuStripKey());
			int visibility;
			if (((Boolean)menuStripValue).booleanValue()) {
				visibility = 0;
			} else {
				visibility = gone;
			}

          settingsScreen.menuStripOnTopCheck.setVisibility(visibility);
          return;
		}
		case 13: {
			int size = SettingsScreen.iconSize;
			CheckableRowView row = (CheckableRowView)view;
			// A checked row means the status bar is shown, so the stored hidden flag is the
			// inverse, and statusBarCheck is visible only while the bar is not hidden.
			boolean hidden = !row.getChecked();
			AppSettings.setStatusBarHidden(hidden);
			int visibility = gone;
            if (!AppSettings.isStatusBarHidden()) {
				visibility = 0;
			}

          settingsScreen.statusBarCheck.setVisibility(visibility);
         return;
		}
		case 14: {
			int size = SettingsScreen.iconSize;
			AppSettings.setSquareCorners(((CheckableRowView)view).getChecked());
          settingsScreen.tipBar.invalidate();
          return;
		}
		case 15: {
			int size = SettingsScreen.iconSize;
			// The pipette time row is shown only while long press is enabled.
			AppSettings.setLongPressEnabled(((CheckableRowView)view).getChecked());
			settingsScreen.pipetteTimeRow.setVisibility(AppSettings.isLongPressEnabled() ? 0 : gone);
          return;
		}
		// Sets grid mode 5; cases 17 and 21 to 24 do the same with modes 0 to 4. In all of them
		// the opacity and size rows show for any mode except 0, so case 17 hides both.
		case 16: {
			int size = SettingsScreen.iconSize;
			AppSettings.setGridMode(5);
			settingsScreen.tipBar.invalidate();
          settingsScreen.gridOpacityRow.setVisibility(AppSettings.getGridMode() == 0 ? 8 : 0);
          settingsScreen.gridSizeRow.setVisibility(AppSettings.getGridMode() != 0 ? 0 : gone);
          return;
		}
		case 17: {
          int size = SettingsScreen.iconSize;
			AppSettings.setGridMode(0);
			settingsScreen.tipBar.invalidate();
          settingsScreen.gridOpacityRow.setVisibility(AppSettings.getGridMode() == 0 ? 8 : 0);
          settingsScreen.gridSizeRow.setVisibility(AppSettings.getGridMode() != 0 ? 0 : gone);
         return;
		}
		case 18: {
          int size = SettingsScreen.iconSize;
          // Cases 18 and 25 both open the full version info screen.
          settingsScreen.startActivity(new Intent(settingsScreen, FullVersionInfoActivity.class));
          return;
		}
		case 19: {
			int size = SettingsScreen.iconSize;
			settingsScreen.startActivity(new Intent(settingsScreen, OtherSettingsActivity.class));
          return;
		}
		case 20: {
			int size = SettingsScreen.iconSize;
            try {
                // The popup is anchored at the clicked view's center, e.g. a 400 by 100 row gives
                // the point 200, 50.
                PopupMenuBuilder menu = new PopupMenuBuilder(view.getWidth() / 2, view.getHeight() / 2, view);
                menu.setTitle(R.string.menuSettings);
                menu.iconRes = R.drawable.menu_settings;
                // Import and export appear only on API level 19 or later, reset always appears,
                // and the SettingsAction codes 0, 1 and 2 pick which action runs.
                if (Build.VERSION.SDK_INT >= 19) {
                    MenuItemBuilder item = menu.addItemText(settingsScreen.getString(R.string.import_settings));
                    item.iconRes = R.drawable.ic_import;
                    item.helpText = settingsScreen.getString(R.string.import_settings_hint);
                    item.action = new SettingsAction(settingsScreen, 0x00);
                }
                if (Build.VERSION.SDK_INT >= 19) {
                    MenuItemBuilder item = menu.addItemText(settingsScreen.getString(R.string.export_settings));
                    item.iconRes = R.drawable.ic_export;
                    item.helpText = settingsScreen.getString(R.string.export_settings_hint);
                    item.action = new SettingsAction(settingsScreen, 0x01);
                }
                MenuItemBuilder item = menu.addItemText(settingsScreen.getString(R.string.reset_settings));
                item.iconRes = R.drawable.ic_delete;
                item.helpText = settingsScreen.getString(R.string.reset_settings_hint);
                item.action = new SettingsAction(settingsScreen, 0x02);
                menu.show();
            } catch (Exception e) {
                Logger.error(e);
            }
			break;
		}
		case 21: {
			int size = SettingsScreen.iconSize;
			AppSettings.setGridMode(1);
			settingsScreen.tipBar.invalidate();
          settingsScreen.gridOpacityRow.setVisibility(AppSettings.getGridMode() == 0 ? 8 : 0);
          settingsScreen.gridSizeRow.setVisibility(AppSettings.getGridMode() != 0 ? 0 : gone);
          return;
		}
		case 22: {
			int size = SettingsScreen.iconSize;
			AppSettings.setGridMode(2);
            settingsScreen.tipBar.invalidate();
          settingsScreen.gridOpacityRow.setVisibility(AppSettings.getGridMode() == 0 ? 8 : 0);
          settingsScreen.gridSizeRow.setVisibility(AppSettings.getGridMode() != 0 ? 0 : gone);
          return;
		}
		case 23: {
			int size = SettingsScreen.iconSize;
			AppSettings.setGridMode(3);
			settingsScreen.tipBar.invalidate();
          settingsScreen.gridOpacityRow.setVisibility(AppSettings.getGridMode() == 0 ? 8 : 0);
          settingsScreen.gridSizeRow.setVisibility(AppSettings.getGridMode() != 0 ? 0 : gone);
         return;
		}
		case 24: {
			int size = SettingsScreen.iconSize;
			AppSettings.setGridMode(4);
			settingsScreen.tipBar.invalidate();
          settingsScreen.gridOpacityRow.setVisibility(AppSettings.getGridMode() == 0 ? 8 : 0);
          settingsScreen.gridSizeRow.setVisibility(AppSettings.getGridMode() != 0 ? 0 : gone);
         return;
		}
		case 25: {
			int size = SettingsScreen.iconSize;
			settingsScreen.startActivity(new Intent(settingsScreen, FullVersionInfoActivity.class));
			break;
		}
		case 26: {
           int size = SettingsScreen.iconSize;
			int brushColor = AppSettings.getBrushColor();
			int backgroundColor = AppSettings.getBackgroundColor();
           // Reapplies the stored opacity to the brush color and makes the background opaque, then
           // refreshes the tip bar and both palette views.
           AppSettings.setBrushColor(Utils.withAlpha(brushColor, AppSettings.getOpacity()));
           AppSettings.setBackgroundColor(Utils.toOpaque(backgroundColor));
           settingsScreen.tipBar.invalidate();
           settingsScreen.applyBrushPalette();
           settingsScreen.applyBackgroundPalette();
          return;
		}
		case 27: {
			int size = SettingsScreen.iconSize;
			try {
				BrushTip brush = AppSettings.getBrushPreset();
				// The brush dialog opens only when a preset exists, and its changes go to a
				// SettingsItemHandler built with 6.
				if(brush != null ) {
					BrushSettingsDialog brushSettingsDialog = new BrushSettingsDialog(settingsScreen, null, brush, new SettingsItemHandler(settingsScreen, 6));
					brushSettingsDialog.showSettingsDialog();
				}
			}
			catch(Exception e) {
				Logger.error(e);
			}
          return;
		}
		case 28: {
			int size = SettingsScreen.iconSize;
			try {
				// Hides the soft keyboard first, then opens the tool preset menu in a ToolPopup;
				// failures are logged.
				Utils.hideKeyboard(view);
				new ToolPopup(null, new ToolPresetMenu(settingsScreen, settingsScreen.context, view)).show();
			}
			catch(Exception e) {
				Logger.error(e);
			}
          return;
		}
		default: {
			int size = SettingsScreen.iconSize;
			try {
				Utils.hideKeyboard(view);
				PopupMenuBuilder presetMenuBuilder = new PopupMenuBuilder(view.getWidth() / 2, view.getHeight() / 2, view);
				presetMenuBuilder.setTitle(R.string.defaultSizes);
				presetMenuBuilder.iconRes = R.drawable.ic_resize;
				// Items map in order to SettingsAction codes 3 to 12, each given its bracketed
				// size as the second argument.
				presetMenuBuilder.addHighlightedItem("\ud83d\ude42     [512\u00d7512]          Avatar", "[512\u00d7512]").action = new SettingsAction(settingsScreen, 3);
				presetMenuBuilder.addHighlightedItem("\ud83d\udcf0     [800\u00d7600]          Article", "[800\u00d7600]").action = new SettingsAction(settingsScreen, 4);
				presetMenuBuilder.addHighlightedItem("\ud83d\udcf7     [1080\u00d71080]    Instagram Square", "[1080\u00d71080]").action = new SettingsAction(settingsScreen, 5);
				presetMenuBuilder.addHighlightedItem("\ud83d\udcf1     [1080\u00d71350]    Instagram Portrait", "[1080\u00d71350]").action = new SettingsAction(settingsScreen, 6);
				presetMenuBuilder.addHighlightedItem("\ud83d\udcfa     [1280\u00d7720]       HD", "[1280\u00d7720]").action = new SettingsAction(settingsScreen, 7);
				presetMenuBuilder.addHighlightedItem("\ud83c\udfac     [1920\u00d71080]    FullHD", "[1920\u00d71080]").action = new SettingsAction(settingsScreen, 8);
				presetMenuBuilder.addHighlightedItem("\ud83d\udcbb     [2560\u00d71440]    2K QHD", "[2560\u00d71440]").action = new SettingsAction(settingsScreen, 9);
				presetMenuBuilder.addHighlightedItem("\u2728     [3840\u00d72160]    4K UHD", "[3840\u00d72160]").action = new SettingsAction(settingsScreen, 10);
				presetMenuBuilder.addHighlightedItem("\ud83d\udcc4     [2480\u00d73508]    A4 300 DPI", "[2480\u00d73508]").action = new SettingsAction(settingsScreen, 11);
				presetMenuBuilder.addHighlightedItem("\ud83d\udcd0     [3508\u00d74961]    A3 300 DPI", "[3508\u00d74961]").action = new SettingsAction(settingsScreen, 12);
				presetMenuBuilder.show();
			}
			catch(Exception e) {
				Logger.error(e);
			}
          return;
		}
		}
	}
}
