/*
 * Draws the selection mark for a SelectorDot: on each draw it checks whether the dot's color is
 * the current one, starts the inherited animation only when that answer flips, and draws from the
 * animated value. Below 2 nothing is drawn; up to 50 a white shape grows from the dot's center to
 * full size; from 50 to 100 a two-stroke black check mark is traced. Each animation step
 * invalidates the owner, which redraws and calls drawKnob again.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Visual indicator that animates when a color/selector dot
 * should show "selected" feedback (grows and draws a check mark when toggled).
 */
public final class ToggleIndicator extends SmoothValueAnimator
{
	public final SelectorDot owner;
	/**
	 * Last state passed to animateTo; compared on each draw so the animation restarts only when
	 * the state changes.
	 */
	public boolean wasActive = false;
	public RectF bounds = null; // оптимизация, не создавать новый Rect каждый кадр а обновлять старый
	public final Paint paint = new Paint();
	
	public ToggleIndicator(SelectorDot owner)
	{
		super();
		this.owner = owner;
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
	}

	@Override
	public final void onValueChanged()
	{
		owner.invalidate();
	}

	public final void drawKnob(Canvas canvas)
	{
		boolean isActive = false;
		SliderHandler params = owner.params;
		if(params != null)
		{
			int color = owner.color;
			switch(params.mode)
			{
				case 9: isActive = AppSettings.getBrushColor() == color; break;
				case 10: isActive = AppSettings.getBrushColor() == color; break;
				case 15: isActive = Utils.toOpaque(AppSettings.getBrushColor()) == Utils.toOpaque(color); break;
				case 16: isActive = AppSettings.getBrushColor() == color; break;
				case 17: isActive = AppSettings.getBrushColor() == color; break;
				default: isActive = AppSettings.getBackgroundColor() == color; break;
			}
		}
		
		if(wasActive != isActive)
		{
			animateTo(isActive);
			wasActive = isActive;
		}
		
		if(getValue() < 2f) return;
		// An inset of four border widths; the full-size shape and the check mark both stay inside
		// it.
		float padding = owner.borderWidth * 4;
		float maxWidth = owner.getWidth() - padding * 2;
		float maxHeight = owner.getHeight() - padding * 2;
		float centerX = owner.width / 2f;
		float centerY = owner.height / 2f;
		// Example: a value of 25 gives a half-size shape, and 50 or more gives the full size.
		float scaleProgress = Math.min(1f, getValue() / 50f);
		float currentWidth = maxWidth * scaleProgress;
		float currentHeight = maxHeight * scaleProgress;
		float left = centerX - currentWidth / 2f;
		float right = left + currentWidth;
		float top = centerY - currentHeight / 2f;
		float bottom = top + currentHeight;
		
		int fillColor = Color.argb(200, 255, 255, 255);
		float width = right - left;
		float height = bottom - top;
		paint.setColor(fillColor);
		if(bounds == null) bounds = new RectF(left, top, right, bottom);
		else bounds.set(left, top, right, bottom);
		
		// Only one of the three shape settings draws; if none is set, no shape appears but the
		// check mark still does.
		if(AppSettings.isTriangleShape())
		{
			float r = width / 2f;
			canvas.drawPath(Utils.shapePath(left + r, top + height / 2f, r), paint);
		}
		else if(AppSettings.isCircleShape()) {
			float r = width / 2f;
			canvas.drawCircle(left + r, top + height / 2f, r, paint);
		}
		else if(AppSettings.isSquareShape()) {
			canvas.drawRect(left, top, right, bottom, paint);
		}

		// Check progress runs from 0 at value 50 to 1 at value 100.
		float checkFraction = Math.min(1f, Math.max(0f, (getValue() - 50f) / 50f));
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(0.4f * padding);
		// Two line segments stored as x1, y1, x2, y2 groups, in owner coordinates offset by the
		// padding.
		float[] glyphPoints = new float[]{padding + maxWidth * 0.2f,  padding + maxHeight * 0.5f,   padding + maxWidth * 0.45f, padding + maxHeight * 0.7f,
								  padding + maxWidth * 0.45f, padding + maxHeight * 0.7f,   padding + maxWidth * 0.99f, padding + maxHeight * 0.15f};
		float totalLength = 0f;
		for(int i = 0; i < 8; i += 4)
		{
			float dx = glyphPoints[i + 2] - glyphPoints[i];
			float dy = glyphPoints[i + 3] - glyphPoints[i + 1];
			totalLength += (float)Math.sqrt(dx * dx + dy * dy);
		}
		
		// Example for a 100 by 100 inner area: the segments are about 32 and 77 long, 109 in
		// total; at value 75 the fraction is 0.5, so 54.6 is drawn, which is the whole first
		// segment and about 29% of the second.
		float remaining = totalLength * checkFraction;
		float drawnLength = 0f;
		for(int i = 0; i < 8; i += 4)
		{
			float startX = glyphPoints[i];
			float startY = glyphPoints[i + 1];
			float endX = glyphPoints[i + 2];
			float endY = glyphPoints[i + 3];
			float dx = endX - startX;
			float dy = endY - startY;
			float segmentLen = (float)Math.sqrt(dx * dx + dy * dy);
			float segmentT = Math.min(1f, Math.max(0f, (remaining - drawnLength) / segmentLen));
			// A round cap would leave a dot on a zero-length line, so segments not yet reached use
			// a butt cap.
			if(segmentT > 0f) paint.setStrokeCap(Paint.Cap.ROUND);
			else paint.setStrokeCap(Paint.Cap.BUTT);
			canvas.drawLine(startX, startY, startX + dx * segmentT, startY + dy * segmentT, paint);
			drawnLength += segmentLen;
			
		} // end for
	}

}
