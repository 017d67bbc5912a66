package unnamed;

import android.content.Intent;
import android.view.View;

/**
 * Mode 0 is the text tool's button: it binds the view if the tool is already active, otherwise
 * switches to "text". Mode 1 is the import button of the font dialog: it closes the dialog and
 * asks for a font file (.ttf, .otf or a .zip of them), which MainActivity imports on result 100.
 */
public final class TextClickListener implements View.OnClickListener {
	public final int mode;
	public final TextTool owner;

	public TextClickListener(TextTool owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		TextTool tool = this.owner;
		switch (mode) {
			case 0:
				try {
					DrawCore editor = tool.context;
					if (editor != null) {
						if (editor.activeInstrument == tool)
							tool.bindView(v, editor);
						else
							editor.setInstrumentByName("text");
					}
				} catch (Exception e) {
					Logger.error(e);
				}
				break;
			default:
				try {
					if (tool.fontDialog != null)
						tool.fontDialog.cancel();
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					tool.context.activity.startActivityForResult(intent, 100);
				} catch (Exception e) {
					Logger.error(e);
				}
		}
	}
}
