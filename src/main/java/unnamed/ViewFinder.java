/*
 * Looks up a view by its integer id; implementers choose where to search.
 */
package unnamed;

import android.view.View;

public interface ViewFinder {
    View findView(int viewId);
}
