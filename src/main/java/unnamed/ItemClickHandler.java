/*
 * Makes the clicked row in the layer list the page's active layer. It then refreshes the popup's
 * host and the list's adapter so that both show the new selection.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickHandler implements AdapterView.OnItemClickListener {
    public final LayerMenuPopup popup;
    public final Page target;

    public ItemClickHandler(LayerMenuPopup popup, Page target) {
        this.popup = popup;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        Page target = this.target;
        LayerMenuPopup popup = this.popup;
        // Positions at or past the adapter's count are ignored.
        if (i >= ((LayerListAdapter) popup.items).getCount()) {
            return;
        }
        try {
            Logger.log("CLICKED  " + i);
            // The active layer is set before the refresh and notify calls so that both read the
            // new state.
            target.setActiveLayer(((LayerListAdapter) popup.items).getLayerAt(i));
            ((BitmapTaskHost) popup.target).refresh();
            ((LayerListAdapter) popup.items).notifyDataSetChanged();
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
