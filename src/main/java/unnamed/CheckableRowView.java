/*
 * Builds one settings-style row: an icon, a text column that takes the remaining width, and a
 * trailing view that is either a lock image or a checkbox. The checked state is not stored in the
 * row itself; it lives in the checkbox's lineRenderer.wasHovered flag, which getChecked reads and
 * setChecked and performClick change. A row built locked has no checkbox, so its checked state
 * always reads false, setChecked does nothing and no press or hover highlight is painted.
 * setCompact switches between a compact set of paddings and sizes and the ones the constructor
 * uses.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class CheckableRowView extends RippleLayout2 {

    /**
     * Stays null for a locked row, so every method that touches it checks for null first.
     */
    public ShapeIconView checkBox = null;

    public final LinearLayout textContainer;

    public final LazyBitmapView iconView;

    public final TextView labelView;

    /**
     * Passing true for b adds a lock image instead of a checkbox, which leaves the row unable to
     * hold a checked state.
     */
    public CheckableRowView(final Context context, final boolean b) {
        super(context);
        this.setWillNotDraw(false);
        this.setOrientation(0);
        // 16 is Gravity.CENTER_VERTICAL, so the icon, the text and the trailing view line up on
        // the row's middle.
        this.setGravity(16);
        this.setBackgroundColor(MainMenuDialog.menuBackgroundColor);
        this.setPadding(Utils.dp(10), Utils.dp(4), Utils.dp(10), Utils.dp(4));
        (this.textContainer = new LinearLayout(context)).setOrientation(1);
        this.textContainer.setPadding(Utils.dp(15), 0, Utils.dp(10), 0);
        // Width MATCH_PARENT with weight 1 makes the text column take whatever width is left after
        // the icon and the trailing view.
        this.textContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0f));
        (this.iconView = new LazyBitmapView(context)).setLayoutParams(new LinearLayout.LayoutParams(SettingsScreen.iconSize, SettingsScreen.iconSize, 0.0f));
        this.iconView.setPadding(0, Utils.dp(3), 0, Utils.dp(3));
        (this.labelView = new TextView(context)).setTextColor(-1);
        this.labelView.setTextSize(MainMenuDialog.mediumTextSize);
        this.labelView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0f));
        this.textContainer.addView(this.labelView);
        // The order of the addView calls sets the left-to-right order: icon, text column, then the
        // lock or checkbox added below.
        this.addView(this.iconView);
        this.addView(this.textContainer);
        if (b) {
            final ImageView imageView = new ImageView(this.getContext());
            imageView.setImageResource(R.drawable.ic_lock);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(35), Utils.dp(35), 0.0f));
            imageView.setPadding(Utils.dp(5), Utils.dp(5), Utils.dp(5), Utils.dp(5));
            this.addView(imageView);
        }
        else {
            (this.checkBox = new ShapeIconView(this.getContext())).setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(22), Utils.dp(22), 0.0f));
            final ShapeIconView checkBox = this.checkBox;
            checkBox.setPadding(Utils.dp(5), Utils.dp(5), Utils.dp(5), Utils.dp(5));
            this.addView(this.checkBox);
        }
    }

    /**
     * Enlarges the row padding to 10dp on all sides and places the child under the label inside
     * the text column, clearing the child's own padding so it lines up with the label.
     */
    public final void addContent(final View child) {
        this.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
        child.setPadding(0, 0, 0, 0);
        final ViewGroup textContainer = this.textContainer;
        if (textContainer != null) {
            textContainer.addView(child);
        }
    }

    @Override
    public final void dispatchSetPressed(boolean pressed) {
        // A disabled row returns before super, so its children are not told about the press
        // either.
        if (!this.isEnabled()) {
            return;
        }
        final ShapeIconView checkBox = this.checkBox;
        if (checkBox != null) {
            int argb;
            if (pressed) {
                argb = 50;
            }
            else {
                argb = 0;
            }
            // A press paints white at alpha 50 and a release paints alpha 0, which is fully
            // transparent and replaces the menu background color set in the constructor.
            this.setBackgroundColor(Color.argb(argb, 255, 255, 255));
            checkBox.setPressed(pressed);
            this.invalidate();
        }
        super.dispatchSetPressed(pressed);
    }

    public boolean getChecked() {
        if (this.checkBox == null) {
            return false;
        }
        final ShapeIconView checkBox = this.checkBox;
        // The checkbox's renderer flag doubles as the checked state.
        return checkBox.lineRenderer.wasHovered;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent motionEvent) {
        // Touches rejected by Utils.isUiInput are not handled at all.
        return Utils.isUiInput(motionEvent) && super.onTouchEvent(motionEvent);
    }

    @Override
    public final boolean performClick() {
        // Toggling before super.performClick means click listeners already see the new checked
        // state.
        this.setChecked(!this.getChecked());
        super.performClick();
        // Reports the click as handled whatever super returns.
        return true;
    }

    public void setChecked(final boolean b) {
        final ShapeIconView checkBox = this.checkBox;
        if (checkBox != null) {
            final HoverIndicator lineRenderer = checkBox.lineRenderer;
            // animateTo runs only when the value actually changes.
            if (lineRenderer.wasHovered != b) {
                lineRenderer.wasHovered = b;
                lineRenderer.animateTo(b);
            }
            this.invalidate();
        }
    }

    /**
     * The false branch repeats the constructor's paddings and icon size exactly, so a change to
     * either place has to be made in both.
     */
    public void setCompact(final boolean b) {
        final LinearLayout textContainer = this.textContainer;
        final LazyBitmapView iconView = this.iconView;
        if (b) {
            this.setPadding(Utils.dp(8), Utils.dp(3), Utils.dp(8), Utils.dp(3));
            textContainer.setPadding(Utils.dp(10), 0, 0, 0);
            // Compact mode shrinks the icon from SettingsScreen.iconSize to a 28dp square.
            iconView.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(28), Utils.dp(28), 0.0f));
            iconView.setPadding(Utils.dp(3), 0, Utils.dp(3), 0);
        }
        else {
            this.setPadding(Utils.dp(10), Utils.dp(4), Utils.dp(10), Utils.dp(4));
            textContainer.setPadding(Utils.dp(15), 0, Utils.dp(10), 0);
            iconView.setLayoutParams(new LinearLayout.LayoutParams(SettingsScreen.iconSize, SettingsScreen.iconSize, 0.0f));
            iconView.setPadding(0, Utils.dp(3), 0, Utils.dp(3));
        }
    }

    @Override
    public void setHovered(final boolean b) {
        if (!this.isEnabled()) {
            return;
        }
        if (this.checkBox != null) {
            int argb;
            if (b) {
                // Hover uses alpha 10, fainter than the alpha 50 used for a press.
                argb = 10;
            }
            else {
                argb = 0;
            }
            this.setBackgroundColor(Color.argb(argb, 255, 255, 255));
            this.invalidate();
        }
        super.setHovered(b);
    }

    /**
     * Hands the drawable resource to the LazyBitmapView.
     */
    public void setImage(final int drawable) {
        final LazyBitmapView iconView = this.iconView;
        if (iconView != null) {
            iconView.setDrawable(drawable);
        }
    }

    public void setText(final String text) {
        if (this.labelView != null) {
            this.labelView.setText(text);
        }
    }
}
