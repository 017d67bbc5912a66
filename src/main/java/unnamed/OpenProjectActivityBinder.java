/*
 * Lets code written against ViewFinder and ActivityCallbacks reach an OpenProjectActivity,
 * forwarding view lookup, page selection and message display straight to the matching activity
 * methods.
 */
package unnamed;

import android.view.View;

import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

public final class OpenProjectActivityBinder implements ViewFinder, ActivityCallbacks {
	public final OpenProjectActivity activity;

	public OpenProjectActivityBinder(final OpenProjectActivity activity) {
		this.activity = activity;
	}

	@Override
	public View findView(final int id) {
		return this.activity.findViewById(id);
	}

	@Override
	public void onPageSelected(final int position) {
		this.activity.highlightTab(position);
	}

	@Override
	public void showMessage(final int error_message) {
		this.activity.showMessage(error_message);
	}
}
