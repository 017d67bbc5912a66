/*
 * Click handler for the coloring brush tool's views, with the behavior picked by a view index.
 * Index 0 either rebinds the view when the brush is already active or switches the editor to the
 * brush by name. Any other index opens a popup holding the brush's preset menu.
 */
package unnamed;

import android.view.View;

////////////////////////////////////////////////////////////////////////////////
public final class ToolClickListener implements View.OnClickListener
{

/**
 * 0 selects or rebinds the brush; any other value opens the preset popup.
 */
public final int index;
public final ColoringBrushTool host;


////////////////////////////////////////////////////////////////////////////////
public ToolClickListener(ColoringBrushTool instance, int viewIndex)
{
	super();
	index = viewIndex;
	host = instance;
}


////////////////////////////////////////////////////////////////////////////////
@Override
public void onClick(View v)
{
	switch (index)
	{
		case 0:
		{
			final ColoringBrushTool instance = host;

			try
			{
				DrawCore editor = instance.editor;
				// With no editor attached, a tap does nothing.
				if (editor != null)
				{
					if (editor.activeInstrument == instance)
					{
						// A tap while the brush is already the active instrument does not reselect
						// it; it binds the tapped view to the editor again.
						instance.bindView(v, editor);
					}
					else
					{
						editor.setInstrumentByName("coloringbrush");
					}
				}
			}
			catch (Exception e)
			{
				// Any exception while selecting is logged and dropped, so the click never throws.
				Logger.error(e);
			}
		}
		break;

		default:
		{
			final ColoringBrushTool instance = host;

			DrawCore editor = instance.editor;

			// The preset menu is anchored to the tapped view. The boolean and integer flags are
			// passed as they stand.
			ToolPopup popup = new ToolPopup(
				editor,
				new ToolPresetMenu(
					instance,
					editor,
					editor.activity.tipsState,
					v,
					false,
					true,
					1
				)
			);

			popup.show();
		}
	}
}


}
