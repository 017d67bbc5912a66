/*
 * Repositions the given ToolPopup by calling updatePosition(false) on each global layout pass of
 * the view tree it is registered with.
 */
package unnamed;

import android.view.ViewTreeObserver;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ToolPopup target;

    public LayoutListener(ToolPopup toolPopup) {
        target = toolPopup;
    }

    @Override
    public final void onGlobalLayout() {
        target.updatePosition(false);
    }
}
