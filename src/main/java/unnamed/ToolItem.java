/*
 * Immutable menu entry that pairs an id and a label text with a click listener.
 */
package unnamed;

import android.view.View;

public final class ToolItem {
    public final int id;
    public final String text;
    public final View.OnClickListener listener;

    public ToolItem(final int id, final View.OnClickListener listener, final String text) {
        this.id = id;
        this.text = text;
        this.listener = listener;
    }
}
