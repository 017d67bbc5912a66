/*
 * Routes slider changes to one of three debug settings chosen by mode: 0 is the drawing delay, 1
 * the old-system heap budget, and any other value the new-system RAM budget. Each change is
 * clamped, stored and saved, and on commit the activity log gets a line with the stored value.
 */
package unnamed;

import com.zalverio.FP_sDraw.screens.TestActivity;

public final class DebugSettingsListener implements SliderListener2
{
	public final int mode;
	public final TestActivity activity;
	
	public DebugSettingsListener(TestActivity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onValueChanged(int value, boolean fromUser)
	{
		switch(mode)
		{
			case 0:
			{
				// Example: a slider value of 35 is stored as 20, and -3 as 0.
				int clamped = Utils.clamp(value, 0, 20);
				AppSettings.drawingDelayMs = clamped;
				AppSettings.save(clamped, new Object[]{0, 0, "DebugDrawingDelayMs"}, false);
			} break;

			case 1:
			{
				int clamped = Utils.clamp(value, 1, 100);
				AppSettings.oldHeapPercent = clamped;
				AppSettings.save(clamped, new Object[]{0, 60, "DebugBitmapBudgetOldPercent"}, false);
				activity.updateBudgetText();
			} break;

			// Any mode other than 0 or 1 lands here.
			default:
			{
				int clamped = Utils.clamp(value, 1, 100);
				AppSettings.newRamPercent = clamped;
				AppSettings.save(clamped, new Object[]{0, 40, "DebugBitmapBudgetNewPercent"}, false);
				activity.updateBudgetText();
			} break;
			
		}
		
	}

	@Override
	public final void onCommit()
	{
		switch(mode)
		{
			case 0:
			{
				// Reads back through the getter, so the log shows the stored, clamped value.
				activity.appendLog("Затримка малювання = " + AppSettings.getDrawingDelayMs() + " мс на stamp.");
			} break;

			case 1:
			{
				activity.appendLog("Бюджет старих систем = " + AppSettings.getOldHeapPercent() + "% heap.");
			} break;

			default:
			{
				activity.appendLog("Бюджет нових систем = " + AppSettings.getNewRamPercent() + "% RAM.");
			} break;
			
		}
		
	}
	
}
