/*
 * Handles long clicks, with kind picking the action. Kinds 0 and 1 pass the click to the payload
 * listener while the owning tool is active, and otherwise use a shared fallback. Any other kind
 * attaches the view and a brush tip to a popup's data provider and consumes the click.
 */
package unnamed;

import android.view.View;

public final class LongClickHandler implements View.OnLongClickListener {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public LongClickHandler(Object obj, Object obj2, int i) {
        this.kind = i;
        this.owner = obj;
        this.payload = obj2;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.kind) {
            case 0:
                // Kind 0 also uses the fallback when there is no payload listener.
                return ((Tool) this.owner).isActive() && (View.OnLongClickListener) this.payload != null ? ((View.OnLongClickListener) this.payload).onLongClick(view) : Utils.handleLongClickFallback(view);
            case 1:
                // Kind 1 does not check the payload, so an active tool needs a non-null listener
                // here.
                return ((Tool) this.owner).isActive() ? ((View.OnLongClickListener) this.payload).onLongClick(view) : Utils.handleLongClickFallback(view);
            default:
                ToolPopup popup = (ToolPopup) this.owner;
                popup.dataProvider.attachView(view, (BrushTip) this.payload, popup);
                return true;
        }
    }
}
