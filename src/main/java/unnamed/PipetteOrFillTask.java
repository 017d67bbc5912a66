/*
 * Runs one of two jobs for a fill tool, chosen by action. Action 0 waits the long-press delay and,
 * if this thread is still owner.touchThread and one unmoved finger remains, switches to the
 * pipette with a synthetic move at the touch point. Any other action closes the fill progress
 * dialog and redraws.
 */
package unnamed;

import android.graphics.Point;
import android.view.MotionEvent;

public final class PipetteOrFillTask implements Runnable
{
	public final int action; 
	public final FillTool owner; 

	public PipetteOrFillTask(FillTool host, int type)
	{
		super();
		this.action = type;
		this.owner = host;
	}

	@Override
	public final void run()
	{
		switch(action)
		{
		case 0:
			final TouchPoint currentPoint = owner.movePoint;
			final DrawCore editor = owner.editor;
			try
			{
				long delay = AppSettings.getLongPressDelay();
				Point pt = Utils.point;
				try
				{
					Thread.sleep(delay);
				}
				catch(Exception e)
				{
				}
				// The owner cancels a pending long press by replacing or clearing touchThread, so
				// a stale thread does nothing here.
				if(owner.touchThread == Thread.currentThread())
				{
					float offset = owner.downPoint.distanceTo(currentPoint);
					float thres = Utils.getMoveThreshold();
					boolean notMoved = offset < thres;
					boolean onlyOneFinger = owner.pointerCount == 1.0f;
					boolean stillHere = !currentPoint.isUnset();
					String msg = "Show pipette?" + '\n' + 
						"   onlyOneFinger  = " + onlyOneFinger + " (" + owner.pointerCount + ")" + '\n' + 
						"   stillHere      = " + stillHere + '\n' + 
						"   notMoved       = " + notMoved + "  (" + offset + '/' + thres + ')' + '\n';
					Logger.log(msg);
					if(onlyOneFinger && stillHere && notMoved)
					{
						Utils.performHaptic(editor.view);
						owner.points.clear();
						editor.pipetteTool.centerPosition();
						PipetteTool pipette = editor.pipetteTool;
						pipette.previousTool = editor.fillTool;
						editor.setInstrument(pipette);
						// The synthetic event is recycled right after the pipette consumes it.
						MotionEvent event = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(),
							MotionEvent.ACTION_MOVE, currentPoint.x, currentPoint.y, 0);
						editor.pipetteTool.onTouchDown(event);
						event.recycle();
					}
				}
			}
			catch(Exception e)
			{
				Logger.error(e);
			}
			return;
		default:
			try
			{
				JobDialog dialog = owner.progressDialog;
				if(dialog != null)
				{
					dialog.complete();
					owner.progressDialog = null;
				}
				TimingLog.logFinished("doFillAsync");
				owner.editor.invalidateView();
			}
			catch(Exception e)
			{
				Logger.error(e);
			}
			return;
		}
	}
}
