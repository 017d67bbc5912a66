/*
 * Passes the helper's peer object to the attrs as a platform accessibility delegate, and answers
 * key checks with View.canScrollHorizontally using the given value as direction.
 */
package unnamed;

import android.view.View;

public class AccessibilityViewImpl extends FrameDelayTimer {
	@Override
	public final void onLayoutChanged(LayoutAttrs attrs, final AccessibilityHelper compat) {
		Object temp = compat.peer;
		attrs.setAccessibilityDelegate((android.view.View.AccessibilityDelegate) temp);
	}

	@Override
	public final boolean canHandleKey(View view, int key) {
		return view.canScrollHorizontally(key);
	}
}
