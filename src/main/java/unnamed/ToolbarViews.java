/*
 * Plain holder of view references for a menu row, filled and read by callers; it has no behaviour.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ToolbarViews {
    public ImageView iconView;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView checkIcon;
    public ImageView helpIcon;
    public LinearLayout container;
    public MenuTouchImageView item;
}
