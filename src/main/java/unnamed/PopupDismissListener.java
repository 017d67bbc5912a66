/*
 * Cleans up a ToolPopup when its window is dismissed. It cancels the pending scroll runnable,
 * detaches the global layout listener and resets the popup's state so a later show starts fresh.
 */
package unnamed;

import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final ViewTreeObserver viewTreeObserver;
    public final LayoutListener layoutListener;
    public final ToolPopup toolPopup;
    public final PopupScrollRunnable scrollRunnable;

    public PopupDismissListener(ToolPopup toolPopup, PopupScrollRunnable scrollRunnable, ViewTreeObserver viewTreeObserver, LayoutListener layoutListener) {
        this.toolPopup = toolPopup;
        this.scrollRunnable = scrollRunnable;
        this.viewTreeObserver = viewTreeObserver;
        this.layoutListener = layoutListener;
    }

    @Override
    public final void onDismiss() {
        ToolPopup toolPopup = this.toolPopup;
        // The runnable is removed from the view it was posted on, so a scroll queued just before
        // dismissal never runs.
        toolPopup.popupLayout.removeCallbacks(this.scrollRunnable);
        ViewTreeObserver viewTreeObserver = this.viewTreeObserver;
        // A dead observer throws if touched, so the listener is removed only while the observer is
        // still alive.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeGlobalOnLayoutListener(this.layoutListener);
        }
        // Clearing the window reference marks the popup as not showing; pendingUpdate is reset so
        // no stale update carries over.
        toolPopup.pendingUpdate = false;
        toolPopup.popupWindow = null;
    }
}
