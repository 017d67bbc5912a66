/*
 * Applies a color picked from a menu event: mode 0 stores the event id as the brush color and any
 * other mode stores it as the background color, then the owner's state is refreshed and redrawn.
 */
package unnamed;

import android.view.View;

public final class ClickTask implements ViewEventListener {
    public final int mode;
    public final MainMenuDialog owner;

    public ClickTask(MainMenuDialog owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onViewEvent(int id, int index, View view) {
        switch(this.mode) {
            case 0:
                AppSettings.setBrushColor(id);
                this.owner.state.refreshUi();
                this.owner.state.invalidateView();
                break;
            // Any mode other than 0 lands here, not only 1.
            default:
                AppSettings.setBackgroundColor(id);
                this.owner.state.refreshUi();
                this.owner.state.invalidateView();
        }
    }
}
