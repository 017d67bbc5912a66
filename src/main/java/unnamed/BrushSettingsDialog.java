/*
 * Builds and shows a modal editor for a brush tip, covering its diameter, opacity, position,
 * shape, angle, rendering and blend settings. The constructor keeps the object returned by
 * config.copy() in brushConfig. showSettingsDialog then builds every row from that object,
 * clamping each displayed value to its slider range, and wires the rows to listener objects that
 * receive this dialog. The row views are stored in public fields, so updateDynamicVisibility and
 * updatePixelModeVisibility can later show or hide them by dynamic mode, device support and
 * pixelMode. updateStepsText and refreshPreview rebuild the footer text and redraw the preview. A
 * Save button, which also receives the name field, and a Cancel button close the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

import java.util.ArrayList;
import java.util.List;

public final class BrushSettingsDialog {
    /**
     * Used for inflating every view, for reading strings and for measuring the screen;
     * showSettingsDialog returns at once if it is null.
     */
    public final Context context;
    /**
     * Read only once, in the constructor, to choose the starting value of pixelMode.
     */
    public final DrawCore project;
    /**
     * Holds the object returned by config.copy(). Every row reads this object, the preview draws
     * from it, and the constructor and showSettingsDialog rewrite some of its fields, such as
     * shape and the position clamps.
     */
    public final BrushTip brushConfig;
    /**
     * Supplies the brush label, the icon, the slider count and the per-mode size index.
     * showSettingsDialog and updateStepsText call it without a null check.
     */
    public final OptionProvider brushProvider;
    /**
     * Selects which half of each normal/pixel row pair is visible, and which index and opacity
     * updateStepsText uses. It is not final, so code holding this dialog can switch it after
     * construction.
     */
    public boolean pixelMode;

    /**
     * These row fields, and those below, stay null until showSettingsDialog assigns them. That is
     * why each visibility method checks every field before touching it. The fields ending in Pixel
     * are the pixel-mode twins of the plain ones, and the two sets are never shown together.
     */
    public CheckableRowView antialiasingCheck, smoothingCheck, lagCompensationCheck, antialiasingCheckPixel, smoothingCheckPixel, lagCompensationCheckPixel;
    public LinearLayout stabilizationStrength, opacity, opacityJitter, stabilizationStrengthPixel, opacityPixel, opacityJitterPixel;
    public View angleMode;
    public View diameterMode;
    public LinearLayout diameterNormalSlider, diameterPixelSlider;
    /**
     * These rows depend on the dynamic modes: the speed, pressure and touch rows appear only for
     * the matching dynamicOpacityMode or dynamicDiameterMode value.
     */
    public LinearLayout diameterJitterNormal, opacitySpeed, opacitySpeedLimit, opacityPressure, opacityPressureLimit, opacityTouch, opacityTouchLimit, diameterJitterPixel, opacityStart;
    public LinearLayout diameterSpeed, diameterSpeedLimit, diameterPressure, diameterPressureLimit, diameterTouch, diameterTouchLimit, diameterStart;
    public LinearLayout angle, angleJitter;
    /**
     * The preview is built on the same BrushTip object as the sliders. This lets refreshPreview
     * redraw it after a value has changed.
     */
    public PatternPreviewView previewView;
    /**
     * stepsView shows the text built by updateStepsText. pixelHintView is created only when help
     * hints are enabled, so it may stay null.
     */
    public TextView stepsView, pixelHintView, previewLabel;

    /**
     * Joins two tip texts with a newline, treating null like an empty string. Examples: ("A", "B")
     * gives "A\nB", ("A", null) gives "A", (null, "B") gives "B", and (null, null) gives "".
     * Callers pass null as b to get the mode tip alone when hints are off.
     */
    public static String joinTips(String a, String b) {
        if (b == null || b.length() == 0) return (a == null ? "" : a);
        if (a == null || a.length() == 0) return b;
        return new StringBuilder(a).append("\n").append(b).toString();
    }

    /**
     * Only stores its arguments and fixes the shape; no view is built until showSettingsDialog is
     * called.
     */
    public BrushSettingsDialog(Context context, DrawCore project, BrushTip config, OptionProvider brushProvider) {
        this.context = context;
        this.project = project;
        this.brushConfig = config.copy();
        this.brushProvider = brushProvider;
        // Each link is checked in turn, so a null project or viewport leaves the dialog starting
        // in normal mode.
        this.pixelMode = (project != null && project.viewport != null && project.viewport.isPixelArtMode());

        // shape 4 is not offered in this dialog, fall back to shape 1
        if (this.brushConfig.shape == 4) {
            this.brushConfig.shape = 1;
            // The texture id is cleared along with the shape swap, so the fallback circle does not
            // carry a texture reference left over from shape 4.
            this.brushConfig.textureId = "";
        }
    }

    /**
     * Returns {width, height} in pixels for the dialog. The screen size comes first from the
     * activity's decor view, which can still be 0×0 before layout; then from the activity's
     * display; and last from the system window service. The result is capped at dp(380) by dp(700)
     * and is never below 1.
     */
    public final int[] computeDialogSize() {
        int screenWidth = 0, screenHeight = 0;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
                screenWidth = activity.getWindow().getDecorView().getWidth();
                screenHeight = activity.getWindow().getDecorView().getHeight();
            }
            // The decor view reports zero until it has been laid out, so the display size is read
            // as a second source.
            if ((screenWidth <= 0 || screenHeight <= 0) && activity.getWindowManager() != null) {
                screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
                screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
            }
        }
        if (screenWidth <= 0 || screenHeight <= 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) { screenWidth = wm.getDefaultDisplay().getWidth(); screenHeight = wm.getDefaultDisplay().getHeight(); }
        }
        // Leaves a dp(50) horizontal margin and a dp(80) vertical margin around the dialog. If no
        // screen size could be read at all, it uses fixed dp(350) by dp(650) guesses instead.
        int availableWidth = screenWidth > 0 ? screenWidth - Utils.dp(50) : Utils.dp(350);
        int availableHeight = screenHeight > 0 ? screenHeight - Utils.dp(80) : Utils.dp(650);
        // Worked example, taking dp(n) as n pixels: a 1000×900 screen gives 950×820 available,
        // which the caps reduce to 380×700. A 40-pixel-wide screen would give −10, which Math.max
        // raises to 1 so the layout never receives a zero or negative size.
        return new int[] { Math.max(1, Math.min(availableWidth, Utils.dp(380))), Math.max(1, Math.min(availableHeight, Utils.dp(700))) };
    }

    /**
     * Secondary-coloured small text, used as the expandable body of each checkbox row and as the
     * caption under the shape list.
     */
    public final TextView newBodyText(String text) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.START);
        textView.setTextColor(MainMenuDialog.secondaryTextColor);
        textView.setTextSize(MainMenuDialog.smallTextSize);
        textView.setText(text);
        return textView;
    }

    /**
     * The resource text goes through Utils.formatText before display, so strings that hold markup
     * keep it. Gravity is vertical-centre, so the label lines up with icons in a row.
     */
    public final TextView createLabelView(int textResId) {
        TextView label = new TextView(context);
        label.setText(Utils.formatText(context.getText(textResId)));
        label.setTextColor(MainMenuDialog.textColor);
        label.setTextSize(MainMenuDialog.textSize);
        label.setGravity(Gravity.CENTER_VERTICAL);
        return label;
    }

    /**
     * Starts from a plain label, then overrides the size, weight, colour and padding. The 14/5 dp
     * top and bottom padding separates a section from the rows above it more than from the rows
     * below it.
     */
    public final TextView createSectionHeader(int textResId) {
        TextView header = createLabelView(textResId);
        header.setTextSize(MainMenuDialog.headerTextSize);
        header.setTypeface(null, Typeface.BOLD);
        header.setTextColor(MainMenuDialog.headerTextColor);
        header.setPadding(Utils.dp(15), Utils.dp(14), Utils.dp(15), Utils.dp(5));
        return header;
    }

    /**
     * Pairs a setter object with the same min and max that are passed to createSliderRow, and
     * hands both to a ValueListener together with this dialog. Keep these bounds equal to the
     * slider's own bounds when editing a row.
     */
    public final ValueListener makeSliderCallback(int min, int max, ValueSetter callback) {
        return new ValueListener(this, callback, min, max);
    }

    /**
     * Used for the two mode-toggle buttons. Their background colour is later replaced to show
     * which mode is selected.
     */
    public final RippleLayout createIconButton(int resId) {
        RippleLayout button = new RippleLayout(context);
        button.setPadding(Utils.dp(7), Utils.dp(5), Utils.dp(7), Utils.dp(5));
        button.setTextSize(MainMenuDialog.textSize);
        button.setImage(resId);
        button.setBackgroundColor(MainMenuDialog.buttonColor);
        return button;
    }

    /**
     * Shows the speed, pressure or touch rows for the current dynamic diameter and opacity modes.
     * Mode 1 shows the speed pair. Mode 2 shows the pressure pair only if the device reports
     * pressure support. Mode 3 shows the touch pair only if touch size is supported. Any other
     * value, including 0, hides all three pairs. It ends by applying the pixel-mode split.
     */
    public final void updateDynamicVisibility() {
        BrushTip config = this.brushConfig;
        boolean hasConfig = config != null;
        // The angle rows do not depend on any mode: they are visible whenever a config exists.
        if (angleMode != null) angleMode.setVisibility(hasConfig ? View.VISIBLE : View.GONE);
        if (angle != null) angle.setVisibility(hasConfig ? View.VISIBLE : View.GONE);
        if (angleJitter != null) angleJitter.setVisibility(hasConfig ? View.VISIBLE : View.GONE);

        boolean diameterSpeedVisible = (config != null && config.dynamicDiameterMode == 1);
        // A mode saved on a device with pressure support stays hidden on one without it, even
        // though the config still holds mode 2.
        boolean diameterPressureVisible = (config != null && config.dynamicDiameterMode == 2 && Utils.isPressureSupported());
        boolean diameterTouchVisible = (config != null && config.dynamicDiameterMode == 3 && Utils.isTouchSizeSupported());
        if (diameterSpeed != null) diameterSpeed.setVisibility(diameterSpeedVisible ? View.VISIBLE : View.GONE);
        if (diameterSpeedLimit != null) diameterSpeedLimit.setVisibility(diameterSpeedVisible ? View.VISIBLE : View.GONE);
        if (diameterPressure != null) diameterPressure.setVisibility(diameterPressureVisible ? View.VISIBLE : View.GONE);
        if (diameterPressureLimit != null) diameterPressureLimit.setVisibility(diameterPressureVisible ? View.VISIBLE : View.GONE);
        if (diameterTouch != null) diameterTouch.setVisibility(diameterTouchVisible ? View.VISIBLE : View.GONE);
        if (diameterTouchLimit != null) diameterTouchLimit.setVisibility(diameterTouchVisible ? View.VISIBLE : View.GONE);
        // The start-percent row is shared by both dynamic modes and both pixel modes, so it is
        // shown whenever a config exists.
        if (diameterStart != null) diameterStart.setVisibility(config != null ? View.VISIBLE : View.GONE);

        boolean opacitySpeedVisible = (config != null && config.dynamicOpacityMode == 1);
        boolean opacityPressureVisible = (config != null && config.dynamicOpacityMode == 2 && Utils.isPressureSupported());
        boolean opacityTouchVisible = (config != null && config.dynamicOpacityMode == 3 && Utils.isTouchSizeSupported());
        if (opacitySpeed != null) opacitySpeed.setVisibility(opacitySpeedVisible ? View.VISIBLE : View.GONE);
        if (opacitySpeedLimit != null) opacitySpeedLimit.setVisibility(opacitySpeedVisible ? View.VISIBLE : View.GONE);
        if (opacityPressure != null) opacityPressure.setVisibility(opacityPressureVisible ? View.VISIBLE : View.GONE);
        if (opacityPressureLimit != null) opacityPressureLimit.setVisibility(opacityPressureVisible ? View.VISIBLE : View.GONE);
        if (opacityTouch != null) opacityTouch.setVisibility(opacityTouchVisible ? View.VISIBLE : View.GONE);
        if (opacityTouchLimit != null) opacityTouchLimit.setVisibility(opacityTouchVisible ? View.VISIBLE : View.GONE);
        if (opacityStart != null) opacityStart.setVisibility(config != null ? View.VISIBLE : View.GONE);
        // Called last, so the pixel-mode rules decide the final state of the rows that both
        // methods touch.
        updatePixelModeVisibility();
    }

    /**
     * Rebuilds the footer text before the redraw, so both reflect the same config state. A no-op
     * for either part whose view has not been built yet.
     */
    public final void refreshPreview() {
        updateStepsText();
        if (previewView != null) previewView.invalidate();
    }

    /**
     * Splits every normal/pixel row pair by pixelMode. At most one of showNormal and showPixel is
     * true, so the two versions are never visible together. A null config hides both.
     */
    public final void updatePixelModeVisibility() {
        BrushTip config = this.brushConfig;
        boolean showNormal = config != null && !pixelMode;
        boolean showPixel = config != null && pixelMode;
        if (pixelHintView != null) pixelHintView.setVisibility(showPixel ? View.VISIBLE : View.GONE);
        if (diameterNormalSlider != null) diameterNormalSlider.setVisibility(showNormal ? View.VISIBLE : View.GONE);
        if (diameterPixelSlider != null) diameterPixelSlider.setVisibility(showPixel ? View.VISIBLE : View.GONE);
        if (diameterJitterNormal != null) diameterJitterNormal.setVisibility(showNormal ? View.VISIBLE : View.GONE);
        if (opacity != null) opacity.setVisibility(showNormal ? View.VISIBLE : View.GONE);
        if (opacityJitter != null) opacityJitter.setVisibility(showNormal ? View.VISIBLE : View.GONE);
        if (antialiasingCheck != null) antialiasingCheck.setVisibility(showNormal ? View.VISIBLE : View.GONE);
        if (smoothingCheck != null) smoothingCheck.setVisibility(showNormal ? View.VISIBLE : View.GONE);
        // showNormal is tested first. Because it is true only when config is non-null, the
        // short-circuit keeps config.stabilization from being read on a null config. The strength
        // slider and lag-compensation check appear only while normal-mode smoothing is on.
        if (stabilizationStrength != null) stabilizationStrength.setVisibility(showNormal && config.stabilization ? View.VISIBLE : View.GONE);
        if (lagCompensationCheck != null) lagCompensationCheck.setVisibility(showNormal && config.stabilization ? View.VISIBLE : View.GONE);
        if (diameterJitterPixel != null) diameterJitterPixel.setVisibility(showPixel ? View.VISIBLE : View.GONE);
        if (opacityPixel != null) opacityPixel.setVisibility(showPixel ? View.VISIBLE : View.GONE);
        if (opacityJitterPixel != null) opacityJitterPixel.setVisibility(showPixel ? View.VISIBLE : View.GONE);
        if (antialiasingCheckPixel != null) antialiasingCheckPixel.setVisibility(showPixel ? View.VISIBLE : View.GONE);
        if (smoothingCheckPixel != null) smoothingCheckPixel.setVisibility(showPixel ? View.VISIBLE : View.GONE);
        // Same gating for pixel mode, but driven by the separate stabilizationPixelMode flag, so
        // smoothing can be on in one mode and off in the other.
        if (stabilizationStrengthPixel != null) stabilizationStrengthPixel.setVisibility(showPixel && config.stabilizationPixelMode ? View.VISIBLE : View.GONE);
        if (lagCompensationCheckPixel != null) lagCompensationCheckPixel.setVisibility(showPixel && config.stabilizationPixelMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the whole dialog in one pass. The order is: the preview pane with its mode toggle,
     * then a scrollable list of setting rows, then the Cancel and Save buttons. Every row field
     * must be assigned before the visibility calls near the end. Any exception during the build is
     * logged, and the dialog is then not shown.
     */
    public final void showSettingsDialog() {
        int layersIcon = R.drawable.ic_layers;
        OptionProvider provider = this.brushProvider;
        final Context ctx = this.context;
        // With no context or no config there is nothing to build, so the method returns before any
        // view exists.
        if (ctx == null || this.brushConfig == null) return;
        final BrushTip config = this.brushConfig;
        // Read once, so every hint text below is either included or omitted consistently for this
        // dialog instance.
        final boolean showHints = AppSettings.isHelpEnabled();

        try {
            LinearLayout container = new LinearLayout(ctx);
            container.setOrientation(LinearLayout.VERTICAL);

            int[] dims = computeDialogSize();
            int borderWidth = Utils.dp(1);
            container.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
            // The 1 dp padding keeps the children inside the outline stroke drawn by the window
            // background at the end of this method.
            container.setLayoutParams(new ViewGroup.LayoutParams(dims[0], dims[1]));

            LinearLayout previewPane = new LinearLayout(ctx);
            previewPane.setOrientation(LinearLayout.VERTICAL);
            int backColor = MainMenuDialog.backgroundColor;
            // The inner radius is reduced by the border width, so the pane's corners sit inside
            // the window's outer curve. Example with dp(n) = n: 10 − 1 gives 9. With square
            // corners enabled, both radii are 0.
            float backRadius = AppSettings.isSquareCorners() ? 0 : Math.max(0, Utils.dp(10) - borderWidth);
            // RoundRectShape takes corner pairs in the order top-left, top-right, bottom-right,
            // bottom-left. Only the first four values are non-zero, so only the top corners are
            // rounded and the pane meets the scroll area with a straight edge.
            ShapeDrawable paneBg = new ShapeDrawable(new RoundRectShape(new float[]{backRadius, backRadius, backRadius, backRadius, 0, 0, 0, 0}, null, null));
            // Lightens each RGB channel by 18 while keeping alpha, capping at 255 to avoid
            // overflow. Example: (30,30,30) becomes (48,48,48), and a channel of 250 becomes 255.
            paneBg.getPaint().setColor(Color.argb(Color.alpha(backColor), Math.min(255, Color.red(backColor) + 18), Math.min(255, Color.green(backColor) + 18), Math.min(255, Color.blue(backColor) + 18)));
            previewPane.setBackgroundDrawable(paneBg);

            LinearLayout titleRow = new LinearLayout(ctx);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            titleRow.setPadding(Utils.dp(8), Utils.dp(6), Utils.dp(8), Utils.dp(4));

            TextView titleLabel = createLabelView(R.string.tip_settings_title);
            LinearLayout modeButtonRow = new LinearLayout(ctx);
            RippleLayout normalBtn = createIconButton(R.drawable.menu_brush);
            RippleLayout pixelBtn = createIconButton(R.drawable.ic_pixel_art);
            Utils.setTooltip(normalBtn, R.string.tip_preview_normal_mode);
            Utils.setTooltip(pixelBtn, R.string.tip_preview_pixel_mode);

            // One listener, with code 3, is shared by both buttons and receives both of them, so
            // either click can update the pair together.
            ClickActionListener modeListener = new ClickActionListener(this, pixelBtn, normalBtn, 3);
            normalBtn.setOnClickListener(modeListener);
            pixelBtn.setOnClickListener(modeListener);
            // Highlights the button for the mode the dialog opens in: the normal button when
            // pixelMode is false, the pixel button otherwise.
            normalBtn.setBackgroundColor(!pixelMode ? MainMenuDialog.selectedColor : MainMenuDialog.buttonColor);
            pixelBtn.setBackgroundColor(!pixelMode ? MainMenuDialog.buttonColor : MainMenuDialog.selectedColor);
            modeButtonRow.addView(normalBtn, new LinearLayout.LayoutParams(Utils.dp(34), Utils.dp(30)));
            modeButtonRow.addView(pixelBtn, new LinearLayout.LayoutParams(Utils.dp(34), Utils.dp(30)));
            // Weight 1 with zero width lets the title take all the space left over after the
            // wrap-content button pair.
            titleRow.addView(titleLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            titleRow.addView(modeButtonRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            previewPane.addView(titleRow);

            // When hints are off, pixelHintView is never created and stays null. The visibility
            // methods then skip it.
            if (showHints) {
                pixelHintView = createLabelView(R.string.tip_pixel_mode_preview_hint);
                pixelHintView.setTextSize(MainMenuDialog.smallTextSize);
                pixelHintView.setTextColor(Color.argb(170, Color.red(MainMenuDialog.textColor), Color.green(MainMenuDialog.textColor), Color.blue(MainMenuDialog.textColor)));
                pixelHintView.setPadding(Utils.dp(8), 0, Utils.dp(8), Utils.dp(4));
                previewPane.addView(pixelHintView);
            }

            // The preview is given the same config object the sliders edit, and starts in the
            // dialog's current mode.
            previewView = new PatternPreviewView(ctx, config);
            previewView.setPreviewPixelMode(pixelMode);
            FrameLayout previewContainer = new FrameLayout(ctx);
            previewContainer.addView(previewView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            previewLabel = createLabelView(R.string.tip_preview_normal_mode);
            previewLabel.setTextSize(MainMenuDialog.smallTextSize);
            previewLabel.setTextColor(Color.WHITE);
            previewLabel.setShadowLayer(Utils.dp(2), 0, 0, Color.BLACK);
            previewLabel.setGravity(Gravity.RIGHT);
            previewLabel.setSingleLine(true);
            previewLabel.setEllipsize(TextUtils.TruncateAt.END);
            previewLabel.setPadding(Utils.dp(8), 0, Utils.dp(8), Utils.dp(4));
            // The mode caption and the timing text below are overlaid on the preview, in opposite
            // corners of the FrameLayout. White text with a black shadow keeps them readable over
            // any stroke colour.
            previewContainer.addView(previewLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));

            TextView timeLabel = new TextView(ctx);
            timeLabel.setTextSize(MainMenuDialog.smallTextSize);
            timeLabel.setTextColor(Color.WHITE);
            timeLabel.setShadowLayer(Utils.dp(2), 0, 0, Color.BLACK);
            timeLabel.setGravity(Gravity.LEFT);
            timeLabel.setSingleLine(true);
            timeLabel.setEllipsize(TextUtils.TruncateAt.END);
            timeLabel.setPadding(Utils.dp(8), Utils.dp(4), Utils.dp(8), 0);
            previewContainer.addView(timeLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

            TextView loadWarning = createLabelView(R.string.tip_preview_load_warning);
            loadWarning.setTextSize(MainMenuDialog.smallTextSize);
            loadWarning.setPadding(Utils.dp(8), Utils.dp(8), Utils.dp(8), Utils.dp(8));
            // Starts hidden. It, the timing label and this dialog are handed to the
            // RenderTimeDisplay delegate set on the preview below.
            loadWarning.setVisibility(View.GONE);

            previewView.setPreviewDelegate(new RenderTimeDisplay(this, loadWarning, timeLabel));
            // Overrides the normal-mode text set at creation, so the caption matches the mode the
            // dialog opens in.
            if (previewLabel != null) previewLabel.setText(pixelMode ? R.string.tip_preview_pixel_mode : R.string.tip_preview_normal_mode);

            // The preview has a fixed dp(70) height, while the warning below it takes only the
            // space its text needs.
            previewPane.addView(previewContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(70)));
            previewPane.addView(loadWarning, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.addView(previewPane, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout mainContent = new LinearLayout(ctx);
            mainContent.setOrientation(LinearLayout.VERTICAL);
            mainContent.setPadding(0, Utils.dp(4), 0, Utils.dp(4));

            String tipNormal = ctx.getString(R.string.tip_for_normal_mode);
            String tipPixel = ctx.getString(R.string.tip_for_pixel_mode);
            String tipBoth = ctx.getString(R.string.tip_for_both_modes);
            String brushName = provider.getLabel();
            // An empty or null provider label falls back to the generic brush string. The label
            // then fills the %TOOL% placeholder in the diameter title.
            if (brushName == null || brushName.length() == 0) brushName = ctx.getString(R.string.instrumentBrush);
            int toolIcon = provider.getDefaultValue();
            // An icon value of 0 is treated as "none", and the brush menu icon is used instead.
            if (toolIcon == 0) toolIcon = R.drawable.menu_brush;
            // getCount sets the upper end of both diameter sliders and of the clamp used in
            // updateStepsText.
            int maxLimit = provider.getCount();

            String diamTitle = ctx.getString(R.string.tip_tool_diameter).replace("%TOOL%", brushName);
            // Two diameter sliders share one title but read separate indexes: getIndex(false) for
            // normal mode and getIndex(true) for pixel mode. Each is clamped to 1..maxLimit and
            // given a PointerTracker with code 0 or 1. Only one of them is visible at a time.
            diameterNormalSlider = SettingsScreen.createSliderRow(this.context, diamTitle, joinTips(tipNormal, showHints ? ctx.getString(R.string.tip_tool_diameter_hint) : null), toolIcon, 1, maxLimit, 1, Utils.clamp(provider.getIndex(false), 1, maxLimit), new PointerTracker(this, maxLimit, 0), R.string.slider_hint_thinner, R.string.slider_hint_thicker, true);
            diameterPixelSlider = SettingsScreen.createSliderRow(this.context, diamTitle, joinTips(tipPixel, showHints ? ctx.getString(R.string.tip_tool_diameter_hint) : null), toolIcon, 1, maxLimit, 1, Utils.clamp(provider.getIndex(true), 1, maxLimit), new PointerTracker(this, maxLimit, 1), R.string.slider_hint_thinner, R.string.slider_hint_thicker, true);
            mainContent.addView(diameterNormalSlider);
            mainContent.addView(diameterPixelSlider);

            EditText nameInput = new EditText(ctx);
            nameInput.setTextColor(MainMenuDialog.textColor);
            nameInput.setTextSize(MainMenuDialog.textSize);
            nameInput.setBackgroundColor(Color.argb(30, 255, 255, 255));
            nameInput.setHint(R.string.tip_new_name);
            nameInput.setSingleLine(true);
            nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Limits typed input to 255 characters.
            nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
            // Shows the brush name if it has one, otherwise its id, so the field never opens blank
            // for a brush that has an id.
            nameInput.setText((brushConfig.name != null && brushConfig.name.length() != 0) ? brushConfig.name : brushConfig.id);
            // The soft-keyboard helper is applied only on API 21 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ViewUtils.showSoftInputOnFocus(nameInput);

            mainContent.addView(createSectionHeader(R.string.tip_section_name));
            LinearLayout nameRow = new LinearLayout(ctx);
            nameRow.setGravity(Gravity.CENTER_VERTICAL);
            nameRow.setPadding(Utils.dp(8), Utils.dp(3), Utils.dp(8), Utils.dp(3));
            LazyBitmapView editIcon = new LazyBitmapView(ctx);
            editIcon.setDrawable(R.drawable.ic_edit);
            editIcon.setLayoutParams(new ViewGroup.LayoutParams(Utils.dp(28), Utils.dp(28)));
            editIcon.setPadding(Utils.dp(5), 0, Utils.dp(5), 0);
            nameRow.addView(editIcon);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            nameParams.leftMargin = Utils.dp(10);
            LinearLayout nameInputWrapper = new LinearLayout(ctx);
            nameInputWrapper.setOrientation(LinearLayout.VERTICAL);
            nameInputWrapper.addView(nameInput);
            nameRow.addView(nameInputWrapper, nameParams);
            mainContent.addView(nameRow);

            // Jitter is a 0–100 percent. The clamp affects only the value the slider starts at;
            // config.stampDiameterJitterPercent itself is not rewritten here. IntSetter2 codes 6
            // and 15 distinguish the normal and pixel setters.
            diameterJitterNormal = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_diameter_jitter_percent), joinTips(tipNormal, null), 0, 0, 100, 1, Utils.clamp(config.stampDiameterJitterPercent, 0, 100), makeSliderCallback(0, 100, new IntSetter2(this, 6)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true);
            diameterJitterPixel = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_diameter_jitter_percent), joinTips(tipPixel, null), 0, 0, 100, 1, Utils.clamp(config.stampDiameterJitterPixelModePercent, 0, 100), makeSliderCallback(0, 100, new IntSetter2(this, 15)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true);
            // Diameter start applies to both modes, so it uses the shared tip and has no pixel
            // twin.
            diameterStart = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_diameter_start_percent), joinTips(tipBoth, showHints ? ctx.getString(R.string.tip_diameter_start_percent_hint) : null), R.drawable.ic_brush_size_2, 0, 100, 1, Utils.clamp(config.diameterStartPercent, 0, 100), makeSliderCallback(0, 100, new IntSetter2(this, 20)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true);

            mainContent.addView(createSectionHeader(R.string.tip_section_diameter));
            mainContent.addView(diameterJitterNormal);
            mainContent.addView(diameterJitterPixel);
            mainContent.addView(diameterStart);

            // Five parallel lists describe the dynamic-diameter options. Index i of each list
            // belongs to the same option, so each option must be appended to all five lists
            // together, and in the same order.
            List<String> diamLabels = new ArrayList<>();
            List<String> diamHints = new ArrayList<>();
            List<Integer> diamIcons = new ArrayList<>();
            List<View.OnClickListener> diamListeners = new ArrayList<>();
            List<Validatable> diamConditions = new ArrayList<>();

            diamLabels.add(ctx.getString(R.string.tip_dynamic_off));
            diamHints.add(showHints ? ctx.getString(R.string.tip_dynamic_off_hint) : "");
            diamIcons.add(R.drawable.ic_brush_size_2);
            diamListeners.add(new OptionClickListener(this, 7));
            // Each option pairs an OptionClickListener with a StateCondition that has its own
            // code. Both codes are fixed per option, not per position in the lists.
            diamConditions.add(new StateCondition(this, 12));

            diamLabels.add(ctx.getString(R.string.tip_dynamic_speed));
            diamHints.add(showHints ? ctx.getString(R.string.tip_dynamic_speed_hint) : "");
            diamIcons.add(R.drawable.ic_thickness_speed);
            diamListeners.add(new OptionClickListener(this, 12));
            diamConditions.add(new StateCondition(this, 13));

            // Unsupported inputs are left out of the choice row altogether. A list position
            // therefore does not equal the mode value: without pressure support, the touch option
            // sits at position 2 even though it corresponds to mode 3 in updateDynamicVisibility.
            if (Utils.isPressureSupported()) {
                diamLabels.add(ctx.getString(R.string.tip_dynamic_pressure));
                diamHints.add(showHints ? ctx.getString(R.string.tip_dynamic_pressure_hint) : "");
                diamIcons.add(R.drawable.ic_thickness_pressure);
                diamListeners.add(new OptionClickListener(this, 13));
                diamConditions.add(new StateCondition(this, 4));
            }
            if (Utils.isTouchSizeSupported()) {
                diamLabels.add(ctx.getString(R.string.tip_dynamic_touch_size));
                diamHints.add(showHints ? ctx.getString(R.string.tip_dynamic_touch_size_hint) : "");
                diamIcons.add(R.drawable.settings_finger_hovering);
                diamListeners.add(new OptionClickListener(this, 6));
                diamConditions.add(new StateCondition(this, 7));
            }

            // toArray(new T[0]) turns each list into the array form createChoiceRow expects, with
            // the lengths kept equal by the paired adds above.
            diameterMode = SettingsScreen.createChoiceRow(this.context, ctx.getString(R.string.tip_dynamic_diameter_mode), joinTips(tipBoth, showHints ? ctx.getString(R.string.tip_dynamic_diameter_mode_hint) : null), R.drawable.ic_brush_size_2, diamLabels.toArray(new String[0]), diamHints.toArray(new String[0]), diamIcons.toArray(new Integer[0]), diamListeners.toArray(new View.OnClickListener[0]), diamConditions.toArray(new Validatable[0]), true);

            // Influence sliders run from −200 to 200 percent, so a dynamic input can shrink the
            // diameter as well as grow it. Limit sliders run from 10 to 100 percent.
            diameterSpeed = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_dynamic_diameter_speed_influence), joinTips(tipBoth, null), R.drawable.ic_thickness_speed, -200, 200, 1, Utils.clamp(config.dynamicDiameterSpeedInfluencePercent, -200, 200), makeSliderCallback(-200, 200, new IntSetter2(this, 28)), R.string.slider_hint_decrease, R.string.slider_hint_increase, true);
            diameterSpeedLimit = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_dynamic_limit_percent), joinTips(tipBoth, showHints ? ctx.getString(R.string.tip_dynamic_diameter_limit_hint) : null), 0, 10, 100, 1, Utils.clamp(config.dynamicDiameterSpeedLimitPercent, 10, 100), makeSliderCallback(10, 100, new IntSetter2(this, 29)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true);
            // These three rows use FieldValueSetter with codes 0–2 rather than IntSetter2. The
            // touch limit below goes back to IntSetter2 with code 0, a different class from
            // FieldValueSetter 0.
            diameterPressure = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_dynamic_diameter_pressure_influence), joinTips(tipBoth, null), R.drawable.ic_thickness_pressure, -200, 200, 1, Utils.clamp(config.dynamicDiameterPressureInfluencePercent, -200, 200), makeSliderCallback(-200, 200, new FieldValueSetter(this, 0)), R.string.slider_hint_decrease, R.string.slider_hint_increase, true);
            diameterPressureLimit = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_dynamic_limit_percent), joinTips(tipBoth, showHints ? ctx.getString(R.string.tip_dynamic_diameter_limit_hint) : null), 0, 10, 100, 1, Utils.clamp(config.dynamicDiameterPressureLimitPercent, 10, 100), makeSliderCallback(10, 100, new FieldValueSetter(this, 1)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true);
            diameterTouch = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_dynamic_diameter_touch_size_influence), joinTips(tipBoth, null), R.drawable.settings_finger_hovering, -200, 200, 1, Utils.clamp(config.dynamicDiameterTouchSizeInfluencePercent, -200, 200), makeSliderCallback(-200, 200, new FieldValueSetter(this, 2)), R.string.slider_hint_decrease, R.string.slider_hint_increase, true);
            diameterTouchLimit = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_dynamic_limit_percent), joinTips(tipBoth, showHints ? ctx.getString(R.string.tip_dynamic_diameter_limit_hint) : null), 0, 10, 100, 1, Utils.clamp(config.dynamicDiameterTouchSizeLimitPercent, 10, 100), makeSliderCallback(10, 100, new IntSetter2(this, 0)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true);

            // Rows are added in a fixed order: mode choice, then the speed, pressure and touch
            // pairs. updateDynamicVisibility hides the pairs that do not match the current mode.
            mainContent.addView(diameterMode);
            mainContent.addView(diameterSpeed);
            mainContent.addView(diameterSpeedLimit);
            mainContent.addView(diameterPressure);
            mainContent.addView(diameterPressureLimit);
            mainContent.addView(diameterTouch);
            mainContent.addView(diameterTouchLimit);

            // Opacity uses a 5–255 alpha scale rather than a percent. The lower bound of 5 keeps
            // the stamp from being set fully transparent from this slider.
            opacity = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.settingsBrushopacity), joinTips(tipNormal, null), R.drawable.ic_brush_opacity_2, 5, 255, 1, Utils.clamp(config.stampOpacity255, 5, 255), makeSliderCallback(5, 255, new IntSetter2(this, 1)), R.string.slider_hint_transparent, R.string.slider_hint_opaque, true);
            opacityJitter = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_opacity_jitter_percent), joinTips(tipNormal, null), 0, 0, 100, 1, Utils.clamp(config.stampOpacityJitterPercent, 0, 100), makeSliderCallback(0, 100, new IntSetter2(this, 2)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true);
            opacityPixel = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.settingsBrushopacity), joinTips(tipPixel, null), R.drawable.ic_brush_opacity_2, 5, 255, 1, Utils.clamp(config.stampOpacityPixelMode255, 5, 255), makeSliderCallback(5, 255, new IntSetter2(this, 3)), R.string.slider_hint_transparent, R.string.slider_hint_opaque, true);
            opacityJitterPixel = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_opacity_jitter_percent), joinTips(tipPixel, null), 0, 0, 100, 1, Utils.clamp(config.stampOpacityJitterPixelModePercent, 0, 100), makeSliderCallback(0, 100, new IntSetter2(this, 4)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true);
            opacityStart = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_opacity_start_percent), joinTips(tipBoth, showHints ? ctx.getString(R.string.tip_opacity_start_percent_hint) : null), R.drawable.ic_brush_opacity_2, 0, 100, 1, Utils.clamp(config.opacityStartPercent, 0, 100), makeSliderCallback(0, 100, new IntSetter2(this, 5)), R.string.slider_hint_transparent, R.string.slider_hint_opaque, true);

            mainContent.addView(createSectionHeader(R.string.settingsBrushopacity));
            mainContent.addView(opacity);
            mainContent.addView(opacityJitter);
            mainContent.addView(opacityPixel);
            mainContent.addView(opacityJitterPixel);
            mainContent.addView(opacityStart);

            // Same five-list pattern as the diameter modes, with separate listener and condition
            // codes 0–3, so the two choice rows act on different config state.
            List<String> opLabels = new ArrayList<>();
            List<String> opHints = new ArrayList<>();
            List<Integer> opIcons = new ArrayList<>();
            List<View.OnClickListener> opListeners = new ArrayList<>();
            List<Validatable> opConditions = new ArrayList<>();

            opLabels.add(ctx.getString(R.string.tip_dynamic_off));
            opHints.add(showHints ? ctx.getString(R.string.tip_dynamic_off_hint) : "");
            opIcons.add(R.drawable.ic_brush_opacity_2);
            opListeners.add(new OptionClickListener(this, 0));
            opConditions.add(new StateCondition(this, 0));

            opLabels.add(ctx.getString(R.string.tip_dynamic_speed));
            opHints.add(showHints ? ctx.getString(R.string.tip_dynamic_speed_hint) : "");
            opIcons.add(R.drawable.ic_thickness_speed);
            opListeners.add(new OptionClickListener(this, 1));
            opConditions.add(new StateCondition(this, 1));

            if (Utils.isPressureSupported()) {
                opLabels.add(ctx.getString(R.string.tip_dynamic_pressure));
                opHints.add(showHints ? ctx.getString(R.string.tip_dynamic_pressure_hint) : "");
                opIcons.add(R.drawable.ic_thickness_pressure);
                opListeners.add(new OptionClickListener(this, 2));
                opConditions.add(new StateCondition(this, 2));
            }
            if (Utils.isTouchSizeSupported()) {
                opLabels.add(ctx.getString(R.string.tip_dynamic_touch_size));
                opHints.add(showHints ? ctx.getString(R.string.tip_dynamic_touch_size_hint) : "");
                opIcons.add(R.drawable.settings_finger_hovering);
                opListeners.add(new OptionClickListener(this, 3));
                opConditions.add(new StateCondition(this, 3));
            }

            View opacityMode = SettingsScreen.createChoiceRow(this.context, ctx.getString(R.string.tip_dynamic_opacity_mode), joinTips(tipBoth, showHints ? ctx.getString(R.string.tip_dynamic_opacity_mode_hint) : null), R.drawable.ic_brush_opacity_2, opLabels.toArray(new String[0]), opHints.toArray(new String[0]), opIcons.toArray(new Integer[0]), opListeners.toArray(new View.OnClickListener[0]), opConditions.toArray(new Validatable[0]), true);

            opacitySpeed = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_dynamic_opacity_speed_influence), joinTips(tipBoth, null), R.drawable.ic_thickness_speed, -200, 200, 1, Utils.clamp(config.dynamicOpacitySpeedInfluencePercent, -200, 200), makeSliderCallback(-200, 200, new IntSetter2(this, 7)), R.string.slider_hint_more_transparent, R.string.slider_hint_more_opaque, true);
            opacitySpeedLimit = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_dynamic_limit_percent), joinTips(tipBoth, showHints ? ctx.getString(R.string.tip_dynamic_opacity_limit_hint) : null), 0, 10, 100, 1, Utils.clamp(config.dynamicOpacitySpeedLimitPercent, 10, 100), makeSliderCallback(10, 100, new IntSetter2(this, 8)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true);
            opacityPressure = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_dynamic_opacity_pressure_influence), joinTips(tipBoth, null), R.drawable.ic_thickness_pressure, -200, 200, 1, Utils.clamp(config.dynamicOpacityPressureInfluencePercent, -200, 200), makeSliderCallback(-200, 200, new IntSetter2(this, 9)), R.string.slider_hint_more_transparent, R.string.slider_hint_more_opaque, true);
            opacityPressureLimit = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_dynamic_limit_percent), joinTips(tipBoth, showHints ? ctx.getString(R.string.tip_dynamic_opacity_limit_hint) : null), 0, 10, 100, 1, Utils.clamp(config.dynamicOpacityPressureLimitPercent, 10, 100), makeSliderCallback(10, 100, new IntSetter2(this, 10)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true);
            opacityTouch = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_dynamic_opacity_touch_size_influence), joinTips(tipBoth, null), R.drawable.settings_finger_hovering, -200, 200, 1, Utils.clamp(config.dynamicOpacityTouchSizeInfluencePercent, -200, 200), makeSliderCallback(-200, 200, new IntSetter2(this, 11)), R.string.slider_hint_more_transparent, R.string.slider_hint_more_opaque, true);
            opacityTouchLimit = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_dynamic_limit_percent), joinTips(tipBoth, showHints ? ctx.getString(R.string.tip_dynamic_opacity_limit_hint) : null), 0, 10, 100, 1, Utils.clamp(config.dynamicOpacityTouchSizeLimitPercent, 10, 100), makeSliderCallback(10, 100, new IntSetter2(this, 12)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true);

            mainContent.addView(opacityMode);
            mainContent.addView(opacitySpeed);
            mainContent.addView(opacitySpeedLimit);
            mainContent.addView(opacityPressure);
            mainContent.addView(opacityPressureLimit);
            mainContent.addView(opacityTouch);
            mainContent.addView(opacityTouchLimit);

            // Unlike the display-only clamps elsewhere, these two lines write the clamped values
            // back into the config. Position jitter may reach 700 percent, and spacing is kept at
            // 1 or more.
            config.stampPositionJitterPercent = Utils.clamp(config.stampPositionJitterPercent, 0, 700);
            config.stampSpacingPercent = Utils.clamp(config.stampSpacingPercent, 1, 200);

            mainContent.addView(createSectionHeader(R.string.tip_section_position));
            mainContent.addView(SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_position_jitter_percent), joinTips(tipBoth, null), R.drawable.ic_motion, 0, 700, 1, Utils.clamp(config.stampPositionJitterPercent, 0, 700), makeSliderCallback(0, 700, new IntSetter2(this, 13)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true));
            mainContent.addView(SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_spacing), joinTips(tipBoth, null), 0, 1, 200, 1, Utils.clamp(config.stampSpacingPercent, 1, 200), makeSliderCallback(1, 200, new IntSetter2(this, 14)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true));

            // The checkbox rows below share one pattern: a title, an optional tip body added only
            // when joinTips returned non-empty text, the config flag as the initial check state,
            // and a ClickActionListener with code 5 that receives the row's own setter and the row
            // itself.
            String aaTitle = ctx.getString(R.string.settingsAntialiasing);
            String aaTip = joinTips(tipNormal, showHints ? ctx.getString(R.string.settingsAntialiasingTip) : null);
            IntSetter2 aaSetter = new IntSetter2(this, 16);
            antialiasingCheck = new CheckableRowView(this.context, false);
            antialiasingCheck.setText(aaTitle);
            antialiasingCheck.setImage(R.drawable.ic_antialiasing);
            antialiasingCheck.setChecked(config.antialiasing);
            antialiasingCheck.setCompact(true);
            if (aaTip.length() > 0) antialiasingCheck.addContent(newBodyText(aaTip));
            antialiasingCheck.setOnClickListener(new ClickActionListener(this, aaSetter, antialiasingCheck, 5));

            mainContent.addView(createSectionHeader(R.string.tip_section_shape));
            // Repeats the constructor's shape-4 substitution on the shared config, since the shape
            // list below has no entry for 4.
            if (config.shape == 4) config.shape = 1;

            // shapes and shapeLabels are parallel arrays: position i pairs a shape id with its
            // label. Id 4 is absent, and the ids are not the same as positions, for example
            // position 3 holds id 5.
            int[] shapes = {1, 2, 3, 5, 6, 7, 8, 9, 10};
            int[] shapeLabels = {R.string.shape_circle, R.string.shape_square, R.string.shape_ellipse, R.string.shape_star, R.string.shape_three_dots, R.string.shape_thin_strip, R.string.shape_wide_oval, R.string.shape_triangle, R.string.shape_four_point_star};
            // Declared final and filled inside the loop. Each row's click listener holds this same
            // array, so by the time a click can happen every entry has been assigned.
            final View[] shapeRows = new View[shapes.length];

            LinearLayout shapesList = new LinearLayout(ctx);
            shapesList.setOrientation(LinearLayout.VERTICAL);
            shapesList.setPadding(Utils.dp(10), 0, 0, 0);
            TextView shapesHeader = new TextView(ctx);
            shapesHeader.setText(R.string.shape);
            shapesHeader.setTextColor(MainMenuDialog.textColor);
            shapesHeader.setGravity(Gravity.START);
            shapesHeader.setTextSize(MainMenuDialog.textSize);
            shapesHeader.setPadding(0, 0, 0, Utils.dp(2));
            shapesList.addView(shapesHeader);
            shapesList.addView(newBodyText(joinTips(tipBoth, null)));

            for (int i = 0; i < shapes.length; i++) {
                final int shapeId = shapes[i];
                TextView label = new TextView(ctx);
                label.setText(shapeLabels[i]);
                label.setTextColor(MainMenuDialog.textColor);
                label.setGravity(Gravity.CENTER_VERTICAL);
                label.setTextSize(MainMenuDialog.textSize);
                label.setPadding(Utils.dp(10), 0, Utils.dp(10), 0);
                ShapePreviewView preview = new ShapePreviewView(shapeId, ctx);
                int pSize = Utils.dp(28);
                preview.setLayoutParams(new ViewGroup.LayoutParams(pSize, pSize));
                preview.setPadding(Utils.dp(3), Utils.dp(3), Utils.dp(3), Utils.dp(3));

                LinearLayout shapeRow = new LinearLayout(ctx);
                shapeRow.setGravity(Gravity.CENTER_VERTICAL);
                shapeRow.addView(preview);
                shapeRow.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                shapeRow.setPadding(Utils.dp(8), Utils.dp(2), 0, Utils.dp(2));
                // Every row gets its own listener carrying its shape id, plus the full shapeRows
                // and shapes arrays, so one click can re-highlight the entire list.
                shapeRow.setOnClickListener(new CompositeClickListener(this, shapeId, shapeRows, shapes, 1));

                shapeRows[i] = shapeRow;
                shapesList.addView(shapeRow);
                // A 2 dp spacer goes between rows but not after the last one: 9 shapes give 8
                // spacers.
                if (i < shapes.length - 1) shapesList.addView(new View(ctx), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(2)));
            }
            // Paints the initial selection once all rows exist. Rows are matched to config.shape
            // by id, not by position.
            updateShapeHighlights(shapeRows, shapes);

            LinearLayout shapeSection = new LinearLayout(ctx);
            shapeSection.setPadding(Utils.dp(8), Utils.dp(6), Utils.dp(8), Utils.dp(3));
            shapeSection.setOrientation(LinearLayout.HORIZONTAL);
            LazyBitmapView shapeIcon = new LazyBitmapView(ctx);
            shapeIcon.setDrawable(R.drawable.ic_shape);
            shapeIcon.setLayoutParams(new ViewGroup.LayoutParams(Utils.dp(28), Utils.dp(28)));
            shapeIcon.setPadding(Utils.dp(3), 0, Utils.dp(3), 0);
            shapeSection.addView(shapeIcon);
            shapeSection.addView(shapesList);
            mainContent.addView(shapeSection);

            mainContent.addView(SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_blur_percent), joinTips(tipBoth, null), R.drawable.ic_opacity, 0, 100, 1, Utils.clamp(config.stampBlurPercent, 0, 100), makeSliderCallback(0, 100, new IntSetter2(this, 17)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true));

            String[] angleLabels = {ctx.getString(R.string.tip_angle_fixed), ctx.getString(R.string.tip_angle_follow)};
            // The angle options carry no hint text, even when hints are enabled.
            String[] angleHints = {"", ""};
            Integer[] angleIcons = {R.drawable.ic_lock, R.drawable.ic_arrow_lines};
            View.OnClickListener[] angleListeners = {new OptionClickListener(this, 4), new OptionClickListener(this, 5)};
            Validatable[] angleConditions = {new StateCondition(this, 5), new StateCondition(this, 6)};

            angleMode = SettingsScreen.createChoiceRow(this.context, ctx.getString(R.string.tip_angle_mode), joinTips(tipBoth, null), R.drawable.ic_angle, angleLabels, angleHints, angleIcons, angleListeners, angleConditions, true);
            // The angle is a signed −180..180 degree value; jitter is a 0..180 degree spread.
            angle = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_angle), joinTips(tipBoth, null), 0, -180, 180, 1, Utils.clamp(config.stampAngleDeg, -180, 180), makeSliderCallback(-180, 180, new IntSetter2(this, 18)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true);
            angleJitter = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.tip_angle_jitter), joinTips(tipBoth, null), 0, 0, 180, 1, Utils.clamp(config.stampAngleJitterDeg, 0, 180), makeSliderCallback(0, 180, new IntSetter2(this, 19)), R.string.slider_hint_smaller, R.string.slider_hint_larger, true);

            mainContent.addView(angleMode);
            mainContent.addView(angle);
            mainContent.addView(angleJitter);

            mainContent.addView(createSectionHeader(R.string.tip_section_rendering));
            // The normal-mode antialiasing check was built above, next to its setter, but is added
            // only here so that it sits under the rendering header.
            mainContent.addView(antialiasingCheck);

            String smoothTitle = ctx.getString(R.string.settingsSmoothing);
            String smoothTip = joinTips(tipNormal, showHints ? ctx.getString(R.string.settingsSmoothingTip) : null);
            IntSetter2 smoothSetter = new IntSetter2(this, 21);
            smoothingCheck = new CheckableRowView(this.context, false);
            smoothingCheck.setText(smoothTitle);
            smoothingCheck.setImage(R.drawable.ic_smoothing2);
            smoothingCheck.setChecked(config.stabilization);
            smoothingCheck.setCompact(true);
            if (smoothTip.length() > 0) smoothingCheck.addContent(newBodyText(smoothTip));
            smoothingCheck.setOnClickListener(new ClickActionListener(this, smoothSetter, smoothingCheck, 5));

            // Step 5 makes the strength slider move in 5 percent increments over 0–100.
            stabilizationStrength = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.settingsStabilizationStrength), joinTips(tipNormal, showHints ? ctx.getString(R.string.settingsStabilizationStrengthTip) : null), 0, 0, 100, 5, Utils.clamp(config.stabilizationStrengthPercent, 0, 100), makeSliderCallback(0, 100, new IntSetter2(this, 22)), R.string.slider_hint_more_accurate, R.string.slider_hint_smoother, true);

            String lagTitle = ctx.getString(R.string.settingsStabilizationLagCompensation);
            String lagTip = joinTips(tipNormal, showHints ? ctx.getString(R.string.settingsStabilizationLagCompensationTip) : null);
            IntSetter2 lagSetter = new IntSetter2(this, 23);
            lagCompensationCheck = new CheckableRowView(this.context, false);
            lagCompensationCheck.setText(lagTitle);
            lagCompensationCheck.setChecked(config.stabilizationLagCompensation);
            lagCompensationCheck.setCompact(true);
            if (lagTip.length() > 0) lagCompensationCheck.addContent(newBodyText(lagTip));
            lagCompensationCheck.setOnClickListener(new ClickActionListener(this, lagSetter, lagCompensationCheck, 5));

            String aaPixelTitle = ctx.getString(R.string.settingsAntialiasing);
            String aaPixelTip = joinTips(tipPixel, showHints ? ctx.getString(R.string.settingsAntialiasingTip) : null);
            IntSetter2 aaPixelSetter = new IntSetter2(this, 24);
            antialiasingCheckPixel = new CheckableRowView(this.context, false);
            antialiasingCheckPixel.setText(aaPixelTitle);
            antialiasingCheckPixel.setImage(R.drawable.ic_antialiasing);
            antialiasingCheckPixel.setChecked(config.antialiasingPixelMode);
            antialiasingCheckPixel.setCompact(true);
            if (aaPixelTip.length() > 0) antialiasingCheckPixel.addContent(newBodyText(aaPixelTip));
            antialiasingCheckPixel.setOnClickListener(new ClickActionListener(this, aaPixelSetter, antialiasingCheckPixel, 5));

            String smoothPixelTitle = ctx.getString(R.string.settingsSmoothing);
            String smoothPixelTip = joinTips(tipPixel, showHints ? ctx.getString(R.string.settingsSmoothingTip) : null);
            IntSetter2 smoothPixelSetter = new IntSetter2(this, 25);
            smoothingCheckPixel = new CheckableRowView(this.context, false);
            smoothingCheckPixel.setText(smoothPixelTitle);
            smoothingCheckPixel.setImage(R.drawable.ic_smoothing2);
            smoothingCheckPixel.setChecked(config.stabilizationPixelMode);
            smoothingCheckPixel.setCompact(true);
            if (smoothPixelTip.length() > 0) smoothingCheckPixel.addContent(newBodyText(smoothPixelTip));
            smoothingCheckPixel.setOnClickListener(new ClickActionListener(this, smoothPixelSetter, smoothingCheckPixel, 5));

            // The pixel-mode strength reads its own stabilizationStrengthPixelModePercent field,
            // so the two modes keep separate strengths.
            stabilizationStrengthPixel = SettingsScreen.createSliderRow(this.context, ctx.getString(R.string.settingsStabilizationStrength), joinTips(tipPixel, showHints ? ctx.getString(R.string.settingsStabilizationStrengthTip) : null), 0, 0, 100, 5, Utils.clamp(config.stabilizationStrengthPixelModePercent, 0, 100), makeSliderCallback(0, 100, new IntSetter2(this, 26)), R.string.slider_hint_more_accurate, R.string.slider_hint_smoother, true);
            String lagPixelTitle = ctx.getString(R.string.settingsStabilizationLagCompensation);
            String lagPixelTip = joinTips(tipPixel, showHints ? ctx.getString(R.string.settingsStabilizationLagCompensationTip) : null);
            IntSetter2 lagPixelSetter = new IntSetter2(this, 27);
            lagCompensationCheckPixel = new CheckableRowView(this.context, false);
            lagCompensationCheckPixel.setText(lagPixelTitle);
            lagCompensationCheckPixel.setChecked(config.stabilizationLagCompensationPixelMode);
            lagCompensationCheckPixel.setCompact(true);
            if (lagPixelTip.length() > 0) lagCompensationCheckPixel.addContent(newBodyText(lagPixelTip));
            lagCompensationCheckPixel.setOnClickListener(new ClickActionListener(this, lagPixelSetter, lagCompensationCheckPixel, 5));

            // The order of adding sets the on-screen order. Both normal and pixel rows are added,
            // and updatePixelModeVisibility hides one set of each.
            mainContent.addView(smoothingCheck);
            mainContent.addView(stabilizationStrength);
            mainContent.addView(lagCompensationCheck);
            mainContent.addView(antialiasingCheckPixel);
            mainContent.addView(smoothingCheckPixel);
            mainContent.addView(stabilizationStrengthPixel);
            mainContent.addView(lagCompensationCheckPixel);

            String[] blendLabels = {ctx.getString(R.string.tip_blend_src_over), ctx.getString(R.string.tip_blend_darken), ctx.getString(R.string.tip_blend_lighten), ctx.getString(R.string.tip_blend_screen)};
            // When hints are off, empty strings stand in so that the hint array still has the same
            // four entries as the labels, icons, listeners and conditions.
            String[] blendHints = showHints ? new String[]{ctx.getString(R.string.tip_blend_src_over_hint), ctx.getString(R.string.tip_blend_darken_hint), ctx.getString(R.string.tip_blend_lighten_hint), ctx.getString(R.string.tip_blend_screen_hint)} : new String[]{"", "", "", ""};
            // All four blend options use the same layers icon, taken from the local layersIcon set
            // at the top of the method.
            Integer[] blendIcons = {layersIcon, layersIcon, layersIcon, layersIcon};
            View.OnClickListener[] blendListeners = {new OptionClickListener(this, 8), new OptionClickListener(this, 9), new OptionClickListener(this, 10), new OptionClickListener(this, 11)};
            Validatable[] blendConditions = {new StateCondition(this, 8), new StateCondition(this, 9), new StateCondition(this, 10), new StateCondition(this, 11)};

            mainContent.addView(SettingsScreen.createChoiceRow(this.context, ctx.getString(R.string.tip_blend_mode), joinTips(tipBoth, showHints ? ctx.getString(R.string.tip_blend_mode_hint) : null), R.drawable.ic_layers, blendLabels, blendHints, blendIcons, blendListeners, blendConditions, true));

            stepsView = new TextView(ctx);
            // Must follow the stepsView assignment, because updateStepsText returns early while
            // stepsView is null.
            updateStepsText();
            stepsView.setTextColor(Color.argb(150, Color.red(MainMenuDialog.textColor), Color.green(MainMenuDialog.textColor), Color.blue(MainMenuDialog.textColor)));
            stepsView.setTextSize(MainMenuDialog.smallTextSize);
            stepsView.setPadding(Utils.dp(15), Utils.dp(8), Utils.dp(15), Utils.dp(2));
            mainContent.addView(stepsView);

            // Runs only after every row field has been assigned, so the first visible state
            // already matches the config and pixelMode.
            updateDynamicVisibility();
            updatePixelModeVisibility();

            ScrollView scroll = new ScrollView(ctx);
            scroll.addView(mainContent);

            FrameLayout contentFrame = new FrameLayout(ctx);
            contentFrame.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            contentFrame.addView(new GradientShadowView(ctx), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            // Height 0 with weight 1 makes the scroll area take whatever height is left between
            // the preview pane and the button bar inside the fixed-size container.
            container.addView(contentFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            final Dialog dialog = new Dialog(ctx);
            // requestWindowFeature has to come before setContentView, which is called further
            // down, or Android raises an error.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout buttons = new LinearLayout(ctx);
            buttons.setGravity(Gravity.RIGHT);
            buttons.setPadding(Utils.dp(8), Utils.dp(6), Utils.dp(8), Utils.dp(8));

            RippleLayout cancel = new RippleLayout(ctx);
            cancel.setText(ctx.getString(R.string.cancel));
            cancel.setImage(R.drawable.ic_cancel);
            // Cancel is given only the dialog, not this settings object.
            cancel.setOnClickListener(new ClickAction(dialog, 21));

            RippleLayout save = new RippleLayout(ctx);
            save.setText(ctx.getString(R.string.save));
            save.setImage(R.drawable.ic_check2);
            save.setBackgroundColor(Color.argb(60, 100, 255, 100));
            // Save receives the name field as well as the dialog, so the typed name can be read
            // when the button is clicked rather than when the dialog is built.
            save.setOnClickListener(new ClickActionListener(this, nameInput, dialog, 4));

            buttons.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            saveParams.setMargins(Utils.dp(10), 0, 0, 0);
            buttons.addView(save, saveParams);
            // Weight 0 keeps the button bar at its natural height while the scroll area above
            // absorbs the rest.
            container.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));

            float outerRadius = AppSettings.isSquareCorners() ? 0 : Utils.dp(10);
            int outline = Utils.dp(1);
            ShapeDrawable fillDrawable = new ShapeDrawable(new RoundRectShape(new float[]{outerRadius, outerRadius, outerRadius, outerRadius, outerRadius, outerRadius, outerRadius, outerRadius}, null, null));
            fillDrawable.getPaint().setColor(MainMenuDialog.backgroundColor);
            ShapeDrawable outlineDrawable = new ShapeDrawable(new RoundRectShape(new float[]{outerRadius, outerRadius, outerRadius, outerRadius, outerRadius, outerRadius, outerRadius, outerRadius}, null, null));
            outlineDrawable.getPaint().setStyle(Paint.Style.STROKE);
            outlineDrawable.getPaint().setStrokeWidth(outline);
            outlineDrawable.getPaint().setColor(Color.argb(70, 255, 255, 255));
            LayerDrawable rootDrawable = new LayerDrawable(new Drawable[]{fillDrawable, outlineDrawable});
            // A stroke is centred on its path, so the outline layer is inset by half its width,
            // rounded up and at least 1 px, to keep the whole line inside the bounds. Example: 1
            // px gives ceil(0.5) = 1, and 3 px gives 2.
            int inset = Math.max(1, (int) Math.ceil(outline / 2.0));
            rootDrawable.setLayerInset(1, inset, inset, inset, inset);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(rootDrawable);
                // Adjust-resize lets the window shrink when the keyboard opens for the name field,
                // and the scroll area takes up the loss.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            dialog.setContentView(container);
            // Tapping outside does not close the dialog; only the Cancel and Save buttons do.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The size from computeDialogSize is applied to the window after show(), matching the
            // layout params given to the container.
            if (dialog.getWindow() != null) dialog.getWindow().setLayout(dims[0], dims[1]);
        } catch (Exception e) {
            // Any failure while building the dialog is only logged. If it happens before show(),
            // no dialog appears and no error reaches the caller.
            Logger.error(e);
        }
    }

    /**
     * Fills the %ID% and %STEPS% placeholders in the footer string. A null id becomes "". The
     * steps number is the result of BrushTip.computeDiameter, given the current mode's clamped
     * size index, that mode's opacity and the shared blur percent.
     */
    public final void updateStepsText() {
        if (stepsView == null || brushConfig == null) return;
        String brushId = brushConfig.id;
        if (brushId == null) brushId = "";
        // The index is clamped to 1..getCount(), as in the diameter sliders. Switching pixelMode
        // changes both the index and the opacity passed in, so this must run again after any mode
        // change.
        int steps = BrushTip.computeDiameter(Utils.clamp(brushProvider.getIndex(pixelMode), 1, brushProvider.getCount()), pixelMode ? brushConfig.stampOpacityPixelMode255 : brushConfig.stampOpacity255, brushConfig.stampBlurPercent);
        stepsView.setText(context.getString(R.string.tip_id_blur_hint).replace("%ID%", brushId).replace("%STEPS%", String.valueOf(steps)));
    }

    /**
     * Recolours every shape row: the one whose id equals brushConfig.shape gets the selected
     * colour, and the others a faint white. The loop stops at the shorter array and skips null
     * entries.
     */
    public final void updateShapeHighlights(View[] rows, int[] ids) {
        for (int i = 0; i < rows.length && i < ids.length; i++) {
            if (rows[i] == null) continue;
            // A fresh drawable is built for each row on every call. Rows cannot share one because
            // each row needs its own colour.
            float r = AppSettings.isSquareCorners() ? 0 : Utils.dp(6);
            ShapeDrawable background = new ShapeDrawable(new RoundRectShape(new float[]{r, r, r, r, r, r, r, r}, null, null));
            // A null config, or a shape id not in the list, leaves every row unhighlighted.
            background.getPaint().setColor(brushConfig != null && brushConfig.shape == ids[i] ? MainMenuDialog.selectedColor : Color.argb(20, 255, 255, 255));
            rows[i].setBackgroundDrawable(background);
        }
    }
}
