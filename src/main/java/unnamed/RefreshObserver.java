/*
 * Forwards both data-set change and invalidation to the owner's refresh, so either notice triggers
 * the same refresh.
 */
package unnamed;

import android.database.DataSetObserver;

public final class RefreshObserver extends DataSetObserver {
    public final LayoutAttrs owner;

    public RefreshObserver(LayoutAttrs o) {
        owner = o;
    }

    @Override
    public final void onChanged() {
        owner.refresh();
    }

    @Override
    public final void onInvalidated() {
        owner.refresh();
    }
}
