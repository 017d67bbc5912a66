/*
 * When the keyboard's Done action fires, hands the EditText to the OverlayRenderer to apply to the
 * RangeValue, then cancels the dialog if there is one.
 */
package unnamed;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public final class EditorDoneListener implements TextView.OnEditorActionListener
	{
	public final OverlayRenderer panel;
	public final RangeValue value;
	public final EditText input;
	public final Dialog dialog;

	public EditorDoneListener(OverlayRenderer slider, RangeValue value, EditText input, Dialog dialog)
		{
		this.panel = slider;
		this.value = value;
		this.input = input;
		this.dialog = dialog;
		}

	@Override
	public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
		{
		// Other editor actions return false, so the default handling goes on.
		if (actionId != EditorInfo.IME_ACTION_DONE)
			{
			return false;
			}

		OverlayRenderer slider = panel;
		slider.applyTypedValue(value, input);
		if (dialog != null) dialog.cancel();
		return true;
		}
	}
