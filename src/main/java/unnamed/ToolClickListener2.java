package unnamed;

import android.view.View;

/**
 * Mode 0 opens a ToolPresetMenu popup for the line tool. Other modes bind the view if LineTool is
 * already the active instrument, or otherwise switch to "line".
 */
public final class ToolClickListener2 implements android.view.View.OnClickListener {
	public final int mode;
	public final LineTool owner;

	public ToolClickListener2(LineTool palette, int mode) {
		this.mode = mode;
		this.owner = palette;
	}

	@Override
	public final void onClick(android.view.View v) {
		switch (this.mode) {
		default:
			LineTool palette = this.owner;
			try {
				DrawCore toolActivity = palette.editor;
				// Without an editor the click does nothing.
				if (toolActivity != null) {
					if (toolActivity.activeInstrument == palette) {
						palette.bindView(v, toolActivity);
					} else {
						toolActivity.setInstrumentByName("line");
					}
				}
			} catch (Exception e) {
				Logger.error(e);
			}
			return;
		case 0:
			palette = this.owner;
			ToolPopup popup = new ToolPopup(palette.editor, new ToolPresetMenu(palette, palette.editor,
					palette.editor.activity.tipsState, v, false, true, 3));
			popup.show();
		}
	}
}
