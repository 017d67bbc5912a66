/*
 * Caps a label's maximum width at the container's inner width, minus the space reserved on the
 * left and right. The cap is never smaller than 40dp.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MaxWidthUpdater implements Runnable
{
	public final LinearLayout container;
	public final Context context;
	public final int reservedLeft;
	public final int reservedRight;
	public final TextView label;

	public MaxWidthUpdater(final LinearLayout container, final Context context, final int reservedLeft, final int reservedRight, final TextView label)
	{
		this.container = container;
		this.context = context;
		this.reservedLeft = reservedLeft;
		this.reservedRight = reservedRight;
		this.label = label;
	}

	@Override public void run()
	{
		final View ll = this.container;
		int width = ll.getWidth() - ll.getPaddingLeft() - ll.getPaddingRight();
		// Not laid out yet: fall back to the screen width
		if(width <= 0) width = this.context.getResources().getDisplayMetrics().widthPixels;
		// Example: a 400px container with 10px padding on each side and reserves of 100 and 60
		// gives 380 - 160 = 220. A negative result is raised to the 40dp floor.
		final int maxWidth = width - (this.reservedLeft + this.reservedRight);
		label.setMaxWidth(Math.max(Utils.dpToPx(40), maxWidth));
	}
}
