/*
 * Starts a drag-and-drop of a layer row when its image is pressed. On ACTION_DOWN, and only when a
 * menu layout is attached and the API level is at least 11, it gives haptic feedback, locks the
 * layer panel and starts dragging the whole row. The row's local state is a map holding the row
 * position, the active layer and the panel. The touch is always passed on to ImageView afterwards,
 * and any exception during setup is logged.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public final class LayerTouchImageView extends ImageView {

    public LinearLayout menuLayout = null;
    public Layer layerPanel = null;
    public Page activeLayer = null;
    public int position = 0;

    public LayerTouchImageView(Context context) {
        super(context);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        LayerTouchImageView view =  this;
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN && menuLayout != null
                    && Build.VERSION.SDK_INT >= 11) {
                Utils.performHaptic(menuLayout);
                // When menuLayout is set, layerPanel and activeLayer must also be set. Otherwise a
                // NullPointerException is caught below and no drag starts.
                layerPanel.locked = true;
                int[] layoutPos = new int[2];
                int[] imagePos = new int[2];
                menuLayout.getLocationInWindow(layoutPos);
                view.getLocationInWindow(imagePos);
                // The drag touch point is the image's center relative to the row. For example, an
                // image at window x 300 with width 40, inside a row at x 100, gives 300 - 100 + 20
                // = 220.
                int x = imagePos[0] - layoutPos[0] + view.getWidth() / 2;
                int y = imagePos[1] - layoutPos[1] + view.getHeight() / 2;
                Map<String, Object> map = new HashMap();
                map.put("position", (Integer)position);
                map.put("activeLayer", activeLayer.getActiveLayer());
                map.put("layer", layerPanel);
                // The row's background color is changed before the drag begins.
                menuLayout.setBackgroundColor(-12303292);
                ViewHelper.startLayoutDrag(menuLayout,
                        new LayoutDragShadowBuilder(menuLayout, x, y), map);
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return super.onTouchEvent(event);
    }
}
