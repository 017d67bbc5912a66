/*
 * LinearLayout that draws a white circular ripple where a touch went down, and a faint white wash
 * while hovered, both on top of its children. A touch-down records the point and start time. Each
 * onDraw then recomputes alpha and radius from the elapsed time and invalidates again until alpha
 * reaches zero. performClick only posts fadeTask to run 100 ms later and returns true at once.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class RippleLayout2 extends LinearLayout
{
	public final LoadBitmapTask fadeTask;
	public final Paint ripplePaint;

	public RippleLayout2(Context context)
	{
		super(context);
		ripplePaint = new Paint();
		fadeTask = new LoadBitmapTask(this, 1);
		// ViewGroups skip onDraw by default; turning that off lets onDraw drive the animation.
		setWillNotDraw(false);
	}

	public float touchX = -1;
	public float touchY = -1;
	public float rippleRadius = 0;
	public float rippleAlpha = 0;
	public long startTime = 0;
	public boolean isHovered = false;

	// Lets the delayed task run the base class click handling.
	public static void performSuperClick(RippleLayout2 layout)
	{
		layout.superPerformClick();
	}

	@Override
	public final void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		// Draw Hover Overlay (Mouse over)
		if (isHovered)
		{
			// A fixed alpha of 20 out of 255 gives a faint white wash over the whole layout.
			canvas.drawColor(Color.argb(20, 255, 255, 255));
		}

		// Draw Ripple Animation (Touch down)
		if (rippleAlpha > 10)
		{
			// Alpha of 10 or below is not drawn, so the last faint frames are skipped.
			int color = Color.argb((int) rippleAlpha, 255, 255, 255);
			ripplePaint.setColor(color);
			canvas.drawCircle(touchX, touchY, rippleRadius, ripplePaint);
		}
	}

	@Override
	public final void onDetachedFromWindow()
	{
		// Resetting the timer and alpha stops the animation; removing fadeTask means a pending
		// deferred click never fires once the view is detached.
		startTime = 0;
		rippleAlpha = 0;
		removeCallbacks(fadeTask);
		super.onDetachedFromWindow();
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		if (startTime != 0)
		{
			// Time is measured in 20 ms steps and alpha drops 15 per step from 160. At 100 ms (5
			// steps) alpha is 85 and the radius is 20*1.8^5 ≈ 378; alpha reaches zero after about
			// 213 ms.
			float diff = Math.max(0, SystemClock.uptimeMillis() - startTime) / 20f;
			rippleAlpha = Math.max(0, 160f - (15f * diff));
			if (rippleAlpha == 0)
			{
				startTime = 0;
			}
			else
			{
				rippleRadius = 20f * (float) Math.pow(1.8f, diff);
				invalidate();
			}
		}
		super.onDraw(canvas);
	}

	@Override
	public final void onHoverChanged(boolean hovered)
	{
		super.onHoverChanged(hovered);
		isHovered = hovered;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Events rejected by Utils.isUiInput return false right away, so they cause no ripple and
		// no click.
		if (!Utils.isUiInput(event))
			return false;
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
		{
			// The touch coordinates are truncated to whole pixels before being stored as floats.
			touchX = (int) event.getX();
			touchY = (int) event.getY();
			rippleRadius = 20f;
			rippleAlpha = 160f;
			startTime = SystemClock.uptimeMillis();
			invalidate();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick()
	{
		postDelayed(fadeTask, 100);
		// Reports the click as handled immediately, before the delayed task runs.
		return true;
	}

	private boolean superPerformClick()
	{
		return super.performClick();
	}
}
