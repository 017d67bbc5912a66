/*
 * Builds a toolbar made of a header strip and a scrollable row or column of square buttons,
 * arranged according to the orient argument. addButton appends PreviewView buttons to the scrolled
 * strip. invalidateChildren redraws every header and button child. setBackgroundColor recolours
 * every part and derives three tints. Only one of the two scroll fields is ever set, chosen by
 * orient in the constructor.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class ButtonBar extends LinearLayout {
    public final LinearLayout buttons;
    public final Context context;
    public HorizontalScrollView horizontalScroll = null;
    public ScrollView verticalScroll = null;
    public int backgroundColor;
    public int mediumTint;
    public int lightTint;
    public final LinearLayout header;
    public int darkTint;

    public ButtonBar(int orient, Context context) {
        super(context);
        this.context = context;
        // orient 2 gives vertical orientation (1) and any other value horizontal (0); the same
        // rule is applied to the bar, the header and the button strip.
        int iOrientation = orient == 2 ? 1 : 0;
        this.setOrientation(iOrientation);
        this.setGravity(17);
        this.setPadding(0, 0, 0, Utils.dp(3));
        this.header = new LinearLayout(context);
        iOrientation = orient == 2 ? 1 : 0;
        this.header.setOrientation(iOrientation);
        this.buttons = new LinearLayout(context);
        iOrientation = orient == 2 ? 1 : 0;
        this.buttons.setOrientation(iOrientation);
        LinearLayout.LayoutParams layoutParams;
        HorizontalScrollView scrollView;
        ScrollView scrollView2;
        // orient 1 wraps the buttons in a horizontal scroller. Every other value, 2 included, uses
        // a vertical ScrollView, and the other scroll field stays null.
        if (orient == 1) {
            scrollView = new HorizontalScrollView(context);
            this.horizontalScroll = scrollView;
            this.horizontalScroll.setBackgroundColor(AppSettings.getPanelColor());
            this.horizontalScroll.setHorizontalScrollBarEnabled(false);
            this.horizontalScroll.setHorizontalFadingEdgeEnabled(true);
            this.horizontalScroll.setFillViewport(true);
            this.horizontalScroll.addView(this.buttons);
            // The header wraps its content with weight 0, while the scroller gets match-parent
            // width (-1) and weight 1, so it takes the rest of the row.
            layoutParams = new LinearLayout.LayoutParams(-2, -2, 0.0F);
            this.addView(this.header, layoutParams);
            layoutParams = new LinearLayout.LayoutParams(-1, -2, 1.0F);
            this.addView(this.horizontalScroll, layoutParams);
        } else {
            scrollView2 = new ScrollView(context);
            this.verticalScroll = scrollView2;
            this.verticalScroll.setBackgroundColor(AppSettings.getPanelColor());
            this.verticalScroll.setHorizontalScrollBarEnabled(false);
            this.verticalScroll.setHorizontalFadingEdgeEnabled(true);
            this.verticalScroll.setFillViewport(true);
            this.verticalScroll.addView(this.buttons);
            layoutParams = new LinearLayout.LayoutParams(-2, -2, 0.0F);
            this.addView(this.header, layoutParams);
            // In the vertical case the scroller matches the bar's height instead and takes the
            // rest of the column.
            layoutParams = new LinearLayout.LayoutParams(-2, -1, 1.0F);
            this.addView(this.verticalScroll, layoutParams);
        }
    }

    /**
     * Each button is a size-by-size square with a Utils.dp(1) margin on every side, appended after
     * the existing buttons; the header is left unchanged.
     */
    public final PreviewView addButton(int id, View.OnClickListener listener, Validatable condition, int size, String shortCut) {
        PreviewView previewView = new PreviewView(this, this.context, id, listener, condition, shortCut);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.setMargins(Utils.dp(1), Utils.dp(1), Utils.dp(1), Utils.dp(1));
        previewView.setLayoutParams(layoutParams);
        this.buttons.addView(previewView);
        return previewView;
    }

    /**
     * Requests a redraw of every header child and then every button child, without requesting a
     * new layout.
     */
    public final void invalidateChildren() {
        int i = 0;
        while (i < this.header.getChildCount()) {
            this.header.getChildAt(i).invalidate();
            i++;
        }

        i = 0;
        while (i < this.buttons.getChildCount()) {
            this.buttons.getChildAt(i).invalidate();
            i++;
        }

    }

    /**
     * Touches that fail Utils.isUiInput are rejected here and never reach LinearLayout.
     */
    public final boolean onTouchEvent(MotionEvent motionevent) {
        if (!Utils.isUiInput(motionevent))
            return false;
        return super.onTouchEvent(motionevent);
    }

    /**
     * The tints are 0.2, 0.3 and 0.5 strength of the new colour and hold 0 until this is first
     * called. The null checks are needed because only one scroller exists.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.lightTint = Utils.tint(0.2F, backgroundColor);
        this.mediumTint = Utils.tint(0.3F, this.backgroundColor);
        this.darkTint = Utils.tint(0.5F, this.backgroundColor);
        this.buttons.setBackgroundColor(backgroundColor);
        if (this.horizontalScroll != null)
            this.horizontalScroll.setBackgroundColor(backgroundColor);
        if (this.verticalScroll != null)
            this.verticalScroll.setBackgroundColor(backgroundColor);
        this.header.setBackgroundColor(backgroundColor);
        super.setBackgroundColor(backgroundColor);
    }
}
