/*
 * Abstract adapter base over a LayoutAttrs container. Subclasses supply the count, items, binding
 * and selectability. onRelease and onReset are empty hooks, and observable holds the
 * DataSetObservable registrations.
 */
package unnamed;

import android.database.DataSetObservable;
import android.view.View;

public abstract class ObservableAdapter
{
    public final DataSetObservable observable;

    public ObservableAdapter() {
        this.observable = new DataSetObservable();
    }

    public abstract Object getItem(final LayoutAttrs container, final int position);

    public void onRelease(final Object o) {
    }

    public void onReset() {
    }

    public abstract void bindView(final LayoutAttrs container, final Object item);

    public abstract boolean isSelectable(final View view, final Object item);

    public abstract int getCount();
}
