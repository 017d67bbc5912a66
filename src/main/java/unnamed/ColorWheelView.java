/*
 * Draws an HSV color picker: a hue ring painted pixel by pixel into a cached bitmap, and a
 * saturation/value square turned 45 degrees inside the ring, with a handle on each part marking
 * the color in hsv. A touch on the ring sets the hue. A touch on the square is mapped back through
 * inverseMatrix and sets value (across) and saturation (down). updateGeometry takes the center and
 * radii from the view size and marks the matrices dirty, and updateInverseMatrix then rebuilds
 * them; both run at the start of every draw and touch. After each touch the host dialog's hex
 * field and preview are refreshed.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public final class ColorWheelView extends View implements IntValueListener
{
	public final ColorPickerDialog host;
	
	/**
	 * Radii in pixels from the center: the ring lies between innerRadius and outerRadius, and
	 * squareHalfSize is half the side of the square in its own unrotated coordinates.
	 */
	public float innerRadius, outerRadius, squareHalfSize;
	
	public final float[] center = new float[2];
	
	/**
	 * Current color as hue in degrees [0, 360), then saturation and value in [0, 1]; drawing reads
	 * it, while touches and setValue write it.
	 */
	public final float[] hsv = new float[3];
	
	/**
	 * Scratch point reused by every matrix mapping, so drawing and touch handling allocate
	 * nothing; it only holds a useful value right after a mapPoints call.
	 */
	public final float[] touchPoint = new float[2];
	
	/**
	 * Thickness of the hue ring: innerRadius is outerRadius minus this.
	 */
	public final int padding = Utils.dpToPx(30);
	
	/**
	 * Both flags are decided on ACTION_DOWN and cleared on ACTION_UP, so a drag that strays off
	 * the ring or square keeps editing the part where it began.
	 */
	public boolean draggingHue = false;
	
	public boolean draggingSquare = false;
	
	public final Rect squareRect = new Rect();
	
	/**
	 * Hue the square bitmap was last painted for; when it differs from hsv[0], onDraw repaints
	 * every pixel of the square.
	 */
	public float lastHue;
	
	/**
	 * Maps square-local coordinates, centered on the origin, to view coordinates; inverseMatrix
	 * maps touches the other way.
	 */
	public final Matrix squareMatrix = new Matrix();
	
	public final Matrix inverseMatrix = new Matrix();
	
	/**
	 * Set by updateGeometry and cleared by updateInverseMatrix, so the matrices are rebuilt at
	 * most once per geometry update.
	 */
	public boolean dirty = true;
	
	public Bitmap wheelBitmap, squareBitmap;
	
	/**
	 * Cache key for wheelBitmap, width * 10000 + height; for example, 600 x 500 gives 6000500.
	 */
	public int wheelSize;
	
	public final Paint paint = new Paint();
	
	public ColorWheelView(ColorPickerDialog host, Context context)
	{
		super(context);
		this.host = host;
	}
	
	// maps between wheel angles and hues, wrapped into [0, 360)
	public static float normalizeHue(float hue)
	{
		// Hue h and wheel angle a (degrees clockwise from up) satisfy h = 90 - a, so this one
		// function converts either way: angle 90 (right) gives hue 0, and hue 90 gives angle 0
		// (up). The loops then wrap the result, so -30 becomes 330.
		hue = 90 - hue;
		while (hue < 0)
			hue += 360;
		while (hue >= 360)
			hue -= 360;
		return hue;
	}
	
	@Override
	public void setValue(int value)
	{
		Color.colorToHSV(value, this.hsv);
		invalidate();
	}
	
	@Override
	public int getValue()
	{
		// Color.HSVToColor(float[]) returns a fully opaque color, so any alpha passed to setValue
		// is not kept.
		return Color.HSVToColor(this.hsv);
	}
	
	public void updateGeometry()
	{
		this.center[0] = getWidth() * 0.5F;
		this.center[1] = getHeight() * 0.5F;
		
		// The ring fills the smaller side of the view, less a 1 dp margin.
		final float maxRadius = (float) Math.min(getWidth(), getHeight()) * 0.5F - Utils.dpToPx(1);
		this.outerRadius = maxRadius;
		this.innerRadius = maxRadius - this.padding;
		
		// make sure the inner radius is honoured
		if (this.innerRadius < Utils.dpToPx(10))
			this.innerRadius = Utils.dpToPx(10);
		
		final float halfSize = this.innerRadius - Utils.dpToPx(12);
		// Dividing by sqrt 2 makes the square's half diagonal equal halfSize, so its rotated
		// corners stay 12 dp inside the ring. Example at density 1: innerRadius 100 gives halfSize
		// 88 and squareHalfSize about 62.2.
		this.squareHalfSize = (halfSize < Utils.dpToPx(10) ? Utils.dpToPx(10) : halfSize) / (float) Math.sqrt(2);
		
		this.dirty = true;
	}
	
	public void updateInverseMatrix()
	{
		if (!this.dirty)
			return;
			
		postAndTranslate: {
			final Matrix matrix = this.squareMatrix;
			matrix.reset();
			// The post calls apply in order: the square is first rotated 315 degrees about its own
			// center, then moved onto the view center.
			matrix.postRotate(45 + 270);
			matrix.postTranslate(this.center[0], this.center[1]);
		}
		
		invert: {
			// If the matrix cannot be inverted, the identity is used and touches are tested in
			// plain view coordinates.
			if (!this.squareMatrix.invert(this.inverseMatrix))
				this.inverseMatrix.reset();
		}
		
		this.dirty = false;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		try
		{
			updateGeometry();
			updateInverseMatrix();
		}
		catch (final Throwable error)
		{
			Logger.error(error);
			return;
		}
		
		final float[] touchPoint = this.touchPoint;
		final float[] center = this.center;
		final int padding = this.padding;
		final float[] hsv = this.hsv;
		final Matrix squareMatrix = this.squareMatrix;
		final Paint paint = this.paint;
		
		drawWheel: {
			try
			{
				// key made of both dimensions
				final int newSize = (getWidth() * 10000) + getHeight();
				// The per-pixel loop is costly, so the wheel is repainted only when the view size
				// changes.
				if (this.wheelBitmap == null || this.wheelSize != newSize)
				{
					if (this.wheelBitmap != null)
						this.wheelBitmap.recycle();
						
					this.wheelBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
					this.wheelSize = newSize;
					
					final float[] hsv2 = new float[] { 0, 1, 1 };
					final int w = getWidth(), h = getHeight();
					final float centerX = center[0], centerY = center[1];
					final float outerRadiusSq = this.outerRadius * this.outerRadius;
					final float innerRadiusSq = this.innerRadius * this.innerRadius;
					
					for (int y = 0; y < h; y++)
						for (int x = 0; x < w; x++)
						{
							final float dx = x - centerX, dy = y - centerY;
							final float distSq = dx * dx + dy * dy;
							// Pixels outside the ring are set to 0, fully transparent, so the
							// background shows through.
							if (distSq < innerRadiusSq || distSq > outerRadiusSq)
								this.wheelBitmap.setPixel(x, y, 0);
							else
							{
								// atan2(dx, -dy) measures clockwise from straight up, because view
								// y grows downward; a pixel right of the center gives 90 degrees,
								// which is hue 0.
								final double angle = Math.atan2(dx, -dy);
								hsv2[0] = normalizeHue((float) Math.toDegrees(angle));
								this.wheelBitmap.setPixel(x, y, Color.HSVToColor(hsv2));
							}
						}
				}
				canvas.drawBitmap(this.wheelBitmap, 0, 0, paint);
			}
			catch (final Throwable error)
			{
				Logger.error(error);
				return;
			}
		}
		
		final Bitmap squareBitmap = this.squareBitmap;
		final Rect squareRect = this.squareRect;
		final float lastHue = this.lastHue;
		
		drawHueRect: {
			try
			{
				if (squareBitmap == null || lastHue != hsv[0])
				{
					// The square bitmap is at most 50 px wide and is stretched to the
					// squareHalfSize rect when drawn.
					final int size = Math.min(getHeight(), 50);
					
					if (this.squareBitmap == null || this.squareBitmap.getWidth() != size)
					{
						if (this.squareBitmap != null)
							this.squareBitmap.recycle();
							
						this.squareBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
						
						squareRect.set(0, 0, size, size);
					}
					
					// Dividing by size - 1 lets the last column and row reach exactly 1; size 50
					// gives steps of 1/49.
					final float finalSize = Math.max(1, size - 1); // avoid dividing by zero
					final float[] hsv2 = new float[] { hsv[0], 0, 0 };
					
					for (int x = 0; x < size; x++)
						for (int y = 0; y < size; y++)
						{
							// Columns run value from 0 to 1, left to right, and rows run
							// saturation from 0 to 1, top to bottom, which are the axes the touch
							// handler maps back.
							hsv2[2] = x / finalSize;
							hsv2[1] = y / finalSize;
							this.squareBitmap.setPixel(x, y, Color.HSVToColor(hsv2));
						}
						
					this.lastHue = hsv[0];
				}
				
				canvas.save();
				canvas.concat(this.squareMatrix);
				canvas.drawBitmap(this.squareBitmap, squareRect, new RectF(-this.squareHalfSize, -this.squareHalfSize, this.squareHalfSize, this.squareHalfSize), paint);
				canvas.restore();
				
				// draw handle:
				final int handleRadius = Utils.dpToPx(6);
				final float handleStroke = Utils.dpToPx(3);
				
				drawHueHandle: {
					final float hue = (float) Math.toRadians(normalizeHue(hsv[0]));
					// The handle sits midway across the ring's thickness.
					final float distance = (this.innerRadius + padding * 0.5F);
					
					// normalizeHue turns the hue back into a wheel angle: hue 0 gives sin 1 and
					// cos 0, which puts the handle right of the center, over the red pixels drawn
					// there.
					final float x = center[0] + distance * ((float) Math.sin(hue));
					final float y = center[1] - distance * ((float) Math.cos(hue));
					
					paint.setAntiAlias(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(handleStroke);
					
					paint.setColor(0xFF000000);
					canvas.drawCircle(x, y, handleRadius, paint);
				}
				
				drawSquareHandle: {
					// Value sets the local x and saturation the local y, and squareMatrix then
					// maps them to view coordinates. The updateInverseMatrix call returns at once,
					// because dirty was already cleared at the top of the draw.
					final float handleX = Utils.mapRange(hsv[2], 0, 1, -this.squareHalfSize, this.squareHalfSize);
					final float handleY = Utils.mapRange(hsv[1], 0, 1, -this.squareHalfSize, this.squareHalfSize);
					
					updateInverseMatrix();
					touchPoint[0] = handleX;
					touchPoint[1] = handleY;
					squareMatrix.mapPoints(touchPoint);
					
					// A white handle on dark colors (value below 0.5), a black one otherwise, so
					// it stays visible.
					paint.setColor(hsv[2] < 0.5F ? 0xFFFFFFFF : 0xFF000000);
					canvas.drawCircle(touchPoint[0], touchPoint[1], handleRadius, paint);
				}
			}
			catch (final Throwable error)
			{
				Logger.error(error);
				return;
			}
		}
	}
	
	@Override
	public void onMeasure(int widthMeasure, int heightMeasure)
	{
		super.onMeasure(widthMeasure, heightMeasure);
		
		int desiredWidth, desiredHeight;
		
		width: {
			desiredWidth = Utils.dpToPx(30);
			// Each side takes the smaller of the available width less 30 dp, the available height
			// and 300 dp, and the width adds 30 dp. Example: 400 by 1000 dp available gives 330 by
			// 300 dp.
			desiredWidth += Math.min(Math.min(MeasureSpec.getSize(widthMeasure) - desiredWidth, MeasureSpec.getSize(heightMeasure)), Utils.dpToPx(300));
		}
		
		height: {
			desiredHeight = Utils.dpToPx(30);
			desiredHeight = Math.min(Math.min(MeasureSpec.getSize(widthMeasure) - desiredHeight, MeasureSpec.getSize(heightMeasure)), Utils.dpToPx(300));
		}
		
		setMeasuredDimension(desiredWidth, desiredHeight);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		updateGeometry();
		
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		
		if (action == MotionEvent.ACTION_UP) // stop dragging
		{
			this.draggingSquare = false;
			this.draggingHue = false;
		}
		
		final Matrix matrix = this.inverseMatrix;
		final float[] touchPoint = this.touchPoint;
		final float[] center = this.center;
		final float[] hsv = this.hsv;
		
		if (action == MotionEvent.ACTION_DOWN)
		{
			final float firstX = event.getX(), firstY = event.getY();
			
			squareTest: {
				// The touch is mapped into square-local coordinates, where the square is
				// axis-aligned and a half-size box test is enough.
				if (this.squareHalfSize > 0)
				{
					updateInverseMatrix();
					touchPoint[0] = firstX;
					touchPoint[1] = firstY;
					matrix.mapPoints(touchPoint);
					this.draggingSquare = Math.abs(touchPoint[0]) <= this.squareHalfSize && Math.abs(touchPoint[1]) <= this.squareHalfSize;
				}
				else
					this.draggingSquare = false;
			}
			
			hueTest: {
				final float diffX = firstX - center[0], diffY = firstY - center[1];
				final float distSquared = (float) Math.sqrt(diffX * diffX + diffY * diffY);
				// A ring hit needs a distance above innerRadius and at most outerRadius. The
				// square wins when both match, so one gesture never drives both.
				this.draggingHue = !draggingSquare && distSquared > innerRadius && distSquared <= outerRadius;
			}
		}
		
		if (this.draggingHue && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE))
			hsv[0] = normalizeHue((float) Math.toDegrees(Math.atan2(event.getX() - center[0], -(event.getY() - center[1]))));
			
		if (this.draggingSquare && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE))
		{
			updateInverseMatrix();
			touchPoint[0] = event.getX();
			touchPoint[1] = event.getY();
			matrix.mapPoints(touchPoint);
			
			// Clamping before mapping pins saturation or value at 0 or 1 when the finger goes past
			// the square's edge.
			touchPoint[0] = Utils.clamp(touchPoint[0], -this.squareHalfSize, this.squareHalfSize);
			touchPoint[1] = Utils.clamp(touchPoint[1], -this.squareHalfSize, this.squareHalfSize);
			
			hsv[2] = Utils.mapRange(touchPoint[0], -this.squareHalfSize, this.squareHalfSize, 0, 1);
			hsv[1] = Utils.mapRange(touchPoint[1], -this.squareHalfSize, this.squareHalfSize, 0, 1);
			
			// clamp the values
			hsv[1] = Utils.clamp(hsv[1], 0, 1);
			hsv[2] = Utils.clamp(hsv[2], 0, 1);
			
		}
		
		// Every event redraws and refreshes the host's hex field and preview; returning true keeps
		// the later move and up events coming here.
		invalidate();
		this.host.updateHexField();
		this.host.colorPreview.invalidate();
		
		return true;
	}
}
