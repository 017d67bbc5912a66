/*
 * Builds a scrollable palette of colour swatches, one SelectorDot per entry of the colors array,
 * split into groups of at most swatchesPerGroup. Orientation 2 stacks horizontal rows inside a
 * vertical ScrollView. Orientation 1 lays vertical columns side by side inside a
 * HorizontalScrollView. Each swatch receives its index, the shared long-press and touch callbacks,
 * and its own ClickDispatcher2 bound to this view.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public final class PaletteView extends FrameLayout {
    public final LinearLayout paletteLayout;
    /**
     * Holds only SelectorDot instances in colors order, so index i is the swatch for colors[i];
     * the cast in invalidateSwatches relies on that.
     */
    public final ArrayList swatches;
    /**
     * Contains just the click callback passed to the constructor.
     */
    public final ArrayList callbacks;
    public final int swatchesPerGroup;


    public final void invalidateSwatches() {
        for (int i = 0; i < swatches.size(); i++) {
            SelectorDot swatch = (SelectorDot) swatches.get(i);
            swatch.invalidate();
        }
    }

    public PaletteView(Context context,
                int orientation,
                int[] colors,
                int swatchesPerGroup,
                ViewEventListener clickedCallback,
                SliderHandler longClickCallback,
                ViewEventListener touchCallback) {

        super(context);
        this.swatchesPerGroup = swatchesPerGroup;
        swatches = new ArrayList();
        callbacks = new ArrayList();

        callbacks.add(clickedCallback);

        paletteLayout = new LinearLayout(context);
        paletteLayout.setOrientation(orientation == 2 ?
                LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        int swatchSize = Utils.dp(37);
        Paint bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        // One LayoutParams object is shared by every swatch, so each swatch is a 37dp square, and
        // changing this object later would resize all of them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                swatchSize,
                swatchSize
        );

        LinearLayout groupLayout = null;
        for (int i = 0; i < colors.length; ++i) {
            int color = colors[i];

            ClickDispatcher2 clickCb = new ClickDispatcher2(this, 2);
            SelectorDot swatch = new SelectorDot(this, context, color, i, longClickCallback, clickCb, touchCallback);
            swatch.setLayoutParams(layoutParams);
            swatches.add(swatch);

            // A new group starts when none exists or the current one is full. Example: 10 colors
            // with 4 per group give groups of 4, 4 and 2. A value of 1 or less puts every swatch
            // in a group of its own.
            if (groupLayout != null && groupLayout.getChildCount() < swatchesPerGroup) {
                // Add to current group
                groupLayout.addView(swatch);
            } else {
                // Create new group
                groupLayout = new LinearLayout(context);
                groupLayout.setOrientation(
                        orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL
                );
                groupLayout.addView(swatch);
                paletteLayout.addView(groupLayout);
            }
        }



        // Only orientations 1 and 2 place paletteLayout into this frame; with any other value it
        // is built but not attached here, and getPalette_layout still returns it.
        if (orientation == 2) {
            ScrollView verticalScrollView = new ScrollView(context);
            verticalScrollView.setVerticalScrollBarEnabled(false);
            verticalScrollView.setVerticalFadingEdgeEnabled(true);

            verticalScrollView.addView(paletteLayout);
            addView(verticalScrollView);
        }

        if (orientation == 1) {
            HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
            horizontalScrollView.setHorizontalScrollBarEnabled(false);
            horizontalScrollView.setHorizontalFadingEdgeEnabled(true);

            horizontalScrollView.addView(paletteLayout);
            addView(horizontalScrollView);
        }
    }

    public LinearLayout getPalette_layout() {
        return paletteLayout;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Touches rejected by Utils.isUiInput return false, so they are not consumed here.
        if (!Utils.isUiInput(event)) return false;
        return super.onTouchEvent(event);
    }
}
