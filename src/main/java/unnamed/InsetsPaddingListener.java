/*
 * Pads a screen's root view so its content clears the system bars on the left, right and bottom,
 * with the mode telling which screen installed the listener. Every mode applies the same padding.
 * The insets are returned unchanged rather than consumed.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

import com.zalverio.FP_sDraw.screens.AboutActivity;
import com.zalverio.FP_sDraw.screens.FullVersionInfoActivity;
import com.zalverio.FP_sDraw.screens.GenerateSpeedpaintActivity;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;
import com.zalverio.FP_sDraw.screens.SaveAsPixelArtActivity;
import com.zalverio.FP_sDraw.screens.SaveCroppedActivity;
import com.zalverio.FP_sDraw.screens.SettingsScreen;
import com.zalverio.FP_sDraw.screens.TestActivity;

import java.io.File;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int mode;

    public InsetsPaddingListener(int mode) {
		this.mode = mode;
    }
	
	@Override
	public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
		// Each branch reads the current system-window insets, so the padding is recomputed
		// whenever new insets are dispatched.
		switch(mode) {
			case 0:
				int mode1 = AboutActivity.defaultMode;
				// setPadding replaces all four values, so any top padding the view had from its
				// layout is reset to zero here.
				v.setPadding(
				insets.getSystemWindowInsetLeft(),
				0,
				insets.getSystemWindowInsetRight(),
				insets.getSystemWindowInsetBottom());
				break;
			case 1:
				int mode2 = FullVersionInfoActivity.defaultMode;
				v.setPadding(
				insets.getSystemWindowInsetLeft(),
				0,
				insets.getSystemWindowInsetRight(),
				insets.getSystemWindowInsetBottom());
				break;
			case 2:
				File f0 = GenerateSpeedpaintActivity.pendingExportFile;
				v.setPadding(
				insets.getSystemWindowInsetLeft(),
				0,
				insets.getSystemWindowInsetRight(),
				insets.getSystemWindowInsetBottom());
				break;
			case 3:
				File f1 = OpenProjectActivity.exportFile;
				v.setPadding(
				insets.getSystemWindowInsetLeft(),
				0,
				insets.getSystemWindowInsetRight(),
				insets.getSystemWindowInsetBottom());
				break;
			case 4:
				int temp0 = SaveAsPixelArtActivity.defaultValue;
				v.setPadding(
				insets.getSystemWindowInsetLeft(),
				0,
				insets.getSystemWindowInsetRight(),
				insets.getSystemWindowInsetBottom());
				break;
			case 5:
				int temp1 = SaveCroppedActivity.defaultValue;
				v.setPadding(
				insets.getSystemWindowInsetLeft(),
				0,
				insets.getSystemWindowInsetRight(),
				insets.getSystemWindowInsetBottom());
				break;
			case 6:
				int temp2 = SettingsScreen.iconSize;
				v.setPadding(
				insets.getSystemWindowInsetLeft(),
				0,
				insets.getSystemWindowInsetRight(),
				insets.getSystemWindowInsetBottom());
				break;
				// Any mode above 6, or a negative one, falls to this branch, which pads the same
				// way.
				default:
				Thread temp = TestActivity.testThread;
				v.setPadding(
				insets.getSystemWindowInsetLeft(),
				0,
				insets.getSystemWindowInsetRight(),
				insets.getSystemWindowInsetBottom());
				break;
		}
		return insets;
	}
}
