package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The selection tool ("selection"). States: 0 inactive, 1 selecting (a rectangle is dragged), 2 and
 * 3 a fragment floats over the layer and is moved with one finger and scaled and rotated with two,
 * 4 a selection is being cut. The fragment is cut from the layer into bitmap while the canvas
 * records, so applying it (clearing the old place and drawing it at the new one) is one undo step
 * and cancelling rolls the recording back. Background removal and the hide-on-photo conversion run
 * on a worker (BitmapTask) and come back through BitmapApplyTask into previewBitmap.
 */
public final class BitmapLayer implements Tool
{
	public final DrawCore drawCore;
	/**
	 * The tool to return to when the selection is cancelled.
	 */
	public Tool previousInstrument = null;
	/**
	 * Image point where the rectangle being dragged started; null while no drag is in progress.
	 */
	public TouchPoint pendingState = null;
	public int currentState = 0;
	/**
	 * The dragged selection rectangle, in image coordinates.
	 */
	public final ArrayList<RectF> history = new ArrayList<RectF>();
	/**
	 * Bounds of the rectangles in history; all -1 when there are none.
	 */
	public final RectF dirtyRect = new RectF(-1, -1, -1, -1);
	/**
	 * The area the fragment was cut from; non-null while a fragment exists.
	 */
	public Rect selection = null;
	/**
	 * The canvas that recorded the cut; the same one takes the apply, so both land in one undo step.
	 */
	public CanvasDrawer cutCanvas = null;
	public String cutLayerId = null;
	/**
	 * The cut pixels.
	 */
	public Bitmap bitmap = null;
	/**
	 * The effect result shown and applied instead of bitmap; null without an effect.
	 */
	public Bitmap previewBitmap = null;
	/**
	 * The copy of the fragment the worker reads; BitmapApplyTask recycles it when a run is
	 * cancelled.
	 */
	public Bitmap backupBitmap = null;
	/**
	 * Top-left of the unscaled fragment, in image coordinates. Scale and rotation pivot on its
	 * center.
	 */
	public float offsetX = 0f;
	public float offsetY = 0f;
	public float fragmentScale = 1f;
	public float angle = 0f;
	public boolean mirrorHorizontal = false;
	public boolean mirrorVertical = false;
	public boolean hiddenOnPhoto = false;
	public boolean backgroundRemoved = false;
	public boolean backgroundVisible = false;
	public boolean savedBackgroundVisible = false;
	public float savedEffectValue = 32f;
	public final OverlayRenderer overlay;
	public final BitmapJob moreButton;
	public final BitmapJob copyButton;
	public final BitmapJob applyButton;
	public RangeValue colorFilter = null;
	public final RangeValue alphaFilter;
	public final RangeValue effectFilter;
	public RangeValue sizeFilter = null;
	public float colorValue = 0f;
	public float alphaValue = 255f;
	public int sizeValue = 0;
	/**
	 * Worker bookkeeping: a result is applied only if it was made for the current fragment
	 * (currentLayerIndex) with the settings still requested (effectEnabled, effectFlagged, the
	 * effect slider).
	 */
	public int currentLayerIndex = 0;
	public boolean effectEnabled = false;
	public boolean effectFlagged = false;
	public boolean appliedEnabled = false;
	public boolean appliedFlagged = false;
	public int appliedMode = 0;
	public float appliedOpacity = 0f;
	public boolean modeApplied = false;
	public boolean resultReady = false;
	public boolean processing = false;
	public boolean cancelled = false;
	public boolean restartPending = false;
	public final Paint paint = new Paint();
	public final DashPathEffect dashEffect = new DashPathEffect(new float[]{Utils.dp(5), Utils.dp(5)}, 0);
	public final Matrix fragmentMatrix = new Matrix();
	public final Path outline = new Path();
	public final RectF boundsRect = new RectF();
	public final float[] mapBuffer = new float[2];
	public final ArrayList<RectF> items = new ArrayList<RectF>();
	/**
	 * Gesture start: image points of the pointers, and the fragment placement at that moment.
	 */
	public int pointerCount = 0;
	public final TouchPoint gestureStart = new TouchPoint();
	public float startDistance = 0f;
	public float startAngle = 0f;
	public float startOffsetX = 0f;
	public float startOffsetY = 0f;
	public float startScale = 1f;
	public float startRotation = 0f;

	public BitmapLayer(DrawCore drawCore)
	{
		this.drawCore = drawCore;
		overlay = new OverlayRenderer(drawCore.view);
		overlay.owner = drawCore;
		overlay.addButtonFromRes(R.drawable.ic_delete_red, R.string.cancel, new ActionRunnable(this, 12), true);
		moreButton = overlay.addButtonFromRes(R.drawable.ic_menu_dots_white, R.string.instrumentSelectAndMove, new ActionRunnable(this, 9), false);
		copyButton = overlay.addButtonFromRes(R.drawable.ic_copy, R.string.insert_copy, new ActionRunnable(this, 8), false);
		applyButton = overlay.addButtonFromRes(R.drawable.ic_check2_green, R.string.apply, new ActionRunnable(this, 10), false);
		alphaFilter = overlay.addSlider(R.drawable.ic_opacity, alphaValue, 1f, 255f, new ActionRunnable(this, 4), new ActionRunnable(this, 4), false);
		effectFilter = overlay.addSlider(R.drawable.ic_remove_background, savedEffectValue, 0f, 255f, null, new ActionRunnable(this, 5), false);
	}

	/**
	 * Bytes held by a bitmap; 0 for null or recycled.
	 */
	public static long bitmapSize(Bitmap bitmap)
	{
		if(bitmap == null || bitmap.isRecycled())
		{
			return 0;
		}
		return (long) bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * Selects the whole active layer.
	 */
	public final void start()
	{
		clearSelection();
		history.clear();
		CanvasDrawer canvas = drawCore.tileCache;
		history.add(new RectF(0, 0, canvas.tiledBitmap.width, canvas.tiledBitmap.height));
		new ActionRunnable(this, 1).run();
	}

	/**
	 * Drops the fragment and the dragged rectangle and starts selecting again.
	 */
	public final void reset()
	{
		clearSelection();
		pendingState = null;
		history.clear();
		dirtyRect.set(-1, -1, -1, -1);
		setState(1);
	}

	public final void setState(int state)
	{
		currentState = state;
		boolean fragment = state == 2 || state == 3;
		moreButton.keepAlive = fragment;
		copyButton.keepAlive = fragment;
		applyButton.keepAlive = fragment;
		alphaFilter.animated = fragment;
		updateControls();
	}

	/**
	 * The state that follows from the data: a fragment floats (2) or a region is to be selected (1).
	 */
	public final void updateStatus()
	{
		currentState = bitmap != null ? 2 : 1;
	}

	/**
	 * Cuts the dragged rectangle out of the active layer into bitmap. The layer area is cleared
	 * while the canvas records, so the apply closes the same undo step.
	 */
	public final void selectRegion()
	{
		clearSelection();
		CanvasDrawer canvas = drawCore.tileCache;
		Rect area = new Rect();
		for(int i = 0; i < history.size(); i++)
		{
			RectF r = history.get(i);
			area.union((int) Math.floor(r.left), (int) Math.floor(r.top), (int) Math.ceil(r.right), (int) Math.ceil(r.bottom));
		}
		if(!area.intersect(0, 0, canvas.tiledBitmap.width, canvas.tiledBitmap.height) || area.isEmpty())
		{
			history.clear();
			setState(1);
			return;
		}
		bitmap = canvas.tiledBitmap.copyRegion(area.left, area.top, area.width(), area.height());
		cutCanvas = canvas;
		cutLayerId = drawCore.project.getCurrentPage().getActiveLayer().getLayerId();
		canvas.startRecording();
		canvas.clearRect(area.left, area.top, area.right, area.bottom);
		selection = area;
		offsetX = area.left;
		offsetY = area.top;
		fragmentScale = 1f;
		angle = 0f;
		mirrorHorizontal = false;
		mirrorVertical = false;
		hiddenOnPhoto = false;
		backgroundRemoved = false;
		backgroundVisible = false;
		modeApplied = false;
		alphaValue = 255f;
		alphaFilter.currentValue = alphaValue;
		history.clear();
		dirtyRect.set(-1, -1, -1, -1);
		setState(2);
	}

	/**
	 * Writes the fragment into the layer: the old place was cleared by the cut, the fragment is
	 * drawn at its place, and the recording becomes one undo step. The fragment keeps floating, so
	 * a later commit stamps a copy.
	 */
	public final void commitSelection()
	{
		Bitmap shown = shownBitmap();
		if(shown == null)
		{
			return;
		}
		CanvasDrawer canvas = cutCanvas != null ? cutCanvas : drawCore.tileCache;
		String layerId = cutCanvas != null ? cutLayerId : drawCore.project.getCurrentPage().getActiveLayer().getLayerId();
		if(!canvas.recording)
		{
			canvas.startRecording();
		}
		updateMatrix();
		Paint p = new Paint();
		p.setFilterBitmap(true);
		p.setAlpha((int) alphaValue);
		synchronized(canvas.tiledBitmap)
		{
			canvas.drawBitmapMatrix(shown, fragmentMatrix, p);
		}
		canvas.stopRecording();
		if(canvas.isDirty())
		{
			drawCore.project.getCurrentPage().addHistoryStep(canvas.makeSnapshot(), canvas.dirtyRect, layerId);
			canvas.clearSnapshots();
			drawCore.project.onEditFinished(true);
		}
		cutCanvas = null;
		drawCore.invalidateView();
	}

	/**
	 * Drops the fragment. A cut that was not applied is rolled back, so the layer is as before.
	 */
	public final void clearSelection()
	{
		if(cutCanvas != null && cutCanvas.recording)
		{
			cutCanvas.rollbackRecording();
		}
		cutCanvas = null;
		// A running worker still reads backupBitmap; BitmapApplyTask frees it when the result comes
		// back.
		currentLayerIndex++;
		if(processing)
		{
			cancelled = true;
		}
		else
		{
			recycle(backupBitmap);
			backupBitmap = null;
		}
		recycle(bitmap);
		bitmap = null;
		discardResult();
		selection = null;
		effectEnabled = false;
		effectFlagged = false;
		backgroundRemoved = false;
		backgroundVisible = false;
		hiddenOnPhoto = false;
		drawCore.invalidateView();
	}

	/**
	 * Starts the effects for the current flags. Returns false when there is nothing to apply them
	 * to or the worker could not start.
	 */
	public final boolean applySelection()
	{
		if(bitmap == null)
		{
			return false;
		}
		effectEnabled = backgroundRemoved;
		effectFlagged = hiddenOnPhoto;
		// A running worker's result is compared with these settings and restarted if they differ.
		if(processing)
		{
			restartPending = true;
			return true;
		}
		if(!effectEnabled && !effectFlagged)
		{
			discardResult();
			savedBackgroundVisible = backgroundVisible;
			updateControls();
			return true;
		}
		return startProcessing();
	}

	public final boolean startProcessing()
	{
		restartPending = false;
		if(bitmap == null || bitmap.isRecycled() || (!effectEnabled && !effectFlagged))
		{
			return false;
		}
		try
		{
			// The worker reads its own copy, so the fragment may be dropped while it runs.
			recycle(backupBitmap);
			backupBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
			processing = true;
			new Thread(new BitmapTask(this, backupBitmap, effectEnabled, effectFlagged, !modeApplied, appliedMode,
				effectFilter.getClampedValue(), currentLayerIndex)).start();
			return true;
		}
		catch(Throwable e)
		{
			processing = false;
			Logger.error(e);
			return false;
		}
	}

	public final void setResult(Bitmap result)
	{
		if(previewBitmap != null && previewBitmap != result)
		{
			recycle(previewBitmap);
		}
		previewBitmap = result;
		backgroundVisible = effectEnabled;
		savedBackgroundVisible = backgroundVisible;
		savedEffectValue = effectFilter.currentValue;
	}

	public final void discardResult()
	{
		recycle(previewBitmap);
		previewBitmap = null;
		resultReady = false;
		appliedEnabled = false;
		appliedFlagged = false;
		drawCore.invalidateView();
	}

	public final void updateControls()
	{
		boolean fragment = currentState == 2 || currentState == 3;
		effectFilter.animated = fragment && backgroundRemoved && backgroundVisible;
		drawCore.invalidateView();
	}

	public final void showMessage(int resId)
	{
		Logger.showMessage(resId, drawCore.activity);
	}

	/**
	 * The fragment as shown, mirrored, at its own size. Returns bitmap itself when nothing changes
	 * it, otherwise a new bitmap the caller must recycle.
	 */
	public final Bitmap captureBitmap()
	{
		Bitmap shown = shownBitmap();
		if(shown == null)
		{
			return null;
		}
		if(shown == bitmap && !mirrorHorizontal && !mirrorVertical)
		{
			return bitmap;
		}
		int w = shown.getWidth();
		int h = shown.getHeight();
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Matrix m = new Matrix();
		m.setScale(mirrorHorizontal ? -1f : 1f, mirrorVertical ? -1f : 1f, w / 2f, h / 2f);
		new Canvas(result).drawBitmap(shown, m, null);
		return result;
	}

	/**
	 * Exports the fragment to the gallery as a PNG.
	 */
	public final void finishSelection()
	{
		MainActivity activity = drawCore.activity;
		Bitmap bmp = captureBitmap();
		if(bmp == null || !activity.requestGalleryExportPermission(Bitmap.CompressFormat.PNG))
		{
			if(bmp != null && bmp != bitmap)
			{
				bmp.recycle();
			}
			return;
		}
		try
		{
			String name = Utils.sanitizeFileName(new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + "_fragment.png");
			File file = Utils.saveImageToGallery(activity, bmp, name, Bitmap.CompressFormat.PNG, new AtomicBoolean(true));
			if(file != null)
			{
				Logger.log("Fragment saved to: " + file);
				Logger.showMessage(activity, activity.getString(R.string.image_exported_to_gallery));
			}
		}
		catch(Throwable e)
		{
			Logger.showMessage(activity, activity.getString(R.string.error_exporting_image));
			Logger.error(e);
		}
		finally
		{
			if(bmp != bitmap && !bmp.isRecycled())
			{
				bmp.recycle();
			}
		}
	}

	public final Bitmap shownBitmap()
	{
		Bitmap shown = previewBitmap != null && !previewBitmap.isRecycled() ? previewBitmap : bitmap;
		return shown == null || shown.isRecycled() ? null : shown;
	}

	/**
	 * Fragment pixels to image: mirror and scale about the fragment center, rotate about it, then
	 * place it.
	 */
	public final void updateMatrix()
	{
		Bitmap shown = shownBitmap();
		float w = shown != null ? shown.getWidth() : 0;
		float h = shown != null ? shown.getHeight() : 0;
		fragmentMatrix.setScale((mirrorHorizontal ? -1f : 1f) * fragmentScale, (mirrorVertical ? -1f : 1f) * fragmentScale, w / 2f, h / 2f);
		fragmentMatrix.postRotate(angle, w / 2f, h / 2f);
		fragmentMatrix.postTranslate(offsetX, offsetY);
	}

	public static void recycle(Bitmap b)
	{
		if(b != null && !b.isRecycled())
		{
			b.recycle();
		}
	}

	public final void toImage(float x, float y)
	{
		mapBuffer[0] = x;
		mapBuffer[1] = y;
		drawCore.viewport.updateMatrix();
		drawCore.viewport.inverseMatrix.mapPoints(mapBuffer);
	}

	/**
	 * The outline of the fragment (state 2, 3) or of the dragged rectangle (state 1), on screen.
	 */
	public final Path screenOutline()
	{
		outline.rewind();
		drawCore.viewport.updateMatrix();
		Bitmap shown = shownBitmap();
		if(shown != null)
		{
			updateMatrix();
			outline.addRect(0, 0, shown.getWidth(), shown.getHeight(), Path.Direction.CW);
			outline.transform(fragmentMatrix);
		}
		else if(!history.isEmpty())
		{
			outline.addRect(history.get(0), Path.Direction.CW);
		}
		outline.transform(drawCore.viewport.imageMatrix);
		return outline;
	}

	@Override
	public final boolean onTouchDown(MotionEvent event)
	{
		try
		{
			overlay.handlePointerEvent(event);
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			if(currentState == 4)
			{
				return true;
			}
			if(currentState == 0)
			{
				setState(1);
			}
			if(currentState == 1)
			{
				// A second finger, or a touch that may not draw, goes to the viewport.
				if(action == MotionEvent.ACTION_POINTER_DOWN || (action == MotionEvent.ACTION_DOWN && !Utils.isDrawingInput(event)))
				{
					pendingState = null;
					history.clear();
					dirtyRect.set(-1, -1, -1, -1);
					drawCore.setInstrument(drawCore.viewport);
					drawCore.viewport.onTouchDown(event);
					drawCore.viewport.delegateTool = this;
					return true;
				}
				toImage(event.getX(), event.getY());
				if(action == MotionEvent.ACTION_DOWN)
				{
					pendingState = new TouchPoint(mapBuffer[0], mapBuffer[1]);
					history.clear();
				}
				else if(pendingState != null && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP))
				{
					RectF rect = new RectF(pendingState.x, pendingState.y, mapBuffer[0], mapBuffer[1]);
					rect.sort();
					history.clear();
					history.add(rect);
					dirtyRect.set(rect);
					if(action == MotionEvent.ACTION_UP)
					{
						pendingState = null;
						// A rectangle of at least one pixel each way is cut out at once.
						if(rect.width() >= 1f && rect.height() >= 1f)
						{
							new ActionRunnable(this, 1).run();
						}
						else
						{
							new ActionRunnable(this, 2).run();
						}
					}
				}
				else if(action == MotionEvent.ACTION_CANCEL)
				{
					pendingState = null;
					new ActionRunnable(this, 2).run();
				}
				drawCore.invalidateView();
				return true;
			}
			// A fragment floats: one finger moves it, two scale and rotate it about their midpoint.
			if(bitmap == null)
			{
				return true;
			}
			if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				pointerCount = 0;
				drawCore.invalidateView();
				return true;
			}
			int count = Math.min(event.getPointerCount(), 2);
			if(action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2)
			{
				count = 1;
			}
			if(count != pointerCount || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
			{
				// Each change of the pointer set re-bases the gesture on the current placement.
				pointerCount = count;
				startGesture(event, action);
				return true;
			}
			if(action == MotionEvent.ACTION_MOVE)
			{
				float[] pts = gesturePoints(event, -1);
				if(count == 1)
				{
					offsetX = startOffsetX + pts[0] - gestureStart.x;
					offsetY = startOffsetY + pts[1] - gestureStart.y;
				}
				else
				{
					float dx = pts[2] - pts[0];
					float dy = pts[3] - pts[1];
					float distance = (float) Math.sqrt(dx * dx + dy * dy);
					if(startDistance > 0f)
					{
						fragmentScale = Math.max(0.01f, startScale * distance / startDistance);
					}
					angle = startRotation + (float) Math.toDegrees(Math.atan2(dy, dx)) - startAngle;
					// The fragment center follows the midpoint of the two fingers.
					float midX = (pts[0] + pts[2]) / 2f;
					float midY = (pts[1] + pts[3]) / 2f;
					offsetX = startOffsetX + midX - gestureStart.x;
					offsetY = startOffsetY + midY - gestureStart.y;
				}
				drawCore.invalidateView();
			}
		}
		catch(Exception | OutOfMemoryError e)
		{
			Logger.error(e);
		}
		return true;
	}

	/**
	 * Image points of the first two pointers that stay down; skip is the index of a pointer going
	 * up, or -1.
	 */
	public final float[] gesturePoints(MotionEvent event, int skip)
	{
		float[] pts = new float[4];
		int n = 0;
		for(int i = 0; i < event.getPointerCount() && n < 2; i++)
		{
			if(i == skip)
			{
				continue;
			}
			toImage(event.getX(i), event.getY(i));
			pts[n * 2] = mapBuffer[0];
			pts[n * 2 + 1] = mapBuffer[1];
			n++;
		}
		return pts;
	}

	public final void startGesture(MotionEvent event, int action)
	{
		int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float[] pts = gesturePoints(event, skip);
		startOffsetX = offsetX;
		startOffsetY = offsetY;
		startScale = fragmentScale;
		startRotation = angle;
		if(pointerCount >= 2)
		{
			float dx = pts[2] - pts[0];
			float dy = pts[3] - pts[1];
			startDistance = (float) Math.sqrt(dx * dx + dy * dy);
			startAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
			gestureStart.x = (pts[0] + pts[2]) / 2f;
			gestureStart.y = (pts[1] + pts[3]) / 2f;
		}
		else
		{
			gestureStart.x = pts[0];
			gestureStart.y = pts[1];
		}
	}

	@Override
	public final boolean onTouchMove(MotionEvent event)
	{
		return overlay.handleTouch(event);
	}

	/**
	 * The floating fragment, drawn over the current layer.
	 */
	@Override
	public final void drawOverlay(Canvas canvas)
	{
		Bitmap shown = shownBitmap();
		if(shown == null)
		{
			return;
		}
		updateMatrix();
		drawCore.viewport.updateMatrix();
		int save = canvas.save();
		try
		{
			canvas.concat(drawCore.viewport.imageMatrix);
			canvas.concat(fragmentMatrix);
			paint.setPathEffect(null);
			paint.setFilterBitmap(drawCore.viewport.scale < 1.0f);
			paint.setAlpha((int) alphaValue);
			canvas.drawBitmap(shown, 0, 0, paint);
			paint.setAlpha(255);
		}
		finally
		{
			canvas.restoreToCount(save);
		}
	}

	/**
	 * The outline, solid black under dashed white so it shows on light and dark pixels.
	 */
	@Override
	public final void drawForeground(Canvas canvas)
	{
		if(currentState == 0 || (bitmap == null && history.isEmpty()))
		{
			return;
		}
		Path path = screenOutline();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Utils.dp(1));
		paint.setPathEffect(null);
		paint.setColor(Color.BLACK);
		canvas.drawPath(path, paint);
		paint.setPathEffect(dashEffect);
		paint.setColor(Color.WHITE);
		canvas.drawPath(path, paint);
		paint.setPathEffect(null);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * The action panel, under the fragment or at the bottom of the view.
	 */
	@Override
	public final void drawPreview(Canvas canvas)
	{
		if(currentState == 0)
		{
			return;
		}
		overlay.setViewSize(drawCore.view.getWidth(), drawCore.view.getHeight());
		if(bitmap != null)
		{
			RectF bounds = getBounds();
			overlay.setPanelPos(bounds.centerX() - overlay.contentWidth() / 2f, bounds.bottom + Utils.dp(5));
		}
		else
		{
			overlay.layoutPanel();
		}
		overlay.clearBlockedRects();
		overlay.add(drawCore.getSelectionRects());
		overlay.add(getItems());
		overlay.draw(canvas);
	}

	public final RectF getBounds()
	{
		screenOutline().computeBounds(boundsRect, true);
		return boundsRect;
	}

	/**
	 * Screen areas the panels must not cover: the fragment bounds.
	 */
	@Override
	public final List getItems()
	{
		items.clear();
		if(bitmap != null && drawCore.viewport != null)
		{
			items.add(getBounds());
		}
		return items;
	}

	@Override
	public final void attachTo(View view)
	{
		overlay.reset(view);
		pendingState = null;
		pointerCount = 0;
	}

	/**
	 * Leaving the tool applies a floating fragment, so no cut stays open under another tool.
	 */
	@Override
	public final void release()
	{
		overlay.resetTouch();
		pendingState = null;
		pointerCount = 0;
		if(bitmap != null)
		{
			commitSelection();
			clearSelection();
		}
		history.clear();
		dirtyRect.set(-1, -1, -1, -1);
		setState(0);
	}

	@Override
	public final void reset2()
	{
		overlay.setViewSize(drawCore.view.getWidth(), drawCore.view.getHeight());
		if(currentState == 0 && drawCore.activeInstrument == this)
		{
			setState(1);
		}
	}

	@Override
	public final String getName()
	{
		return "selection";
	}

	@Override
	public final String getDescription()
	{
		if(drawCore != null && drawCore.activity != null)
		{
			return drawCore.activity.getString(R.string.instrumentSelectAndMove);
		}
		return "Selection";
	}

	@Override
	public final Integer getIcon(boolean pixelArtMode)
	{
		return null;
	}

	@Override
	public final boolean isSelectable()
	{
		return true;
	}

	@Override
	public final View createView(int orientation, Context context)
	{
		return null;
	}

	@Override
	public final void bindView(View view, DrawCore core)
	{
		MenuUtils.addMenuToView(this, view);
	}

	@Override
	public final boolean isActive()
	{
		return drawCore != null && (drawCore.activeInstrument == this
			|| (drawCore.viewport != null && drawCore.activeInstrument == drawCore.viewport && drawCore.viewport.delegateTool == this));
	}

	@Override
	public final View.OnClickListener getClickListener()
	{
		return new ClickAction(this, 20);
	}

	@Override
	public final View.OnLongClickListener getLongClickListener()
	{
		return null;
	}

	@Override
	public final boolean onKey(KeyEvent event)
	{
		return false;
	}

	@Override
	public final Tool copy()
	{
		return null;
	}

	@Override
	public final int getOrder()
	{
		return R.drawable.menu_selection;
	}
}
