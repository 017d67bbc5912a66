/*
 * Coordinates the editor: it holds the current Project, a list of instruments (tools the user
 * picks, one active at a time) and a list of providers (overlays that are always present), and it
 * routes drawing, touch and key input through them. onSizeChanged builds the instruments once and
 * rebuilds the providers on every call, so most tool fields stay null until the view first gets a
 * size. drawingThread works as a lock: while stepHistory holds it, touches are dropped, keys are
 * consumed, and refreshUi and releaseCaches return early. Undo and redo both go through
 * stepHistory, which afterwards adjusts the viewport and refreshes the bars, palette and tile
 * cache.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowInsetsController;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Central drawing core: owns the project, the instruments and the providers,
 * and passes drawing, touch and key events to them.
 * Instruments and providers are created in onSizeChanged().
 */
public final class DrawCore
{
public static DrawCore instance;
public BitmapLayer bitmapLayer;
public LassoFillTool lassoTool;
public TextTool textTool;
public MosaicTool mosaicTool;
public SystemTool layers;
public EraserTool eraserTool;
public PanScaleTool viewport;
public GestureTool gestureTool;
public AccurateBrush accurateBrush;
public PipetteTool pipetteTool;
public ArrowTool arrowTool;
public BlurLiquifyTool liquifyTool;
public BlurLiquifyTool blurTool;
public CanvasView view;
public MainActivity activity;
/**
 * Thread currently running an undo/redo step; non-null means the canvas is locked. It is volatile
 * so that input handlers on other threads see the change at once.
 */
public volatile Thread drawingThread = null;
public String statusText = "";
/**
 * The one instrument that receives previews, touches and keys after the providers; temporary tools
 * may replace it and are unwound by releaseInstruments.
 */
public Tool activeInstrument = null;
/**
 * Filled once, in onSizeChanged; setInstrumentByName takes the first entry whose name matches, so
 * list order decides ties.
 */
public final ArrayList<Tool> instruments = new ArrayList<>();
public ColoringBrushTool coloringBrushTool;
public BrushTool penTool;
public Document2 gridTool;
public LineTool lineTool;
public FigureTool shapeTool;
/**
 * Drawn in list order but offered touches in reverse order, so the last provider added paints on
 * top and also gets touches first.
 */
public final ArrayList<Tool> providers = new ArrayList<>();
public final AutoSaveManager viewHelper;
public OnScreenInputDeviceSelectorMenu inputDeviceMenu;
public Project project;
public FillTool fillTool;
public CanvasDrawer tileCache;
public DebugOverlay selectionOverlay;

/**
 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; stepHistory uses it to refuse undo in
 * the middle of a pen, line or mosaic stroke.
 */
public boolean isInteracting = false;

/**
 * Created without a looper argument, so posted actions run on the thread that built this object.
 */
public final Handler handler = new Handler();
/**
 * Reused buffer returned by getSelectionRects; readers synchronize on it, as draw does.
 */
public final ArrayList<RectF> selectionRects = new ArrayList<>();


	/**
	 * Only the view, activity and autosave helper are set here; the project and tools wait for
	 * onSizeChanged.
	 */
	public DrawCore(MainActivity activity, CanvasView view)
		{
		this.view = view;
		this.activity = activity;
		viewHelper = new AutoSaveManager(this);

		Logger.log("DaysToBuyReminder: " + Utils.getDaysToBuyReminder() + " days");
		}


public final void postAction(int action)
	{
	handler.post(new DeferredAction(this, action, 0));
	}

/**
 * Shared forward/back for all undo/redo trampolines
 */
public final void stepHistory(boolean redo)
	{
	// Does nothing without a project, or while another history step already holds drawingThread.
	if (project == null || drawingThread != null) return;

	// While a finger is down, undo is refused for the pen, line and mosaic tools, with a toast;
	// other tools may still step history mid-gesture.
	if (isInteracting)
		{
		Tool tool = activeInstrument;
		if ( tool == penTool || tool == lineTool || tool == mosaicTool)
			{
			Logger.showToast(R.string.undoSkipped, activity);
			return;
			}
		}

	Page page = project.getCurrentPage();
	// Undo checks the entry just past historyIndex and redo checks the entry at historyIndex. With
	// 3 actions and historyIndex 2, undo tests index 3 (out of range, end reached) while redo
	// tests index 2 and proceeds.
	int targetIndex = redo ? page.historyIndex : page.historyIndex + 1;
	if (targetIndex < 0 || targetIndex >= page.actions.size())
		{
		// At either end the page's own undo or redo is still called before the end toast, and the
		// method returns without ever taking the lock.
		if (redo)
			{
			page.redo();
			Logger.showToast(R.string.redoEnd, activity);
			}
		else
			{
			page.undo();
			Logger.showToast(R.string.undoEnd, activity);
			// The dialog appears only when undoEndCount is exactly 10; the random index picks one
			// of the seven quote strings with equal chance.
			if (page.undoEndCount == 10 )
				{
				MessageDialog quoteDialog = new MessageDialog(activity);
				int index = new Random().nextInt(7);
				int quote = (new int[]{R.string.undo_quote_1, R.string.undo_quote_2, R.string.undo_quote_3,
						R.string.undo_quote_4, R.string.undo_quote_5, R.string.undo_quote_6, R.string.undo_quote_7})[index];
				if (activity != null)
					{
					String text = activity.getString(quote);
					quoteDialog.messageView.setVisibility(View.VISIBLE);
					quoteDialog.messageView.setText(text);
					}
				quoteDialog.iconView.setVisibility(View.VISIBLE);
				quoteDialog.iconView.setImageResource(R.drawable.ic_pixel_cat);
				quoteDialog.dialog.show();
				}
			}
		return;
		}

	// Offsets are read before the step so that the viewport can be moved by however much they
	// change.
	int oldOffX = page.getOffsetX();
	int oldOffY = page.getOffsetY();

	// Claims the lock; the finally block releases it on every exit path, including the early
	// returns below.
	drawingThread = Thread.currentThread();

	try
		{
		viewHelper.saving.set(false);

		UndoAction undoAction;
		try
			{
			// A null result ends the step quietly, while the finally block still unlocks and
			// invalidates.
			undoAction = redo ? page.redo() : page.undo();
			if ( undoAction == null )
				{
				return;
				}
			}
		catch (Exception | OutOfMemoryError e)
			{
			// Out-of-memory errors get their own toast; a redo failure adds the exception message,
			// while an undo failure shows a fixed text.
			if (e instanceof OutOfMemoryError)
				{
				Logger.showToast(redo ? R.string.redo_out_of_memory : R.string.undo_out_of_memory, activity);
				}
			else if (redo)
				{
				String message = activity.getString(R.string.redo_failed) + ":\n" + e.getMessage();
				Logger.showToast(activity, message);
				}
			else
				{
				Logger.showToast(R.string.undo_failed, activity);
				}
			return;
			}

		int actionType = undoAction.getAction();

		// For action types 2 and 3 the layer to select depends on direction: undoing a type 2 or
		// redoing a type 3 selects the layer recorded in the action, and every other case falls
		// back to the page default layer.
		if (actionType == 2 || actionType == 3)
			{
			boolean isUndo = !redo;
			boolean shouldSelectLayer = (isUndo && actionType == 2) || (redo && actionType == 3);
			if (shouldSelectLayer)
				{
				page.setActiveLayer(page.findLayer(undoAction.getLayerId()));
				}
			else
				{
				page.selectDefaultLayer();
				}
			}
		// For type 4 the whole current project is swapped for the one the action returns, and
		// onEditFinished is skipped.
		if (actionType == 4)
			{
			project = undoAction.getLayer();
			Logger.showToast(R.string.recovered_deleted_project, activity);
			}
		else
			{
			page.project.onEditFinished(true);
			// Types 6 and 7 shift the viewport by the page offset change times the scale. Example:
			// old offsetY 10, new 4, scale 2 moves viewport.offsetY by +12 screen units.
			if (actionType == 6)
				{
				viewport.offsetY += (oldOffY - page.getOffsetY()) * viewport.scale;
				}
			if (actionType == 7)
				{
				viewport.offsetX += (oldOffX - page.getOffsetX()) * viewport.scale;
				}
			}
		// The lock must be dropped before refreshUi, because refreshUi returns at once while
		// drawingThread is set.
		drawingThread = null;
		refreshUi();
		}
	finally
		{
		drawingThread = null;
		invalidateView();
		}
	}

/**
 * Autosaves the current project, may ask for confirmation, then replaces the project with a new
 * one sized to fit the view.
 */
public final void newProject(boolean clear)
	{
	try
		{
		viewHelper.runAutoSaveAsync(project);

		try
			{
			// Asks for confirmation only when there are more than 50 edits and more than 60000 ms
			// have passed since lastReminderTime; showing the dialog ends this call, and the
			// clearing itself is left to the dialog's listener.
			if (!clear && project != null && (project.editCount > 50))
				{
				long millis = System.currentTimeMillis() - project.lastReminderTime;
				if (millis > 60000)
					{
					StyledDialog dialog = new StyledDialog(activity);

					dialog.setPositiveButton(activity.getString(R.string.yes_clear), R.drawable.ic_delete, new DialogActionListener2(this,1));
					dialog.positiveButton.setBackgroundColor(Color.argb(60, 255,100,100));

					dialog.setNegativeButton(activity.getString(R.string.cancel), R.drawable.ic_cancel, null);

					dialog.setTitle(activity.getString(R.string.unsaved_changes));
					dialog.setMessage(activity.getString(R.string.project_has_many_unsaved_changes));
					dialog.setIcon(android.R.drawable.ic_dialog_alert);
					dialog.show();
					return;
					}
				}

			// The replaced project is kept only on API 26 and later; on older versions oldProject
			// stays null and nothing is added to the history.
			Project oldProject = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? project : null;

			Point starting = fitCanvasSize(view.getWidth(), view.getHeight());
			project = new Project(this, starting.x, starting.y);

			if (AppSettings.shouldShowTip(3, "createdNewProject"))
				{
				Logger.showToast(activity, activity.getString(R.string.created_new_project));
				}
			project.onEditFinished(true);

			// keep the replaced project in the undo history so it can be restored
			if (oldProject != null && oldProject.getCurrentPage().actions.size() > 5)
				{
				synchronized (project.getCurrentPage().actions)
					{
					project.getCurrentPage().actions.add(new UndoAction(oldProject));
					}
				}
			refreshUi();
			if (viewport != null) viewport.resetScale();

			// Setting "einkClean" defaults to false; when it is on, EditorTask 3 runs on a fresh
			// background thread.
			if ((Boolean) AppSettings.get(new Object[]{1, Boolean.FALSE, "einkClean"}))
				new Thread(new EditorTask(this, 3)).start();
			}
		catch (Exception e)
			{
			Logger.error(e);
			}
		catch (OutOfMemoryError e)
			{
			Logger.error(e);
			project.refreshPages();
			}
		}
	catch (Exception e)
		{
		Logger.error(e);
		}
	}


/**
 * Fills outBudget with device memory info, then adds the project, the layer caches, tile
 * snapshots, pooled textures and the bitmap layer's bitmaps.
 */
public final void estimateMemory(MemoryBudget outBudget)
	{
	System.nanoTime();

	outBudget.reset();
	outBudget.readMemoryInfo(activity);

	if ( project != null )
		project.accountMemory(outBudget);

	if ( layers != null )
		{
		if ( layers.backgroundCache != null )
			layers.backgroundCache.addMemoryStats(outBudget, true);

		if ( layers.foregroundCache != null )
			layers.foregroundCache.addMemoryStats(outBudget, true);
		}

	if ( tileCache != null )
		{
		for (Bitmap bmp : tileCache.snapshots.values())
			{
			outBudget.otherBytes += Utils.getBitmapBytes(bmp);
			}
		outBudget.otherBytes += Utils.getBitmapBytes(tileCache.shadowBitmap);
		outBudget.otherBytes += Utils.getBitmapBytes(tileCache.blurBitmap);
		}

	// The pool is read under the class lock, so the count and the array entries are seen together.
	synchronized (PoolAndProfiler.class)
		{
		for (int i = 0; i < PoolAndProfiler.poolCount; i++)
			outBudget.textureBytes += Utils.getBitmapBytes(PoolAndProfiler.pool[i]);
		}
	long otherBytes = outBudget.otherBytes;
	long layerBytes = 0;
	// Bitmaps shared between fields are counted once. Example: if previewBitmap is the same object
	// as bitmap, only bitmap's size is added.
	if (bitmapLayer != null)
		{
		layerBytes = BitmapLayer.bitmapSize(bitmapLayer.bitmap);
		if (bitmapLayer.previewBitmap != null && bitmapLayer.previewBitmap != bitmapLayer.bitmap) layerBytes += BitmapLayer.bitmapSize(bitmapLayer.previewBitmap);
		if (bitmapLayer.backupBitmap != null && bitmapLayer.backupBitmap != bitmapLayer.bitmap && bitmapLayer.backupBitmap != bitmapLayer.previewBitmap) layerBytes += BitmapLayer.bitmapSize(bitmapLayer.backupBitmap);
		}

	outBudget.otherBytes = otherBytes + layerBytes;

	System.nanoTime();
	}




/**
 * Main draw method
 * Rendering order:
 *   1. providers, in list order
 *   2. preview of the active instrument
 *   3. in debug mode, dirty rectangles and the profiler report
 */
public final void draw(Canvas canvas)
	{
	// A null canvas returns before any profiler timer starts.
	if (canvas == null) return;
	if (AppSettings.isDebug() )
		PoolAndProfiler.startTimer(0);

	// Later providers paint over earlier ones, and the instrument preview comes last of all.
	for (int i=0; i<providers.size(); i++)
		providers.get(i).drawForeground(canvas);

	if (activeInstrument != null) activeInstrument.drawPreview(canvas);

	if (AppSettings.isDebug())
		{
		// Debug overlay: merged provider rectangles are drawn in red, then the active instrument's
		// own items in orange, skipping null and empty ones.
		if (selectionOverlay!= null && selectionOverlay.core != null && DebugOverlay.showDirtyRects)
			{
			selectionOverlay.paint.setAntiAlias(false);
			selectionOverlay.paint.setStrokeWidth(1);
			selectionOverlay.paint.setStyle(Paint.Style.STROKE);
			selectionOverlay.paint.setColor(Color.RED);
			selectionOverlay.paint.setAlpha(180);
			ArrayList<RectF> rects = selectionOverlay.core.getSelectionRects();
			// getSelectionRects returns the shared buffer, so it is read under the same lock used
			// to rebuild it.
			synchronized (rects)
				{
				for (int i = 0; i < rects.size(); i++) canvas.drawRect(rects.get(i), selectionOverlay.paint);
				}

			if (selectionOverlay.core.activeInstrument != null)
				{
				selectionOverlay.paint.setColor(Color.rgb(255, 160, 64));
				selectionOverlay.paint.setAlpha(180);
				List items = selectionOverlay.core.activeInstrument.getItems();
				for (int i = 0; i < items.size(); i++)
					{
					RectF rectf = (RectF) items.get(i);
					if (rectf == null || rectf.isEmpty()) continue;
					canvas.drawRect(rectf, selectionOverlay.paint);
					}
				}
			}

		PoolAndProfiler.stopTimer(0);

		// Timer 18 is stopped here and restarted at the end, so it measures the time from one draw
		// call to the next.
		PoolAndProfiler.stopTimer(18);

		String report;
		// The cached report is reused when it is non-empty; an empty cache builds a fresh one, and
		// in the idle branch a dirty flag forces a rebuild first.
		if (PoolAndProfiler.activeTimerCount > 0)
			report = PoolAndProfiler.debugReport.length() > 0 ? PoolAndProfiler.debugReport : PoolAndProfiler.buildDebugReport();
		else
			{
			if (PoolAndProfiler.reportDirty)
				{
				PoolAndProfiler.debugReport = PoolAndProfiler.buildDebugReport();
				PoolAndProfiler.reportDirty = false;
				}
			report = PoolAndProfiler.debugReport.length() > 0 ? PoolAndProfiler.debugReport : PoolAndProfiler.buildDebugReport();
			}
		DebugOverlay.debugText = report.trim();

		// All 32 timer slots are cleared every frame, so each report covers a single frame.
		for (int i = 0; i < 32; i++)
			{
			PoolAndProfiler.timerStartNanos[i] = 0;
			PoolAndProfiler.timerTotalNanos[i] = 0;
			PoolAndProfiler.timerCounts[i] = 0;
			PoolAndProfiler.timerActive[i] = false;
			}
		PoolAndProfiler.activeTimerCount = 0;
		PoolAndProfiler.reportDirty = false;

		PoolAndProfiler.startTimer(18);
		}

	}

/**
 * Collects every provider's item rectangles into the shared buffer, dropping null, empty and
 * duplicate entries.
 */
public final ArrayList<RectF> getSelectionRects()
	{
	synchronized (selectionRects)
		{
		selectionRects.clear();
		for (int j=0; j<providers.size(); j++)
			{
			List items = providers.get(j).getItems();

			for (int i =0; i< items.size(); i++)
				selectionRects.add((RectF) items.get(i));

			}

		int size = selectionRects.size();

		for (int i = 0; i < size; i++)
			{
			RectF r1 = selectionRects.get(i);

			// Removing in place shifts later items left, so both i and size step back to look at
			// the same slot again.
			if (r1 == null || r1.isEmpty())
				{
				selectionRects.remove(i);
				i--;
				size--;
				continue;
				}

			for (int k = i + 1; k < size; k++)
				{
				RectF r2 = selectionRects.get(k);

				// RectF.equals compares coordinates, so two separate objects spanning 0,0–10,10
				// count as one and the later one is removed.
				if (r1.equals(r2))
					{
					selectionRects.remove(k);
					k--;
					size--;
					}
				}
			}
		}
	return selectionRects;
	}

// Canvas sizing
public final Point fitCanvasSize(int viewW, int viewH)
	{
	// Mode 2 asks for a stored fixed size, mode 1 uses half the view, and any other mode uses the
	// full view; all of them pass through the same memory check.
	int sizeMode = AppSettings.getCanvasSizeMode();

	if (sizeMode == 2)
		{
		// Stored sizes are read once and cached in AppSettings; the default when unset is 0.
		if (AppSettings.cachedNewCanvasWidth == null) AppSettings.cachedNewCanvasWidth = (Integer) AppSettings.get(new Object[]{0, 0, "newCanvasWidth"});
		int refW = AppSettings.cachedNewCanvasWidth;
		if (AppSettings.cachedNewCanvasHeight == null) AppSettings.cachedNewCanvasHeight = (Integer) AppSettings.get(new Object[]{0, 0, "newCanvasHeight"});
		int refH = AppSettings.cachedNewCanvasHeight;

		// If the stored size is invalid or exceeds the RAM budget, execution falls through to
		// view-based sizing; the halving below is skipped because mode 2 is not 1.
		int errorType = CanvasResizeProvider.getCanvasSizeError(refW, refH);
		if (errorType == 0)
			errorType = CanvasResizeProvider.checkRamBudget(activity, refW, refH);
		if (errorType == 0) return new Point(refW, refH);
		}

	if (sizeMode == 1)
		{
		viewW = Math.max(1, viewW/2);
		viewH = Math.max(1, viewH/2);
		}

	int minWidth = Math.max(1, (int) CanvasResizeProvider.MIN_CANVAS_WIDTH);
	int minHeight = Math.max(1, (int) CanvasResizeProvider.MIN_CANVAS_HEIGHT);
	int maxSide = (int) CanvasResizeProvider.MAX_CANVAS_SIZE;

	int width = viewW;
	int height = viewH;
	// Each side is clamped to the range from the minimum size up to maxSide before any memory
	// test.
	if (width > maxSide) width = maxSide;
	if (height > maxSide) height = maxSide;

	if (width < minWidth) width = minWidth;
	if (height < minHeight) height = minHeight;

	MemoryBudget maxBudget = new MemoryBudget();
	maxBudget.readMemoryInfo(activity);
	MemoryBudget simBudget = new MemoryBudget(); // Avoid allocating in loop

	// The clamped size is tried first; it is accepted when the budget has no limit (limit <= 0) or
	// still has room left after reserving one page.
	if (CanvasResizeProvider.isSizeValid(width, height))
		{
		simBudget.copyFrom(maxBudget);
		Page.reserveMemory(simBudget, width, height, 1);
		if (simBudget.limit <= 0 || (simBudget.getRemaining() >= 0))
			return new Point(width, height);
		}

	// Binary search for the largest scale (in steps of 1/10000) whose canvas still fits into memory
	int low = 0;
	// The scale runs from 0 to 10000 ten-thousandths. Example: width 3000 at mid 5000 gives 1500,
	// raised to the minimum width if smaller.
	int high = 10000;
	int bestW = minWidth;
	int bestH = minHeight;
	while (low <= high)
		{
		int mid = ((high - low) / 2) + low;

		// Long arithmetic avoids int overflow when a side of up to maxSide is multiplied by up to
		// 10000.
		long scaledW = Math.max(minWidth, width * (long) mid / 10000L);
		long scaledH = Math.max(minHeight, height * (long) mid / 10000L);

		if (scaledW > maxSide) scaledW = maxSide;
		if (scaledH > maxSide) scaledH = maxSide;

		int testW = (int) scaledW;
		int testH = (int) scaledH;

		if (CanvasResizeProvider.isSizeValid(testW, testH))
			{
			simBudget.copyFrom(maxBudget);
			Page.reserveMemory(simBudget, testW, testH, 1);

			// A fitting size pushes the search upward and is remembered as the best found so far.
			if (simBudget.limit <= 0 || (simBudget.getRemaining() >= 0))
				{
				bestH = testH;
				low = mid + 1;
				bestW = testW;
				continue;
				}
			}
		// An invalid or too-large size narrows the search downward.
		high = mid - 1;
		}
	// If no scale fits, the minimum width and height are returned.
	return new Point(bestW, bestH);
	}

public final void releaseInstruments()
	{
	// Cancels any pan or scale gesture in progress and snaps rotation to its current animated
	// value.
	isInteracting = false;
	if (viewport != null)
		{
		viewport.gestureCancelled = true;
		viewport.primaryPointerId = -1;
		viewport.secondaryPointerId = -1;
		viewport.maxPointers = 0;
		viewport.rotationAnimator.snapTo(viewport.rotationAccum = viewport.rotationAnimator.value);
		}
	Tool tool = activeInstrument;

	// unwind temporary instruments back to the ones they replaced
	while ( tool != null )
		{
		Tool previous = null;
		// Each temporary tool hands back the tool it replaced. Example: viewport delegating to
		// pipette, which came from pen: viewport and pipette are released and pen becomes active
		// again.
		if ( tool == viewport )
			{
			previous = viewport.delegateTool;
			viewport.delegateTool = null;
			}
		else if ( tool == pipetteTool )
			{
			previous = pipetteTool.previousTool;
			pipetteTool.previousTool = null;
			}
		else if ( layers != null )
			{
			if ( tool == lineTool || tool == gestureTool)
				{
				previous = layers.savedTool;
				layers.savedTool = null;
				}
			}
		if ( previous == null )
			break;

		tool.release();
		activeInstrument = previous;
		tool = activeInstrument;
		}

	// The back-links are cleared after the loop, even where the loop stopped early.
	if ( viewport != null )
		viewport.delegateTool = null;

	if ( pipetteTool != null )
		pipetteTool.previousTool = null;

	if ( layers != null )
		layers.savedTool = null;

	// The last tool reached is released but remains the active instrument.
	if ( tool != null )
		tool.release();
	}

/**
 * Main touch event dispatcher
 *
 * Chain:
 *   1. if drawingThread active → ignore (canvas locked)
 *   2. on-top UI of the active instrument — if it used the event, stop
 *   3. providers, last to first — if ANY used the event, stop
 *   4. activeInstrument.onTouchDown()
 */
public final void dispatchTouch(MotionEvent event)
	{
		if (AppSettings.isDebug()) PoolAndProfiler.startTimer(17);
	int action = Utils.getActionMasked(event);
		// isInteracting is updated before the lock check, so it keeps tracking touches even while
		// input is ignored.
		if (action == MotionEvent.ACTION_DOWN) isInteracting = true;

	if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) isInteracting = false;

	if (drawingThread != null) { if (AppSettings.isDebug()) { PoolAndProfiler.stopTimer(17); } return; }



	if (activeInstrument != null)
		{
		// The active instrument's onTouchMove gets the first chance at every action, not just
		// moves; true stops dispatch.
		boolean handled = activeInstrument.onTouchMove(event);
		if (handled)
			{
				if (AppSettings.isDebug())
				{
				PoolAndProfiler.stopTimer(17);
			String message = Utils.actionName(event) + " (" + Utils.pointerDescription(event) + ") event used by onTouchUiOnTop of instrument " + activeInstrument.getName();
			Logger.log(message);}
			return;
			}
		}

	// Providers are asked from last to first, and the first one that returns true ends dispatch.
	for (int i=providers.size()-1; i>=0; i--)
		{
		if (providers.get(i).onTouchDown(event))
			{
				if (AppSettings.isDebug())
				{
				PoolAndProfiler.stopTimer(17);
			String message = Utils.actionName(event) + " (" + Utils.pointerDescription(event) + ") event used by provider " + providers.get(i).getName();
			Logger.log(message);}
			return;
			}
		}

	if (activeInstrument != null)
		{
		if (activeInstrument.onTouchDown(event))
			{
				if (AppSettings.isDebug())
				{
				PoolAndProfiler.stopTimer(17);
			String message = Utils.actionName(event) + " (" + Utils.pointerDescription(event) + ") event used by instrument " + activeInstrument.getName();
			Logger.log(message);}
			return;
			}
		}
		if (AppSettings.isDebug())
			{
			PoolAndProfiler.stopTimer(17);
			}
	}

/**
 * Key event dispatcher (hardware keyboard)
 * Providers in order until one uses the event, then the active instrument.
 * While drawingThread is active, every key is consumed.
 */
public final boolean dispatchKey(KeyEvent event)
	{
	// While a history step runs, every key is reported as handled so that nothing else reacts.
	if (drawingThread != null) return true;

	boolean handled = false;
	for (int i=0; i<providers.size(); i++)
		if (!handled && !providers.get(i).onKey(event)) handled = false; else handled = true;

	if (activeInstrument == null) return handled;

	// The active instrument sees the key only when no provider handled it.
	if (handled || activeInstrument.onKey(event)) return true;

	return false;
	}

/**
 * stepHistory catches failures from page.redo itself; this wrapper catches anything else and
 * clears the lock only if the current thread holds it.
 */
public final void redo()
	{
	try
		{
		stepHistory(true);
		}
	catch (Exception | OutOfMemoryError e)
		{
		if (drawingThread == Thread.currentThread())
			{
			drawingThread = null;
			}

		Logger.error(e);
		Logger.showToast(e instanceof OutOfMemoryError ? R.string.redo_out_of_memory : R.string.redo_failed, activity);
		}
	}

public final void invalidateView()
	{
	// Skips invalidation when the view is already marked dirty (API 11+), since a redraw is
	// pending anyway.
	if (view == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && view.isDirty())) return;
	// invalidate must be called on the main thread; other threads post the request instead.
	if (Looper.getMainLooper().getThread() == Thread.currentThread())
		view.invalidate();
	else
		view.postInvalidate();
	}

public final void refreshUi()
	{
	// Does nothing while a history step holds the lock; stepHistory unlocks before calling this
	// method.
	if (drawingThread != null) return;

	try
		{
		if (activity != null && activity.bottomPalette != null)
			{
			// Every bar, frame and window color uses the theme color made opaque.
			activity.bottomPalette.setBackgroundColor(Utils.toOpaque(AppSettings.getThemeColor()));
			activity.bottomPalette.invalidateSwatches();
			}

		if (activity != null && activity.bottomBar != null)
			{
			activity.bottomBar.setBackgroundColor(Utils.toOpaque(AppSettings.getThemeColor()));
			ViewParent parent = activity.bottomBar.getParent();
			if (parent instanceof View) ((View)parent).setBackgroundColor(Utils.toOpaque(AppSettings.getThemeColor()));

			activity.bottomBar.invalidateChildren();
			}

		if (activity != null && activity.rootFrame != null)
			activity.rootFrame.setBackgroundColor(Utils.toOpaque(AppSettings.getThemeColor()));

		if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
			activity.getWindow().setStatusBarColor(Utils.toOpaque(AppSettings.getThemeColor()));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				{
				WindowInsetsController insetsController = activity.getWindow().getInsetsController();
				if (insetsController != null) SystemBarsCompat.applyBarAppearance(insetsController, Utils.isLightColor(Utils.toOpaque(AppSettings.getThemeColor())) ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0);
				}
			// While the overlay menu is showing, the navigation bar gets a fixed dark color and
			// its style is left unchanged.
			if (activity.overlayMenu != null && activity.overlayMenu.isShowing())
				{
				activity.getWindow().setNavigationBarColor(Color.rgb(39, 50, 56));
				}
			else
				{
				int navBarColor = Utils.toOpaque(AppSettings.getThemeColor());
				activity.getWindow().setNavigationBarColor(navBarColor);
				Utils.setNavigationBarStyle(!Utils.isLightColor(navBarColor), activity, view);
				}
			}

		if (project != null)
			{
			// The tile cache is rebuilt from the active layer on every refresh, and statusText
			// shows that layer's id.
			if (project.getCurrentPage().getActiveLayer().getTiles() != null)
				{
				tileCache = new CanvasDrawer(project.getCurrentPage().getActiveLayer().getTiles());
				statusText = project.getCurrentPage().getActiveLayer().getLayerId();
				}

			}

		// Every provider is reset, then the active instrument, before a redraw is requested.
		for (int i=0; i<providers.size(); i++) providers.get(i).reset2();
		if (activeInstrument != null) activeInstrument.reset2();
		invalidateView();
		}
	catch (Exception e)
		{
		Logger.error(e);
		}
	catch (OutOfMemoryError e)
		{
		Logger.error(e);
		}
	}

public final void releaseCaches()
	{
	// Caches are kept while a history step is running.
	if (drawingThread != null) return;

	try
		{
		if (AppSettings.isDebug()) Logger.log("DrawCore.releaseCachesForBackground()");

		if (layers != null)
			layers.clearCaches();

		if (tileCache != null)
			tileCache.recycle();

		if (project != null)
			project.releaseBitmaps();

		PoolAndProfiler.clearPool();
		}
	catch (Exception e)
		{
		Logger.error(e);
		}
	catch (OutOfMemoryError e)
		{
		Logger.error(e);
		}
	}

/**
 * Change active instrument
 * Same instrument — only redraw
 * Different — release() old, set new, refreshUi
 */
public final void setInstrument(Tool instrument)
	{
	// Picking the already active instrument only redraws; a null argument logs a failure and keeps
	// the current instrument.
	if (activeInstrument == instrument)
		{
		invalidateView();
		return;
		}
	else if (instrument != null)
		{
		if (activeInstrument != null)
			activeInstrument.release();

		activeInstrument = instrument;
		refreshUi();
		Logger.log("Set instrument " + instrument.getName() + ": ok.");
		}
	else Logger.log("Set instrument NULL fail.");

	invalidateView();
	}

public final void setInstrumentByName(String instrumentName)
	{
	// With no name match, match stays null and setInstrument logs the failure.
	Tool match = null;
	for (int i=0; i < instruments.size(); i++)
		if (instruments.get(i).getName().equals(instrumentName))
			{
			match = instruments.get(i);
			break;
			}

	setInstrument(match);
	}

/**
 * Create Tools:
 *   1. Create the project if there is none yet
 *   2. Create instruments (if not already created)
 *   3. bindView() — attach to View
 *   4. Create providers
 *   5. Set pen if no instrument is active + refreshUi()
 */
public final void onSizeChanged (int viewW, int viewH)
	{
	// Creates the project if missing, builds the instruments once, rebuilds the providers, and
	// sizes the viewport; an out-of-memory error shows a toast.
	try
		{
		Logger.log("Size Changed:   " + viewW + "    " + viewH);

		if (project == null)
			{
			Point starting = fitCanvasSize(viewW, viewH);
			project = new Project(this, starting.x, starting.y);
			}

		// Temporary tools are unwound before rebinding, so the active instrument is a persistent
		// one.
		releaseInstruments();
		// Instruments are created only on the first call; viewport, used at the end of this
		// method, is set here.
		if (instruments.isEmpty())
			{
			instruments.add(new BannerTool(this));
			instruments.add(viewport = new PanScaleTool(this));
			instruments.add(penTool = new BrushTool(this));
			instruments.add(coloringBrushTool = new ColoringBrushTool(this));
			instruments.add(lineTool = new LineTool(this));
			instruments.add(bitmapLayer = new BitmapLayer(this));
			instruments.add(textTool = new TextTool(this));
			instruments.add(lassoTool = new LassoFillTool(this));
			instruments.add(fillTool = new FillTool(this));
			instruments.add(eraserTool = new EraserTool(this));
			instruments.add(arrowTool = new ArrowTool(this));
			instruments.add(shapeTool = new FigureTool(this));
			instruments.add(liquifyTool = new BlurLiquifyTool(this, 1));
			instruments.add(blurTool = new BlurLiquifyTool(this, 0));
			instruments.add(mosaicTool = new MosaicTool(this));
			instruments.add(pipetteTool = new PipetteTool(this));
			instruments.add(accurateBrush = new AccurateBrush(this));
			instruments.add(gestureTool = new GestureTool(this));
			}
		bindView(view);

		// Providers are rebuilt on every call; their order sets draw order and the reverse of
		// touch order.
		providers.clear();
		providers.add(layers = new SystemTool(this));
		providers.add(new CanvasResizeProvider(this));
		providers.add(new ScalePercentProvider(this));
		providers.add(selectionOverlay = new DebugOverlay(this));
		providers.add(inputDeviceMenu = new OnScreenInputDeviceSelectorMenu(this));
		providers.add(gridTool = new Document2(this));

		// EditorTask 4 runs later on this object's handler thread, after this method returns.
		handler.post(new EditorTask(this, 4));
		// Pen is the default instrument only when none is active.
		if (activeInstrument == null) setInstrument(penTool);

		project.onEditFinished(true);

		viewport.onSizeChanged(viewW, viewH);
		refreshUi();
		TimingLog.logFinished("start");
		}
	catch (Exception e)
		{
		Logger.error(e);
		}
	catch (OutOfMemoryError e)
		{
		Logger.showToast(activity, activity.getString(R.string.not_enough_memory_try_to_restart_program));
		}
	}

public final void undo()
	{
	try
		{
		stepHistory(false);
		}
	catch (Exception | OutOfMemoryError e)
		{
		if (drawingThread == Thread.currentThread())
			{
			drawingThread = null;
			}

		Logger.error(e);
		Logger.showToast(e instanceof OutOfMemoryError ? R.string.undo_out_of_memory : R.string.undo_failed, activity);
		}
	}

/**
 * Attaches every instrument, the active one and each provider to newView.
 */
public final void bindView(CanvasView newView)
	{
	ArrayList<Tool> instrumentsCopy = new ArrayList<>(instruments);

	if (activeInstrument != null)
		{
		if (!instrumentsCopy.contains(activeInstrument))
			instrumentsCopy.add(activeInstrument);
		}

	for (int i = 0; i < instrumentsCopy.size(); i++)
		{
		Tool instrument = instrumentsCopy.get(i);

		// A non-null copy is appended to the list being looped over, so it is visited and attached
		// later in the same loop.
		Tool copy = instrument.copy();
		if ( copy != null )
			{
			if (!instrumentsCopy.contains(copy))
				instrumentsCopy.add(copy);
			}

		instrument.attachTo(newView);
		}
	for (int i = 0; i < providers.size(); i++)
		providers.get(i).attachTo(newView);
	}

}
