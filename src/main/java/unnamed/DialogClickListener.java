/*
 * Forwards a StyledDialog button tap to an optional DialogInterface listener, then cancels the
 * wrapped dialog. Mode 0 passes -1 (BUTTON_POSITIVE) and shows any error as a message. Every other
 * mode passes -2 (BUTTON_NEGATIVE).
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

/// DIALOG BUTTON CLICKS
public final class DialogClickListener implements View.OnClickListener {
	/**
	 * Chosen by the caller: 0 means the positive button, and any other value means negative.
	 */
	public final int mode;
	public final StyledDialog dialog;
	public final DialogInterface.OnClickListener listener;
	
	public DialogClickListener(StyledDialog dialog, DialogInterface.OnClickListener listener, int mode){
		this.mode = mode;
		this.dialog = dialog;
		this.listener = listener;
	}
	
	@Override
	public final void onClick(View view) {
		DialogInterface.OnClickListener listener = this.listener;
		StyledDialog d = this.dialog;
		switch (mode){
			//Positive click - notify listener, then dismiss the dialog
			case 0:
				try{
					if(listener != null){
						listener.onClick(d, -1);
					}
					// Cancel runs whether or not a listener was set, so a null listener still
					// closes the dialog.
					d.dialog.cancel();
				}catch(Throwable e){
					Logger.error(e);
					Logger.showMessage(d.context, e.getMessage());
				}
				break;
			//Negative click - notify listener, then dismiss the dialog
			default:
				// The negative path has no try/catch, so an exception from the listener reaches
				// the view's click dispatch and the dialog is not cancelled.
				if(listener != null){
					listener.onClick(d, -2);
				}
				d.dialog.cancel();
				break;
		}
	}
}
