/*
 * Acts on an EditText by mode: mode 0 requests focus, mode 1 sends a synthetic ACTION_DOWN and
 * other modes send an ACTION_UP. Running mode 1 and then mode 2 gives a down and up pair at the
 * view's center. Each step logs its own failure.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public final class FocusTouchRunnable implements Runnable
    {
        public final int mode;
        public final EditText view;

    public FocusTouchRunnable(EditText view, int mode)
    {
    	this.mode = mode;
    	this.view = view;
    }

	public final void run()
	{
		View view = this.view;
		switch(mode)
    	{
    		case 0:
				try
				{
					view.requestFocus();
				}
				catch(Exception e2)
				{
					Logger.error(e2);
				}
				break;
				
    		case 1:
				try
				{
					// The touch lands at the view's center, so a 200x80 view gets (100, 40); each
					// event is recycled after dispatch.
					MotionEvent down = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, view.getWidth() / 2.0F, view.getHeight() / 2.0F, 0);
					view.onTouchEvent(down);
					down.recycle();
				}
				catch(Exception e2)
				{
					Logger.error(e2);
				}
				break;
				
    		default:
				try
				{
					MotionEvent up = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, view.getWidth() / 2.0F, view.getHeight() / 2.0F, 0);
					view.onTouchEvent(up);
					up.recycle();
				}
				catch(Exception e2)
				{
					Logger.error(e2);
				}
		}
	}
}
