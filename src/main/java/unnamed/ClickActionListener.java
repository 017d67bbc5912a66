/*
 * A click listener whose behaviour depends on kind, with three untyped targets that each case
 * casts to what it needs. Kind 0 opens a color picker, and kind 1 saves the on-screen tool list.
 * Kind 2 applies a text color preview, and kind 3 switches a brush dialog between pixel and normal
 * mode. Kind 4 saves a named brush preset, and any other kind toggles one boolean brush option.
 * The caller must pass targets whose types match the cases for that kind, otherwise onClick throws
 * ClassCastException.
 */
package unnamed;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;

public final class ClickActionListener implements View.OnClickListener {

    public final int kind;
    public final Object target1;
    public final Object target2;
    public final Object target3;

    /**
     * Fixes kind to 2. The listener goes into target3 and the preview into target2, which is the
     * reverse of the parameter order, and case 2 reads them back the same way.
     */
    public ClickActionListener(TextTool tool, ViewEventListener listener, RippleLayout colorPreview) {
        kind = 2;
        this.target1 = tool;
        this.target3 = listener;
        this.target2 = colorPreview;
    }


    public ClickActionListener(Object target1, Object target2, KeyEvent.Callback target3, int kind) {
        this.kind = kind;
        this.target1 = target1;
        this.target2 = target2;
        this.target3 = target3;
    }

    @Override
    public final void onClick(final View v) {
        // A switch matches by value, not by position, so the default branch, although written
        // before cases 4 and 3, only handles kinds other than 0 through 4.
        switch (kind) {
            // Kind 0 opens a color picker seeded with the background color setting.
            case 0:
                LayerMenuPopup callback = (LayerMenuPopup) target1;
                RippleLayout layout = (RippleLayout) target2;
                RangeSlider slider = (RangeSlider) target3;
                ColorPickerDialog dialog =
                        new ColorPickerDialog(callback.core.activity, new ColorPickerListener(callback, v, layout, slider),
                                Utils.toOpaque(AppSettings.getBackgroundColor()));
                dialog.show();
                break;
            case 1:
                final Document2 document = (Document2) target1;
                ArrayList<CheckableRowView> buttons = (ArrayList<CheckableRowView>) target2;
                final Dialog dialog1 = (Dialog) target3;
                DrawCore editor = document.editor;
                // Only rows that are checked and tagged with a Tool contribute a name. Untagged or
                // unchecked rows are skipped.
                ArrayList<String> menu = new ArrayList();
                for (CheckableRowView button : buttons) {
                    if (button.getChecked() &&
                            button.getTag() != null && (button.getTag() instanceof Tool)) {
                        menu.add(((Tool) button.getTag()).getName());
                    }
                }
                // With fewer than two tools selected, for example one checked row, a toast is
                // shown and the dialog stays open. Otherwise the list is saved, the dialog is
                // closed and the document is refreshed.
                if (menu.size() < 2) {
                    Logger.showToast(editor.activity, editor.activity.getString(R.string.onscreen_instrument_list_error_select_minimum_two));
                } else {
                    AppSettings.saveInstrumentList(menu);
                    dialog1.cancel();
                    document.refresh();
                }
                break;
            case 2:
                TextTool tool = (TextTool) target1;
                ViewEventListener callback1 = (ViewEventListener) target3;
                RippleLayout preview = (RippleLayout) target2;
                // The preview view is passed to the listener, then the text tool's context is
                // redrawn and its color popup is dismissed.
                callback1.onViewEvent(0, -1, preview);
                tool.context.invalidateView();
                tool.colorPopup.dismiss();
                break;
            default:
                IntSetter2 setter1 = (IntSetter2) target2;
                CheckableRowView button2 = (CheckableRowView) target3;
                // getChecked is read inside the click handler, so it reflects the row's state when
                // this listener runs.
                boolean checked = button2.getChecked();
                final BrushSettingsDialog dialog3 = (BrushSettingsDialog) target1;
                IntSetter2 setter2 = setter1;
                // The setter's kind picks the flag: 16 is antialiasing, 21 is stabilization, 23 is
                // lag compensation, 24 and 25 are their pixel-mode versions, and any other value
                // is pixel-mode lag compensation. Kinds 21 and 25 also refresh which dynamic
                // controls are visible.
                switch (setter2.kind) {
                    case 16:
                        BrushSettingsDialog dialog4 = setter2.target;
                        dialog4.brushConfig.antialiasing = checked;
                        break;
                    case 21:
                        BrushSettingsDialog dialog5 = setter2.target;
                        dialog5.brushConfig.stabilization = checked;
                        dialog5.updateDynamicVisibility();
                        break;
                    case 23:
                        BrushSettingsDialog dialog7 = setter2.target;
                        dialog7.brushConfig.stabilizationLagCompensation = checked;
                        break;
                    case 24:
                        BrushSettingsDialog dialog8 = setter2.target;
                        dialog8.brushConfig.antialiasingPixelMode = checked;
                        break;
                    case 25:
                        BrushSettingsDialog dialog9 = setter2.target;
                        dialog9.brushConfig.stabilizationPixelMode = checked;
                        dialog9.updateDynamicVisibility();
                        break;
                    default:
                        BrushSettingsDialog dialog10 = setter2.target;
                        dialog10.brushConfig.stabilizationLagCompensationPixelMode = checked;
                        break;
                }
                dialog3.refreshPreview();
                break;
            case 4:
                BrushSettingsDialog dialog11 = (BrushSettingsDialog) target1;
                final EditText edit = (EditText) target2;
                final Dialog dialog12 = (Dialog) target3;
                // The dialog's brushConfig is edited in place before its copy() is saved.
                BrushTip presetClone = dialog11.brushConfig;
                try {
                    presetClone.name = edit.getText().toString();
                    presetClone.name = presetClone.name.trim();
                    // A name that is empty after trimming, such as three spaces, falls back to the
                    // preset id.
                    if (presetClone.name.length() == 0)
                        presetClone.name = presetClone.id;
                    // A preset with shape 4 is saved as shape 1 with an empty texture id.
                    if (presetClone.shape == 4) {
                        presetClone.shape = 1;
                        presetClone.textureId = "";
                    }
                    AppSettings.saveTip(presetClone.copy());
                    dialog11.brushProvider.reset();
                    if (dialog11.project != null)
                        dialog11.project.refreshUi();
                    dialog12.cancel();
                } catch (Throwable error) {
                    Logger.error(error);
                    Logger.showToast(dialog11.context, error.getMessage());
                }
                break;
            case 3:
                BrushSettingsDialog dialog13 = (BrushSettingsDialog) target1;
                RippleLayout davne = (RippleLayout) target2, p_bo = (RippleLayout) target3;
                // Pixel mode is on only when the clicked view is target2. That view gets the
                // accent fill and target3 gets the divider color, so the clicked option is the one
                // highlighted.
                boolean v_to = v == davne;
                Utils.performHaptic(v);
                dialog13.pixelMode = v_to;
                p_bo.setBackgroundColor(v_to ? MainMenuDialog.dividerColor : MainMenuDialog.accentFillColor);
                davne.setBackgroundColor(v_to ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
                TextView textView = dialog13.previewLabel;
                if (textView != null)
                    textView.setText(dialog13.pixelMode ? R.string.tip_preview_pixel_mode : R.string.tip_preview_normal_mode);
                dialog13.updatePixelModeVisibility();
                dialog13.updateStepsText();
                PatternPreviewView patternPreviewView = dialog13.previewView;
                // The preview is refreshed only when a preview view exists. The label and
                // visibility updates above run either way.
                if (patternPreviewView != null) {
                    patternPreviewView.setPreviewPixelMode(dialog13.pixelMode);
                    dialog13.refreshPreview();
                }
                break;
        }
    }

}
