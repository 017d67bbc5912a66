/*
 * On a long press of a palette dot, passes the dot's colour, its position and the pressed view to
 * the dot's listener, then redraws the swatches. It returns false, so the press is not consumed,
 * when no listener is set or an exception is logged.
 */
package unnamed;

import android.view.View;

public final class LongClickHandler2 implements View.OnLongClickListener {
	public final SelectorDot host;
	public final int position;
	public final PaletteView callback;

	public LongClickHandler2(final SelectorDot view, final int position, final PaletteView view2) {
		this.host = view;
		this.position = position;
		this.callback = view2;
	}

	@Override
	public final boolean onLongClick(final View view) {
		try {
			if (host.ve != null) {
				host.ve.onViewEvent(host.color, position, view);
				callback.invalidateSwatches();
				return true;
			}
		} catch (Exception e) {
			Logger.error(e);
		}
		return false;
	}
}
