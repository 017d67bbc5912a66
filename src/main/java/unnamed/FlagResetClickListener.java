/*
 * Dialog click listener that clears the AtomicBoolean it was built with whenever a dialog button
 * is pressed; the pressed button's index is ignored.
 */
package unnamed;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

/*******************************************************************************
 * A dialog click listener that resets a given AtomicBoolean.
 ******************************************************************************/
public final class FlagResetClickListener implements DialogInterface.OnClickListener {
	public final AtomicBoolean flag;
	public final int mode;
	
	public FlagResetClickListener(final AtomicBoolean flag, final int mode) {
		this.mode = mode;
		this.flag = flag;
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		
		// The mode only picks a branch: every branch, unknown modes included, sets the flag to
		// false and returns.
		switch(mode) {
		
		case 0:
			flag.set(false);
			return;
			
		case 1:
			flag.set(false);
			return;
			
		default:
			flag.set(false);
			return;
			
		}
		
	}
	
}
