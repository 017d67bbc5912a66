/*
 * Reads and writes an arrow size setting. A separate value is used while the viewport is in pixel
 * art mode, and both reads and writes clamp to the range 1 to dp(60).
 */
package unnamed;

import java.text.SimpleDateFormat;

public final class AutosaveIntervalModel implements SizeProvider, IntCallback, Readiness {
	public final BitmapLayer host;

	public AutosaveIntervalModel(final BitmapLayer host) {
		this.host = host;
	}

	@Override
	public int getSize() {
		final int val;
		if (host.drawCore.viewport != null && host.drawCore.viewport.isPixelArtMode()) {
			val = AppSettings.getArrowSizePixelMode();
		} else {
			val = AppSettings.getArrowSize();
		}
		// A stored value above dp(60) comes back as dp(60), and a stored 0 comes back as 1.
		return Utils.clamp(val, 1, Utils.dp(60));
	}

	@Override
	public boolean isReady() {
		// Needs a non-null viewport, unlike getSize and onEvent, which check it first.
		return host.drawCore.viewport.isPixelArtMode();
	}

	@Override
	public void onEvent(final int perc) {
		final SimpleDateFormat dateFormat = AppSettings.dateFormat;
		final int newVal = Utils.clamp(perc, 1, Utils.dp(60));
		if (host.drawCore.viewport != null && host.drawCore.viewport.isPixelArtMode()) {
			AppSettings.setArrowSizePixelMode(newVal);
		} else {
			AppSettings.setArrowSize(newVal);
		}
	}
}
