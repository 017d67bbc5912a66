/*
 * Static wrappers that each forward one call to WindowInsetsController or ActivityManager.
 */
package unnamed;

import android.app.ActivityManager;
import android.view.WindowInsetsController;

import java.util.List;

public abstract class SystemBarsCompat {
	
	public static void setLightNavigationBars(WindowInsetsController controller) {
		controller.setSystemBarsAppearance(
			WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
			WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
		);
	}

	/**
	 * Only the light-status-bar bit is changed, because it is the mask; any other bits in
	 * appearance are ignored.
	 */
	public static void applyBarAppearance(WindowInsetsController controller, int appearance) {
		controller.setSystemBarsAppearance(
			appearance,
			WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
		);
	}

	public static void clearLightNavigationBars(WindowInsetsController controller) {
		controller.setSystemBarsAppearance(
			0,
			WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
		);
	}

	/**
	 * A pid of 0 matches every process of the package, and the limit of 1 returns at most the
	 * newest exit record.
	 */
	public static List getExitReasons(ActivityManager manager, String packageName) {
		return manager.getHistoricalProcessExitReasons(packageName, 0, 1);
	}
}
