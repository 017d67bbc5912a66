/*
 * Draws a round, square or path-shaped button from a preview bitmap, with three animated effects
 * painted beneath it. The first is a hover ring. The second is a selection shape that grows while
 * the source reports ready. The third is a press shape that grows while the view is touched. In
 * onDraw, each animator is told to animate only when its target state changes, and it is drawn
 * once its 0 to 100 value reaches 2. While no bitmap exists, onDraw starts one loader thread and
 * draws a plain circle meanwhile. A size change always restarts the loader, and detaching recycles
 * the bitmap and interrupts the thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

/*******************************************************************************
 * A button showing a preview bitmap, with hover, selection and press animations. The bitmap is loaded on a background thread when needed.
 ******************************************************************************/
public final class PreviewView extends View {
	
	/**
	 * Supplies the tints, the background colour and the context used for resource decoding.
	 */
	public final ButtonBar panel;
	
	public final RepaintTask hoverAnimator = new RepaintTask(this, 0);
	public final PathStroke selectAnimator = new PathStroke(this);
	public final RepaintTask buttonAnimator = new RepaintTask(this, 1);
	/**
	 * Set by onTouchEvent and read by the press animation in onDraw.
	 */
	public boolean pressed = false;
	/**
	 * One pixel inside the view's size; rebuilt in onDraw.
	 */
	public RectF bounds;
	public Bitmap bitmap = null;
	public final Validatable source;
	
	public final int index;
	public final Paint paint;
	/**
	 * Stays non-null from the start of a load until detach, which stops onDraw from starting a
	 * second load.
	 */
	public Thread loaderThread = null;
	
	/**
	 * Cached filter plus the colour it was built for, so onDraw creates a new filter only when the
	 * tint changes.
	 */
	public PorterDuffColorFilter tintFilter = null;
	public int tintColor = 0;
	
	public PreviewView(final ButtonBar panel, final Context context, final int index, final OnClickListener listener, final Validatable source, final String tooltip) {
		super(context);
		
		this.panel = panel;
		this.index = index;
		this.source = source;
		
		Utils.setTooltip(this, tooltip);
		
		// Initialize a new paint
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setFilterBitmap(false);
		
		// The bitmap's top-left corner is drawn at this 7 dp padding.
		setPadding(Utils.dp(7), Utils.dp(7), Utils.dp(7), Utils.dp(7));
		
		if(listener != null)
			setOnClickListener(listener);
	}
	
	/**
	 * Decodes a drawable resource to exactly reqWidth by reqHeight, without keeping its aspect
	 * ratio. A bounds-only pass reads the size, then a sampled decode is followed by a filtered
	 * scale. It returns null on failure. Running out of memory during the scale returns the
	 * unscaled decode instead.
	 */
	@SuppressWarnings("deprecation")
	public Bitmap loadScaledBitmap(final int bitmapID, final int reqWidth, final int reqHeight) {
		
		try {
			
			// Fetch original resource's size
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(panel.context.getResources(), bitmapID, options);
			final int height = options.outHeight;
			final int width = options.outWidth;
			
			// Sampling applies only when the source is larger on both axes; otherwise it is
			// decoded at full size and scaled.
			if(height > reqHeight && width > reqWidth) {
				
				// Pick a sample size, rounded down to a power of 2 (at most 16).
				int inSampleSize = Math.min(Math.max(1,Math.round((float)height / (float)reqHeight)-1), Math.max(1,Math.round((float)width / (float)reqWidth)-1));
				
				if(inSampleSize > 16)
					inSampleSize = 16;
				else if(inSampleSize > 8)
					inSampleSize = 8;
				else if(inSampleSize > 4)
					inSampleSize = 4;
				else if(inSampleSize > 2)
					inSampleSize = 2;
				
				options.inSampleSize = inSampleSize;
			}
			
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			
			// Fetch the bitmap and decode it
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = null;
			
			try {
				bitmap = BitmapFactory.decodeResource(panel.context.getResources(), bitmapID, options);
				bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
			} catch(final OutOfMemoryError e) {
				Logger.error(e);
			}
			
			return bitmap;
			
		} catch(Exception e) {
			Logger.error(e);
		} catch(final OutOfMemoryError e) {
			Logger.error(e);
		}
		
		return null;
	}
	
	/**
	 * Recycles the bitmap on detach and clears loaderThread, so the next onDraw starts a reload.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		try {
			
			if(bitmap != null) {
				bitmap.recycle();
				bitmap = null;
				// The tint filter is dropped together with the bitmap, so it is rebuilt on the
				// next draw.
				tintFilter = null;
			}
			
			if(loaderThread != null) {
				loaderThread.interrupt();
				loaderThread = null;
			}
			
		} catch(final Exception ex) {
			
		}
		
	}
	
	@Override
	public void onDraw(final Canvas canvas) {
		
		// Bounds are computed on the first draw and again whenever the view's size changes.
		if(bounds == null || bounds.right != getWidth() - 1 || bounds.bottom != getHeight() - 1)
			bounds = new RectF(0, 0, getWidth() - 1, getHeight() - 1);
		
		// draw hover animation
		{
			final Paint hoverPaint = hoverAnimator.paint;
			
			final PreviewView view = hoverAnimator.view;
			boolean newState = false;
			// isHovered exists from API 14; on earlier versions the hover ring never appears.
			if(Build.VERSION.SDK_INT >= 14)
				newState = view.isHovered();
			
			// started records the last target passed to animateTo, so the animation restarts only
			// on a change, not on every frame.
			if(hoverAnimator.started != newState) {
				
				hoverAnimator.animateTo(newState);
				hoverAnimator.started = newState;
			}
			
			// Values below 2 draw nothing. Above that, alpha is value/100 × 255, so 50 gives 127.
			if(hoverAnimator.getValue() < 2)
				;
			else {
				final int color = view.panel.lightTint;
				hoverPaint.setColor(Color.argb((int)((hoverAnimator.getValue() / 100) * 255), Color.red(color), Color.green(color), Color.blue(color)));
				hoverPaint.setStyle(Paint.Style.STROKE);
				hoverPaint.setStrokeWidth(Utils.dp(2));
				// Subtracting half the stroke width keeps the whole 2 dp stroke inside the view's
				// height.
				final float HOVER_RADIUS = (view.bounds.height() / 2) - (hoverPaint.getStrokeWidth() / 2);
				
				// Shape settings are tried as path, then circle, then square; if none is set,
				// nothing is drawn.
				if(AppSettings.isPathShape())
					canvas.drawPath(Utils.shapePath(view.bounds.centerX(), view.bounds.centerY(), HOVER_RADIUS), hoverPaint);
				else if(AppSettings.isCircleShape())
					canvas.drawCircle(view.bounds.centerX(), view.bounds.centerY(), HOVER_RADIUS, hoverPaint);
				else if(AppSettings.isSquareShape())
					canvas.drawRect(view.bounds.centerX() - HOVER_RADIUS, view.bounds.centerY() - HOVER_RADIUS, view.bounds.centerX() + HOVER_RADIUS, view.bounds.centerY() + HOVER_RADIUS, hoverPaint);
			}
			
		}
		
		// draw selection stroke animation
		{
			final Paint selectPaint = selectAnimator.paint;
			final PreviewView view = selectAnimator.view;
			
			// The button counts as selected only when a source exists and reports isReady.
			boolean newState = view.source != null && view.source.isReady();
			
			if(selectAnimator.active != newState) {
				
				selectAnimator.animateTo(newState);
				selectAnimator.active = newState;
			}
			
			if(selectAnimator.getValue() < 2) {
				// do nothing
			} else {
				
				final int color = view.panel.mediumTint;
				final float fullRadius = (view.bounds.height() / 2);
				// The radius grows from 0 to half the bounds height as the value goes from 0 to
				// 100. A value of 50 with an 80 px high bounds gives 20.
				final float activeRadius = selectAnimator.getValue() / 100 * fullRadius;
				
				selectPaint.setColor(Color.argb((int)((selectAnimator.getValue() / 100) * 255), Color.red(color), Color.green(color), Color.blue(color)));
				
				if(AppSettings.isPathShape()) {
					
					// rebuild the cached path only when its position or size changed
					if(selectAnimator.path == null || selectAnimator.lastWidth != view.bounds.centerX() + view.bounds.centerY() + activeRadius){
						selectAnimator.path = Utils.shapePath(view.bounds.centerX(), view.bounds.centerY(), activeRadius);
						selectAnimator.lastWidth = view.bounds.centerY() + view.bounds.centerX() + activeRadius;
					}
					
					canvas.drawPath(selectAnimator.path, selectPaint);
					
				} else if(AppSettings.isCircleShape())
					canvas.drawCircle(view.bounds.centerX(), view.bounds.centerY(), activeRadius, selectPaint);
				else if(AppSettings.isSquareShape())
					canvas.drawRect(view.bounds.centerX() - activeRadius, view.bounds.centerY() - activeRadius, view.bounds.centerX() + activeRadius, view.bounds.centerY() + activeRadius, selectPaint);
				
			}
			
		}
		
		// draw click animation
		{
			final Paint buttonPaint = buttonAnimator.paint;
			final RepaintTask animator = buttonAnimator;
			// Comparing against started makes each press or release trigger a single animateTo.
			if(buttonAnimator.started != buttonAnimator.view.pressed) {
				
				animator.animateTo(buttonAnimator.view.pressed);
				buttonAnimator.started = buttonAnimator.view.pressed;
			}
			
			if(animator.getValue() < 2)
				;
			else {
				final int color = animator.view.panel.darkTint;
				// The press shape grows from 0 to half the bounds height, the same way as the
				// selection.
				final float activeRadius = animator.getValue() / 100 * (animator.view.bounds.height() / 2);
				buttonPaint.setColor(Color.argb((int)((animator.getValue() / 100) * 255), Color.red(color), Color.green(color), Color.blue(color)));
				
				if(AppSettings.isPathShape())
					canvas.drawPath(Utils.shapePath(animator.view.bounds.centerX(), animator.view.bounds.centerY(), activeRadius), buttonPaint);
				else if(AppSettings.isCircleShape())
					canvas.drawCircle(animator.view.bounds.centerX(), animator.view.bounds.centerY(), activeRadius, buttonPaint);
				else if(AppSettings.isSquareShape())
					canvas.drawRect(animator.view.bounds.centerX() - activeRadius, animator.view.bounds.centerY() - activeRadius, animator.view.bounds.centerX() + activeRadius, animator.view.bounds.centerY() + activeRadius, buttonPaint);
				
			}
			
		}
		
		// select image generation thread
		if((bitmap == null) && loaderThread == null) {
			
			if(loaderThread != null)
				loaderThread.interrupt();
			
			// loaderThread is not cleared once the task ends, so onDraw starts at most one load
			// until a detach or a size change resets it.
			loaderThread = new Thread(new LoadBitmapTask(this, 17));
			loaderThread.start();
		}
		
		// fetch background color, select drawing color
		final int backgroundColor = panel.backgroundColor;
		
		// drawing method changes depending on fetched bitmap
		if(bitmap != null) {
			
			// apply filter as needed
			if(Utils.isLightColor(backgroundColor)) {
				
				// SRC_IN keeps the bitmap's alpha but replaces its color with the tint. On light
				// backgrounds the icon is drawn in translucent black.
				final int tintColor = Color.argb(150, 0, 0, 0);
				
				// The tint is constant here, so after the first draw the cached filter is reused.
				if(tintFilter == null || this.tintColor != tintColor) {
					tintFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					this.tintColor = tintColor;
				}
				
				paint.setColorFilter(tintFilter);
				
			} else
				paint.setColorFilter(null);
			
			canvas.drawBitmap(bitmap, getPaddingLeft(), getPaddingTop(), paint);
			// Cleared after drawing because the same paint draws the fallback circle.
			paint.setColorFilter(null);
			return;
		}
		
		// possible failsafe
		paint.setColorFilter(null);
		
		// draw a default circle while no bitmap is available
		final float radius = getWidth() / 4f;
		// The radius is a quarter of the width: a 56 px wide view gets a 14 px circle at its
		// centre.
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
	}
	
	@Override
	public boolean onHoverEvent(final MotionEvent event) {
		// Invalidating on each hover event makes onDraw re-read isHovered and drive the hover
		// ring.
		invalidate();
		return super.onHoverEvent(event);
	}
	
	@Override
	public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if(loaderThread != null)
			loaderThread.interrupt();
		
		// Any running loader is interrupted and a fresh one starts for the new size, whether or
		// not a bitmap is already held.
		loaderThread = new Thread(new LoadBitmapTask(this, 17));
		loaderThread.start();
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		
		// Events rejected by Utils.isUiInput are returned unconsumed and leave pressed untouched.
		if(!Utils.isUiInput(event))
			return false;
		
		// if action is pressing down, change appearance
		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			invalidate();
			break;
			
		case MotionEvent.ACTION_MOVE:
			// A move that leaves the view's rectangle drops pressed; moving back inside does not
			// restore it.
			if(event.getX() < 0 || event.getY() < 0 || event.getX() > getWidth() || event.getY() > getHeight()) {
				pressed = false;
				invalidate();
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			pressed = false;
			invalidate();
			break;
		}
		
		// The event still goes to super, so click detection and performClick keep working.
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean performClick() {
		// super runs the click listener first; the haptic feedback and panel redraw follow it.
		final boolean returns = super.performClick();
		
		// give click feedback
		Utils.performHaptic(this);
		
		panel.invalidateChildren();
		return returns;
	}
	
	public void setImageBitmap(final Bitmap bitmap) {
		// This only stores the bitmap and does not invalidate, so it appears on the next draw.
		this.bitmap = bitmap;
	}
	
}
