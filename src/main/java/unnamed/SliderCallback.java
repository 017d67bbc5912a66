package unnamed;

import android.graphics.Color;

/**
 * Slider listener whose mode selects the setting. Mode 0 is background alpha, mode 1 is grid
 * size, and any other value is grid opacity.
 */
public final class SliderCallback implements SliderListener2 {
	public final int mode;
	public final LayerMenuPopup owner;

	public SliderCallback(final LayerMenuPopup panel, final int type) {
		this.mode = type;
		this.owner = panel;
	}

	@Override
	public final void onValueChanged(final int value, final boolean fromUser) {
		switch (mode) {
			case 0: {
				try {
					int c = AppSettings.getBackgroundColor();
					// Only the alpha channel is replaced; the RGB of the background colour is kept.
					int cc = Color.argb(value, Color.red(c), Color.green(c), Color.blue(c));
					AppSettings.setBackgroundColor(cc);
					owner.core.invalidateView();
				} catch (Exception e) {
					// Errors are logged and never reach the slider.
					Logger.error(e);
				}
				return;
			}
			case 1: {
				try {
					AppSettings.setGridSize(value);
					owner.core.invalidateView();
				} catch (Exception e) {
					Logger.error(e);
				}
				return;
			}
			default: {
				try {
					AppSettings.setGridOpacity(value);
					owner.core.invalidateView();
				} catch (Exception e) {
					Logger.error(e);
				}
				return;
			}
		}
	}

	@Override
	public final void onCommit() {
		switch (mode) {
			case 0: {
				try {
					owner.core.refreshUi();
				} catch (Exception e) {
					Logger.error(e);
				}
				return;
			}
			case 1: {
				try {
					owner.core.refreshUi();
				} catch (Exception e) {
					Logger.error(e);
				}
				return;
			}
			default: {
				try {
					owner.core.refreshUi();
				} catch (Exception e) {
					Logger.error(e);
				}
				return;
			}
		}
	}
}
