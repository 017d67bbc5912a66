/*
 * Click listener that sends a click to one of two handlers on the adapter's host: action 0 calls
 * onNewProjectClick, and every other action value calls onGalleryClick.
 */
package unnamed;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int action;
    public final ProjectListAdapter adapter;

    public ClickDispatcher(ProjectListAdapter adapter, int action) {
        this.action = action;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.adapter.host.onNewProjectClick();
                return;
            // Any action other than 0 lands here, not only 1.
            default:
                this.adapter.host.onGalleryClick();
                return;
        }
    }
}
