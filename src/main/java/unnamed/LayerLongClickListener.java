/*
 * Long-press handlers for main-menu buttons, selected by caseId. Codes 0, 1 and 2 each build a
 * popup menu for save, open and export, anchored at the pressed view's centre relative to the
 * editor view. Each popup gets a help line and per-item help text only when help is enabled. Every
 * item stores a runnable built with its own code, and that runnable runs later, when the user
 * picks the item. Any other code closes the menu and asks a yes/no question in a StyledDialog.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;

public final class LayerLongClickListener implements View.OnLongClickListener {
    public final int caseId;
    /**
     * Supplies the activity for strings, the drawing state for the anchor view and selection
     * check, and the owner passed to each ExportRunnable.
     */
    public final MainMenuDialog menuDialog;

    public LayerLongClickListener(MainMenuDialog menuDialog, int c) { this.caseId = c; this.menuDialog = menuDialog; }

    @Override
	public final boolean onLongClick(View view) {
        switch (caseId) {
            case 0: {
                Context activity = menuDialog.activity;

                Logger.log("LONG_CLICK: SAVE");
                // Help is read once per long press, so changing the setting takes effect on the
                // next press.
                boolean showHelp = AppSettings.isHelpEnabled();

                // The offset is half the pressed view's size. For example, a 120 by 48 view
                // anchors the popup 60, 24 from its corner.
                PopupMenuBuilder ddm = PopupMenuBuilder.relativeTo(view, menuDialog.state.view,
                    view.getWidth() / 2, view.getHeight() / 2);
                ddm.setTitle(R.string.menuSave);
                ddm.iconRes = R.drawable.menu_save;

                // The help text entry is added before any action item.
                if (showHelp)
                    ddm.addItemText(activity.getString(R.string.save_help)).iconRes = R.drawable.ic_help;

                MenuItemBuilder saveAsCopy = ddm.addItem(R.string.save_as_copy);
                // Export code 7 is the save-as-copy action. The numbers here must match
                // ExportRunnable's own switch.
                saveAsCopy.action = new ExportRunnable(menuDialog, 7);
                saveAsCopy.iconRes = R.drawable.menu_save;
                if (showHelp)
                    saveAsCopy.helpText = activity.getString(R.string.save_as_copy_help);

                ddm.show();
                return true;
        } case 1: {
                MainActivity activity = menuDialog.activity;

                Logger.log("LONG_CLICK: OPEN");
                boolean showHelp = AppSettings.isHelpEnabled();

                PopupMenuBuilder ddm = PopupMenuBuilder.relativeTo(view, menuDialog.state.view,
                    view.getWidth() / 2, view.getHeight() / 2);
                ddm.setTitle(R.string.menuOpenProject);
                ddm.iconRes = R.drawable.menu_save;

                if (showHelp)
                    ddm.addItemText(activity.getString(R.string.open_help)).iconRes = R.drawable.ic_help;

                MenuItemBuilder open = ddm.addItem(R.string.open_from_gallery);
                // ActivityTask code 2 opens a picture from the gallery; this menu's only action
                // uses it.
                open.action = new ActivityTask(activity, 2);
                open.iconRes = R.drawable.ic_gallery_256;
                if (showHelp)
                    open.helpText = activity.getString(R.string.open_from_gallery_help);

                ddm.show();
                return true;
        } case 2: {
                Context activity = menuDialog.activity;

                Logger.log("LONG_CLICK: Export");
                boolean showHelp = AppSettings.isHelpEnabled();

                DrawCore state = menuDialog.state;
                PopupMenuBuilder ddm = PopupMenuBuilder.relativeTo(view, state.view,
                    view.getWidth() / 2, view.getHeight() / 2);
                ddm.setTitle(R.string.export);
                ddm.iconRes = R.drawable.menu_save;

                if (showHelp)
                    ddm.addItemText(activity.getString(R.string.export_help)).iconRes = R.drawable.ic_help;

                // Fragment export is offered only while a selection exists, so the item list
                // changes with the selection state.
                if(state.bitmapLayer.selection != null) {
                    MenuItemBuilder selectionExport = ddm.addItem(R.string.exportSelectedFragmentToGallery);
                    selectionExport.action = new ExportRunnable(menuDialog, 0);
                    selectionExport.iconRes = R.drawable.menu_selection;
                    if(showHelp)
                        selectionExport.helpText = activity.getString(R.string.exportSelectedFragmentToGallery_help);
                }

                // Формат
                MenuItemBuilder asJpg = ddm.addItemText(activity.getString(R.string.export_as_jpeg));
                // Codes 1 to 6 follow the menu order: JPEG, PDF, crop with background, crop
                // without background, fixed-size fragment, pixel art.
                asJpg.action = new ExportRunnable(menuDialog, 1);
                asJpg.iconRes = R.drawable.ic_export;
                if(showHelp)
                    asJpg.helpText = activity.getString(R.string.export_as_jpeg_help);

                // The PDF item appears only on API 19 (KitKat) and later. On older devices, code 2
                // is never offered from this menu.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    MenuItemBuilder asPdf = ddm.addItemText(activity.getString(R.string.export_as_pdf));
                    asPdf.action = new ExportRunnable(menuDialog, 2);
                    asPdf.iconRes = R.drawable.ic_export;
                    if(showHelp)
                        asPdf.helpText = activity.getString(R.string.export_as_pdf_help);
                }

                // Обрезка
                MenuItemBuilder cropWithBackground = ddm.addItemText(activity.getString(R.string.export_fragment_to_gallery));
                cropWithBackground.action = new ExportRunnable(menuDialog, 3);
                cropWithBackground.iconRes = R.drawable.ic_crop;
                if(showHelp)
                    cropWithBackground.helpText = activity.getString(R.string.export_fragment_to_gallery_help);

                MenuItemBuilder cropWithoutBackground = ddm.addItemText(activity.getString(R.string.export_fragment_with_no_background_to_gallery));
                cropWithoutBackground.action = new ExportRunnable(menuDialog, 4);
                cropWithoutBackground.iconRes = R.drawable.ic_crop_with_no_background;
                if(showHelp)
                    cropWithoutBackground.helpText = activity.getString(R.string.export_fragment_with_no_background_to_gallery_help);

                // Fixed-size fragment export uses code 5.
                MenuItemBuilder cropEx = ddm.addItemText(activity.getString(R.string.save_save_fragment_with_fixed_size));
                cropEx.action = new ExportRunnable(menuDialog, 5);
                cropEx.iconRes = R.drawable.ic_resize;
                if(showHelp)
                    cropEx.helpText = activity.getString(R.string.save_save_fragment_with_fixed_size_help);

                // Pixel-art export uses code 6, which is the last export code added in this menu.
                MenuItemBuilder pixelArt = ddm.addItemText(activity.getString(R.string.export_as_pixel_art));
                pixelArt.action = new ExportRunnable(menuDialog, 6);
                pixelArt.iconRes = R.drawable.ic_pixel_art;
                if(showHelp)
                    pixelArt.helpText = activity.getString(R.string.export_as_pixel_art_help);

                ddm.show();
                return true;
        } default: {
                MainMenuDialog a2 = menuDialog;

                // The menu is closed before the dialog is shown.
                a2.close();
                // Code 3 is the handler run by the dialog's positive button.
                DialogActionListener2 dal = new DialogActionListener2(a2,3);
                Context activity = a2.activity;
                StyledDialog dlg = new StyledDialog(activity);
                dlg.setIcon(R.drawable.ic_graduate);
                dlg.setTitle(activity.getString(R.string.FunnyCenterQuestionHeader));
                dlg.setMessage(activity.getString(R.string.FunnyCenterQuestionMessage));

                dlg.setPositiveButton(activity.getString(R.string.FunnyCenterQuestionOK), R.drawable.ic_graduate,
                    dal);
                // Alpha 60 of 255 gives the confirm button a faint green tint.
                dlg.setPositiveButtonColor(Color.argb(60, 100, 255, 100));
                dlg.setNegativeButton(activity.getString(R.string.FunnyCenterQuestionCancel), R.drawable.ic_cancel,null);

                dlg.show();
                // Returning true consumes the long press, so the view's ordinary click handler
                // does not also run on release.
                return true;
            	}
            }
        }
    }
