/*
 * Links the resize dialog's width and height fields while the aspect lock is on. Mode 0 reacts to
 * width edits and any other mode to height edits, and each recomputes only while its own field has
 * focus. Text set on the unfocused field therefore triggers no recomputation back. The before and
 * after callbacks do nothing, and refreshResult runs after each change unless the edited field was
 * emptied.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

/*
 * widthInput and heightInput are linked while aspectLocked:
 * height = width * aspectRatio
 * width  = height / aspectRatio
 */

public final class AspectRatioWatcher implements TextWatcher
    {
        public final int mode;
        public final ResizeDialogController owner;

    public AspectRatioWatcher(ResizeDialogController owner, int mode)
    {
    	this.mode = mode;
    	this.owner = owner;
    }

    private final void ignoreAfterText(Editable s)
    {
    }

    private final void ignoreBeforeText(Editable s)
    {
    }

    private final void ignoreTextChange(CharSequence s, int start, int before, int count)
    {
    }

    private final void ignoreTextChanged(CharSequence s, int start, int before, int count)
    {
    }

	public final void afterTextChanged(Editable s)
	{
		switch(mode)
    	{
    		case 0: this.ignoreAfterText(s); break;

    		default: this.ignoreAfterText(s);
		}
	}

	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		switch(mode)
    	{
    		case 0: this.ignoreTextChange(s, start, count, after); break;

    		default: this.ignoreTextChanged(s, start, count, after);
		}
	}

	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{
		ResizeDialogController that = owner;
		switch(mode)
    	{
    		case 0:
				try
				{
					// With the lock off or the width field not focused, nothing is recomputed, but
					// refreshResult below still runs.
					if(!that.aspectLocked || !that.widthInput.isFocused())
					{

					}
					else if(that.widthInput.getText().toString().trim().length() == 0)
					{
						// An emptied width clears the height and returns early, skipping
						// refreshResult.
						that.heightInput.setText("");
						return;
					}
					else
					{
						// Пользователь меняет ширину - пересчитываем высоту от aspectRatio
						int newWidth = Integer.parseInt(that.widthInput.getText().toString());
						// The cast truncates: width 101 at ratio 0.75 gives 75.75, which becomes
						// 75. Text that is not a number throws, the error is logged, and
						// refreshResult still runs.
						int newHeight = (int)(newWidth * that.aspectRatio);
						that.heightInput.setText(String.valueOf(newHeight));
					}
				}
				catch(Exception e)
				{
					Logger.error(e);
				}
				that.refreshResult();
				break;

    		default:
				try
				{
					if(that.aspectLocked && that.heightInput.isFocused())
					{
						if(that.heightInput.getText().toString().trim().length() == 0)
						{
							that.widthInput.setText("");
							return;
						}
						else
						{
							// Пользователь меняет высоту - пересчитываем ширину от aspectRatio
							int newHeight = Integer.parseInt(that.heightInput.getText().toString());
							// Height 75 at ratio 0.75 gives 100. Integer division is avoided
							// because the ratio is not an int.
							int newWidth = (int)(newHeight / that.aspectRatio);
							that.widthInput.setText(String.valueOf(newWidth));
						}
					}
				}
				catch(Exception e)
				{
					Logger.error(e);
				}
				that.refreshResult();
		}
	}
}
