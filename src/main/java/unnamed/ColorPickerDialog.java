/*
 * Builds a dialog for choosing a color with two interchangeable picker views, one for rectangle
 * mode and one for circle mode. Both views sit in one frame, and only the active one is visible.
 * activePicker points to the visible view and holds the current color: mode switches copy its
 * value into the other view, the hex field is filled from it, and valid hex text typed by the user
 * is pushed into it. The chosen mode is cached in AppSettings.pickerMode and persisted under the
 * color_picker_selector setting, and the mode buttons are highlighted from that value. onCreate
 * must run before the other methods, because it creates every view they touch.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

public final class ColorPickerDialog extends Dialog {
    public final ColorChangeListener listener;
    /**
     * Color that both picker views are seeded with when onCreate builds them.
     */
    public final int initialColor;
    public EditText hexInput;
    /**
     * Created lazily and shared by updateHexField and applyHexInput. It is detached around every
     * programmatic setText, so those writes do not notify it.
     */
    public TextWatcher hexWatcher;
    /**
     * Whichever of rectPicker or circlePicker is visible; all color reads and writes go through
     * it.
     */
    public IntValueListener activePicker;
    public RippleLayout rectModeButton;
    public RippleLayout circleModeButton;
    public HsvColorPickerView rectPicker;
    public ColorWheelView circlePicker;
    public SplitColorView colorPreview;
    public FrameLayout pickerContainer;

    public ColorPickerDialog(Context context, ColorChangeListener listener, int initialColor) {
        super(context);
        this.hexWatcher = null;
        this.listener = listener;
        this.initialColor = initialColor;
    }

    /**
     * Normalizes the hex field's text and, once it forms a full six-digit color, pushes that color
     * into the active picker. Example: "ff00zz11" becomes "FF00ZZ11", then "FF0011" after dropping
     * non-hex characters, then "#FF0011", which matches the pattern, so the picker is set to it.
     */
    public final void applyHexInput() {
        try {
            String value = hexInput.getText().toString().toUpperCase().replaceAll("[^A-F0-9#]", "");
            // When the text does not already start with '#', every '#' is removed and a single one
            // is prefixed.
            if (!value.startsWith("#")) {
                value = "#" + value.replace("#", "");
            }
            // Keeps '#' plus at most six characters; any extra characters are cut off.
            if (value.length() > 7) {
                value = value.substring(0, 7);
            }
            // The field is rewritten only when normalization changed it. The watcher is detached
            // first because setText notifies TextWatchers, so the rewrite does not reach the
            // watcher.
            if (!hexInput.getText().toString().equals(value)) {
                if (hexWatcher != null) {
                    hexInput.removeTextChangedListener(hexWatcher);
                }
                hexInput.setText(value);
                if (hexWatcher == null) {
                    hexWatcher = new TextChangeWatcher(this, 1);
                }
                hexInput.addTextChangedListener(hexWatcher);
                // Keeps the cursor after the last character, so typing continues at the end.
                hexInput.setSelection(value.length());
            }
            // Partial input such as "#FF0" stays in the field without changing the color; only a
            // complete #RRGGBB value is parsed.
            if (value.matches("^#([A-Fa-f0-9]{6})$")) {
                int color = Color.parseColor(value);
                activePicker.setValue(color);
                colorPreview.invalidate();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Switches to mode 1 (circle) or any other value (rectangle), carrying the current color
     * across. It returns early when the requested mode is already showing, so nothing is saved or
     * redrawn.
     */
    public final void setPickerMode(int mode) {
        if ((mode == 1 && activePicker == circlePicker) || (mode == 0 && activePicker == rectPicker)) {
            return;
        }
        // Read before activePicker changes, so the newly shown view receives the color the old one
        // held.
        int color = activePicker.getValue();
        // Updates the cached mode and persists it, so a later dialog opens in the same mode.
        AppSettings.pickerMode = mode;
        AppSettings.save(mode, new Object[]{0, 0, "color_picker_selector"}, false);
        if (mode == 1) {
            activePicker = circlePicker;
            // Visibility 8 is GONE and 0 is VISIBLE. The hidden view takes no space in the frame,
            // and requestLayout below resizes the container to fit the shown view.
            rectPicker.setVisibility(8);
            circlePicker.setVisibility(0);
        } else {
            activePicker = rectPicker;
            rectPicker.setVisibility(0);
            circlePicker.setVisibility(8);
        }
        activePicker.setValue(color);
        updateModeButtons();
        updateHexField();
        colorPreview.invalidate();
        pickerContainer.requestLayout();
    }

    /**
     * Writes the active picker's color as hex into the field with the watcher detached, so this
     * update is not handled as typing. Requires hexInput and activePicker to exist already.
     */
    public final void updateHexField() {
        if (hexWatcher != null) {
            hexInput.removeTextChangedListener(hexWatcher);
        }
        hexInput.setText(Utils.colorToHex(activePicker.getValue()));
        // The watcher is created once, on first use, and reused afterwards.
        if (hexWatcher == null) {
            hexWatcher = new TextChangeWatcher(this, 0);
        }
        hexInput.addTextChangedListener(hexWatcher);
    }

    /**
     * Gives the current mode's button the accent fill and the other button the divider color.
     */
    public final void updateModeButtons() {
        // pickerMode is a nullable Integer cache; on first use it is loaded from the
        // color_picker_selector setting before it is compared.
        if (AppSettings.pickerMode == null) {
            AppSettings.pickerMode = (Integer) AppSettings.get(new Object[]{0, 0, "color_picker_selector"});
        }
        // Any stored value other than 1 counts as rectangle mode.
        boolean circleMode = AppSettings.pickerMode == 1;
        rectModeButton.setBackgroundColor(circleMode ? MainMenuDialog.dividerColor : MainMenuDialog.accentFillColor);
        circleModeButton.setBackgroundColor(circleMode ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this.getContext());
        root.setOrientation(1);
        root.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
        root.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // With the square-corner setting, the window background and the input field become plain
        // rectangles.
        float radius = AppSettings.isSquareCorners() ? 0.0f : (float) Utils.dp(10);
        float borderWidth = Utils.dp(1);
        ShapeDrawable fill = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
        fill.getPaint().setColor(MainMenuDialog.menuBackgroundColor);
        ShapeDrawable border = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
        border.getPaint().setStyle(Paint.Style.STROKE);
        border.getPaint().setStrokeWidth(borderWidth);
        border.getPaint().setColor(Color.argb(70, 255, 255, 255));
        // The window background is a filled rounded rectangle with a faint border stroked on top
        // of it.
        LayerDrawable popupBackground = new LayerDrawable(new Drawable[]{fill, border});
        // The border layer is inset by half its stroke width, rounded up and at least 1, so the
        // centered stroke stays inside the window. For a width of 3, the inset is ceil(1.5) = 2.
        int inset = Math.max(1, (int) Math.ceil((double) (borderWidth / 2.0f)));
        popupBackground.setLayerInset(1, inset, inset, inset, inset);
        if (this.getWindow() != null) {
            this.getWindow().setBackgroundDrawable(popupBackground);
        }
        setOnCancelListener(new DialogCancelListener(this, 1));
        // Feature 1 is FEATURE_NO_TITLE. Android accepts it only before setContentView, which is
        // why it comes first.
        requestWindowFeature(1);
        setContentView(root);
        LinearLayout modeRow = new LinearLayout(this.getContext());
        modeRow.setOrientation(0);
        modeRow.setGravity(17);
        LinearLayout.LayoutParams modeRowParams = new LinearLayout.LayoutParams(-1, -2);
        modeRowParams.bottomMargin = Utils.dp(6);
        root.addView(modeRow, modeRowParams);
        LinearLayout.LayoutParams modeButtonParams = new LinearLayout.LayoutParams(-2, -2);
        modeButtonParams.setMargins(Utils.dp(5), 0, Utils.dp(5), 0);
        this.rectModeButton = new RippleLayout(this.getContext());
        this.rectModeButton.setImage(R.drawable.ic_rectangle_button);
        Utils.setTooltip(this.rectModeButton, R.string.tooltip_rect_color_picker);
        this.rectModeButton.setText("");
        this.rectModeButton.setOnClickListener(new PopupClickListener(this, 0));
        modeRow.addView(this.rectModeButton, modeButtonParams);
        this.circleModeButton = new RippleLayout(this.getContext());
        this.circleModeButton.setImage(R.drawable.ic_circle_form);
        Utils.setTooltip(this.circleModeButton, R.string.tooltip_circle_color_picker);
        this.circleModeButton.setText("");
        this.circleModeButton.setOnClickListener(new PopupClickListener(this, 1));
        modeRow.addView(this.circleModeButton, modeButtonParams);
        this.pickerContainer = new FrameLayout(this.getContext());
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(-2, -2);
        containerParams.rightMargin = Utils.dp(2);
        root.addView(this.pickerContainer, containerParams);
        // Both pickers are built and seeded with initialColor up front; switching modes later only
        // toggles their visibility.
        this.rectPicker = new HsvColorPickerView(this, this.getContext());
        this.rectPicker.setValue(this.initialColor);
        this.rectPicker.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        this.pickerContainer.addView(this.rectPicker);
        this.circlePicker = new ColorWheelView(this, this.getContext());
        this.circlePicker.setValue(this.initialColor);
        this.circlePicker.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        this.pickerContainer.addView(this.circlePicker);
        // Picks the visible view from the stored mode. This must happen before updateHexField
        // below, which reads activePicker.
        if (AppSettings.pickerMode == null) {
            AppSettings.pickerMode = (Integer) AppSettings.get(new Object[]{0, 0, "color_picker_selector"});
        }
        if (AppSettings.pickerMode == 1) {
            activePicker = circlePicker;
            rectPicker.setVisibility(8);
            circlePicker.setVisibility(0);
        } else {
            activePicker = rectPicker;
            rectPicker.setVisibility(0);
            circlePicker.setVisibility(8);
        }
        updateModeButtons();
        LinearLayout preview = new LinearLayout(this.getContext());
        preview.setOrientation(0);
        // Gravity 8388613 is END, so the preview row's children line up toward the end side.
        preview.setGravity(8388613);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, Utils.dp(35));
        previewParams.setMargins(0, Utils.dp(10), 0, 0);
        root.addView(preview, previewParams);
        this.colorPreview = new SplitColorView(this, this.getContext());
        LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(Utils.dp(80), -1);
        colorParams.rightMargin = Utils.dp(10);
        this.colorPreview.setLayoutParams(colorParams);
        preview.addView(this.colorPreview);
        this.hexInput = new EditText(this.getContext());
        // Fills the field and attaches the watcher right after hexInput is created, using the
        // color of the activePicker chosen above.
        this.updateHexField();
        // 524288 is TYPE_TEXT_FLAG_NO_SUGGESTIONS, which keeps the keyboard from offering
        // corrections for hex text.
        this.hexInput.setInputType(524288);
        this.hexInput.setGravity(17);
        this.hexInput.setTextSize(10.0f);
        this.hexInput.setPadding(Utils.dp(1), Utils.dp(8), Utils.dp(1), Utils.dp(8));
        float inputRadius = AppSettings.isSquareCorners() ? 0.0f : (float) Utils.dp(6);
        ShapeDrawable inputBackground = new ShapeDrawable(new RoundRectShape(new float[]{inputRadius, inputRadius, inputRadius, inputRadius, inputRadius, inputRadius, inputRadius, inputRadius}, null, null));
        inputBackground.getPaint().setColor(Color.argb(30, 255, 255, 255));
        this.hexInput.setBackgroundDrawable(inputBackground);
        this.hexInput.setTextColor(-1);
        // Weight 1 lets the hex field take the width left between the preview and the apply
        // button.
        this.hexInput.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 1.0f));
        preview.addView(this.hexInput);
        RippleLayout applyButton = new RippleLayout(this.getContext());
        applyButton.setImage(R.drawable.ic_check2);
        applyButton.setText(this.getContext().getString(R.string.ColorPickerApply));
        LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(-2, -1);
        applyParams.leftMargin = Utils.dp(10);
        applyButton.setLayoutParams(applyParams);
        applyButton.setTextSize(12.0f);
        applyButton.setBackgroundColor(Color.argb(60, 100, 255, 100));
        applyButton.setOnClickListener(new PopupClickListener(this, 2));
        preview.addView(applyButton);
    }
}
