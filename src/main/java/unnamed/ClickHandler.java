/*
 * Routes click events for many unrelated screens through one listener. The constructor fixes a
 * mode, and onClick casts target and arg to the types that mode expects, then performs that mode's
 * action. Any mode outside 0 to 12 falls to the default branch, which handles brush tip selection
 * in a tool popup. The casts are not checked until a click arrives, so a handler built with the
 * wrong target or arg type fails with ClassCastException only when tapped. Several branches catch
 * and log failures from their own work instead of letting them leave onClick.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.AboutActivity;
import com.zalverio.FP_sDraw.screens.OtherSettingsActivity;
import com.zalverio.FP_sDraw.screens.TestActivity;

import java.util.ArrayList;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Selects the branch taken in onClick and never changes after construction.
     */
    public final int mode;
    /**
     * Receiver of the action; the type it must have, and the type arg must have, both depend on
     * mode.
     */
    public final Object target;
    public final Object arg;

    public ClickHandler(Object target, Object arg, int mode) {
        this.mode = mode;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                AboutActivity activity = (AboutActivity) target;
                View imageView = (ImageView) arg;
                // Fifth tap swaps the logo for the pixel cat
                if (++activity.menuState == 5) {
                    // The counter is kept on the activity, and the check is for exactly 5, so
                    // later taps (6, 7 and so on) keep incrementing it without swapping again.
                    PixelImageView pixelView = new PixelImageView(activity);
                    pixelView.setImageResource(R.drawable.ic_pixel_cat);
                    pixelView.setOnLongClickListener(new LongClickHandler3(activity, 0));
                    ViewGroup parent = (ViewGroup) imageView.getParent();
                    // The pixel view goes into the same slot with the old view's layout params, so
                    // it keeps its position and size; indexOfChild must run before removeView,
                    // because it returns -1 for a view that is no longer a child.
                    int index = parent.indexOfChild(imageView);
                    parent.removeView(imageView);
                    parent.addView(pixelView, index, imageView.getLayoutParams());
                }
                return;

            case 1: {
                LayerMenuPopup popup = (LayerMenuPopup) target;
                Page page = (Page) arg;
                DrawCore editor = popup.core;
                Throwable error;
                try {
                    ArrayList layers = page.layers;
                    // Memory is checked for the existing layers plus the one about to be created,
                    // before it is allocated; on failure only a message is shown and the page is
                    // unchanged.
                    if (!page.fitsInMemory(page.getWidth(), page.getHeight(), layers.size() + 1)) {
                        Logger.showMessage(editor.activity, editor.activity.getString(R.string.layer_exceeds_ram_budget));
                        return;
                    } else {
                        Layer layer = new Layer(editor.project.getCurrentPage());
                        // Inserting at active index + 1 places the new layer directly after the
                        // active one; for example, with active index 2 it goes in at 3 and the old
                        // layer 3 shifts to 4, and the new layer then becomes active.
                        layers.add(page.getActiveLayerIndex() + 1, layer);
                        page.registerLayerAdded(layer.getLayerId());
                        page.setActiveLayer(layer);
                        editor.refreshUi();
                        ((LayerListAdapter) popup.items).notifyDataSetChanged();
                        // The warning fires only after the layer has been added, once the count
                        // exceeds 30, so it informs the user but does not block the add.
                        if (page.getLayerCount() > 30) {
                            Logger.showMessage(editor.activity, editor.activity.getString(R.string.many_layers_can_highly_affect_performance));
                            return;
                        }
                    }
                    return;
                } catch (Exception e) {
                    error = e;
                } catch (OutOfMemoryError e) {
                    error = e;
                }
                Logger.error(error);
                return;
            }

            case 2:
                LayerListAdapter adapter = (LayerListAdapter) target;
                Layer layer = (Layer) arg;
                LayerMenuPopup menu = adapter.popup;
                try {
                    // Flipping visible does not redraw anything by itself; the editor refresh and
                    // the list notification make the change show on the canvas and in the row.
                    layer.visible = !layer.visible;
                    menu.core.refreshUi();
                    ((LayerListAdapter) menu.items).notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.error(e);
                }
                return;

            case 3:
                // Calls arg's listener with which = -1, the value Android uses for
                // DialogInterface.BUTTON_POSITIVE, and only then cancels the dialog, so the
                // listener runs while the dialog is still showing.
                StyledDialog dialog = (StyledDialog) target;
                ((DialogClickListener2) arg).onClick(dialog, -1);
                dialog.dialog.cancel();
                return;

            case 4:
                View colorView = (SplitColorView) target;
                ColorPickerDialog picker = (ColorPickerDialog) arg;
                Logger.log("Reset to OLD color");
                // Restores the colour saved as initialColor into whichever picker is active, then
                // updates the hex text and redraws the split view so they show the restored value.
                picker.activePicker.setValue(picker.initialColor);
                picker.updateHexField();
                colorView.invalidate();
                return;

            case 5:
                PopupMenuBuilder popupMenu = (PopupMenuBuilder) target;
                Runnable action = ((MenuItemBuilder) arg).action;
                // The item's action runs before the popup closes; an item with no action just
                // dismisses the popup.
                if (action != null) {
                    action.run();
                }
                PopupWindow menuWindow = popupMenu.popupWindow;
                if (menuWindow != null) {
                    menuWindow.dismiss();
                }
                return;

            case 6:
                Document2 document = (Document2) target;
                BitmapTaskHost host = (BitmapTaskHost) arg;
                // host leaves the document's item list, and the document refresh and editor
                // invalidation then redraw without it.
                document.items.remove(host);
                document.refresh();
                document.editor.invalidateView();
                return;

            // Opens whatever getNewestVersion returns for the tapped project's version set.
            case 7:
                ((ProjectListFragment) target).openProject(((ProjectVersions) arg).getNewestVersion());
                return;

            case 8:
                ((ProjectListAdapter) target).host.openProject((Project) arg);
                return;

            case 9:
                OtherSettingsActivity settings = (OtherSettingsActivity) target;
                EditText countField = (EditText) arg;
                try {
                    // The parsed value is clamped to 0–1000 and saved, and the field is then
                    // rewritten from the stored setting, so typing 5000 shows 1000 after saving;
                    // empty or non-numeric text throws NumberFormatException, which reaches the
                    // catch and shows the error toast instead.
                    AppSettings.setAutosaveCount(Utils.clamp(Integer.parseInt(countField.getText().toString()), 0, 1000));
                    countField.setText(String.valueOf(AppSettings.getAutosaveCount()));
                    Toast.makeText(settings.activity, R.string.saved, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Logger.error(e);
                    Toast.makeText(settings.activity, Utils.formatText(settings.getString(R.string.error)), Toast.LENGTH_SHORT).show();
                }
                return;

            case 10:
                TestActivity activity3 = (TestActivity) target;
                RippleLayout button = (RippleLayout) arg;
                Thread thread = TestActivity.testThread;
                // The current flag is read and its negation saved, then the setting is read back
                // to pick the button label, so the label reflects what was actually stored.
                boolean forcePaid = !(Boolean) AppSettings.get(AppSettings.forcePaidKey());
                AppSettings.save(forcePaid, AppSettings.forcePaidKey(), true);
                String str2;
                if (((Boolean) AppSettings.get(AppSettings.forcePaidKey())).booleanValue()) {
                    str2 = "Вимкнути ForcePaid";
                } else {
                    str2 = "Увімкнути ForcePaid";
                }
                button.setText(str2);
                activity3.appendLog("ForcePaid = " + forcePaid);
                return;

            case 11:
                EditText input = (EditText) target;
                input.setText((String) arg);
                // Places the caret after the inserted text; for example, a 5-character string
                // leaves the selection at 5.
                input.setSelection(input.length());
                return;

            case 12:
                TextTool tool = (TextTool) target;
                FontVariant variant = (FontVariant) arg;
                try {
                    // If createTypeface throws, the catch skips the path save and the dialog
                    // close, so a font that fails to load leaves the previous typeface and setting
                    // in place.
                    tool.typeface = variant.createTypeface();
                    AppSettings.setFontPath(variant.file.getAbsolutePath());
                    Dialog dialog2 = tool.fontDialog;
                    if (dialog2 != null) {
                        dialog2.cancel();
                    }
                    tool.context.invalidateView();
                } catch (Exception e) {
                    Logger.error(e);
                }
                return;

            default:
                BrushTip preset = (BrushTip) arg;
                ToolPopup popup = (ToolPopup) target;
                ArrayList holders = popup.itemHolders;
                ItemModel model = popup.dataProvider;

                // Tapping the tip whose id matches the model's subtitle while the model is ready
                // takes this branch: the popup closes if expanded, then bindItem runs; any other
                // tip goes through canHandle instead.
                if (model.isReady() && preset.id.equals(model.getSubtitle())) {
                    if (model.isExpanded()) {
                        PopupWindow popupWindow = popup.popupWindow;
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                    }
                    model.bindItem(preset, popup);
                } else if (model.canHandle(preset)) {
                    View scrollView = popup.scrollView;
                    if (scrollView != null) {
                        scrollView.invalidate();
                    }
                    // selectedId is read after canHandle has run, so the highlight below follows
                    // whatever subtitle the model reports at that point.
                    String selectedId = model.getSubtitle();
                    for (int i = 0; i < holders.size(); i++) {
                        LayoutSlot holder = (LayoutSlot) holders.get(i);
                        BrushTip tip = holder.callback;
                        RegulatorView regulator = holder.style;
                        FrameLayout container = holder.container;
                        boolean selected = tip.id.equals(selectedId);
                        ToolPopup.applyRoundBackground(container, selected);
                        // Only the selected slot gets the settings icon, and only while the model
                        // is ready; other slots get 0. The hint colour is 2 for the selected slot
                        // and 1 for the rest.
                        int iconRes = 0;
                        if (model.isReady() && selected) {
                            iconRes = R.drawable.menu_settings;
                        }
                        regulator.setToolResId(iconRes);
                        int hintColor = 1;
                        if (selected) {
                            hintColor = 2;
                        }
                        regulator.setHintColor(hintColor);
                    }

                    model.clearSelection();

                    DrawCore editor2 = popup.editor;
                    if (editor2 != null) {
                        editor2.refreshUi();
                    }
                    if (model.isExpanded()) {
                        PopupWindow popupWindow2 = popup.popupWindow;
                        if (popupWindow2 != null) {
                            popupWindow2.dismiss();
                        }
                    }
                }
                return;
        }
    }
}
