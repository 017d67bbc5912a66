/*
 * Reorders layers while a row of the layer list is dragged. Each drag event reads the dragged
 * layer, the layer to keep active and the start position from the drag's local state, maps the
 * pointer to a list row, and moves the layer on the page. The move happens live while hovering,
 * again on drop, and back to the start position when the drag leaves the list.
 */
package unnamed;

import android.graphics.Point;
import android.view.DragEvent;
import android.view.View;

import java.util.Map;

public final class LayerDragListener implements View.OnDragListener {
    public final Page layers;
    public final LayerMenuPopup adapterHost;

    public LayerDragListener(LayerMenuPopup adapterHost, Page layers) {
		this.adapterHost = adapterHost;
		this.layers = layers;
    }
	
	@Override
	public final boolean onDrag(View v, DragEvent event) {
		
		LayerMenuPopup adapterHost = this.adapterHost;
		Page mLayers = this.layers;
		
		try {
			
			if(event.getLocalState() instanceof Map) {

				java.util.Map<String, Object> dragInfo = ((Map<String, Object>)event.getLocalState());
				
				int action = 0;
				
				int x = (int)(event.getX());
				int y = (int)(event.getY());
				
				int posInBy = adapterHost.listView.pointToPosition(x, y);
				
				// A row at or past the page's layer count is treated like the -1 that
				// pointToPosition returns for no row.
				if(posInBy >= ((LayerListAdapter) adapterHost.items).page.getLayerCount()) {
					posInBy = -1;
				}
				
				Layer layer = (Layer)dragInfo.get("layer");
				
				Layer activeLayer = (Layer)dragInfo.get("activeLayer");
				
				Integer fromPosition = (Integer)dragInfo.get("position");
				
				// position of the dragged layer among not deleted layers, counted from the top; -1 if not found
				int visibleFromPos = -1;
				
				try {
					final int size = (mLayers.layers).size();
					int visibleCount = 0;
					// Walks the layers from the last index down, skipping deleted ones, to find
					// the row the layer occupies; with layers A, deleted B and C at indices 0 to
					// 2, dragging A gives row 1.
					find:
					for(int i = size - 1; i >= 0; i--) {
						Layer lay = (Layer) (mLayers.layers).get(i);
						if(!lay.deleted) {
							if(layer == lay) {
								visibleFromPos = visibleCount;
								break find;
							}
							
							visibleCount++;
						}
					}
				} catch (Exception e) {
					Logger.error(e);
				}
				
				if (fromPosition == null) {
					Logger.log("Warning! dragInfo has NULL 'fromPosition'");
					return true;
				}
				if (layer == null)  {
					Logger.log("Warning! dragInfo has NULL 'layer'");
					return true;
				}
				
				action = event.getAction();
				
				switch (action) {
					case DragEvent.ACTION_DRAG_LOCATION:
					{
						if (visibleFromPos != posInBy) {
							if (posInBy != -1) {
								
								Point po = Utils.point;
								long time = System.currentTimeMillis();
								
								// Moves are throttled to one per 100 ms through the host's time
								// field, so a burst of location events does not reorder the page
								// on each one.
								if(time - adapterHost.time > 100) {
									adapterHost.time = time;
									
									mLayers.setLayerPos(layer, posInBy);
									mLayers.setActiveLayer(activeLayer);
									
									adapterHost.listView.post(new LoadBitmapTask(adapterHost, 14));
									
									Logger.log("MOVE " + visibleFromPos + " -> " + posInBy);
								}
							}
						}
						break;
					}
					case DragEvent.ACTION_DROP:

						if (posInBy != -1) {
							mLayers.setLayerPos(layer, posInBy);
							mLayers.setActiveLayer(activeLayer);
						}

						break;
					// Ending the drag unlocks the layer and refreshes the list and the editor UI,
					// whether or not a drop happened.
					case DragEvent.ACTION_DRAG_ENDED:
						layer.locked = (false);
						((LayerListAdapter) adapterHost.items).notifyDataSetChanged();

						adapterHost.core.refreshUi();

						break;
					default:
						break;
					case DragEvent.ACTION_DRAG_STARTED:
						// Do nothing
						break;
					// Value 6 is DragEvent.ACTION_DRAG_EXITED; leaving the list puts the layer
					// back at its start position.
					case 6:
						mLayers.setLayerPos(layer, fromPosition);
						mLayers.setActiveLayer(activeLayer);
						((LayerListAdapter) adapterHost.items).notifyDataSetChanged();
						break;
				}

			}
		} catch (Exception e) {Logger.error(e);}
		// Returning true for every event, including ACTION_DRAG_STARTED, keeps this view receiving
		// the rest of the drag.
		return true;
	}
}
