/*
 * Turns touch input into Brush strokes on the editor's tile cache. Every motion event, including
 * moves, arrives through onTouchDown. A first down starts a recording, and each pointer then gets
 * its own Brush plus its last raw position and time. Moves add points whose pressure, size and
 * speed are normalised from the calibrated settings. A pointer's up ends its branch, and the final
 * up commits the recording as one history step and empties the maps. createView builds the size
 * and opacity sliders, and drawForeground outlines the brush under a hovering pointer.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The pen ("brush"): draws with the active preset on the active layer, one stroke per pointer id.
 * A stroke from first down to final up becomes one undo step. A second finger with multi-touch
 * navigation on, or input that may not draw, goes to the viewport.
 */
public final class BrushTool implements Tool
{
	/**
	 * Shared core; the tool reads its tileCache, viewport, project and activity and asks it to
	 * redraw.
	 */
	public final DrawCore editor;
	/**
	 * The four per-pointer maps are filled together on down and emptied together on that pointer's
	 * up.
	 */
	public final HashMap strokesByPointer = new HashMap();
	/**
	 * Raw screen X per pointer id, kept only to measure the speed of the next move; the
	 * transformed image coordinates are never stored.
	 */
	public final HashMap lastXByPointer = new HashMap();
	public final HashMap lastYByPointer = new HashMap();
	/**
	 * Event time in milliseconds of the pointer's last down or move, the other half of the speed
	 * calculation.
	 */
	public final HashMap lastTimeByPointer = new HashMap();
	/**
	 * Fed the raw event on each drawing touch and read by drawForeground for the hover position
	 * and ring paint.
	 */
	public final HoverTracker hoverState = new HoverTracker();
	/**
	 * Set by createView and cleared by attachTo, so both sliders are null until a view has been
	 * created.
	 */
	public RegulatorView sizeSlider = null;
	public RegulatorView opacitySlider = null;

	public BrushTool(DrawCore editor)
	{
		this.editor = editor;
	}

	@Override
	public final String getName()
	{
		return "brush";
	}

	@Override
	public final String getDescription()
	{
		// Without an editor or activity there is no resource lookup, so a fixed English name is
		// returned.
		if(editor != null && editor.activity != null)
		{
			return editor.activity.getString(R.string.instrumentBrush);
		}
		return "Brush";
	}

	/**
	 * The current color with its alpha replaced by the preset's stamp opacity, clamped to 5..255.
	 */
	@Override
	public final Integer getIcon(boolean pixelArtMode)
	{
		BrushTip preset = AppSettings.getBrushPreset();
		// For example, a preset opacity of 0 becomes 5, and the color 0xFF336699 with opacity 128
		// gives argb(128, 0x33, 0x66, 0x99).
		int opacity = Utils.clamp(pixelArtMode ? preset.stampOpacityPixelMode255 : preset.stampOpacity255, 5, 255);
		int color = AppSettings.getColor();
		return Color.argb(opacity, Color.red(color), Color.green(color), Color.blue(color));
	}

	@Override
	public final boolean isSelectable()
	{
		return true;
	}

	@Override
	public final int getOrder()
	{
		// The drawable resource id doubles as the order value.
		return R.drawable.menu_brush;
	}

	@Override
	public final View createView(int orientation, Context context)
	{
		// Both sliders are built together because each one's saver is given the other view; index
		// 0 goes with size and 1 with opacity throughout.
		RegulatorView sizeView = new RegulatorView(context);
		RegulatorView opacityView = new RegulatorView(context);
		this.sizeSlider = sizeView;
		this.opacitySlider = opacityView;

		// Size 1..dp(60) matches OverlayStyle and SliderListener4; opacity 5..255 matches getIcon.
		sizeView.setMinValue(1);
		sizeView.setMaxValue(Utils.dp(60));
		sizeView.setToolResId(R.drawable.ic_list);
		sizeView.setHint(context.getString(R.string.diameter));
		sizeView.setGetter(new OverlayStyle(this, 0));
		sizeView.setSaver(new SliderListener4(this, opacityView, 0));
		sizeView.setPreviewDrawer(new FrameRenderer(editor, new EdgeEffectHelper(0)));
		sizeView.setApplier(new ActionAdapter(editor));
		sizeView.setPixelModeLogoEnabled(new OverlayStyle(this, 0));
		sizeView.setMinimumWidth(Utils.dp(280));
		sizeView.setMinimumHeight(Utils.dp(44));
		sizeView.setOnClickListener(new ToolClickListener3(this, 1));

		opacityView.setApplier(new ActionAdapter(editor));
		opacityView.setPixelModeLogoEnabled(new OverlayStyle(this, 1));
		opacityView.setMinValue(5);
		opacityView.setMaxValue(255);
		opacityView.setToolResId(R.drawable.ic_opacity);
		opacityView.setHint(context.getString(R.string.opacity));
		opacityView.setGetter(new OverlayStyle(this, 1));
		opacityView.setSaver(new SliderListener4(this, sizeView, 1));
		opacityView.setPreviewDrawer(new OverlayStyle(this, 1));
		opacityView.setRegulationMode(1);
		opacityView.setMinimumWidth(Utils.dp(280));
		opacityView.setMinimumHeight(Utils.dp(44));

		LinearLayout layout = new LinearLayout(context);
		// Orientation 2 stacks the sliders; otherwise they sit side by side with weight 1 each.
		layout.setOrientation(orientation == 2 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and weight 1 shares the row between the two
		// sliders.
		layout.addView(sizeView, new LinearLayout.LayoutParams(-1, -2, 1.0F));
		layout.setPadding(Utils.dp(8), Utils.dp(4), Utils.dp(8), Utils.dp(4));
		// A 15 by 4 dp empty view serves as the gap between the sliders.
		layout.addView(new View(context), new LinearLayout.LayoutParams(Utils.dp(15), Utils.dp(4)));
		layout.addView(opacityView, new LinearLayout.LayoutParams(-1, -2, 1.0F));
		layout.setMinimumWidth(Utils.dp(310));
		return layout;
	}

	@Override
	public final void bindView(View view, DrawCore core)
	{
		// The passed core is ignored; the preset menu is built on this tool's own editor and shown
		// in a popup.
		ToolPresetMenu menu = new ToolPresetMenu(this, editor, editor.activity.tipsState, view, true, false, 0);
		new ToolPopup(editor, menu).show();
	}

	@Override
	public final boolean isActive()
	{
		if(editor == null)
		{
			return false;
		}
		Tool active = editor.activeInstrument;
		// Also true while the viewport runs a gesture that this tool handed off, since onTouchDown
		// sets delegateTool to this.
		return active == this || (editor.viewport != null && active == editor.viewport && editor.viewport.delegateTool == this);
	}

	@Override
	public final List getItems()
	{
		return Collections.EMPTY_LIST;
	}

	@Override
	public final void reset2()
	{
		// Unlike release, strokes are discarded without committing.
		clearStrokes();
	}

	@Override
	public final View.OnClickListener getClickListener()
	{
		return new ToolClickListener3(this, 0);
	}

	@Override
	public final View.OnLongClickListener getLongClickListener()
	{
		return new LongClickHandler3(this, 1);
	}

	@Override
	public final boolean onKey(KeyEvent event)
	{
		return false;
	}

	@Override
	public final void drawOverlay(Canvas canvas)
	{
	}

	@Override
	public final void drawPreview(Canvas canvas)
	{
	}

	/**
	 * Outlines the brush size under a hovering pointer: a black ring 1 px inside a white one.
	 */
	@Override
	public final void drawForeground(Canvas canvas)
	{
		if(!hoverState.isRecentlyHovered())
		{
			return;
		}
		Paint paint = hoverState.paint;
		PanScaleTool viewport = editor.viewport;
		boolean pixelMode = viewport != null && viewport.isPixelArtMode();
		// The same 1..dp(60) range the size slider uses.
		float size = Utils.clamp(pixelMode ? AppSettings.getPixelBrushSize() : AppSettings.getBrushSize(), 1, Utils.dp(60));
		if(AppSettings.isScaleOpacityWithZoom())
		{
			// With zoom scaling on, the outline keeps its screen size unless the floor of 1
			// applies. For example, size 20 at scale 4 becomes 5, giving radius 5*4/2 = 10; with
			// the option off the radius is 20*4/2 = 40.
			size = Math.max(size / viewport.scale, 1.0f);
		}
		float radius = size * viewport.scale / 2.0f;
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.0f);
		canvas.drawCircle(hoverState.x, hoverState.y, radius - 1.0f, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(hoverState.x, hoverState.y, radius, paint);
	}

	@Override
	public final boolean onTouchDown(MotionEvent event)
	{
		DrawCore core = this.editor;
		try
		{
			// The low byte is the action: 0 down, 1 up, 2 move, 3 cancel, 5 and 6 pointer down and
			// up. The code treats 211, 212 and 213 like down, final up and move.
			int action = event.getAction() & 255;
			// Cancel discards the stroke; the recording is rolled back, so nothing reaches history.
			if(action == 3)
			{
				clearStrokes();
				if(core.tileCache != null)
				{
					core.tileCache.rollbackRecording();
				}
				core.invalidateView();
				return true;
			}
			// A second finger with multi-touch navigation on abandons the stroke and hands the
			// gesture to the viewport.
			if(event.getPointerCount() > 1 && (((Boolean) AppSettings.getSetting(AppSettings.getMultiTouchKey())).booleanValue() || AppSettings.isTwoFingerZoomEnabled()))
			{
				clearStrokes();
				if(core.tileCache != null)
				{
					core.tileCache.rollbackRecording();
				}
				// Order matters: the instrument switches first, the viewport then receives this
				// same down, and delegateTool keeps isActive true for the brush.
				core.setInstrument(core.viewport);
				core.viewport.onTouchDown(event);
				core.viewport.delegateTool = this;
				return true;
			}
			// Unlike the multi-finger case, existing strokes and the recording are left untouched
			// here.
			if(!Utils.isDrawingInput(event))
			{
				core.setInstrument(core.viewport);
				core.viewport.onTouchDown(event);
				core.viewport.delegateTool = this;
				return true;
			}
			// view is the event mapped to image coordinates; strokes are drawn from it, speed is
			// measured on the raw event. It is recycled only when it is a separate object.
			MotionEvent view = core.viewport.transformEvent(event);
			int viewAction = view.getAction() & 255;
			hoverState.onMotionEvent(event);
			if(viewAction == 0 || viewAction == 5 || viewAction == 211)
			{
				boolean pixelMode = core.viewport != null && core.viewport.isPixelArtMode();
				int color = getIcon(pixelMode);
				// For a pointer down, bits 8..15 hold the pointer index; for example, action
				// 0x0105 gives index 1. Any out-of-range index falls back to 0.
				int pointerIndex = viewAction == 5 ? (view.getAction() & 0xFF00) >> 8 : 0;
				if(pointerIndex < 0 || pointerIndex >= view.getPointerCount())
				{
					pointerIndex = 0;
				}
				int pointerId = view.getPointerId(pointerIndex);
				// Only the first down starts a recording; later fingers join it, so all fingers
				// together form one undo step.
				if(viewAction == 0 || viewAction == 211)
				{
					core.tileCache.startRecording();
				}
				// Each drawing step reports false here; true is reported only by commitStroke
				// after a history step is written.
				core.project.onEditFinished(false);
				int size = pixelMode ? AppSettings.getPixelBrushSize() : AppSettings.getBrushSize();
				float scale = core.viewport == null ? 1.0f : core.viewport.scale;
				Brush brush = new Brush(core.tileCache, AppSettings.getBrushPreset(), pixelMode, color, size,
					AppSettings.isScaleOpacityWithZoom(), scale, ((Boolean) AppSettings.get(new Object[]{1, Boolean.TRUE, "smoothDrawing"})).booleanValue());
				strokesByPointer.put(pointerId, brush);
				// The raw event positions are stored, so speed is measured in screen units and
				// does not depend on zoom.
				lastXByPointer.put(pointerId, event.getX(pointerIndex));
				lastYByPointer.put(pointerId, event.getY(pointerIndex));
				lastTimeByPointer.put(pointerId, event.getEventTime());
				int toolType = Build.VERSION.SDK_INT >= 14 ? view.getToolType(pointerIndex) : 1;
				float opacityMin = AppSettings.getTiltOpacityMin(toolType);
				float opacityMax = AppSettings.getTiltOpacityMax(toolType);
				float speedOpacityMin = AppSettings.getSpeedOpacityMin(toolType);
				float speedOpacityMax = AppSettings.getSpeedOpacityMax(toolType);
				// A modulation is on only when both bounds are set (not -1) and differ, which also
				// keeps a later (max - min) division away from zero.
				boolean usePressureOpacity = opacityMin != -1.0f && opacityMax != -1.0f && opacityMin != opacityMax;
				boolean useSpeedOpacity = speedOpacityMin != -1.0f && speedOpacityMax != -1.0f && speedOpacityMin != speedOpacityMax;
				brush.startBranch(view.getX(pointerIndex), view.getY(pointerIndex), normalizedPressure(view, pointerIndex, toolType),
					usePressureOpacity, normalizedSize(view, pointerIndex, toolType), useSpeedOpacity, false);
			}
			else if(viewAction == 2 || viewAction == 213)
			{
				// A move that arrives while nothing is recording starts a recording, so its points
				// still end up in an undoable step.
				if(core.tileCache != null && !core.tileCache.recording)
				{
					core.tileCache.startRecording();
				}
				for(int i = 0; i < view.getPointerCount(); i++)
				{
					int pointerId = view.getPointerId(i);
					// Pointers without a Brush are skipped, such as a finger whose stroke was
					// already cleared.
					Brush brush = (Brush) strokesByPointer.get(pointerId);
					if(brush == null)
					{
						continue;
					}
					core.project.onEditFinished(false);
					float x = event.getX(i);
					float y = event.getY(i);
					long time = event.getEventTime();
					Float lastX = (Float) lastXByPointer.get(pointerId);
					Float lastY = (Float) lastYByPointer.get(pointerId);
					Long lastTime = (Long) lastTimeByPointer.get(pointerId);
					float velocity = 0.0f;
					// For example, 30 units covered in 15 ms gives 2 units/ms; with a speed limit
					// of 4 the normalised speed is 0.5. A limit of -1 or 0 turns speed off and
					// avoids dividing by it.
					if(lastX != null && lastY != null && lastTime != null)
					{
						// Raw units per millisecond, with the gap floored at 1 ms.
						long deltaTime = Math.max(1L, time - lastTime.longValue());
						float dx = x - lastX.floatValue();
						float dy = y - lastY.floatValue();
						velocity = (float) Math.sqrt(dx * dx + dy * dy) / deltaTime;
					}
					lastXByPointer.put(pointerId, x);
					lastYByPointer.put(pointerId, y);
					lastTimeByPointer.put(pointerId, time);
					int toolType = Build.VERSION.SDK_INT >= 14 ? view.getToolType(i) : 1;
					float speedLimit = AppSettings.getSpeedLimit();
					float opacityMin = AppSettings.getTiltOpacityMin(toolType);
					float opacityMax = AppSettings.getTiltOpacityMax(toolType);
					float speedOpacityMin = AppSettings.getSpeedOpacityMin(toolType);
					float speedOpacityMax = AppSettings.getSpeedOpacityMax(toolType);
					boolean usePressureOpacity = opacityMin != -1.0f && opacityMax != -1.0f && opacityMin != opacityMax;
					boolean useSpeedOpacity = speedOpacityMin != -1.0f && speedOpacityMax != -1.0f && speedOpacityMin != speedOpacityMax;
					boolean useSpeed = speedLimit != -1.0f && speedLimit != 0.0f;
					float normalizedSpeed = useSpeed ? Utils.clamp(velocity / speedLimit, 0.0f, 1.0f) : 0.0f;
					brush.addPoint(view.getX(i), view.getY(i), normalizedPressure(view, i, toolType), usePressureOpacity,
						normalizedSize(view, i, toolType), useSpeedOpacity, normalizedSpeed, useSpeed);
				}
			}
			else if(view.getAction() == 1 || viewAction == 6 || viewAction == 212)
			{
				// The index is taken from the action bits as on pointer down; the plain up uses
				// index 0.
				int pointerIndex = viewAction == 6 ? (view.getAction() & 0xFF00) >> 8 : 0;
				if(pointerIndex < 0 || pointerIndex >= view.getPointerCount())
				{
					pointerIndex = 0;
				}
				int pointerId = view.getPointerId(pointerIndex);
				// All four maps lose the id together, so a later move from a reused id is skipped
				// until a new down.
				Brush brush = (Brush) strokesByPointer.remove(pointerId);
				lastXByPointer.remove(pointerId);
				lastYByPointer.remove(pointerId);
				lastTimeByPointer.remove(pointerId);
				if(brush != null)
				{
					brush.endBranch(view.getX(pointerIndex), view.getY(pointerIndex));
				}
				// Only the final up closes the recording and writes the undo step.
				if(view.getAction() == 1 || viewAction == 212)
				{
					commitStroke();
					clearStrokes();
				}
			}
			// The transformed event is recycled only when transformEvent returned a separate
			// object, so the caller's own event is never recycled.
			if(view != event)
			{
				view.recycle();
			}
			core.invalidateView();
		}
		catch(Exception | OutOfMemoryError e)
		{
			Logger.error(e);
		}
		return true;
	}

	/**
	 * Pressure mapped into the calibrated range and clamped to 0..1; 0 when the range is unset.
	 */
	public final float normalizedPressure(MotionEvent view, int index, int toolType)
	{
		float min = AppSettings.getPressureMin(toolType);
		float max = AppSettings.getPressureMax(toolType);
		if(min == -1.0f || max == -1.0f || min == max)
		{
			return 0.0f;
		}
		// For example, with a range of 0.1..0.9 a pressure of 0.5 maps to 0.5, and 1.0 maps to
		// 1.125, clamped to 1.
		return Utils.clamp((view.getPressure(index) - min) / (max - min), 0.0f, 1.0f);
	}

	/**
	 * Touch size mapped into the calibrated range and clamped to 0..1; 0 when the range is unset.
	 */
	public final float normalizedSize(MotionEvent view, int index, int toolType)
	{
		float min = AppSettings.getSizeMin(toolType);
		float max = AppSettings.getSizeMax(toolType);
		if(min == -1.0f || max == -1.0f || min == max)
		{
			return 0.0f;
		}
		return Utils.clamp((view.getSize(index) - min) / (max - min), 0.0f, 1.0f);
	}

	/**
	 * Stops a running recording and, when it changed pixels, records it as one undo step.
	 */
	public final void commitStroke()
	{
		CanvasDrawer tileCache = editor.tileCache;
		if(tileCache != null && tileCache.recording)
		{
			tileCache.stopRecording();
			// An unchanged recording is stopped without adding a history step or reporting the
			// edit as finished.
			if(tileCache.isDirty())
			{
				Bitmap snapshot = tileCache.makeSnapshot();
				// The step is filed under whichever layer is active at commit time, together with
				// the cache's dirty rectangle.
				String layerId = editor.project.getCurrentPage().getActiveLayer().getLayerId();
				editor.project.getCurrentPage().addHistoryStep(snapshot, tileCache.dirtyRect, layerId);
				// Snapshots are cleared only after the history step holds its own snapshot bitmap.
				tileCache.clearSnapshots();
				editor.project.onEditFinished(true);
			}
		}
	}

	@Override
	public final boolean onTouchMove(MotionEvent event)
	{
		// Returns false; moves are handled in onTouchDown.
		return false;
	}

	@Override
	public final Tool copy()
	{
		// The tool provides no copy.
		return null;
	}

	/**
	 * A stroke still recording when the tool changes is committed as an undo step.
	 */
	@Override
	public final void release()
	{
		// Committing before clearing keeps the recorded pixels, which clearStrokes alone would not
		// do.
		commitStroke();
		clearStrokes();
	}

	@Override
	public final void attachTo(View view)
	{
		// Any stroke data in progress is dropped without a commit.
		this.sizeSlider = null;
		this.opacitySlider = null;
		clearStrokes();
	}

	public final void clearStrokes()
	{
		Iterator iterator = strokesByPointer.values().iterator();
		while(iterator.hasNext())
		{
			Brush brush = (Brush) iterator.next();
			if(brush != null)
			{
				// Each Brush clears its own data before the map releases it, and the other three
				// maps are then emptied so all four stay in step.
				brush.clearStrokeData();
			}
		}
		strokesByPointer.clear();
		lastXByPointer.clear();
		lastYByPointer.clear();
		lastTimeByPointer.clear();
	}
}
