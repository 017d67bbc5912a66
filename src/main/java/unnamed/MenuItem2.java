/*
 * Mutable record for one menu entry: bounds, listeners, icon, texts, group, selection, visibility
 * and an optional sub-menu, all public with defaults.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;

public final class MenuItem2 {
    public RectF bounds = null;
    public View.OnClickListener clickListener = null;
    public View.OnLongClickListener longClickListener = null;
    public boolean hasMore = false;
    public int groupId = 0;
    public Bitmap icon = null;
    public String label = "";
    public String hint = "";
    public String subtitle = "";
    public boolean selected = false;
    public Validatable subMenu = null;
    public boolean visible = true;

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.label);
        String string = this.visible ? "+" : "";
        stringBuilder.append(string);
        stringBuilder.append(this.hasMore ? "<" : "");
        return stringBuilder.toString();
    }
}
