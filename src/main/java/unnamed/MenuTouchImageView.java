/*
 * Starts a drag-and-drop of a menu row when its image is pressed. On ACTION_DOWN, and only when a
 * menu layout is attached and the API level is at least 11, it gives haptic feedback, marks the
 * item as selected and starts dragging the row. The drag's local state is a map holding the row
 * position and the menu item. The event always reaches ImageView afterwards, and setup exceptions
 * are logged.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public final class MenuTouchImageView extends ImageView {

    public LinearLayout menuLayout = null;
    public MenuItem2 menuItem = null;
    public int position = 0;

    public MenuTouchImageView(Context context) {
        super(context);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        ImageView view = this;
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN && menuLayout != null
                    && Build.VERSION.SDK_INT >= 11) {
                Utils.performHaptic(menuLayout);
                // With menuLayout set, menuItem must not be null; otherwise the exception is
                // logged and no drag starts.
                menuItem.selected = true;
                int[] layoutPos = new int[2];
                int[] imagePos = new int[2];
                menuLayout.getLocationInWindow(layoutPos);
                view.getLocationInWindow(imagePos);
                // The image's center relative to the row becomes the shadow's touch point, so the
                // shadow stays under the finger.
                int x = imagePos[0] - layoutPos[0] + view.getWidth() / 2;
                int y = imagePos[1] - layoutPos[1] + view.getHeight() / 2;
                Map<String, Object> map = new HashMap();
                map.put("position", (Integer)position);
                map.put("menuItem", menuItem);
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
