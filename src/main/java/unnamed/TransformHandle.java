/*
 * A draggable corner handle that resizes either a figure (mode 0) or a text box (mode 1). The
 * handle's screen position is found by mapping a local corner through the tool's shape matrix and
 * then the viewport matrix. onTouchEvent grabs a pointer that lands within the touch radius of
 * that position. While the pointer moves, its screen delta is turned into image space, rotated
 * into the shape's own axes and added to the size recorded at the grab. The shape's center is
 * shifted by half the change so the opposite corner stays fixed. draw paints the handle at the
 * same mapped position.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

////////////////////////////////////////////////////////////////////////////////
public final class TransformHandle
{

/**
 * Selects which branch every method takes and which concrete tool type target is cast to.
 */
public final int mode;
public final Tool target;
public final float radius;
public final TouchPoint center;
/**
 * signX and signY (±1) choose the corner as a multiple of the half width and half height, and they
 * also flip the direction of the resize.
 */
public final int signX;
public final int signY;
/**
 * -1 means no pointer is grabbed. It also decides whether draw enlarges the dot.
 */
public int pointerId;
/**
 * In figure mode this holds the shape center at the grab; in text mode it holds the touch start.
 * dragPoint holds the other of the two.
 */
public final TouchPoint anchorPoint;
/**
 * startX and startY hold the tool's width and height at the moment of the grab, and every move is
 * computed from them rather than accumulated.
 */
public float startX;
public float startY;
public final TouchPoint dragPoint;


////////////////////////////////////////////////////////////////////////////////
public TransformHandle(FigureTool parent, int corner)
{
	super();
	mode = 0;
	target = parent;
	this.radius = (float)Utils.dp(22);
	this.center = new TouchPoint();
	this.pointerId = -1;
	this.anchorPoint = new TouchPoint();
	this.startX = 0f;
	this.startY = 0f;
	this.dragPoint = new TouchPoint();
	// Corner 1 gives (-1, 1), 3 gives (-1, -1), 4 gives (1, -1), and any other value gives (1, 1).
	this.signX = (corner == 3 || corner == 1) ? -1 : 1;
	this.signY = (corner == 3 || corner == 4) ? -1 : 1;
}


/**
 * Text mode takes the corner signs directly instead of deriving them from a corner number.
 */
public TransformHandle(TextTool parent, int sX, int sY)
{
	super();
	mode = 1;
	target = parent;
	this.radius = (float)Utils.dp(22);
	this.center = new TouchPoint();
	this.anchorPoint = new TouchPoint();
	this.dragPoint = new TouchPoint();
	this.startX = 0f;
	this.startY = 0f;
	this.pointerId = -1;
	this.signX = sX;
	this.signY = sY;
}


////////////////////////////////////////////////////////////////////////////////
public void reset()
{
	// Drops the grab and clears the touch start stored in anchorPoint. dragPoint keeps its value.
	pointerId = -1;
	anchorPoint.reset();
}


////////////////////////////////////////////////////////////////////////////////
public void updateCenter()
{
	// Recomputes center, the screen position of the corner: a local point (±width/2, ±height/2) is
	// mapped by the tool's matrix and then by the viewport's image matrix.
	switch (mode)
	{
		case 0:
		{
			final FigureTool figure = (FigureTool)target;
			final TouchPoint _center = center;
			final int sX = signX;
			final int sY = signY;

			// The figure's matrices are refreshed before its shared buffer is filled, because the
			// update may use that buffer.
			figure.updateMatrices();
			float[] _mapBuffer = figure.mapBuffer;
			_mapBuffer[0] = sX * figure.width / 2f;
			_mapBuffer[1] = sY * figure.height / 2f;
			figure.shapeMatrix.mapPoints(figure.mapBuffer);
			DrawCore editor = figure.editor;
			// The viewport matrix is refreshed first so that a pan or zoom made since the last
			// frame is included.
			editor.viewport.updateMatrix();
			editor.viewport.imageMatrix.mapPoints(_mapBuffer);
			_center.x = _mapBuffer[0];
			_center.y = _mapBuffer[1];
		}
		break;

		default:
		{
			final TextTool figure = (TextTool)target;
			final TouchPoint _center = center;
			final int sX = signX;
			final int sY = signY;

			float[] _mapBuffer = figure.pointBuffer;

			_mapBuffer[0] = sX * figure.width / 2f;
			_mapBuffer[1] = sY * figure.height / 2f;

			figure.updateMatrices();
			figure.rotationMatrix.mapPoints(_mapBuffer);

			DrawCore editor = figure.context;
			editor.viewport.updateMatrix();
			editor.viewport.imageMatrix.mapPoints(_mapBuffer);

			_center.x = _mapBuffer[0];
			_center.y = _mapBuffer[1];
		}
	}

}


////////////////////////////////////////////////////////////////////////////////
public boolean onTouchEvent(final MotionEvent event)
{
	// Returns true when the event belongs to this handle. A tool can try its handles first and
	// treat a false result as an ordinary touch.
	switch (mode)
	{
		case 0:
		{
			final FigureTool instance = (FigureTool)target;
			final float _radius = radius;
			final TouchPoint _center = center;
			final int sX = signX;
			final int sY = signY;
			final TouchPoint _anchor = anchorPoint;
			final TouchPoint _dragPoint = dragPoint;
			final TouchPoint creationFixed = instance.center;
			final SpringAnimation rotation = instance.rotation;
			final float[] mapBuffer = instance.mapBuffer;
			final DrawCore editor = instance.editor;

			// A grab happens only if the touch lands within the touch radius of the current corner
			// position, so center is recomputed first.
			if (Utils.getActionMasked(event) == MotionEvent.ACTION_DOWN)
			{
				updateCenter();
				int index = Utils.getActionIndex(event);
				float dx = event.getX(index) - _center.x;
				float dy = event.getY(index) - _center.y;

				if ((float)Math.sqrt(dx * dx + dy * dy) < _radius)
				{
					float angle = rotation.value;
					instance.currentAngle = angle;
					// snapTo pins the rotation spring at its current value, so the angle used
					// during the drag does not keep animating.
					rotation.snapTo(angle);

					_dragPoint.x = event.getX(Utils.getActionIndex(event));
					_dragPoint.y = event.getY(Utils.getActionIndex(event));

					pointerId = event.getPointerId(Utils.getActionIndex(event));
					_anchor.copyFrom(creationFixed);

					startX = instance.width;
					startY = instance.height;

					return true;
				}
			}
			else if ((pointerId != -1) && (Utils.getActionMasked(event) == MotionEvent.ACTION_POINTER_DOWN) && (event.getPointerCount() == 2))
			{
				// A second finger going down cancels the resize and lets the event pass on, which
				// is presumably used as a two-finger gesture by the tool.
				pointerId = -1;
				_dragPoint.reset();
			}
			else if ((Utils.getActionMasked(event) == MotionEvent.ACTION_MOVE) && (pointerId != -1))
			{
				// If the tracked pointer is no longer in the event, the move is ignored but still
				// consumed.
				int index = event.findPointerIndex(pointerId);
				if (index != -1)
				{
					mapBuffer[0] = event.getX(index) - _dragPoint.x;
					mapBuffer[1] = event.getY(index) - _dragPoint.y;

					editor.viewport.updateMatrix();
					// mapVectors ignores translation, so the screen delta becomes an image-space
					// delta scaled only by zoom and rotation.
					editor.viewport.inverseMatrix.mapVectors(mapBuffer);

					double cos = Math.cos(rotation.value);
					double sin = Math.sin(rotation.value);

					// Rotating the delta by minus the shape angle gives its components along the
					// shape's own width and height axes.
					float newWidthRaw = (float)(mapBuffer[0] * cos + mapBuffer[1] * sin);
					float newHeightRaw = (float)(-mapBuffer[0] * sin + mapBuffer[1] * cos);

					// The corner sign makes dragging outward from that corner grow the shape.
					// Width and height may go negative, which mirrors the figure.
					instance.width = startX + newWidthRaw * sX;
					instance.height = startY + newHeightRaw * sY;

					// Both the threshold and the minimum width are divided by the zoom, so they
					// stay a fixed size on screen.
					final float snapThreshold = (float)Utils.dp(10) / editor.viewport.scale;
					float absW = Math.abs(instance.width);
					float absH = Math.abs(instance.height);
					float diff = Math.abs(absW - absH);

					// snap to a square when width and height are nearly equal
					if ((Math.abs(instance.width) > ((float)Utils.dp(50) / editor.viewport.scale)) && (diff < snapThreshold))
					{
						// Example: width 100 and height -96 at scale 1 (a difference of 4, under
						// 10dp) become 98 and -98, which keeps each sign.
						float dist = (absW + absH) / 2f;
						instance.width = Math.signum(instance.width) * dist;
						instance.height = Math.signum(instance.height) * dist;
					}

					double offX = ((instance.width - startX) * sX / 2f);
					double offY = ((instance.height - startY) * sY / 2f);

					// The center moves by half the final size change, rotated back, so the opposite
					// corner stays put. Example: raw (20, 0) at angle 0 moves the center 10 right.
					float newCenterX = _anchor.x + (float)(offX * cos - offY * sin);
					float newCenterY = _anchor.y + (float)(offX * sin + offY * cos);

					creationFixed.x = newCenterX;
					creationFixed.y = newCenterY;

					instance.pathDirty = true;
					instance.matrixDirty = true;
				}

				return true;
			}
			else if (((Utils.getActionMasked(event) == MotionEvent.ACTION_UP) || (Utils.getActionMasked(event) == MotionEvent.ACTION_CANCEL)) && (pointerId != -1))
			{
				pointerId = -1;
				dragPoint.reset();

				return true;
			}
		}
		break;
		default:
		{
			final TextTool instance = (TextTool)target;
			final float _radius = radius;
			final TouchPoint _center = center;
			final int sX = signX;
			final int sY = signY;
			final TouchPoint _anchor = anchorPoint;
			final TouchPoint _dragPoint = dragPoint;
			final TouchPoint creationFixed = instance.center;
			final SpringAnimation rotation = instance.rotation;
			final float[] mapBuffer = instance.pointBuffer;
			final DrawCore editor = instance.context;

			// From here on this branch reads only pointer 0 for the grab test and masks the action
			// by hand.
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			if (action == MotionEvent.ACTION_DOWN)
			{
				updateCenter();
				float dx = event.getX(0) - _center.x;
				float dy = event.getY(0) - _center.y;

				// The boundary counts as a hit here, while figure mode requires the distance to be
				// strictly less than the radius.
				if ((float)Math.sqrt(dx * dx + dy * dy) <= _radius)
				{
					pointerId = event.getPointerId(0);

					// The roles are swapped relative to figure mode: anchorPoint holds the touch
					// start and dragPoint holds the original center.
					_anchor.x = event.getX(0);
					_anchor.y = event.getY(0);

					_dragPoint.copyFrom(creationFixed);
					startX = instance.width;
					startY = instance.height;

					float angle = rotation.value;
					instance.startRotation = angle;
					rotation.snapTo(angle);

					// Clearing this flag keeps the text tool from treating the touch as a drag on
					// the text itself.
					instance.touchOnText = false;

					return true;
				}
			}

			if (pointerId != -1)
			{
				// While grabbed, every event is consumed except a second finger going down, which
				// resets the grab and returns false.
				if ((action != MotionEvent.ACTION_POINTER_DOWN) || (event.getPointerCount() != 2))
				{
					if (action == MotionEvent.ACTION_MOVE)
					{
						int index = event.findPointerIndex(pointerId);
						if (index != -1)
						{
							mapBuffer[0] = event.getX(index) - _anchor.x;
							mapBuffer[1] = event.getY(index) - _anchor.y;

							editor.viewport.updateMatrix();
							editor.viewport.inverseMatrix.mapVectors(mapBuffer);

							double cos = Math.cos(rotation.value);
							double sin = Math.sin(rotation.value);

							float newWidthRaw = (float)(mapBuffer[0] * cos + mapBuffer[1] * sin);
							float newHeightRaw = (float)(-mapBuffer[0] * sin + mapBuffer[1] * cos);

							// Neither side may shrink below 24dp on screen, converted to image
							// units through the zoom.
							float minDimension = (float)Utils.dp(24) / editor.viewport.scale;

							float newWidth = Math.max(minDimension, (float)(startX + newWidthRaw * sX));
							float newHeight = Math.max(minDimension, (float)(startY + newHeightRaw * sY));

							// bisect the resize step down to the largest one that still fits
							if (!instance.fitsBounds(newWidth, newHeight) && instance.fitsBounds(startX, startY))
							{
								// The search runs only when the start size fitted. It bisects the
								// step fraction between 0 and 1 ten times, so tMin ends within
								// 1/1024 of the largest step that fits.
								float tMin = 0f;
								float tMax = 1f;
								for (int i = 0; i < 10; ++i)
								{
									float tMid = (tMin + tMax) / 2f;
									float testWidth = Math.max(minDimension, (float)(startX + (newWidth - startX) * tMid));
									float testHeight = Math.max(minDimension, (float)(startY + (newHeight - startY) * tMid));

									if (instance.fitsBounds(testWidth, testHeight))
									{
										tMin = tMid;
									}
									else
									{
										tMax = tMid;
									}
								}

								newWidth = Math.max(minDimension, (float)(startX + (newWidth - startX) * tMin));
								newHeight = Math.max(minDimension, (float)(startY + (newHeight - startY) * tMin));
							}

							// Example: start width 100, sX = -1 and a raw drag of +30 give a new
							// width of 70 and an offset of +15. The right edge stays at center +
							// 50, since 15 + 35 = 50.
							float finalWidth = (newWidth - startX) * sX;
							float finalHeight = (newHeight - startY) * sY;

							instance.width = newWidth;
							instance.height = newHeight;

							double offX = (float)(finalWidth / 2f);
							double offY = (float)(finalHeight / 2f);

							float newCenterX = _dragPoint.x + (float)(offX * cos - offY * sin);
							float newCenterY = _dragPoint.y + (float)(offX * sin + offY * cos);

							creationFixed.x = newCenterX;
							creationFixed.y = newCenterY;

							// This runs after the size and center are written, so the tool
							// recomputes its bounds from the final values.
							instance.updateBounds();
						}

						return true;
					}

					// Lifting the tracked finger while others stay down ends the resize.
					if ((action == MotionEvent.ACTION_POINTER_UP) && (event.getPointerId(Utils.getActionIndex(event)) == pointerId))
					{
						reset();

						return true;
					}

					if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL))
					{
						reset();

						return true;
					}

					// Any other action during a grab is still consumed, so the text tool does not
					// see it.
					return true;
				}

				reset();
			}

			return false;
		}
	}

	return false;
}


////////////////////////////////////////////////////////////////////////////////
public void draw(Canvas canvas)
{
	// The dot is a third of the touch radius, drawn as a black ring, a white disc and a gray
	// center a third as wide. It is drawn at the freshly mapped corner, so it follows pans and
	// zooms.
	switch (mode)
	{
		case 0:
		{
			final FigureTool instance = (FigureTool)target;
			final float _radius = radius;
			final TouchPoint _center = center;

			updateCenter();

			Paint paint = instance.paint;

			paint.setColor(Color.argb(255, 0, 0, 0));
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);

			float radius = ((float)_radius / 3f);
			// While dragging, figure mode doubles the dot size and text mode enlarges it 1.5
			// times.
			if (pointerId != -1)
			{
				radius *= 2f;
			}

			// The black disc is 0.6dp wider than the white one and shows as a thin outline. Text
			// mode uses a full 1dp.
			canvas.drawCircle(_center.x, _center.y, radius + Utils.dp(1) * 0.6f, paint);

			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(_center.x, _center.y, radius, paint);

			paint.setColor(Color.GRAY);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(_center.x, _center.y, radius / 3f, paint);
		}
		break;

		default:
		{
			final TextTool instance = (TextTool)target;
			final float _radius = radius;
			final TouchPoint _center = center;

			Paint paint = instance.paint;

			updateCenter();

			float radius = (float)_radius / 3f;
			if (pointerId != -1)
			{
				radius *= 1.5f;
			}

			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);

			paint.setColor(Color.BLACK);
			paint.setAlpha(255);
			canvas.drawCircle(_center.x, _center.y, radius + Utils.dp(1), paint);

			paint.setColor(Color.WHITE);
			canvas.drawCircle(_center.x, _center.y, radius, paint);

			paint.setColor(Color.GRAY);
			canvas.drawCircle(_center.x, _center.y, radius / 3f, paint);
		}
		break;
	}
}


}
