/*
 * A pager adapter over a fixed array of views. Each page's key is the view itself: getItem
 * attaches the view to the pager and returns it, isSelectable compares a view with a key by
 * identity, and bindView detaches the view given as the key. The count is the array length.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class ViewPagerAdapter extends ObservableAdapter {

    public final View[] views;

    public ViewPagerAdapter(View... objects) {
        views = objects;
    }

    @Override
    public final int getCount() {
        return views.length;
    }

    @Override
    public final boolean isSelectable(View item, Object position) {
        // Identity comparison works because getItem returns the page view itself as its key.
        return item == position;
    }

    @Override
    public final void bindView(LayoutAttrs parent, Object position) {
        LayoutAttrs pager = parent;
        ((LayoutAttrs)pager).removeView((View)position);
    }

    @Override
    public final Object getItem(LayoutAttrs parent, int position) {
        LayoutAttrs pager = parent;
        View view = views[position];
        ViewParent parentObj = view.getParent();
        // A View can have only one parent, so it is detached from any previous container before
        // being added to the pager.
        if(parentObj != null && (parentObj instanceof ViewGroup))
            ((ViewGroup)parentObj).removeView(view);
        ((LayoutAttrs)pager).addView(view);
        return view;
    }
}
