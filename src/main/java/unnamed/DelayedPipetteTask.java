/*
 * Runs one ArrowTool action chosen by mode: modes 0 and 2 set the stroke style, and modes above 2
 * flip doubleHeaded, each followed by a redraw. Mode 1 is a long-press check meant for its own
 * thread. It sleeps for the configured delay, checks that it is still the tool's longPressThread,
 * and switches to the pipette only if one finger is down, the pointer is not released and it has
 * not moved.
 */
package unnamed;

import android.view.MotionEvent;

public final class DelayedPipetteTask implements Runnable
    {
        public final int mode;
        public final ArrowTool owner;

    public DelayedPipetteTask(ArrowTool owner, int mode)
    {
    	this.mode = mode;
    	this.owner = owner;
    }

	public final void run()
	{
		ArrowTool arrow = owner;
		switch(mode)
    	{
    		case 0:
				arrow.strokeStyle = 0;
				arrow.editor.invalidateView();
				break;

    		case 1:
			{
				TouchPoint up = arrow.lastPoint;
				DrawCore editor = arrow.editor;

				try
				{
    				long delayMs = AppSettings.getLongPressDelay();

    				try
    				{
    				    // An interrupted sleep is not retried; the checks below still decide
    				    // whether to continue.
    				    Thread.sleep(delayMs);
    				}
    				catch(Exception e)
    				{
    				    // interruption is ignored
    				}

    				// A newer press replaces longPressThread, so an older sleeping thread stops
    				// here without acting.
    				if(arrow.longPressThread != Thread.currentThread())
    				{
    				    break;
    				}

    				float movedPx = arrow.pressPoint.distanceTo(up);
    				float maxAllowed = Utils.getMoveThreshold();

    				boolean onlyOneFinger = arrow.pointerCount == 1.0F;
    				boolean notReleased = !up.isUnset();
    				// All three checks must pass: a 4-pixel move against a threshold of 10 still
    				// counts as not moved.
    				boolean notMoved = movedPx < maxAllowed;

    				String msg = "Show pipette?\n" + "   onlyOneFinger  = " + onlyOneFinger
    						+ " (" + arrow.pointerCount + ")\n" + "   stillHere      = " + notReleased + "\n" + "   notMoved       = "
    						+ notMoved + "  (" + movedPx + "/" + maxAllowed + ")\n";
    				Logger.log(msg);

    				if(!onlyOneFinger || !notReleased || !notMoved)
    				{
    				    break;
    				}

    				Utils.hideKeyboard(editor.view);

    				editor.pipetteTool.centerPosition();
    				// arrowTool is recorded as pipetteTool.previousTool before the tool switch.
    				editor.pipetteTool.previousTool = editor.arrowTool;
    				editor.setInstrument(editor.pipetteTool);

    				// A synthetic ACTION_MOVE at the last point is handed to the pipette's
    				// onTouchDown, so the pipette starts where the finger rests.
    				MotionEvent fake = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, up.x, up.y, 0);
    				editor.pipetteTool.onTouchDown(fake);
				}
				catch(Exception e)
				{
					Logger.error(e);
				}
			}
			break;

    		case 2:
				arrow.strokeStyle = 1;
				arrow.editor.invalidateView();
				break;

    		default:
				arrow.doubleHeaded = !arrow.doubleHeaded;
				arrow.editor.invalidateView();
		}
	}
}
