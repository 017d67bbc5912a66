/*
 * Builds and shows a long-press popup menu for one of two lists, chosen by kind: 0 is the layer
 * list of a LayerMenuPopup, and every other value is the project list of a ProjectListFragment.
 * target and extra are cast to the types that branch expects, so a mismatched pair throws
 * ClassCastException at long-press time. Each branch adds entries through PopupMenuBuilder and
 * gives each MenuItemBuilder an icon and a deferred action task. The project menu also attaches
 * help text when help is enabled. An item whose condition fails (file type, action count, API
 * level, layer position) is left out.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

public final class ItemMenuLongClickListener implements AdapterView.OnItemLongClickListener {
    /**
     * 0 selects the layer menu; any other value falls to the default branch and builds the project
     * menu.
     */
    public final int kind;
    public final Object target;
    public final Object extra;

    public ItemMenuLongClickListener(final Object target, final Object extra, final int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final boolean onItemLongClick(final AdapterView adapterView, final View view, final int index, final long id) {
        final int kind = this.kind;
        final Object extra = this.extra;
        final Object target = this.target;
        switch (kind) {
        default: {
            final ProjectListFragment projectListFragment = (ProjectListFragment) target;
            final ProjectListAdapter projectListAdapter = (ProjectListAdapter) extra;
            final OpenProjectActivity hostActivity = projectListFragment.hostActivity;
            try {
                // With the gallery shown, the first two rows are not projects: long-pressing them
                // opens nothing but still consumes the click. Example: galleryEnabled with index 3
                // maps to projects.get(1); without the gallery, index 3 maps to projects.get(3).
                if (!projectListFragment.galleryEnabled || index >= 2) {
                    final ProjectVersions projectVersions = projectListFragment.projects.get(index - (projectListFragment.galleryEnabled ? 2 : 0));
                    // Looks up the row's child with id 6688 and hands it to the old-versions task;
                    // findViewById returns null when no such child exists.
                    final LinearLayout linearLayout = (LinearLayout) view.findViewById(6688);
                    // Anchors the popup at the centre of the pressed row.
                    final PopupMenuBuilder popupMenuBuilder = new PopupMenuBuilder(view.getWidth() / 2, view.getHeight() / 2, view);
                    popupMenuBuilder.title = projectVersions.getNewestVersion().getName2();
                    popupMenuBuilder.iconRes = R.drawable.ic_images;
                    // Read once, so every item in this menu agrees on whether help text is
                    // attached.
                    final boolean showHints = AppSettings.isHelpEnabled();
                    // Labelled block: the break skips only the old-versions item. That item is
                    // added when the project has more than one version and either the list is
                    // still loading or grid view is off. A missing prefs object counts as grid
                    // view on.
                    showOldVersions: {
                        if (projectVersions.versions.size() > 1) {
                            if (!projectListFragment.isLoading) {
                                final SharedPreferences prefs = AppSettings.prefs;
                                boolean gridViewEnabled;
                                if (prefs == null) {
                                    Logger.log("isOpenWindowGridViewEnabled: prefs is NULL, can't load. Initialize Data first.");
                                    gridViewEnabled = true;
                                } else {
                                    gridViewEnabled = prefs.getBoolean("OpenWindowGridViewEnabled", true);
                                }
                                // in grid view the option is offered only while loading
                                if (gridViewEnabled) {
                                    break showOldVersions;
                                }
                            }
                            final MenuItemBuilder addItemText = popupMenuBuilder.addItemText(projectListFragment.hostActivity.getString(R.string.show_old_versions));
                            addItemText.iconRes = R.drawable.ic_visible;
                            addItemText.action = new BackgroundTask2(projectListAdapter, linearLayout, projectVersions, 8);
                            if (showHints) {
                                addItemText.helpText = hostActivity.getString(R.string.project_menu_show_old_versions_help);
                            }
                        }
                    }
                    // Renaming is offered only while the gallery is enabled.
                    if (projectListFragment.galleryEnabled) {
                        final MenuItemBuilder menuItemBuilder = popupMenuBuilder.addItem(R.string.rename);
                        menuItemBuilder.iconRes = R.drawable.ic_edit;
                        menuItemBuilder.action = new ProjectMenuTask(projectListAdapter, view, projectVersions, 0);
                        if (showHints) {
                            menuItemBuilder.helpText = hostActivity.getString(R.string.project_menu_rename_help);
                        }
                    }
                    // Duplicate appears only when the newest version's absolute path contains the
                    // projects directory path or the images directory path; contains is a
                    // substring test, not a prefix test.
                    if (projectVersions.getNewestVersion().file.getAbsolutePath().contains(Project.getProjectsDir(hostActivity).getAbsolutePath()) || projectVersions.getNewestVersion().file.getAbsolutePath().contains(AppSettings.getImagesDir(hostActivity).getAbsolutePath())) {
                        final MenuItemBuilder menuItemBuilder2 = popupMenuBuilder.addItem(R.string.duplicate);
                        menuItemBuilder2.iconRes = R.drawable.ic_copy;
                        menuItemBuilder2.action = new ProjectMenuTask(projectListAdapter, view, projectVersions, 1);
                        if (showHints) {
                            menuItemBuilder2.helpText = hostActivity.getString(R.string.project_menu_duplicate_help);
                        }
                    }
                    // Clearing history needs a .zip project (matched case-insensitively) whose
                    // current page has at least one recorded action.
                    if (projectVersions.getNewestVersion().file.getName().toLowerCase().endsWith(".zip") && projectVersions.getNewestVersion().getCurrentPage().actions.size() > 0) {
                        final MenuItemBuilder addItemText2 = popupMenuBuilder.addItemText(hostActivity.getString(R.string.clear_project_history) + "...");
                        addItemText2.iconRes = R.drawable.ic_wipe;
                        addItemText2.action = new ProjectMenuTask(projectListAdapter, view, projectVersions, 2);
                        if (showHints) {
                            addItemText2.helpText = hostActivity.getString(R.string.project_menu_clear_history_help);
                        }
                    }
                    // Speedpaint needs more than 10 actions on the current page and API 21 or
                    // later; exactly 10 actions is not enough.
                    if (projectVersions.getNewestVersion().file.getName().toLowerCase().endsWith(".zip") && projectVersions.getNewestVersion().getCurrentPage().actions.size() > 10 && Build.VERSION.SDK_INT >= 21) {
                        final MenuItemBuilder addItemText3 = popupMenuBuilder.addItemText(hostActivity.getString(R.string.create_speedpaint));
                        addItemText3.iconRes = R.drawable.ic_fastforward;
                        // Unlike the other project items, the speedpaint task receives the
                        // fragment and activity rather than the adapter and row.
                        addItemText3.action = new BackgroundTask2(projectListFragment, hostActivity, projectVersions, 9);
                        if (showHints) {
                            addItemText3.helpText = hostActivity.getString(R.string.project_menu_create_speedpaint_help);
                        }
                    }
                    // Export is limited to .zip projects, and the ORA export nested inside also
                    // needs API 19.
                    if (projectVersions.getNewestVersion().file.getName().toLowerCase().endsWith(".zip")) {
                        final MenuItemBuilder menuItemBuilder3 = popupMenuBuilder.addItem(R.string.export);
                        menuItemBuilder3.iconRes = R.drawable.ic_export;
                        menuItemBuilder3.action = new DetailsRunnable(projectListFragment, hostActivity, projectVersions, 0);
                        if (showHints) {
                            menuItemBuilder3.helpText = hostActivity.getString(R.string.project_menu_export_zip_help);
                        }
                        if (Build.VERSION.SDK_INT >= 19) {
                            final MenuItemBuilder menuItemBuilder4 = popupMenuBuilder.addItem(R.string.export_as_ora);
                            menuItemBuilder4.iconRes = R.drawable.ic_export;
                            menuItemBuilder4.action = new DetailsRunnable(projectListFragment, hostActivity, projectVersions, 1);
                            if (showHints) {
                                menuItemBuilder4.helpText = hostActivity.getString(R.string.export_as_ora_help);
                            }
                        }
                    }
                    // Delete and Details are added without conditions, so every menu that gets
                    // this far has at least these two entries.
                    final MenuItemBuilder menuItemBuilder5 = popupMenuBuilder.addItem(R.string.delete);
                    menuItemBuilder5.iconRes = R.drawable.ic_delete_red;
                    menuItemBuilder5.action = new ProjectMenuTask(projectListAdapter, view, projectVersions, 3);
                    if (showHints) {
                        menuItemBuilder5.helpText = hostActivity.getString(R.string.project_menu_delete_project_help);
                    }
                    final MenuItemBuilder menuItemBuilder6 = popupMenuBuilder.addItem(R.string.details);
                    menuItemBuilder6.iconRes = R.drawable.menu_about;
                    menuItemBuilder6.action = new DetailsRunnable(projectListFragment, hostActivity, projectVersions, 2);
                    if (showHints) {
                        menuItemBuilder6.helpText = hostActivity.getString(R.string.project_menu_details_help);
                    }
                    popupMenuBuilder.show();
                }
            }
            catch (Exception ex) {
                // Any failure while building the menu is logged, and the click still counts as
                // handled.
                Logger.error(ex);
            }
            return true;
        }

        case 0: {
            final LayerMenuPopup layerMenuPopup = (LayerMenuPopup) target;
            final Page page = (Page) extra;
            // Only rows below the layer count are layers; a long press on any row past them
            // returns false, so the list treats the click as unhandled. This count comes from the
            // adapter's own page, not from extra.
            if (index < ((LayerListAdapter) layerMenuPopup.items).page.getLayerCount()) {
                final Layer layerAt = ((LayerListAdapter) layerMenuPopup.items).getLayerAt(index);
                try {
                    // Anchored at a fixed offset of 160dp by 20dp inside the pressed row rather
                    // than at its centre.
                    final PopupMenuBuilder popupMenuBuilder2 = new PopupMenuBuilder(Utils.dp(160), Utils.dp(20), view);
                    popupMenuBuilder2.iconRes = R.drawable.ic_layers;
                    popupMenuBuilder2.title = layerAt.getName();
                    // Move up and move down are offered only below API 11; the top visible layer
                    // gets no move up, and the bottom visible layer gets no move down.
                    if (Build.VERSION.SDK_INT < 11) {
                        if (!layerAt.isTopVisible()) {
                            final MenuItemBuilder addItem = popupMenuBuilder2.addItem(R.string.move_up);
                            addItem.action = new ActionTask(layerMenuPopup, layerAt, 0);
                            addItem.iconRes = R.drawable.ic_up;
                        }
                        if (!layerAt.isBottomVisible()) {
                            final MenuItemBuilder addItem2 = popupMenuBuilder2.addItem(R.string.move_down);
                            addItem2.action = new ActionTask(layerMenuPopup, layerAt, 2);
                            addItem2.iconRes = R.drawable.ic_down;
                        }
                    }
                    final MenuItemBuilder addItem3 = popupMenuBuilder2.addItem(R.string.select_entire_layer);
                    addItem3.action = new LayerActionTask(layerMenuPopup, page, layerAt, 2);
                    addItem3.iconRes = R.drawable.menu_selection;
                    final MenuItemBuilder addItem4 = popupMenuBuilder2.addItem(R.string.mirror_horizontal);
                    addItem4.iconRes = R.drawable.ic_mirror;
                    addItem4.action = new LayerActionTask(layerMenuPopup, page, layerAt, 3);
                    final MenuItemBuilder addItem5 = popupMenuBuilder2.addItem(R.string.mirror_vertical);
                    addItem5.iconRes = R.drawable.ic_mirror_vertical;
                    addItem5.action = new LayerActionTask(layerMenuPopup, page, layerAt, 4);
                    final MenuItemBuilder addItem6 = popupMenuBuilder2.addItem(R.string.copy_to_clipboard);
                    addItem6.action = new ActionTask(layerMenuPopup, layerAt, 3);
                    addItem6.iconRes = R.drawable.ic_copy;
                    final MenuItemBuilder addItem7 = popupMenuBuilder2.addItem(R.string.menuExportToGallery);
                    addItem7.action = new ActionTask(layerMenuPopup, layerAt, 4);
                    addItem7.iconRes = R.drawable.ic_export;
                    final MenuItemBuilder addItem8 = popupMenuBuilder2.addItem(R.string.rename);
                    addItem8.action = new ActionTask(layerMenuPopup, layerAt, 5);
                    addItem8.iconRes = R.drawable.ic_edit;
                    // Merge down needs a layer beneath, so it is hidden for the bottom visible
                    // layer, the same test that hides move down.
                    if (!layerAt.isBottomVisible()) {
                        final MenuItemBuilder addItem9 = popupMenuBuilder2.addItem(R.string.mergeDown);
                        // Merge down, change hue and inverse pass the layer before the page, while
                        // the other LayerActionTask items pass the page first; keep each call's
                        // argument order with its kind number.
                        addItem9.action = new LayerActionTask(layerMenuPopup, layerAt, page, 5);
                        addItem9.iconRes = R.drawable.ic_merge_down;
                    }
                    final MenuItemBuilder addItem10 = popupMenuBuilder2.addItem(R.string.duplicate);
                    addItem10.action = new LayerActionTask(layerMenuPopup, page, layerAt, 6);
                    addItem10.iconRes = R.drawable.ic_duplicate;
                    final MenuItemBuilder addItem11 = popupMenuBuilder2.addItem(R.string.change_hue);
                    addItem11.action = new LayerActionTask(layerMenuPopup, layerAt, page, 0);
                    addItem11.iconRes = R.drawable.settings_palette;
                    final MenuItemBuilder addItem12 = popupMenuBuilder2.addItem(R.string.inverse);
                    addItem12.action = new LayerActionTask(layerMenuPopup, layerAt, page, 1);
                    addItem12.iconRes = R.drawable.ic_black_and_white;
                    // Delete is hidden when the page has a single layer, so the last layer cannot
                    // be deleted from this menu; this count is taken from extra.
                    if (page.getLayerCount() > 1) {
                        final MenuItemBuilder addItem13 = popupMenuBuilder2.addItem(R.string.delete);
                        addItem13.action = new ActionTask(layerMenuPopup, layerAt, 1);
                        addItem13.iconRes = R.drawable.ic_delete_red;
                    }
                    popupMenuBuilder2.show();
                    return true;
                }
                catch (Exception ex2) {
                    Logger.error(ex2);
                    return true;
                }
            }
            return false;
        }
        }
    }
}
