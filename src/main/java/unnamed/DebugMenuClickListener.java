/*
 * Runs one debug action on the TestActivity screen for each click, with the action chosen by the
 * code passed to the constructor. The actions reset the paid-reminder counter, toggle or clear
 * settings, set a forced memory budget, clear the temp project folder, reset all settings, null
 * the settings context, dump device and cache data, list the app's data files, start or stop a
 * bitmap memory test, and show dialogs. Most actions report through activity.appendLog.
 */
package unnamed;

import android.os.Build;
import android.view.View;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.TestActivity;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public final class DebugMenuClickListener implements View.OnClickListener {
	
	/**
	 * Codes 0 to 15 each select a case. Any other value shows the next save/export reminder.
	 */
	public final int action;
	public final TestActivity activity;

	public DebugMenuClickListener(TestActivity pActivity, int pAction) {
		action = pAction;
		activity = pActivity;
	}

	@Override
	public void onClick(View v) {
		switch (action) {
			case 0 -> {
				// The counter date is stored as today's date, formatted with
				// AppSettings.dateFormat.
				AppSettings.save(false, AppSettings.forcePaidKey(), true);
				AppSettings.save(0, AppSettings.paidCounterKey(), true);
				AppSettings.save(AppSettings.dateFormat.format(new Date()), AppSettings.paidCounterDateKey(), true);
				activity.appendLog("ForcePaid вимкнено, paidCounter = 0. Наступний Save/Export має показати нагадування у free/beta збірці.");
			}
			case 1 -> {
				// The flag is toggled, then read back so the log shows the stored value.
				AppSettings.setFillAllLayersEnabled(!AppSettings.isFillAllLayersEnabled());
				activity.appendLog("FillAllLayersEnabled = " + AppSettings.isFillAllLayersEnabled());
			}
			case 2 -> {
				AppSettings.setBrushPalette(null);
				activity.appendLog("Палітру пензля очищено.");
			}
			case 3 -> {
				AppSettings.setBackgroundPalette(null);
				activity.appendLog("Палітру фону очищено.");
			}
			case 4 -> {
				// The clicked view must be a CheckableRowView. Its checked state decides whether the
				// forced budget is on.
				boolean enable = ((CheckableRowView) v).getChecked();
				if (enable) {
					int currentLimitMb = AppSettings.getForcedBudgetMb();
					// A limit is suggested only when no positive limit is stored. It is
					// budget.limit divided by 1,000,000 and kept within 1 to 999,999. For example,
					// a limit of 512,000,000 gives 512, and 500,000 gives 0, which is raised to 1.
					if (currentLimitMb <= 0) {
						MemoryBudget budget = new MemoryBudget();
						budget.readMemoryInfo(activity);
						int suggestedMb = (int) Math.min(999_999L, Math.max(1L, budget.limit / 1000000L));
						suggestedMb = Utils.clamp(suggestedMb, 0, 999_999);
						AppSettings.forcedBudgetMb = suggestedMb;
						AppSettings.save(suggestedMb, new Object[] { 0, 0, "DebugBitmapBudgetForcedMb" }, false);
						// testRunning is true only while the suggested value is written into
						// limitInput.
						activity.testRunning = true;
						activity.limitInput.setText(String.valueOf(suggestedMb));
						activity.testRunning = false;
					}
				}

				// The enabled flag is saved whether it is on or off. limitInput stays editable
				// only while the budget is on.
				AppSettings.forcedBudgetEnabled = enable;
				AppSettings.save(enable, new Object[] { 1, false, "DebugBitmapBudgetForcedMbEnabled" }, false);
				activity.limitInput.setEnabled(enable);
				activity.updateBudgetText();
				activity.appendLog("Примусовий ліміт бюджету = " + (enable ? (AppSettings.getForcedBudgetMb() + " МБ") : "вимкнено") + ".");
			}
			// The log shows the count returned by Utils.clearFolder.
			case 5 -> activity.appendLog("Тимчасову папку очищено: " + Utils.clearFolder(Project.getTmpProjectDir(activity)) + " об'єктів.");
			case 6 -> {
				activity.appendLog("Скидання налаштувань...");
				AppSettings.reset();
				activity.appendLog("Налаштування скинуто.");
				// The activity is closed right after the settings are reset.
				activity.finish();
			}
			case 7 -> {
				AppSettings.context = null;
				activity.appendLog("Контекст і кеші навмисно пошкоджено. Це тест аварійних перевірок.");
			}
			case 8 -> activity.logView.setText("Лог очищено.\n");
			case 9 -> {
				activity.appendLog("Характеристики пристрою:");
				activity.appendLog("API Version = " + Build.VERSION.SDK_INT);
				activity.appendLog("Android Version = " + Build.VERSION.RELEASE);
				activity.appendLog("displayWidth = " + activity.getResources().getDisplayMetrics().widthPixels);
				activity.appendLog("displayHeight = " + activity.getResources().getDisplayMetrics().heightPixels);
				activity.appendLog("displayRefreshRate = " + Utils.getRefreshRate(activity));
				activity.appendLog("DPI = " + activity.getResources().getDisplayMetrics().densityDpi);
				activity.appendLog("-------------------------------------------");
				activity.appendLog("Кеш Data:");
				// Keys are cast to String, and values are logged through string concatenation.
				for (Map.Entry entry : (Set<Map.Entry>) AppSettings.cache.entrySet())
					activity.appendLog((String) entry.getKey() + " = " + entry.getValue());
			}
			case 10 -> {
				activity.appendLog("-------------------------------------------");
				try {
					File dir = activity.getFilesDir().getParentFile();
					if (dir != null) {
						activity.appendLog(dir.getAbsolutePath());
						activity.appendLog(Utils.listTree(dir, 1));
					}
				} catch (Exception e) {
					activity.appendLog(e.getLocalizedMessage());
				}
			}
			case 11 -> activity.appendLog(Utils.getDiagnostics(activity.getApplicationContext()));
			case 12 -> {
				// The static testThread works as a toggle. If it is non-null, the tap interrupts
				// the running test. Otherwise a LoadBitmapTask thread is started.
				if (TestActivity.testThread != null) {
					TestActivity.testThread.interrupt();
					activity.readyView.setText("Stopping the active test and releasing bitmaps...");
				} else {
					activity.readyView.setText("Running: allocating and writing bitmaps until OOM. Tap again to stop.");
					activity.testButton.setText("Stop memory test");
					try {
						TestActivity.testThread = new Thread(new LoadBitmapTask(activity, 25), "BitmapMemoryTest");
						TestActivity.testThread.start();
					} catch (Exception | OutOfMemoryError e) {
						TestActivity.testThread = null;
						activity.testButton.setText("Test memory");
						activity.readyView.setText("Could not start memory test.");
						Logger.error(e);
					}
				}
			}
			case 13 -> {
				Utils.showFeedbackDialog(activity);
				activity.appendLog("Показано діалог відгуку.");
			}
			case 14 -> {
				Utils.showProOffer(R.string.while_the_picture_is_being_saved, activity);
				activity.appendLog("Показано діалог Pro.");
			}
			case 15 -> {
				Utils.showThanksDialog(activity);
				activity.appendLog("Показано діалог подяки.");
			}
			default -> {
				Utils.showReminder(activity);
				// The type is read after showReminder runs. A value of 0 is logged as feedback, 1
				// as Pro, and any other value as thanks.
				int nextReminderType = (Integer) AppSettings.get(new Object[] { 0, 0, "save_export_reminder_type" });
				activity.appendLog("Показано наступне нагадування. Наступний тип = " +
						(nextReminderType == 0 ? "відгук" : (nextReminderType == 1 ? "Pro" : "подяка")));
			}
		}
	}
}
