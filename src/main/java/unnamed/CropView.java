/*
 * Shows an image file scaled to fit and centered over a checkerboard, with a crop rectangle the
 * user can resize or move; everything outside the rectangle is dimmed. While there is no bitmap
 * and the file exists, onDraw starts one LoadBitmapTask thread, handing it this view. imageSize
 * sets a target size: when both sides are nonzero, the rectangle keeps that aspect ratio and only
 * its right and bottom edges drag. Each draw maps the on-screen rectangle back into bitmap pixels
 * in cropInViewRect, and getCropBitmap cuts from that, so it reflects the last draw.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.zalverio.FP_sDraw.screens.SaveCroppedActivity;

import java.io.File;

/**
 * The view used in the cropper.
 */
public final class CropView extends View
{
	// bitmaps
	public Bitmap sourceBitmap = null;
	
	/**
	 * Started at most once, when the first draw finds no bitmap; it stays non-null afterward, so
	 * no second load starts.
	 */
	public Thread loadThread = null;
	
	public final File imageFile;
	
	public final Paint paint = new Paint();
	
	/**
	 * Maps bitmap pixels to view coordinates to fit and center the image; the inverse maps the
	 * crop rect back to pixels.
	 */
	public final Matrix imageMatrix = new Matrix();
	
	public final Matrix inverseImageMatrix = new Matrix();
	
	/**
	 * Target output size: both sides nonzero fixes the crop's aspect ratio, and either side zero
	 * means freeform.
	 */
	public final TouchPoint imageSize = new TouchPoint();
	
	// rects used while drawing
	public final RectF imageBounds = new RectF(), mappedImageBounds = new RectF();
	
	/**
	 * cropRect is in view coordinates, and empty means the next draw seeds it. handleTouchRect is
	 * cropRect grown by 20 dp on each side at the last down event.
	 */
	public final RectF cropRect = new RectF(), handleTouchRect = new RectF();
	
	// the crop rect mapped into bitmap coordinates, used by getCropBitmap
	public final RectF cropInViewRect = new RectF();
	
	public CropView(SaveCroppedActivity activity, File file)
	{
		super(activity);
		this.imageFile = file;
	}
	
	/** @return the crop section of the bitmap. */
	public Bitmap getCropBitmap()
	{
		// Returns null until a bitmap exists and a draw has filled cropInViewRect; the int casts
		// truncate fractional pixel edges.
		if (null != this.sourceBitmap && !this.cropInViewRect.isEmpty())
			return Bitmap.createBitmap(this.sourceBitmap, (int) this.cropInViewRect.left,
				(int) this.cropInViewRect.top,
				(int) this.cropInViewRect.width(),
				(int) this.cropInViewRect.height());
				
		return null;
	}
	
	/** @return true if there's an aspect ratio. */
	public boolean hasAspectRatio()
	{
		return this.imageSize.x != 0 && this.imageSize.y != 0;
	}
	
	/** @return true if there isn't an aspect ratio. */
	public boolean isFreeform()
	{
		return this.imageSize.x == 0 || this.imageSize.y == 0;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		// init vars
		final RectF imageBounds = this.imageBounds, viewBounds = this.cropInViewRect;
		final Matrix imageMatrix = this.imageMatrix;
		final RectF cropRect = this.cropRect;
		final Paint paint = this.paint;
		final Matrix inverseImageMatrix = this.inverseImageMatrix;
		final TouchPoint imageSize = this.imageSize;
		final RectF mappedImageBounds = this.mappedImageBounds;
		
		super.onDraw(canvas);
		
		try
		{
			drawBackground: {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.rgb(50, 50, 50));
				canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
				
				// draw checkerboard
				final float checkerSize = Utils.dpToPx(10);
				paint.setColor(Color.rgb(60, 60, 60));
				boolean alternate = false;
				
				// Each row draws every other cell, and the starting column alternates from row to
				// row, which gives the checker pattern.
				for (float y = 0; y < getHeight(); y += checkerSize)
				{
					for (float x = (alternate ? 0 : checkerSize); x < getWidth(); x += checkerSize * 2)
						canvas.drawRect(x, y, x + checkerSize, y + checkerSize, paint);
					
					alternate = !alternate;
				}
			}
			
			// load bitmap if missing
			if (null == this.sourceBitmap && this.imageFile.isFile() && null == this.loadThread)
				(this.loadThread = new Thread(new LoadBitmapTask(this, 23))).start();
				
		}
		catch (final Exception exception)
		{
			Logger.error(exception);
			return;
		}
		
		catch (final OutOfMemoryError outOfMemoryError)
		{
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch; either
			// way, the frame stops drawing.
			Logger.error(outOfMemoryError);
			return;
		}
		
		final Bitmap bitmap = this.sourceBitmap;
		
		try
		{
			// draw image
			
			if (null != bitmap)
			{
				// calculate scale
				final float scaleX = (float) getWidth() / bitmap.getWidth();
				final float scaleY = (float) getHeight() / bitmap.getHeight();
				// The smaller scale fits the whole bitmap. Example: 4000 x 3000 in a 1080 x 1920
				// view gives 0.27, shown as 1080 x 810, with top (1920 - 810) / 2 = 555.
				final float minScale = Math.min(scaleX, scaleY);
				
				// calculate dimensions centered in view
				final float imageWidth = bitmap.getWidth() * minScale;
				final float imageHeight = bitmap.getHeight() * minScale;
				final float left = (getWidth() - imageWidth) / 2;
				final float top = (getHeight() - imageHeight) / 2;
				
				// set image matrix
				imageMatrix.setScale(minScale, minScale);
				imageMatrix.postTranslate(left, top);
				// The inverse is kept so that later in this draw the crop rect can be mapped into
				// bitmap pixels.
				imageMatrix.invert(inverseImageMatrix);
				
				// get image view bounds & draw image
				imageBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				// mappedImageBounds is the displayed image area in view coordinates; it bounds the
				// crop rect here and in onTouchEvent.
				imageMatrix.mapRect(this.mappedImageBounds, imageBounds);
				
				canvas.drawBitmap(bitmap, imageMatrix, paint);
			}
			
			// Seeding happens only while the rect is empty: on the first draw with a bitmap, and
			// after each size change.
			if (cropRect.isEmpty() && null != this.sourceBitmap)
			{
				if (hasAspectRatio())
				{
					// A target that fits the displayed image, with both sides over 50 dp, is shown
					// at its exact size. Otherwise a rect of the target ratio spans the middle
					// third of the displayed image. Example: in a 900 x 1200 displayed image, a
					// 1600 x 900 target spans the middle 300 of its width and is about 169 tall.
					if (imageSize.x < mappedImageBounds.width() && imageSize.y < mappedImageBounds.height() && imageSize.x > Utils.dpToPx(50) && imageSize.y > Utils.dpToPx(50))
					{
						cropRect.left = mappedImageBounds.centerX() - (imageSize.x / 2);
						cropRect.right = cropRect.left + imageSize.x;
						
						cropRect.top = mappedImageBounds.centerY() - (imageSize.y / 2);
						cropRect.bottom = cropRect.top + imageSize.y;
					}
					else
					{
						final float imageRatio = mappedImageBounds.width() / mappedImageBounds.height();
						final float aspectRatio = (float) imageSize.x / imageSize.y;
						
						// When the image is wider than the target, fixing the height to a third
						// and deriving the width keeps the rect inside; otherwise the width is
						// fixed and the height derived.
						if (imageRatio > aspectRatio)
						{
							cropRect.top = mappedImageBounds.top + mappedImageBounds.height() * 1F / 3F;
							cropRect.bottom = mappedImageBounds.top + mappedImageBounds.height() * 2F / 3F;
							final float width = cropRect.height() * aspectRatio;
							
							cropRect.left = mappedImageBounds.centerX() - (width / 2);
							cropRect.right = mappedImageBounds.centerX() + (width / 2);
						}
						else
						{
							cropRect.left = mappedImageBounds.left + mappedImageBounds.width() * 1F / 3F;
							cropRect.right = mappedImageBounds.left + mappedImageBounds.width() * 2F / 3F;
							final float height = cropRect.width() / aspectRatio;
							
							cropRect.top = mappedImageBounds.centerY() - (height / 2);
							cropRect.bottom = mappedImageBounds.centerY() + (height / 2);
						}
					}
				}
				
				// Freeform seed: the middle third on both axes.
				if (isFreeform())
				{
					cropRect.left = mappedImageBounds.left + (mappedImageBounds.width() * (1F / 3F));
					cropRect.right = mappedImageBounds.left + (mappedImageBounds.width() * (2F / 3F));
					cropRect.top = mappedImageBounds.top + (mappedImageBounds.height() * (1F / 3F));
					cropRect.bottom = mappedImageBounds.top + (mappedImageBounds.height() * (2F / 3F));
				}
			}
			
			// draw fade rect
			
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(false);
			
			paint.setColor(Color.argb(180, 0, 0, 0));
			
			// Four rects cover the areas above, left of, right of and below the crop rect, dimming
			// them with black at alpha 180 while leaving the inside untouched.
			canvas.drawRect(0, 0, getWidth(), cropRect.top, paint);
			canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, paint);
			canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, paint);
			canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), paint);
			
			// draw crop rect lines
			paint.setAntiAlias(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Utils.dpToPx(2));
			
			paint.setColor(Color.argb(150, 255, 255, 255));
			canvas.drawRect(cropRect, paint);
			
			// draw corner lines
			paint.setAntiAlias(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH);
			
			// RCS is the corner stroke width and LEN is how far each arm reaches along an edge;
			// starting each line RCS outside the rect makes the two arms meet in a filled outer
			// corner.
			final float RCS = Utils.dpToPx(4);
			final float LEN = Utils.dpToPx(17);
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(RCS);
			
			// Only the bottom-right corner is drawn when an aspect ratio is set, matching the
			// edges that can drag then. A corner takes the accent color while either of its edges
			// is being dragged.
			if (isFreeform())
			{
				// top left
				paint.setColor((this.dragMode & (0x20 | 0x80)) != 0 ? MainMenuDialog.accentColor : 0xFFFFFFFF);
				canvas.drawLine(cropRect.left - (RCS / 2), cropRect.top - RCS, cropRect.left - (RCS / 2), cropRect.top + LEN, paint);
				canvas.drawLine(cropRect.left - RCS, cropRect.top - (RCS / 2), cropRect.left + LEN, cropRect.top - (RCS / 2), paint);
				
				// top right
				paint.setColor((this.dragMode & (0x10 | 0x80)) != 0 ? MainMenuDialog.accentColor : 0xFFFFFFFF);
				canvas.drawLine(cropRect.right + (RCS / 2), cropRect.top - RCS, cropRect.right + (RCS / 2), cropRect.top + LEN, paint);
				canvas.drawLine(cropRect.right + RCS, cropRect.top - (RCS / 2), cropRect.right - LEN, cropRect.top - (RCS / 2), paint);
				
				// bottom left
				paint.setColor((this.dragMode & (0x20 | 0x40)) != 0 ? MainMenuDialog.accentColor : 0xFFFFFFFF);
				canvas.drawLine(cropRect.left - (RCS / 2), cropRect.bottom + RCS, cropRect.left - (RCS / 2), cropRect.bottom - LEN, paint);
				canvas.drawLine(cropRect.left - RCS, cropRect.bottom + (RCS / 2), cropRect.left + LEN, cropRect.bottom + (RCS / 2), paint);
			}
			
			// bottom right
			paint.setColor((this.dragMode & (0x10 | 0x40)) != 0 ? MainMenuDialog.accentColor : 0xFFFFFFFF);
			canvas.drawLine(cropRect.right + (RCS / 2), cropRect.bottom + RCS, cropRect.right + (RCS / 2), cropRect.bottom - LEN, paint);
			canvas.drawLine(cropRect.right + RCS, cropRect.bottom + (RCS / 2), cropRect.right - LEN, cropRect.bottom + (RCS / 2), paint);
			
			// get bounds of image in view
			
			inverseImageMatrix.mapRect(viewBounds, cropRect);
			
			// draw dimensions text
			
			drawText: {
				// viewBounds was just mapped through the inverse matrix, so it holds the crop in
				// bitmap pixels; with an aspect ratio, the label shows the target size instead.
				String sizeText = (int) viewBounds.width() + " x " + (int) viewBounds.height();
				
				if (this.hasAspectRatio())
					sizeText = (int) imageSize.x + " x " + (int) imageSize.y;
					
				paint.setAntiAlias(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH);
				paint.setTextSize(Utils.sp(11));
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xFFFFFFFF);
				
				float x = cropRect.centerX();
				float y = cropRect.top - Utils.dpToPx(6);
				
				x -= paint.measureText(sizeText) / 2;
				// The label sits 6 dp above the rect, but its baseline never rises above 20 dp
				// from the top, so it stays on screen.
				y = Math.max(y, Utils.dpToPx(20));
				
				canvas.drawText(sizeText, x, y, paint);
			}
			
			if (AppSettings.isDebug())
			{
				// Debug mode draws the cropped bitmap at the top left and outlines the last handle
				// touch area in red.
				canvas.drawBitmap(this.getCropBitmap(), 0, 0, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1);
				paint.setColor(0xFFFF0000);
				canvas.drawRect(this.handleTouchRect, paint);
			}
		}
		catch (final Exception exception)
		{
			Logger.error(exception);
			return;
		}
		
		catch (final OutOfMemoryError outOfMemoryError)
		{
			Logger.error(outOfMemoryError);
			return;
		}
	}
	
	@Override
	public void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		// The old rect was in the old view coordinates; emptying it makes the next onDraw seed a
		// new one for the new size.
		super.onSizeChanged(w, h, oldw, oldh);
		
		// resets positions
		
		this.cropRect.setEmpty();
	}
	
	// where the current touch started
	public final TouchPoint touchStart = new TouchPoint();
	
	// the edges we are currently dragging
	public int dragMode = 0;
	
	// backup for rect
	public final RectF cropRectBackup = new RectF();
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// init vars
		final RectF handleTouchRect = this.handleTouchRect;
		final RectF cropRect = this.cropRect, cropRectBackup = this.cropRectBackup;
		final TouchPoint touchStart = this.touchStart;
		final RectF mappedImageBounds = this.mappedImageBounds;
		// Worked on as a local and written back at the end, so an exception leaves the field
		// unchanged.
		int dragMode = this.dragMode;
		
		try
		{
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			final float handleWidth = Utils.dpToPx(34);
			final float edgeWidth = Utils.dpToPx(40);
			
			// Deltas run from the down position and are applied to the backup rect, so each move
			// sets the rect absolutely rather than adding increments; on down they go unused.
			final float deltaX = event.getX() - touchStart.x;
			final float deltaY = event.getY() - touchStart.y;
			
			if (action == MotionEvent.ACTION_DOWN)
			{
				setFrom: {
					cropRectBackup.set(cropRect);
					touchStart.setFrom(event);
				}
				
				dragMode = 0;
				
				// test against handle touch rect
				
				handleTouchRect.set(cropRect);
				// A touch within 20 dp of an edge grabs that edge, and near a corner it grabs two.
				// Bits: 0x20 left, 0x10 right, 0x80 top, 0x40 bottom.
				handleTouchRect.inset(-edgeWidth / 2, -edgeWidth / 2);
				
				if (handleTouchRect.contains(event.getX(), event.getY()))
				{
					if (Math.abs(cropRect.left - event.getX()) < (edgeWidth / 2))
						dragMode |= 0x20;
						
					if (Math.abs(cropRect.right - event.getX()) < (edgeWidth / 2))
						dragMode |= 0x10;
						
					if (Math.abs(cropRect.top - event.getY()) < (edgeWidth / 2))
						dragMode |= 0x80;
						
					if (Math.abs(cropRect.bottom - event.getY()) < (edgeWidth / 2))
						dragMode |= 0x40;
				}
				
				// A touch that grabs no edge, whether inside or outside the rect, moves the whole
				// rect (mode 8).
				if (0 == dragMode)
					dragMode = 8;
					
			}
			else if (action == MotionEvent.ACTION_MOVE)
			{
				// moving corners
				
				if (this.isFreeform() && (dragMode & 0x20) != 0) // drag left
					cropRect.left = Utils.clamp(cropRectBackup.left + deltaX, mappedImageBounds.left, cropRect.right - handleWidth);
					
				// Each edge is clamped between the image bounds and the opposite edge less 34 dp,
				// so the rect stays at least 34 dp wide and tall; left and top move only in
				// freeform mode.
				if ((dragMode & 0x10) != 0) // drag right
					cropRect.right = Utils.clamp(cropRectBackup.right + deltaX, cropRect.left + handleWidth, mappedImageBounds.right);
					
				if (this.isFreeform() && (dragMode & 0x80) != 0) // drag top
					cropRect.top = Utils.clamp(cropRectBackup.top + deltaY, mappedImageBounds.top, cropRect.bottom - handleWidth);
					
				if ((dragMode & 0x40) != 0) // drag bottom
					cropRect.bottom = Utils.clamp(cropRectBackup.bottom + deltaY, cropRect.top + handleWidth, mappedImageBounds.bottom);
					
				// moving entire rect
				
				if (dragMode == 8)
					cropRect.offsetTo(cropRectBackup.left + deltaX, cropRectBackup.top + deltaY);
					
				// keep entire rect in view
				
				cropRect.offsetTo(
					Math.max(mappedImageBounds.left, Math.min(cropRect.left, mappedImageBounds.right - cropRect.width())),
					Math.max(mappedImageBounds.top, Math.min(cropRect.top, mappedImageBounds.bottom - cropRect.height())));
					
				// enforce aspect ratio
				
				if (hasAspectRatio())
				{
					// After moving, the ratio is kept by shrinking the right or bottom edge.
					// Example: target 16:9 (1.78) and a 400 x 300 rect (1.33) give bottom = top +
					// 225.
					final float aspectRatio = imageSize.x / imageSize.y;
					final float cropHeight = cropRect.height();
					final float cropWidth = cropRect.width();
					final float rectRatio = cropWidth / cropHeight;
					
					if (rectRatio > aspectRatio)
						cropRect.right = cropRect.left + (cropHeight * aspectRatio);
						
					if (rectRatio < aspectRatio)
						cropRect.bottom = cropRect.top + (cropWidth / aspectRatio);
				}
			}
			else if (action == MotionEvent.ACTION_UP)
				dragMode = 0;
				
			this.dragMode = dragMode;
			
			invalidate();
			
			// Returning true, even after a caught error, keeps the gesture's later events coming
			// here.
			return true;
		}
		catch (final Exception exception)
		{
			Logger.error(exception);
			return true;
		}
		
		catch (final OutOfMemoryError outOfMemoryError)
		{
			Logger.error(outOfMemoryError);
			return true;
		}
	}
}
