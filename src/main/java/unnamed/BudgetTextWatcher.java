/*
 * Routes text-field edits to one of two activities, chosen by mode. In mode 0, every text change
 * notifies the SettingsScreen. In any other mode, each finished edit is parsed as a number and
 * stored as the forced debug bitmap budget in megabytes, and then the TestActivity refreshes its
 * budget text. The remaining callbacks do nothing.
 */
package unnamed;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

import com.zalverio.FP_sDraw.screens.SettingsScreen;
import com.zalverio.FP_sDraw.screens.TestActivity;

public final class BudgetTextWatcher implements TextWatcher
{
	// 0: settings screen field; any other value: debug bitmap budget field of TestActivity
	public final int mode;
	public final Activity activity;

	public BudgetTextWatcher(final Activity activity, final int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}

	private void onSettingsBeforeTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	private void onTestBeforeTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	private void onTestTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override public void afterTextChanged(Editable s)
	{
		switch(this.mode)
		{
			case 0:
			{
				return;
			}
			default:
			{
				TestActivity activity = (TestActivity) this.activity;
				// Edits are ignored while a test is running. Blank, non-numeric, out-of-int-range
				// and non-positive input also return without saving, so "0", "-5" or "abc" leave
				// the stored budget as it was.
				if(activity.testRunning) return;
				final String text = (s == null) ? "" : s.toString().trim();
				if(text.length() == 0) return;

				try
				{
					final int value = Integer.parseInt(text);

					if(value <= 0) return;

					// Only the upper clamp can apply here, because values at or below zero have
					// already returned. For example, "1500" is stored as 1500, while "2000000" is
					// stored as 999999.
					AppSettings.forcedBudgetMb = Utils.clamp(value, 0, 999999);
					AppSettings.save(AppSettings.forcedBudgetMb, new Object[]{0, 0, "DebugBitmapBudgetForcedMb"}, false);
					activity.updateBudgetText();
				}
				catch(final NumberFormatException e)
				{
				}
				return;
			}
		}
	}

	private void onSettingsAfterTextChanged(Editable s)
	{
	}

	@Override public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		switch(this.mode)
		{
			case 0:
			{
				SettingsScreen activity = (SettingsScreen) this.activity;
				activity.onTextInputChanged();
				return;
			}
			default:
			{
				return;
			}
		}
	}

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		switch(this.mode)
		{
			case 0:
			{
				return;
			}
			default:
			{
				return;
			}
		}
	}
}
