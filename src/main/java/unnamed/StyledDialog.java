/*
 * Builds a styled dialog whose view tree is created once in the constructor: a vertical root
 * holding a title bar, a row with an icon and a message, a scrollable content area and a button
 * bar. Each optional part starts GONE, and the setters fill in text, images and listeners and make
 * that part visible. The Dialog window gets a rounded, bordered background and resizes for the
 * soft keyboard. Callers configure it through the setters and then call show(), which posts a task
 * to a shared handler and returns the underlying Dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class StyledDialog implements DialogInterface {
    /**
     * The no-argument constructor binds this handler to the Looper of the thread that first
     * initializes the class, so that thread needs a Looper.
     */
    public static final Handler handler = new Handler();

    public final Context context;
    public final Dialog dialog;

    public final LinearLayout titleBar;
    public final ImageView iconView;
    public final TextView titleView;
    /**
     * Holds the single layout passed to setContent. It is the only root child with weight 1, so it
     * takes any extra height the dialog has.
     */
    public final ScrollView contentScroll;
    public final LinearLayout buttonBar;
    public final RippleLayout negativeButton;
    public final RippleLayout neutralButton;
    public final RippleLayout positiveButton;
    public final TextView messageView;

    public StyledDialog(Context ctx) {
        super();
        this.context = ctx;

        this.iconView = new ImageView(ctx);

        // The icon is 25dp square, with a 20dp right margin that separates it from the message
        // beside it.
        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(Utils.dp(25), Utils.dp(25));
        iconLayoutParams.setMargins(0, Utils.dp(5), Utils.dp(20), 0);
        this.iconView.setLayoutParams(iconLayoutParams);

        // ViewHelper is called only on API 11 and newer. Older devices skip that styling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ViewHelper.fadeImage(this.iconView);
        }

        // Stays hidden until setIcon is called.
        this.iconView.setVisibility(View.GONE);

        this.titleView = new TextView(ctx);
        this.titleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.titleView.setPadding(0, 0, 0, 0);
        this.titleView.setTextColor(MainMenuDialog.textColor);
        this.titleView.setTextSize(20.0F);
        this.titleView.setTypeface(null, Typeface.BOLD);
        this.titleView.setVisibility(View.GONE);

        this.messageView = new TextView(ctx);
        this.messageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.messageView.setPadding(0, 0, 0, 0);
        this.messageView.setTextColor(MainMenuDialog.textColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ViewHelper.highlightText(this.messageView);
        }

        this.messageView.setTextSize(13.0F);
        this.messageView.setVisibility(View.GONE);

        // The positive and neutral buttons get a 10dp left margin. The negative button has none
        // because it comes first in the default horizontal order.
        this.positiveButton = new RippleLayout(ctx);
        this.positiveButton.setTextSize(13.0F);
        LinearLayout.LayoutParams positiveButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        positiveButtonLayoutParams.setMargins(Utils.dp(10), Utils.dp(5), 0, 0);
        this.positiveButton.setLayoutParams(positiveButtonLayoutParams);
        this.positiveButton.setVisibility(View.GONE);

        this.neutralButton = new RippleLayout(ctx);
        this.neutralButton.setTextSize(13.0F);
        LinearLayout.LayoutParams neutralParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        neutralParams.setMargins(Utils.dp(10), Utils.dp(5), 0, 0);
        this.neutralButton.setLayoutParams(neutralParams);
        this.neutralButton.setVisibility(View.GONE);

        this.negativeButton = new RippleLayout(ctx);
        this.negativeButton.setTextSize(13.0F);
        LinearLayout.LayoutParams negParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        negParams.setMargins(0, Utils.dp(5), 0, 0);
        this.negativeButton.setLayoutParams(negParams);
        this.negativeButton.setVisibility(View.GONE);

        this.titleBar = new LinearLayout(ctx);
        this.titleBar.setOrientation(LinearLayout.HORIZONTAL);
        this.titleBar.setGravity(Gravity.CENTER_VERTICAL);
        this.titleBar.addView(this.titleView);

        LinearLayout contentRow = new LinearLayout(ctx);
        contentRow.setOrientation(LinearLayout.HORIZONTAL);
        contentRow.setGravity(Gravity.TOP);
        contentRow.addView(this.iconView);
        contentRow.addView(this.messageView);

        this.contentScroll = new ScrollView(ctx);

        // Buttons are added in the order negative, neutral, positive. With END gravity they sit at
        // the right edge, with the positive button rightmost.
        this.buttonBar = new LinearLayout(ctx);
        this.buttonBar.setPadding(0, Utils.dp(25), 0, 0);
        this.buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        this.buttonBar.setGravity(Gravity.END);
        this.buttonBar.addView(this.negativeButton);
        this.buttonBar.addView(this.neutralButton);
        this.buttonBar.addView(this.positiveButton);

        LinearLayout rootLayout = new LinearLayout(ctx);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootLayout.setPadding(Utils.dp(15), Utils.dp(15), Utils.dp(15), Utils.dp(15));

        // The title bar, the content row and the button bar use weight 0, so they keep their
        // natural height. The content scroll view alone grows.
        rootLayout.addView(this.titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F));
        rootLayout.addView(contentRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F));
        rootLayout.addView(this.contentScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));

        LinearLayout.LayoutParams buttonBarParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F);
        buttonBarParams.gravity = Gravity.RIGHT;
        rootLayout.addView(this.buttonBar, buttonBarParams);

        this.dialog = new Dialog(ctx);
        // The title bar built above takes the place of the platform title.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        float cornerRadius;
        // With the square-corners setting on, both background layers get radius 0.
        if (!AppSettings.isSquareCorners()) {
            cornerRadius = Utils.dp(10);
        } else {
            cornerRadius = 0.0F;
        }

        float borderWidth = Utils.dp(1);

        // The eight values are the x and y radii of the four corners. Null inner shapes make a
        // filled rounded rectangle.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(new float[]{
                cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null));
        shapeDrawable.getPaint().setColor(MainMenuDialog.menuBackgroundColor);

        ShapeDrawable borderDrawable = new ShapeDrawable(new RoundRectShape(new float[]{
                cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null));
        borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
        borderDrawable.getPaint().setStrokeWidth(borderWidth);
        // The border is white at an alpha of 70 out of 255, so it shows as a faint outline.
        borderDrawable.getPaint().setColor(Color.argb(70, 255, 255, 255));

        LayerDrawable dialogBackground = new LayerDrawable(new Drawable[]{shapeDrawable, borderDrawable});
        // A stroke is drawn centred on the shape's edge, so half of it would fall outside the
        // layer bounds. Insetting by half the width, rounded up and at least 1 pixel, keeps it
        // inside. A 3-pixel border gives ceil(1.5) = 2, and a 1-pixel border gives ceil(0.5) = 1.
        int strokeInset = Math.max(1, (int) Math.ceil(borderWidth / 2.0F));
        dialogBackground.setLayerInset(1, strokeInset, strokeInset, strokeInset, strokeInset);

        // getWindow can return null. In that case the background and the soft-input mode are
        // skipped, but the content view is still set.
        if (this.dialog.getWindow() != null) {
            this.dialog.getWindow().setBackgroundDrawable(dialogBackground);
            this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        this.dialog.setContentView(rootLayout);
    }

    /**
     * Re-adds the buttons top to bottom as positive, neutral, negative, the reverse of the
     * horizontal order. Buttons that were never set stay GONE, and each keeps its own margins.
     */
    public final void stackButtonsVertically() {
        this.buttonBar.setOrientation(LinearLayout.VERTICAL);
        this.buttonBar.removeAllViews();
        this.buttonBar.addView(this.positiveButton);
        this.buttonBar.addView(this.neutralButton);
        this.buttonBar.addView(this.negativeButton);
    }

    public final void setIcon(int drawableRes) {
        this.iconView.setVisibility(View.VISIBLE);
        this.iconView.setImageResource(drawableRes);
    }

    public final void setMessageRes(int stringRes) {
        // With no context the call does nothing and the message stays unchanged.
        if (this.context == null) return;
        this.setMessage(this.context.getString(stringRes));
    }

    public final void setMessage(CharSequence s) {
        this.messageView.setVisibility(View.VISIBLE);
        this.messageView.setText(Utils.formatText(s));

        // Lines are counted on the raw text, not the formatted text. split drops trailing empty
        // strings, so trailing newlines do not count. A message of 31 lines is wrapped, and one of
        // 30 is not.
        String[] lines = s.toString().split("\n");
        if (lines.length > 30) {
            // Wrap message in scroll view
            ViewGroup parent = (ViewGroup) this.messageView.getParent();
            // The index is kept so the wrapped message returns to the same place in the content
            // row, after the icon.
            int idx = parent.indexOfChild(this.messageView);
            parent.removeView(this.messageView);

            ScrollView sv = new ScrollView(this.context);
            sv.addView(this.messageView);
            // The fixed 500dp height caps how tall a long message can make the dialog.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dp(500));
            sv.setLayoutParams(params);
            parent.addView(sv, idx);
        }
    }

    public final void setNegativeButtonRes(int stringRes, int drawableRes, DialogInterface.OnClickListener listener) {
        // With no context the call does nothing and the button stays hidden.
        if (this.context == null) return;
        this.setNegativeButton(this.context.getString(stringRes), drawableRes, listener);
    }

    /**
     * The listener is wrapped in a DialogClickListener that carries this dialog. The button
     * becomes visible only at this point.
     */
    public final void setNegativeButton(String text, int drawableRes, DialogInterface.OnClickListener listener) {
        this.negativeButton.setText(text);
        this.negativeButton.setImage(drawableRes);
        // The int 1 tags this as the negative button for DialogClickListener. The positive button
        // uses 0.
        this.negativeButton.setOnClickListener(new DialogClickListener(this, listener, 1));
        this.negativeButton.setVisibility(View.VISIBLE);
    }

    public final void setPositiveButtonRes(int stringRes, int drawableRes, DialogInterface.OnClickListener listener) {
        if (this.context == null) return;
        this.setPositiveButton(this.context.getString(stringRes), drawableRes, listener);
    }

    /**
     * Works like setNegativeButton, but tags the listener with 0.
     */
    public final void setPositiveButton(String text, int drawableRes, DialogInterface.OnClickListener listener) {
        this.positiveButton.setText(text);
        this.positiveButton.setImage(drawableRes);
        this.positiveButton.setOnClickListener(new DialogClickListener(this, listener, 0));
        this.positiveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces whatever background the button had with a plain color.
     */
    public final void setPositiveButtonColor(int color) {
        this.positiveButton.setBackgroundColor(color);
    }

    public final void setTitleRes(int stringRes) {
        if (this.context == null) return;
        this.setTitle(this.context.getString(stringRes));
    }

    public final void setTitle(String title) {
        // A null or empty title hides the title view and removes the title bar's bottom padding,
        // so no empty gap is left. Any other title gets a 20dp gap below it.
        if (title == null || title.length() == 0) {
            this.titleView.setVisibility(View.GONE);
            this.titleView.setText("");
            this.titleBar.setPadding(0, 0, 0, 0);
        } else {
            this.titleView.setVisibility(View.VISIBLE);
            this.titleView.setText(Utils.formatText(title));
            this.titleBar.setPadding(0, 0, 0, Utils.dp(20));
        }
    }

    /**
     * Delegates to Dialog.cancel, which runs any cancel listener and then dismisses. dismiss below
     * closes without the cancel callback.
     */
    @Override
    public final void cancel() {
        this.dialog.cancel();
    }

    @Override
    public final void dismiss() {
        this.dialog.dismiss();
    }

    /**
     * A ScrollView accepts only one direct child, so the old layout is removed first. Without
     * this, a second call would fail in addView.
     */
    public final void setContent(LinearLayout layout) {
        contentScroll.removeAllViews();
        contentScroll.addView(layout);
    }

    /**
     * The posted LoadBitmapTask, created with code 19, runs on a later pass of the handler's
     * Looper. The Dialog is returned before that task has run.
     */
    public final Dialog show() {
        handler.post(new LoadBitmapTask(this, 19));
        return this.dialog;
    }
}
