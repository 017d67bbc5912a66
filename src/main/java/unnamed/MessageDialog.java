/*
 * Builds a title-less, non-cancelable dialog whose content is a bold-italic message and an 80 dp
 * icon, both starting GONE, over a rounded background with a thin translucent white border.
 * Tapping the content runs CancelClickListener on this object, and cancel and dismiss forward to
 * the inner dialog.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MessageDialog implements DialogInterface {

    public final ContextDialog dialog;
    public final PixelImageView iconView;
    public final TextView messageView;

    public MessageDialog(Context context) {
        iconView = new PixelImageView(context);
        iconView.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(80),
                Utils.dp(80)));
        iconView.setVisibility(View.GONE);
        messageView = new TextView(context);
        // Weight 1 lets the message take spare width beyond its 180 dp base; the 15 dp right
        // padding keeps a gap before the icon.
        messageView.setLayoutParams(new LinearLayout.LayoutParams(
                Utils.dp(180), LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        messageView.setPadding(0, 0, Utils.dp(15), 0);
        messageView.setTextColor(MainMenuDialog.textColor);
        messageView.setTextSize(18);
        messageView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        messageView.setVisibility(View.GONE);

        LinearLayout horizontalLayout = new LinearLayout(context);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setGravity(Gravity.TOP);
        horizontalLayout.addView(messageView);
        horizontalLayout.addView(iconView);

        LinearLayout verticalLayout = new LinearLayout(context);
        // 1 is LinearLayout.VERTICAL.
        verticalLayout.setOrientation(1);
        verticalLayout.setPadding(Utils.dp(20), Utils.dp(20), Utils.dp(20), Utils.dp(20));

        verticalLayout.addView(horizontalLayout,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0f));

        verticalLayout.setOnClickListener(new CancelClickListener(this));
        dialog = new ContextDialog(context);

        // VolumeKeyHandler code 2 handles key events; with setCancelable(false) the back key does
        // not close the dialog.
        dialog.setOnKeyListener(new VolumeKeyHandler(2));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        // Radius is 0 when the square-corner setting is on, else 10 dp; the eight values are x and
        // y radii for the four corners, shared by fill and border.
        float cornerRadius = AppSettings.isSquareCorners() ? 0f : Utils.dp(10);
        float strokeWidth = Utils.dp(1);

        float[] outerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        background.getPaint().setColor(MainMenuDialog.menuBackgroundColor);
        ShapeDrawable border = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        border.getPaint().setStyle(Paint.Style.STROKE);
        border.getPaint().setStrokeWidth(strokeWidth);
        // Alpha 70 of 255 on white gives a faint border over the menu background colour.
        border.getPaint().setColor(Color.argb(70, 255, 255, 255));

        LayerDrawable dialogBackground = new LayerDrawable(new Drawable[]{background, border});
        // A stroke is drawn centred on the shape edge, so the border layer is inset by half its
        // width, rounded up and at least 1 px, keeping it inside the bounds; with dp(1) at 3 px
        // the inset is ceil(1.5) = 2.
        int inset = Math.max(1, (int) Math.ceil(strokeWidth / 2));
        dialogBackground.setLayerInset(1, inset, inset, inset, inset);

        dialog.getWindow().setBackgroundDrawable(dialogBackground);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setContentView(verticalLayout);
    }

    @Override
    public final void cancel() {
        if (dialog != null) dialog.cancel();
    }

    @Override
    public final void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
