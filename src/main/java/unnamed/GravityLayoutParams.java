/*
 * Layout parameters for a view group: the no-argument form fills the parent in both dimensions,
 * and the XML form lets ViewGroup.LayoutParams read width and height from the attributes.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

public final class GravityLayoutParams extends ViewGroup.LayoutParams {
	public boolean expanded;
	public float weight = 0;

	public GravityLayoutParams(final Context context, final AttributeSet attr) {
		super(context, attr);

		final TypedArray a = context.obtainStyledAttributes(attr, LayoutAttrs.LAYOUT_PARAMS);
		a.getInteger(0, Gravity.TOP);
		// The styled attributes are recycled as soon as they have been read.
		a.recycle();
	}

	public GravityLayoutParams() {
		super(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
