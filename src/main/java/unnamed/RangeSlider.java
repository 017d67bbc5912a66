/*
 * Draws a horizontal integer slider whose stored value (progress) is clamped to [min, max] and
 * snapped to step, while the drawn value (displayProgress) eases toward it a little on every
 * onDraw. Touches become a horizontal drag, a tap that jumps to the touched x, or a vertical move
 * handed back to the parent. Every path that changes the value goes through setProgressAndNotify,
 * which calls the listener only on a real change. When both labels are set, a strip below the
 * track holds two hint buttons that step the value down or up by one step. The setters, the
 * getters and onDraw all lock the view's own monitor.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class RangeSlider extends View
{
	public final Paint paint = new Paint();
	public final RectF thumbRect = new RectF();
	public final RectF leftHintRect = new RectF();
	public final RectF rightHintRect = new RectF();
	public SliderListener2 listener;
	/**
	 * Snapped integer value that the listener sees; displayProgress is the float actually drawn
	 * and trails it during animation.
	 */
	public int progress = 0;
	public float displayProgress = 0f;
	/**
	 * Uptime of the previous animation frame, or 0 when no animation is running, so the next frame
	 * starts with a zero step.
	 */
	public long lastFrameTime = 0L;
	public int min = 0;
	public int max = 100;
	public int step = 1;
	public boolean editable = true;
	public float downX;
	public float downY;
	/**
	 * Gesture flags reset on each ACTION_DOWN: dragging after a mostly horizontal move past
	 * touchSlop, scrollIntercepted after a mostly vertical one, and tapped while the finger is
	 * down on the track, which switches to the pressed colors.
	 */
	public boolean dragging = false;
	public boolean scrollIntercepted = false;
	public boolean tapped = false;
	/**
	 * -1 while the left hint is pressed, 1 for the right hint, 0 otherwise; the sign is also the
	 * step direction.
	 */
	public int activeHint = 0;
	/**
	 * The hint strip appears only when both labels are non-null.
	 */
	public String leftLabel;
	public String rightLabel;
	public final int touchSlop;

	public RangeSlider(Context context)
	{
		super(context);
		paint.setAntiAlias(true);
		displayProgress = progress = min;
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	private int getDirectionHintsHeight()
	{
		return (int) Math.ceil(Utils.sp(MainMenuDialog.smallTextSize) + Utils.dp(7));
	}

	private float getSliderAreaBottom()
	{
		// Bottom of the track area: the bottom padding edge, or, with hints, that edge less the
		// hint strip, kept no higher than the top padding.
		return !hasHintLabels() ? getHeight() - getPaddingBottom() : Math.max(getPaddingTop(), getHeight() - getPaddingBottom() - getDirectionHintsHeight());
	}

	public final boolean hasHintLabels()
	{
		return leftLabel != null && rightLabel != null;
	}

	public final void setProgressAndNotify(int value, boolean fromUser)
	{
		if(value < min) value = min;
		if(value > max) value = max;
		// Snaps to the step grid counted from min; snapping can round past max, so the value is
		// clamped again. Example: min 0, max 10, step 4, value 10 gives round(2.5) = 3, so 12,
		// clamped back to 10.
		value = min + Math.round((value - min) / (float) step) * step;
		if(value > max) value = max;
		// No listener call or redraw when the snapped value is unchanged, so moves inside one step
		// notify only once.
		if(progress == value) return;
		progress = value;
		if(listener != null) listener.onValueChanged(progress, fromUser);
		invalidate();
	}

	public final void animateDisplayProgress()
	{
		float targetProgress = progress;
		// Within 2% of the range the drawn value jumps to the target and the animation stops; for
		// a 0..100 range that is 2 or less away.
		float animationStart = 0.02f * Math.max(1, max - min);
		if(Math.abs(targetProgress - displayProgress) <= animationStart)
		{
			displayProgress = targetProgress;
			lastFrameTime = 0L;
			return;
		}
		
		long now = SystemClock.uptimeMillis();
		long deltaMs = 0L;
		// The frame gap is capped at 50 ms; the first frame after a stop has a gap of 0 and so
		// only records the time without moving.
		if(lastFrameTime != 0L) deltaMs = Math.min(50L, Math.max(0L, now - lastFrameTime));
		lastFrameTime = now;
		double factor = 0.12;
		float smoothness = 0.84f;
		// Frame-rate independent easing covering 1 - 0.84^(0.12*ms) of the remaining distance: a
		// 16 ms frame covers about 28%, a capped 50 ms frame about 65%.
		float step = 1f - (float) Math.pow(smoothness, deltaMs * factor);
		displayProgress += (targetProgress - displayProgress) * step;
		if(displayProgress < min) displayProgress = min;
		if(displayProgress > max) displayProgress = max;
		// Since onDraw calls this method, invalidating here keeps frames coming until the
		// threshold above is reached.
		invalidate();
	}

	public final void layoutHintRects(float left, float right)
	{
		// Sets the text size used by measureText below; onDraw also relies on it for the hint
		// baseline.
		paint.setTextSize(Utils.sp(MainMenuDialog.smallTextSize));
		float padding = Utils.dp(6);
		float verticalPadding = Utils.dp(4);
		float gap = Utils.dp(4);
		float textHeight = Utils.sp(MainMenuDialog.smallTextSize);
		float top = getSliderAreaBottom() + Utils.dp(1);
		float bottom = getHeight() - getPaddingBottom();
		// When the strip is too short for the text plus padding, top moves up and the hints
		// overlap the track area.
		if(bottom - top < textHeight + verticalPadding * 2f) top = bottom - textHeight - verticalPadding * 2f;
		// Each hint is its label width plus 6dp per side, capped at half the space minus the gap,
		// with the cap never below 24dp.
		float maxWidth = Math.max(Utils.dp(24), (right - left - gap) * 0.5f);
		float leftWidth = Math.min(maxWidth, paint.measureText(leftLabel) + padding * 2f);
		float rightWidth = Math.min(maxWidth, paint.measureText(rightLabel) + padding * 2f);
		
		leftHintRect.set(left, top, left + leftWidth, bottom);
		rightHintRect.set(right - rightWidth, top, right, bottom);
	}

	public final void seekToX(float x)
	{
		float left = getPaddingLeft();
		float width = getWidth() - getPaddingRight() - left;
		// max(1, width) avoids dividing by zero before layout. Example: left padding 10, width
		// 200, x 110, range 0..100 gives fraction 0.5 and value 50, which setProgressAndNotify
		// then snaps to step.
		float fraction = (x - left) / Math.max(1f, width);
		if(fraction < 0f) fraction = 0f;
		if(fraction > 1f) fraction = 1f;
		int value = min + Math.round((max - min) * fraction);
		setProgressAndNotify(value, true);
	}

	public synchronized int getMax()
	{
		return max;
	}

	public synchronized int getMin()
	{
		return min;
	}

	public synchronized int getProgress()
	{
		return progress;
	}

	public synchronized int getStep()
	{
		return step;
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		synchronized(this)
		{
			// Advances the easing by one frame per draw.
			animateDisplayProgress();
			int unselectedTrackColor = Color.argb(50, 255, 255, 255);
			int selectedTrackColor = Color.argb(150, 255, 255, 255);
			float progressSpan = Math.max(1, max - min);
			float fraction = (displayProgress - min) / progressSpan;
			float left = getPaddingLeft();
			float width = getWidth() - getPaddingRight() - left;
			float right = getWidth() - getPaddingRight();
			float thumbX = left + width * fraction;
			float centerY = getPaddingTop() + (getSliderAreaBottom() - getPaddingTop()) / 2f;
			float availableHeight = Math.max(0f, getSliderAreaBottom() - getPaddingTop());
			// The scale shrinks lines, thumb and text when the track area is under 20dp tall.
			float scale = Math.min(1f, availableHeight / Utils.dp(20));
			
			if(editable)
			{
				float lineWidth = Utils.dp(2) * scale;
				float thumbHeight = Math.max(0f, Math.min(Utils.dp(20) * scale, availableHeight - lineWidth * 2f));
				float thumbRadius = thumbHeight * 0.4f;
				float textPadding = Utils.dp(3) * scale;
				float thumbInnerPadding = Utils.dp(4) * scale;
				float valueTextSize = Math.max(0f, Math.min(thumbHeight - thumbInnerPadding * 2f, Utils.sp(MainMenuDialog.smallTextSize) * scale));
				// Shows the truncated animated value, so the number counts through intermediate
				// values while animating.
				String valueText = String.valueOf((int) displayProgress);
				paint.setTextSize(valueTextSize);
				float textWidth = paint.measureText(valueText);
				// The thumb fits the text plus inner padding but is never narrower than it is
				// tall.
				float thumbWidth = Math.max(textWidth + thumbInnerPadding * 2f, thumbHeight);
				thumbRect.left = thumbX - thumbWidth * 0.5f;
				thumbRect.right = thumbX + thumbWidth * 0.5f;
				// Shifts the thumb back inside the padded bounds, so near the ends its center no
				// longer matches thumbX.
				if(thumbRect.left < left)
				{
					thumbRect.right += left - thumbRect.left;
					thumbRect.left = left;
				}
				if(thumbRect.right > getWidth() - getPaddingRight())
				{
					float rightEdge = getWidth() - getPaddingRight();
					thumbRect.left -= thumbRect.right - rightEdge;
					thumbRect.right = rightEdge;
				}
				thumbRect.top = centerY - thumbHeight * 0.5f;
				thumbRect.bottom = centerY + thumbHeight * 0.5f;
				// Each track half is drawn only if there is room outside the thumb and its gap.
				if(left < thumbRect.left - textPadding)
				{
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(tapped ? MainMenuDialog.textColor : selectedTrackColor);
					paint.setStrokeWidth(Utils.dp(4) * scale);
					canvas.drawLine(left, centerY, thumbRect.left - textPadding, centerY, paint);
				}
				if(thumbRect.right + textPadding < right)
				{
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(tapped ? MainMenuDialog.iconColor : unselectedTrackColor);
					paint.setStrokeWidth(Utils.dp(2) * scale);
					canvas.drawLine(thumbRect.right + textPadding, centerY, right, centerY, paint);
				}
				// The outline is drawn first and the fill over it; square or rounded corners
				// follow the app setting.
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.argb(60, 0, 0, 0));
				paint.setStrokeWidth(lineWidth);
				if(AppSettings.isSquareCorners()) canvas.drawRect(thumbRect, paint);
				else canvas.drawRoundRect(thumbRect, thumbRadius, thumbRadius, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(tapped ? MainMenuDialog.accentColor : MainMenuDialog.textColor);
				if(AppSettings.isSquareCorners()) canvas.drawRect(thumbRect, paint);
				else canvas.drawRoundRect(thumbRect, thumbRadius, thumbRadius, paint);
				float valueTextX = thumbRect.centerX() - textWidth * 0.5f;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.argb(200, 0, 0, 0));
				// Offsetting the baseline by 0.3 of the text size roughly centers the digits on
				// the track.
				canvas.drawText(valueText, valueTextX, centerY + valueTextSize * 0.3f, paint);
			}
			else
			{
				// Read-only mode: no thumb, just a thick selected line up to thumbX and a thin one
				// after it.
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(unselectedTrackColor);
				paint.setStrokeWidth(Utils.dp(2) * scale);
				canvas.drawLine(thumbX, centerY, right, centerY, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(selectedTrackColor);
				paint.setStrokeWidth(Utils.dp(4) * scale);
				canvas.drawLine(left, centerY, thumbX, centerY, paint);
			}
			
			if(hasHintLabels())
			{
				layoutHintRects(left, right);
				float hintRadius = Utils.dp(4);
				float hintTextSize = Utils.sp(MainMenuDialog.smallTextSize);
				// paint still has the hint text size set by layoutHintRects, so ascent and descent
				// give a baseline that centers the text in the hint box.
				float hintTextY = leftHintRect.centerY() - (paint.ascent() + paint.descent()) * 0.5f;
				
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(activeHint == -1 ? Utils.withAlpha(MainMenuDialog.accentColor, 180) : Color.argb(20, 255, 255, 255));
				if(AppSettings.isSquareCorners()) canvas.drawRect(leftHintRect, paint);
				else canvas.drawRoundRect(leftHintRect, hintRadius, hintRadius, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(activeHint == -1 ? MainMenuDialog.textColor : MainMenuDialog.iconColor);
				paint.setTextSize(hintTextSize);
				// The clip cuts a label wider than its capped box at the box edge.
				canvas.save();
				canvas.clipRect(leftHintRect);
				canvas.drawText(leftLabel, leftHintRect.left + Utils.dp(6), hintTextY, paint);
				canvas.restore();
				
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(activeHint == 1 ? Utils.withAlpha(MainMenuDialog.accentColor, 180) : Color.argb(20, 255, 255, 255));
				if(AppSettings.isSquareCorners()) canvas.drawRect(rightHintRect, paint);
				else canvas.drawRoundRect(rightHintRect, hintRadius, hintRadius, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(activeHint == 1 ? MainMenuDialog.textColor : MainMenuDialog.iconColor);
				paint.setTextSize(hintTextSize);
				canvas.save();
				canvas.clipRect(rightHintRect);
				// The right label is right-aligned 6dp inside its box.
				canvas.drawText(rightLabel, rightHintRect.right - Utils.dp(6) - paint.measureText(rightLabel), hintTextY, paint);
				canvas.restore();
			}
		}
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int defaultWidth = Utils.dp(160);
		// The default track height is 20dp, at least 25dp with hints, plus padding and the hint
		// strip.
		int sliderHeight = (int) Math.ceil(Utils.dp(16) + Utils.dp(2) * 2f);
		if(hasHintLabels()) sliderHeight = Math.max(Utils.dp(25), sliderHeight);
		int defaultHeight = sliderHeight + getPaddingTop() + getPaddingBottom();
		if(hasHintLabels()) defaultHeight += getDirectionHintsHeight();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int width;
		// EXACTLY uses the given size, AT_MOST the default capped by it, and anything else the
		// default.
		if(widthMode == MeasureSpec.EXACTLY) width = widthSize;
		else if(widthMode == MeasureSpec.AT_MOST) width = Math.min(defaultWidth, widthSize);
		else width = defaultWidth;
		int height;
		if(heightMode == MeasureSpec.EXACTLY) height = heightSize;
		else if(heightMode == MeasureSpec.AT_MOST) height = Math.min(defaultHeight, heightSize);
		else height = defaultHeight;
		
		setMeasuredDimension(width, height);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		// A non-editable slider consumes nothing, so touches reach views behind it.
		if(!editable) return false;
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
			{
				downX = event.getX();
				downY = event.getY();
				dragging = false;
				scrollIntercepted = false;
				tapped = false;
				activeHint = 0;
				// A press in the hint strip does not move the value; it only arms one hint.
				if(hasHintLabels() && event.getY() > getSliderAreaBottom())
				{
					layoutHintRects(getPaddingLeft(), getWidth() - getPaddingRight());
					if(leftHintRect.contains(event.getX(), event.getY())) activeHint = -1;
					else if(rightHintRect.contains(event.getX(), event.getY())) activeHint = 1;
					if(activeHint != 0)
					{
						invalidate();
						return true;
					}
					// touch below the slider that misses both hints is not consumed
					return false;
				}
				// A press on the track is consumed; the value only changes on a drag or on
				// release.
				tapped = true;
				invalidate();
				return true;
			}
			case MotionEvent.ACTION_MOVE:
			{
				if(activeHint != 0)
				{
					// Moving past the slop cancels the hint press and marks the gesture as a
					// scroll, so later moves cannot start a drag.
					if(Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)
					{
						activeHint = 0;
						scrollIntercepted = true;
						invalidate();
					}
					return true;
				}
				if(!dragging && !scrollIntercepted)
				{
					float deltaX = Math.abs(event.getX() - downX);
					float deltaY = Math.abs(event.getY() - downY);
					// Whichever axis first passes touchSlop and dominates decides the gesture
					// once; equal deltas decide nothing yet.
					if(deltaX > touchSlop && deltaX > deltaY)
					{
						dragging = true;
						// Stops scrolling parents from taking over the horizontal drag.
						if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
					}
					else if(deltaY > touchSlop && deltaY > deltaX)
					{
						scrollIntercepted = true;
						tapped = false;
						// Lets the parent handle the vertical scroll; this view then ignores the
						// rest of the gesture.
						if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
						invalidate();
					}
				}
				if(dragging) seekToX(event.getX());
				return true;
			}
			case MotionEvent.ACTION_UP:
			{
				if(activeHint != 0)
				{
					// The hint acts only if the release is still inside the same hint: one step
					// down or up, then commit and click.
					int hintDirection = activeHint;
					activeHint = 0;
					layoutHintRects(getPaddingLeft(), getWidth() - getPaddingRight());
					boolean hintTapped = hintDirection == -1 ? leftHintRect.contains(event.getX(), event.getY()) : rightHintRect.contains(event.getX(), event.getY());
					if(hintTapped)
					{
						Utils.performHaptic(this);
						setProgressAndNotify(progress + hintDirection * step, true);
						if(listener != null) listener.onCommit();
						performClick();
					}
					invalidate();
					return true;
				}
				
				// A tap without a drag jumps to the released x; a vertical scroll changes nothing
				// and is neither committed nor clicked.
				if(!dragging && !scrollIntercepted) seekToX(event.getX());
				if(!scrollIntercepted && listener != null) listener.onCommit();
				if(!scrollIntercepted) performClick();
				dragging = false;
				scrollIntercepted = false;
				tapped = false;
				activeHint = 0;
				if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
				invalidate();
				return true;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				// On cancel the value set during a drag is kept and committed; a cancelled tap
				// commits nothing.
				if(dragging && listener != null) listener.onCommit();
				dragging = false;
				scrollIntercepted = false;
				tapped = false;
				activeHint = 0;
				if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
				invalidate();
				return true;
			}
		}
		// Other actions, such as extra pointers, fall back to View's handling.
		return super.onTouchEvent(event);
	}

	public void setActualProgress(float v)
	{
		// Sets only the drawn value; progress is untouched, so the next onDraw eases the display
		// back toward progress.
		displayProgress = v;
		if(displayProgress < min) displayProgress = min;
		if(displayProgress > max) displayProgress = max;
		invalidate();
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public synchronized void setMax(int max)
	{
		// A max below min is raised to min; progress is then re-clamped and re-snapped, notifying
		// the listener with fromUser false if it changes.
		this.max = max < min ? min : max;
		setProgress(progress);
		invalidate();
	}

	public synchronized void setMin(int min)
	{
		this.min = min;
		// Raises max when the new min is above it, keeping min no greater than max.
		max = max < min ? min : max;
		setProgress(progress);
		invalidate();
	}

	public void setOffset(int offset)
	{
		setMin(offset);
	}

	public void setOnSeekBarChangeListener(SliderListener2 listener)
	{
		this.listener = listener;
	}

	public synchronized void setProgress(int value)
	{
		setProgressAndNotify(value, false);
	}

	public synchronized void setStep(int step)
	{
		// A step below 1 becomes 1, which keeps the snapping division defined.
		this.step = Math.max(1, step);
		setProgress(progress);
		invalidate();
	}

}
