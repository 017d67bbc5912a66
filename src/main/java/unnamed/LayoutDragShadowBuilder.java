package unnamed;

import android.graphics.Point;
import android.view.View;
import android.widget.LinearLayout;

public final class LayoutDragShadowBuilder extends View.DragShadowBuilder {
    /**
     * Holds the touch point within the shadow, not its size. The shadow is always as large as the
     * dragged view.
     */
    public final Point shadowSize;

    public LayoutDragShadowBuilder(LinearLayout layout, float shadowWidth, float shadowHeight) {
        super(layout);
        // Fractions are truncated toward zero.
        shadowSize = new Point((int) shadowWidth, (int) shadowHeight);
    }

    // Defines a callback that sends the drag shadow dimensions and touch point
    // back to the
    // system.
    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
        // Defines local variables
        final View view = getView();

        // Sets the width of the shadow to the width of the original
        // View
        final int width = view.getWidth();

        // Sets the height of the shadow to the height of the original
        // View
        final int height = view.getHeight();

        // Sets the size parameter's width and height values. These get back
        // to the system
        // through the size parameter.
        size.set(width, height);

        // Sets touch parameter to member that holds offset values
        touch.set(shadowSize.x, shadowSize.y);
    }


}
