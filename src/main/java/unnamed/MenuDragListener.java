/*
 * Reorders menu items while one is dragged, moving it in the backing list as the pointer passes
 * over rows and saving the strip when the drag ends. Moves are throttled through the host's time
 * field, the same field LayerDragListener uses.
 */
package unnamed;

import android.graphics.Point;
import android.view.DragEvent;
import android.view.View;

import java.util.ArrayList;

public final class MenuDragListener implements View.OnDragListener {
    public final LayerMenuPopup adapterHost;

    public MenuDragListener(LayerMenuPopup adapterHost) {
		this.adapterHost = adapterHost;
    }
	
	@Override
	public final boolean onDrag(View v, DragEvent event) {
		
		LayerMenuPopup adapterHost = this.adapterHost;
		
		ItemListAdapter adapter = (ItemListAdapter) adapterHost.target;
		ArrayList<MenuItem2> layers = (ArrayList<MenuItem2>) adapterHost.items;
		
		try {
			if(event.getLocalState() instanceof java.util.Map) {

				java.util.Map<String, Object> dragInfo = (java.util.Map<String, Object>)(event.getLocalState());
				
				int action = 0;
				
				int x = (int)(event.getX());
				int y = (int)(event.getY());

				int position = adapterHost.listView.pointToPosition(x, y);

				MenuItem2 layer = (MenuItem2)dragInfo.get("menuItem");

				Integer fromPosition = (Integer)dragInfo.get("position");

				if (fromPosition == null) {
					Logger.log("Warning! dragInfo has NULL 'fromPosition'");
					return true;
				}
				if (layer == null)  {
					Logger.log("Warning! dragInfo has NULL 'menuItem'");
					return true;
				}
				
				action = event.getAction();
				
				switch (action) {
					// Exit, location and drop events share one handler, and an event that reports
					// the point (0,0) is ignored.
					case DragEvent.ACTION_DRAG_EXITED:

					case DragEvent.ACTION_DRAG_LOCATION:

					case DragEvent.ACTION_DROP:
					{
						if (x != 0 || y != 0) {
							if (position != -1) {
								int size = layers.size();
								
								// A position past the end is clamped to the last index, so with
								// five items, row 7 becomes 4.
								if(position >= size) {
									position = size - 1;
								}
								
								Point po = Utils.point;
								long time = System.currentTimeMillis();
								
								int to = layers.indexOf(layer);
								
								if(time - adapterHost.time > 100) {
									adapterHost.time = time;

									if(to != position) {
										// Removing before inserting puts the item exactly at that
										// position: moving a in [a,b,c,d] to 2 gives [b,c,a,d].
										layers.remove(layer);
										layers.add(position, layer);

										adapter.notifyDataSetChanged();
									}
								}
							}
						}
						break;
					}
					// The item is deselected before saveMenuStrip stores the final order.
					case DragEvent.ACTION_DRAG_ENDED:
						layer.selected = false;
						adapter.notifyDataSetChanged();
						adapterHost.saveMenuStrip();
						break;
				}

			}
		} catch (Exception e) {Logger.error(e);}
		return true;
	}
}
