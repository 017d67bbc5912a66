/*
 * Pager that neither intercepts nor consumes touch events, leaving them to its children, and whose
 * height follows its current page. onMeasure measures that page with unbounded height and passes
 * the result on as an exact height. It uses 500 dp when there is no view item or the item measures
 * zero.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class WrapHeightPager extends LayoutAttrs {
	public WrapHeightPager(SettingsScreen screen) {
super(screen);
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public final void onMeasure(int widthSpec, int heightSpec) {
        ObservableAdapter adapter = this.getAdapter();
		int height = 0;
		View page;
		if(adapter != null) {
			Object item = adapter.getItem(this, this.getCurrentItem());
			if(item instanceof View) {
				page = (View)item;
				// Mode 0 is UNSPECIFIED, letting the page report its full natural height.
				page.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, 0));
				height = page.getMeasuredHeight();
				if(page.getParent() == null) {
					this.removeView(page);
				}
			}
		}

        if(height == 0) {
            height = Utils.dpToPx(500);
        }

		// 1073741824 is MeasureSpec.EXACTLY.
		super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(height, 1073741824));
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
