/*
 * Handles taps on palette swatches of the settings screen, with behaviour fixed by the mode given
 * at construction. Modes 0 and 1 open a popup centred on the tapped view, titled with the colour's
 * hex code, offering clone, replace by current colour, edit and delete. The two modes differ only
 * in the codes they pass to PaletteEditTask and ViewActionRunnable. Mode 2 makes the colour the
 * brush colour, and any other mode selects a palette entry; both then redraw the screen's tip bar.
 */
package unnamed;

import android.os.Build;
import android.view.View;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class PaletteMenuListener implements ViewEventListener {
    public final SettingsScreen screen;

    /**
     * Picks the branch in onViewEvent and stays fixed for the listener's lifetime.
     */
    public final int mode;

    public PaletteMenuListener(SettingsScreen screen2, int mode2) {
        this.mode = mode2;
        this.screen = screen2;
    }

    @Override
    public final void onViewEvent(int color, int index, View anchor) {
        switch (this.mode) {
            case 0:
                // Below API 11 no menu is built and the tap does nothing.
                if (Build.VERSION.SDK_INT >= 11) {
                    // The popup is anchored at half the anchor's width and height, its centre.
                    PopupMenuBuilder menu2 = new PopupMenuBuilder(anchor.getWidth() / 2, anchor.getHeight() / 2, anchor);
                    menu2.title = Utils.colorToHex(color);
                    menu2.iconColor = color;
                    MenuItemBuilder addItem4 = menu2.addItem(R.string.settings_palette_edit_clone);
                    // Mode 0 passes codes 3, 4 and 5 to PaletteEditTask for clone, replace and
                    // delete, and 1 to ViewActionRunnable for edit.
                    addItem4.action = new PaletteEditTask(this.screen, index, 3);
                    addItem4.iconRes = R.drawable.ic_copy;
                    MenuItemBuilder addItem5 = menu2.addItem(R.string.replace_by_current_color);
                    addItem5.action = new PaletteEditTask(this.screen, index, 4);
                    addItem5.iconRes = R.drawable.ic_import;
                    MenuItemBuilder addItem6 = menu2.addItem(R.string.settings_palette_edit_edit);
                    addItem6.action = new ViewActionRunnable(this.screen, index, color, 1);
                    addItem6.iconRes = R.drawable.ic_edit;
                    MenuItemBuilder addItem7 = menu2.addItem(R.string.settings_palette_edit_delete);
                    addItem7.action = new PaletteEditTask(this.screen, index, 5);
                    addItem7.iconRes = R.drawable.ic_delete_red;
                    menu2.show();
                }
                return;
            case 1:
                if (Build.VERSION.SDK_INT >= 11) {
                    PopupMenuBuilder menu3 = new PopupMenuBuilder(anchor.getWidth() / 2, anchor.getHeight() / 2, anchor);
                    menu3.title = Utils.colorToHex(color);
                    menu3.iconColor = color;
                    MenuItemBuilder addItem8 = menu3.addItem(R.string.settings_palette_edit_clone);
                    // Mode 1 passes codes 0, 1 and 2 for the same items, and 0 for edit.
                    addItem8.action = new PaletteEditTask(this.screen, index, 0);
                    addItem8.iconRes = R.drawable.ic_copy;
                    MenuItemBuilder addItem9 = menu3.addItem(R.string.replace_by_current_color);
                    addItem9.action = new PaletteEditTask(this.screen, index, 1);
                    addItem9.iconRes = R.drawable.ic_import;
                    MenuItemBuilder addItem10 = menu3.addItem(R.string.settings_palette_edit_edit);
                    addItem10.action = new ViewActionRunnable(this.screen, index, color, 0);
                    addItem10.iconRes = R.drawable.ic_edit;
                    MenuItemBuilder addItem11 = menu3.addItem(R.string.settings_palette_edit_delete);
                    addItem11.action = new PaletteEditTask(this.screen, index, 2);
                    addItem11.iconRes = R.drawable.ic_delete_red;
                    menu3.show();
                }
                return;
            case 2:
                AppSettings.setBrushColor(color);
                this.screen.tipBar.invalidate();
                return;
            default:
                // Here the first argument is used as an index, passed through Utils.wrapIndex with
                // the palette size before selection.
                AppSettings.selectPaletteItem(Utils.wrapIndex(color, AppSettings.getPaletteSize()));
                this.screen.tipBar.invalidate();
                return;
        }
    }
}
