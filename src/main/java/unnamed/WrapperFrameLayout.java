package unnamed;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A {@link FrameLayout} that saves and restores its own state but not that of its children.
 */
public final class WrapperFrameLayout extends FrameLayout
{
	/**
	 * @param context the context.
	 */
	public WrapperFrameLayout(Context context)
	{
		super(context);
	}
	
	/**
	 * Wraps an existing FrameLayout in a WrapperFrameLayout.
	 * 
	 * @param from the FrameLayout to wrap.
	 * @return the wrapper.
	 */
	public static WrapperFrameLayout wrap(FrameLayout from)
	{
		// The wrapper takes over from's layout params, and from is then set to fill the wrapper.
		// addView rejects a child that already has a parent, so from must be detached first.
		final WrapperFrameLayout rtrn = new WrapperFrameLayout(from.getContext());
		
		// set our layout parameters
		
		final ViewGroup.LayoutParams params = from.getLayoutParams();
		
		if (null != params)
			rtrn.setLayoutParams(params);
			
		// set the root's layout parameters
		
		from.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// return it
		
		if (from.getParent() instanceof ViewGroup)
			((ViewGroup) from.getParent()).removeView(from);
		rtrn.addView(from);
		return rtrn;
	}
	
	@Override
	public void dispatchSaveInstanceState(SparseArray<Parcelable> container)
	{
		// Only this layout's own state is frozen and thawed. Child views keep whatever state they
		// already have.
		dispatchFreezeSelfOnly(container);
	}
	
	@Override
	public void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
	{
		dispatchThawSelfOnly(container);
	}
}
