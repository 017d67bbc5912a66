package unnamed;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickHandler implements AdapterView.OnItemClickListener {
    public final LayerMenuPopup popup;
    public final Bitmap2 target;

    public ItemClickHandler(LayerMenuPopup popup, Bitmap2 target) {
        this.popup = popup;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        Bitmap2 target = this.target;
        LayerMenuPopup popup = this.popup;
        // Positions past the item count are ignored, so extra rows do nothing.
        if (i >= ((MenuListAdapter) popup.adapter).items.count()) {
            return;
        }
        try {
            Logger.log("CLICKED  " + i);
            // The menu is updated before the adapter is notified, so the redrawn list shows the
            // applied state.
            target.apply(((MenuListAdapter) popup.adapter).entryAt(i));
            popup.menu.update();
            ((MenuListAdapter) popup.adapter).notifyDataSetChanged();
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
