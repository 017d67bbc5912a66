/*
 * LinearLayout that reposts its refresh runnable each time its window gains focus.
 */
package unnamed;

import android.content.Context;
import android.widget.LinearLayout;

public final class FocusRefreshLayout extends LinearLayout {
    public final PopupScrollRunnable refreshAction;

    public FocusRefreshLayout(Context context, PopupScrollRunnable refreshAction) {
        super(context);
        this.refreshAction = refreshAction;
    }

    @Override // android.view.View
    public final void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        if (z) {
            PopupScrollRunnable popupScrollRunnable = this.refreshAction;
            // Removing pending copies first leaves at most one queued run after each focus gain.
            removeCallbacks(popupScrollRunnable);
            post(popupScrollRunnable);
        }
    }
}
