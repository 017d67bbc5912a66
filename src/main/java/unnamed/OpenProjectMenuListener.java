/*
 * Handles clicks on the project-opening screen, with the action code fixed at construction
 * choosing the behaviour. Codes 0 and 1 switch the screen's tabs, code 2 starts the import from
 * the free version, and any other code builds and shows a popup menu. Each popup entry carries an
 * OpenProjectTask whose number decides what that entry runs. Which entries appear depends on the
 * help setting, the full-version check, whether a content provider is installed, and the saved
 * list/grid preference.
 */
package unnamed;

import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.view.View;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

import java.io.File;

public final class OpenProjectMenuListener implements View.OnClickListener {

    /**
     * Selects the onClick branch: 0 and 1 pick a tab, 2 imports, and anything else, negative
     * values included, opens the menu.
     */
    public final int action;
    public final OpenProjectActivity activity;

    public OpenProjectMenuListener(
        OpenProjectActivity activity, int action
    ) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {

        OpenProjectActivity activity = this.activity;

        switch (action) {

            case 0:
            {
                File pendingFile = OpenProjectActivity.exportFile;

                // The page index equals the action code, so codes 0 and 1 map to tabs 0 and 1.
                activity.tabs.setCurrentItem(0);
                return;
            }

            case 1:
            {
                File pendingFile = OpenProjectActivity.exportFile;

                activity.tabs.setCurrentItem(1);
                return;
            }

            case 2:
            {
                File pendingFile = OpenProjectActivity.exportFile;

                activity.importFromFreeVersion();
                return;
            }

            default:
            {
                File pendingFile = OpenProjectActivity.exportFile;

                try {

                    // Read once so that every entry of this menu agrees on whether help text is
                    // attached.
                    boolean showHelp = AppSettings.isHelpEnabled();

                    // Anchors the popup at the centre of the clicked view.
                    PopupMenuBuilder menu = new PopupMenuBuilder(v.getWidth() / 2, v.getHeight() / 2, v);
                    menu.setTitle(R.string.openSave);
                    menu.iconRes = R.drawable.ic_saved;

                    // addItem takes a string resource, while the later entries use addItemText
                    // with an already resolved string; both return the builder that is then
                    // configured.
                    MenuItemBuilder mMenuItem = menu.addItem(R.string.do_import);
                    mMenuItem.iconRes = R.drawable.ic_import;
                    // Each item carries an OpenProjectTask code from 0 to 6. Items can be
                    // reordered here, but each must keep its code.
                    mMenuItem.action = new OpenProjectTask(activity, 0);
                    if (showHelp) mMenuItem.helpText =  activity.getString(R.string.open_menu_import_help);


                    mMenuItem = menu.addItem(R.string.import_ora_file);
                    mMenuItem.iconRes = R.drawable.ic_import;
                    mMenuItem.action = new OpenProjectTask(activity, 1);
                    if (showHelp) mMenuItem.helpText =  activity.getString(R.string.open_menu_import_ora_help);

                    mMenuItem = menu.addItem(R.string.export_all_saved);
                    mMenuItem.iconRes = R.drawable.ic_export;
                    mMenuItem.action = new OpenProjectTask(activity, 2);
                    if (showHelp) mMenuItem.helpText =  activity.getString(R.string.open_menu_export_all_saved_help);


                    // Offer the import only when the free version's provider is installed
                    if (Utils.isFullVersion()) {
                        // resolveContentProvider returns null when no installed app offers this
                        // authority; the entry is then left out, and the other entries keep their
                        // codes.
                        ProviderInfo Info = activity.getPackageManager().resolveContentProvider("com.zalverio.FP_sDraw.zip_projects_provider", 0);
                        if (Info != null) {
                            mMenuItem = menu.addItem(R.string.import_projects_from_free_version);
                            mMenuItem.iconRes = R.drawable.ic_import;
                            mMenuItem.action = new OpenProjectTask(activity, 3);
                            if (showHelp) mMenuItem.helpText =  activity.getString(R.string.open_menu_import_from_free_help);
                        }
                    }



                    // Grid is the default when the preference is unset or AppSettings.prefs is null. The
                    // menu offers the opposite mode, so only one of codes 4 and 5 is ever shown.
                    boolean viewTypeGrid = true;
                    SharedPreferences prefs = AppSettings.prefs;
                    if (prefs == null) {
                        Logger.log("isOpenWindowGridViewEnabled: prefs is NULL, can't load. Initialize Data first.");
                    }
                    else {
                        viewTypeGrid = prefs.getBoolean("OpenWindowGridViewEnabled", true);
                    }
                    if (viewTypeGrid) {

                        // Grid is the current mode, so this entry offers the switch to list (code
                        // 4).
                        mMenuItem = menu.addItemText(activity.getString(R.string.show_as_list));
                        mMenuItem.iconRes = R.drawable.ic_list;
                        mMenuItem.action = new OpenProjectTask(activity, 4);
                        if (showHelp) mMenuItem.helpText =  activity.getString(R.string.open_menu_show_as_list_help);
                    }
                    else {

                        // List is the current mode, so this entry offers the switch to grid (code
                        // 5).
                        mMenuItem = menu.addItemText(activity.getString(R.string.show_as_grid));
                        mMenuItem.iconRes = R.drawable.ic_menu_bricks;
                        mMenuItem.action = new OpenProjectTask(activity, 5);
                        if (showHelp) mMenuItem.helpText =  activity.getString(R.string.open_menu_show_as_grid_help);
                    }

                    // Always the last entry, whichever optional entries were added above.
                    mMenuItem = menu.addItemText(activity.getString(R.string.clear_autosaves));
                    mMenuItem.iconRes = R.drawable.ic_wipe;
                    mMenuItem.action = new OpenProjectTask(activity, 6);
                    if (showHelp) mMenuItem.helpText =  activity.getString(R.string.open_menu_clear_autosaves_help);

                    menu.show();

                }
                catch (Exception e) {
                    // Any exception while building the menu is logged, and no menu appears.
                    Logger.error(e);
                }

                return;
            }

        }
    }
}
