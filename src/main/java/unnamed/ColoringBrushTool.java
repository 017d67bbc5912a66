/*
 * Implements a coloring brush tool that paints with the brush colour at the preset stamp opacity
 * and hands some touches to the viewport. Each pointer id gets its own Brush in strokesByPointer,
 * plus its last raw x, y and time for speed, so several fingers can paint at once. onTouchDown
 * receives every action: a down starts a tileCache recording and a brush branch, a move adds
 * points, an up ends the branch, and the last up saves a history step. Multi-finger navigation and
 * non-drawing input go to the viewport. release and reset2 drop per-touch state, and createView
 * builds the size and opacity sliders.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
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

public final class ColoringBrushTool implements Tool
{
	public HintBubble hintView;
	public final DrawCore editor;
	/**
	 * Keyed by pointer id; holds the Brush painting that pointer's stroke, added on down and
	 * removed on that pointer's up.
	 */
	public final HashMap strokesByPointer = new HashMap(); 
	
	/**
	 * Last raw, unmapped x per pointer id; used with lastYByPointer and lastTimeByPointer to
	 * compute stroke speed between moves.
	 */
	public final HashMap lastXByPointer = new HashMap(); 
	
	public final HashMap lastYByPointer = new HashMap(); 
	
	public final HashMap lastTimeByPointer = new HashMap(); 
	
	/**
	 * Follows the raw touch position so drawForeground can draw the brush outline where the
	 * pointer last was.
	 */
	public final HoverTracker pipetteState = new HoverTracker(); 
	public RegulatorView sizeSlider = null; 
	public RegulatorView opacitySlider = null; 
	/**
	 * Long-press thread started on a drawing down; this field is set to null to signal that the
	 * press no longer counts, and the thread itself is never interrupted.
	 */
	public Thread pipetteThread = null; 
	/**
	 * Pointer count of the latest event, reset to 0 when a gesture ends.
	 */
	public float pointerCount = (float) 0.0; 
	/**
	 * downTouch is where the current press began and lastTouch is its latest point; their distance
	 * decides whether the long press is dropped.
	 */
	public final TouchPoint downTouch = new TouchPoint(); 
	public final TouchPoint lastTouch = new TouchPoint(); 

	public ColoringBrushTool(DrawCore editor)
	{
		super();
		this.editor = editor;
	}

	@Override
	public final Tool copy()
	{
		return null;
	}

	@Override
	public final void drawForeground(Canvas canvas)
	{
		Paint paint = this.pipetteState.paint;
		if(pipetteState.isRecentlyHovered())
		{
			boolean pixelArt = editor.viewport != null && editor.viewport.isPixelArtMode();
			float size = Utils.clampInt(
				pixelArt ? AppSettings.getColoringBrushSizeAlt() : AppSettings.getColoringBrushSize(), 1, Utils.dp(100));
			if(AppSettings.isSizeRelativeToScreen())
			{
				size = Math.max(size / editor.viewport.scale, 1.0f);
			}
			float diameter = size * editor.viewport.scale;
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.0f);
			canvas.drawCircle(pipetteState.x, pipetteState.y, diameter / 2.0f - 1.0f, paint);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(pipetteState.x, pipetteState.y, diameter / 2.0f, paint);
		}
	}

	@Override
	public final void attachTo(View view)
	{
		this.sizeSlider = null;
		this.opacitySlider = null;
		clearStrokes();
		this.pipetteThread = null;
		this.pointerCount = 0.0f;
		downTouch.reset();
		lastTouch.reset();
	}

	@Override
	public final void release()
	{
		CanvasDrawer tileCache = editor.tileCache;
		if(tileCache != null && tileCache.recording)
		{
			tileCache.stopRecording();
			if(editor.tileCache.isDirty())
			{
				Project project = editor.project;
				Page history = project.getCurrentPage();
				Bitmap canvasState = editor.tileCache.makeSnapshot();
				android.graphics.Rect dirtyRect = editor.tileCache.dirtyRect;
				String statusMessage = editor.statusText;
				history.addHistoryStep(canvasState, dirtyRect, statusMessage);
				editor.tileCache.clearSnapshots();
				project.onEditFinished(true);
			}
		}
		clearStrokes();
		this.pipetteThread = null;
		this.pointerCount = 0.0f;
		downTouch.reset();
		lastTouch.reset();
	}
	
	/**
	 * Each brush's stroke data is cleared before the map drops it. All four maps are cleared
	 * together, so a stale last position never produces a speed for a new stroke.
	 */
	public final void clearStrokes()
	{
		Iterator iterator = this.strokesByPointer.values().iterator();
		while(iterator.hasNext())
		{
			Brush brush = (Brush) iterator.next();
			if(brush != null)
			{
				brush.clearStrokeData();
			}
		}
		this.strokesByPointer.clear();
		this.lastXByPointer.clear();
		this.lastYByPointer.clear();
		this.lastTimeByPointer.clear();
	}

	@Override
	public final View createView(int orientation, Context context)
	{
		final RegulatorView sizeSliderView = new RegulatorView(context);
		final RegulatorView opacitySliderView = new RegulatorView(context);

		this.sizeSlider = sizeSliderView;
		this.opacitySlider = opacitySliderView;

		FrameRenderer previewRenderer = new FrameRenderer(editor, new EdgeEffectHelper(3));

		sizeSliderView.setMinValue(1);
		sizeSliderView.setMaxValue(Utils.dp(100));
		sizeSliderView.setToolResId(R.drawable.ic_list);
		sizeSliderView.setHint(context.getString(R.string.diameter));

		sizeSliderView.setGetter(new SettingPreviewItem(this, 1));
		sizeSliderView.setSaver(new SliderValueListener(this, opacitySliderView, 0));
		sizeSliderView.setPreviewDrawer(previewRenderer);
		sizeSliderView.setApplier(new ActionAdapter(editor));
		sizeSliderView.setPixelModeLogoEnabled(new SettingPreviewItem(this, 2));
		sizeSliderView.setMinimumWidth(Utils.dp(280));
		sizeSliderView.setMinimumHeight(Utils.dp(44));
		sizeSliderView.setOnClickListener(new ToolClickListener(this, 1));

		opacitySliderView.setApplier(new ActionAdapter(editor));
		opacitySliderView.setPixelModeLogoEnabled(new SettingPreviewItem(this, 3));
		opacitySliderView.setMinValue(5);
		opacitySliderView.setMaxValue(255);
		opacitySliderView.setToolResId(R.drawable.ic_opacity);
		opacitySliderView.setHint(context.getString(R.string.opacity));
		opacitySliderView.setGetter(new SettingPreviewItem(this, 4));
		opacitySliderView.setSaver(new SliderValueListener(this, sizeSliderView, 1));
		opacitySliderView.setPreviewDrawer(new SettingPreviewItem(this, 0));
		opacitySliderView.setRegulationMode(1);
		opacitySliderView.setMinimumWidth(Utils.dp(280));
		opacitySliderView.setMinimumHeight(Utils.dp(44));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(orientation == 2 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);

		layout.addView(sizeSliderView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
		layout.setPadding(Utils.dp(8), Utils.dp(4), Utils.dp(8), Utils.dp(4));
		View gap = new View(context);
		layout.addView(gap, new LinearLayout.LayoutParams(Utils.dp(15), Utils.dp(4)));
		layout.addView(opacitySliderView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
		layout.setMinimumWidth(Utils.dp(310));

		return layout;
	}

	@Override
	public final void bindView(View view, DrawCore core)
	{
		ToolPresetMenu menu = new ToolPresetMenu(this, editor, editor.activity.tipsState, view, true, false, 1);
		new ToolPopup(editor, menu).show();
	}

	@Override
	public final void drawOverlay(Canvas canvas)
	{
	}

	@Override
	public final void drawPreview(Canvas canvas)
	{
		if(editor.activeInstrument == this)
		{
			HintBubble hint = hintView;
			if(hint == null)
			{
				String hintText = editor.activity.getString(R.string.hint_coloring_brush);
				String hintId = "COLORINGBRUSH";
				hint = new HintBubble(editor, hintText, hintId);
				hintView = hint;
			}
			hint.draw(canvas);
		}
	}

	@Override
	public final String getDescription()
	{
		if(editor != null)
		{
			Context context = editor.activity;
			if(context != null)
			{
				return context.getString(R.string.instrumentColoringBrush);
			}
		}

		// Fallback label used when there is no editor or activity to read the string resource
		// from.
		return "Coloring Brush";
	}

	@Override
	public final Integer getIcon(boolean pixelArtMode)
	{
		BrushTip preset = AppSettings.getColoringPreset();
		int stampOpacity;
		if(pixelArtMode)
		{
			stampOpacity = preset.stampOpacityPixelMode255;
		}
		else
		{
			stampOpacity = preset.stampOpacity255;
		}
		int stampOpacityClamped = Utils.clampInt(stampOpacity, 5, 255);
		int color = AppSettings.getBrushColor();
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return Color.argb(stampOpacityClamped, red, green, blue);
	}

	@Override
	public final int getOrder()
	{
		return R.drawable.ic_coloring_brush;
	}

	@Override
	public final void reset2()
	{
		clearStrokes();
		this.pipetteThread = null;
		this.pointerCount = 0.0f;
		downTouch.reset();
		lastTouch.reset();
	}

	@Override
	public final boolean onTouchDown(MotionEvent motionEvent)
	{
		try
		{
			// Masking drops the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
			// compare equal for any pointer.
			int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
			this.pointerCount = motionEvent.getPointerCount();
			lastTouch.setFrom(motionEvent);
			float dist = this.downTouch.distanceTo(lastTouch);
			// Moving more than 10 dp from the press point drops the pending long press.
			if(dist > Utils.dp(10))
			{
				this.pipetteThread = null;
			}
			if(action == MotionEvent.ACTION_DOWN && Utils.isDrawingInput(motionEvent))
			{
				downTouch.setFrom(motionEvent);
				if(this.editor.activeInstrument == this && AppSettings.isLongPressEnabled())
				{
					this.pipetteThread = new Thread(new LoadBitmapTask(this,5));
					this.pipetteThread.start();
				}
			}
			// A second finger arriving ends long-press tracking just as an up or cancel does.
			if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN)
			{
				this.pointerCount = 0.0f;
				downTouch.reset();
				lastTouch.reset();
				this.pipetteThread = null;
			}
			// A cancelled gesture rolls back the open recording, so a partial stroke leaves no
			// pixels and no history step.
			if(action == MotionEvent.ACTION_CANCEL)
			{
				clearStrokes();
				CanvasDrawer tileCache = editor.tileCache;
				if(tileCache != null)
				{
					tileCache.rollbackRecording();
				}
				this.editor.invalidateView();
				return true;
			}
			else
			{
				int pointerCount = motionEvent.getPointerCount();
				// With several pointers and multi-touch navigation or pen-only mode on, the stroke
				// so far is rolled back and the gesture goes to the viewport. Setting delegateTool
				// makes isActive keep reporting this tool while the viewport handles it.
				if(pointerCount > 1 && (((Boolean) 
				  AppSettings.get(AppSettings.multiTouchNavigationKey())).booleanValue() || AppSettings.useOnlySPen()))
				{
					clearStrokes();
					CanvasDrawer tileCache = editor.tileCache;
					if(tileCache != null)
					{
						tileCache.rollbackRecording();
					}
					editor.setInstrument(editor.viewport);
					editor.viewport.onTouchDown(motionEvent);
					editor.viewport.delegateTool = editor.coloringBrushTool;
					return true;
				}
				else if(!Utils.isDrawingInput(motionEvent))
				{
					editor.setInstrument(editor.viewport);
					editor.viewport.onTouchDown(motionEvent);
					editor.viewport.delegateTool = editor.coloringBrushTool;
					return true;
				}
				else
				{
					// mappedEvent is the event mapped by the viewport, and strokes are drawn from
					// it. It is recycled only when it is a separate object. pipetteState and the
					// speed use the raw event.
					MotionEvent mappedEvent = this.editor.viewport.transformEvent(motionEvent);
					int mappedAction = mappedEvent.getAction() & MotionEvent.ACTION_MASK;
					this.pipetteState.onMotionEvent(motionEvent);
					// Dispatch on the mapped action: down, pointer-down and 211 start a branch
					// (else branch below); move and 213 add points; up, pointer-up and 212 end
					// one.
					if(mappedAction != MotionEvent.ACTION_DOWN && mappedAction != MotionEvent.ACTION_POINTER_DOWN && mappedAction != 211)
					{
						if(mappedAction != MotionEvent.ACTION_MOVE && mappedAction != 213)
						{
							if(mappedEvent.getAction() == MotionEvent.ACTION_UP || mappedAction == MotionEvent.ACTION_POINTER_UP || mappedAction == 212)
							{
								int pointerIndex = 0;
								if(mappedAction == MotionEvent.ACTION_POINTER_UP)
								{
									// Example: action 0x0106 masks to ACTION_POINTER_UP, and its
									// index bits give pointer 1. An index outside the event falls
									// back to 0.
									pointerIndex = (mappedEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
								}
								if(pointerIndex < 0 || pointerIndex >= mappedEvent.getPointerCount())
								{
								    pointerIndex = 0;
								}
								int pointerId = mappedEvent.getPointerId(pointerIndex);
								// The brush and its history are removed before endBranch, so a
								// later pointer reusing the same id starts clean.
								Brush existingBrush = (Brush) this.strokesByPointer.get(pointerId);
								this.strokesByPointer.remove(pointerId);
								this.lastXByPointer.remove(pointerId);
								this.lastYByPointer.remove(pointerId);
								this.lastTimeByPointer.remove(pointerId);
								if(existingBrush != null)
								{
								    existingBrush.endBranch(mappedEvent.getX(pointerIndex), mappedEvent.getY(pointerIndex));
								}
								// History is committed only when the last pointer lifts, not on
								// ACTION_POINTER_UP, so a multi-finger stroke becomes one undo
								// step.
								if(mappedEvent.getAction() == MotionEvent.ACTION_UP || mappedAction == 212)
								{
									CanvasDrawer tileCache = editor.tileCache;
									if(tileCache != null && tileCache.recording)
									{
									   tileCache.stopRecording();
										if(editor.tileCache.isDirty())
										{
										   Page history = editor.project.getCurrentPage();
											Bitmap canvasState = editor.tileCache.makeSnapshot();
											android.graphics.Rect dirtyRect = editor.tileCache.dirtyRect;
											String statusMessage = editor.statusText;
										 history.addHistoryStep(canvasState,dirtyRect,statusMessage);
										 editor.tileCache.clearSnapshots();
										 editor.project.onEditFinished(true);
										}
									}
									clearStrokes();
								}
							}
						}
						else
						{
							CanvasDrawer tileCache = this.editor.tileCache;
							// A move that arrives with no open recording starts one, so the points
							// still land in a recording.
							if(tileCache != null && !tileCache.recording)
							{
								tileCache.startRecording();
							}
							int i = 0;
							// Index i reads both the raw and the mapped event, which relies on
							// both keeping the same pointer order.
							while(i < mappedEvent.getPointerCount())
							{
								// Pointers without a brush are skipped.
								int pointerId = mappedEvent.getPointerId(i);
								Brush brush = (Brush) this.strokesByPointer.get(pointerId);
								if(brush != null)
								{
									this.editor.project.onEditFinished(true);
									float x = motionEvent.getX(i);
									float y = motionEvent.getY(i);
									long eventTime = motionEvent.getEventTime();
									Float lastX = (Float) this.lastXByPointer.get(pointerId);
									Float lastY = (Float) this.lastYByPointer.get(pointerId);
									Long lastTime = (Long) this.lastTimeByPointer.get(pointerId);
									// Speed is in raw pixels per millisecond. A zero or negative
									// time step is forced to 1 ms to avoid dividing by zero.
									// Example: a move of 30, 40 px in 10 ms gives 50 / 10 = 5.
									float velocity = 0.0f;
									if(lastX != null && lastY != null && lastTime != null)
									{
										long deltaTime = eventTime - lastTime.longValue();
										if(deltaTime <= 0L)
										{
											deltaTime = 1L;
										}
										float deltaX = x - lastX.floatValue();
										float deltaY = y - lastY.floatValue();
										velocity = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY) / deltaTime;
									}
									this.lastXByPointer.put(pointerId, x);
									this.lastYByPointer.put(pointerId, y);
									this.lastTimeByPointer.put(pointerId, eventTime);
									int toolType = MotionEvent.TOOL_TYPE_FINGER;
									// getToolType exists only from API 14. Before that, every
									// pointer counts as a finger.
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
									{
										toolType = mappedEvent.getToolType(i);
									}
									float pressureMin = AppSettings.getPressureWorkingMin(toolType);
									float pressureMax = AppSettings.getPressureWorkingMax(toolType);
									float sizeMin = AppSettings.getSizeWorkingMin(toolType);
									float sizeMax = AppSettings.getSizeWorkingMax(toolType);
									float speedLimit = AppSettings.getBrushSpeedWorkingMax();
									float opacityMin = AppSettings.getTiltOpacityMin(toolType);
									float opacityMax = AppSettings.getTiltOpacityMax(toolType);
									float speedOpacityMin = AppSettings.getSpeedOpacityMin(toolType);
									float speedOpacityMax = AppSettings.getSpeedOpacityMax(toolType);
									// A setting of -1 means unset. Equal min and max also disable
									// a feature, which keeps the divisions below from dividing by
									// zero.
									boolean usePressureOpacity = opacityMin != -1.0f && opacityMax != -1.0f && opacityMin != opacityMax;
									boolean useSpeedOpacity = speedOpacityMin != -1.0f && speedOpacityMax != -1.0f && speedOpacityMin != speedOpacityMax;
									boolean usePressureRange = speedLimit != -1.0f && speedLimit != 0.0f;
									float normalizedPressure = 0.0f;
									if(pressureMin != -1.0f && pressureMax != -1.0f && pressureMin != pressureMax)
									{
										// Maps pressure linearly into the working range, then
										// clamps it. Example: min 0.2 and max 0.8 map pressure 0.5
										// to 0.5, and pressure 0.9 gives 1.17, clamped to 1.
										normalizedPressure = (mappedEvent.getPressure(i) - pressureMin) / (pressureMax - pressureMin);
										normalizedPressure = Utils.clamp(normalizedPressure, 0.0f, 1.0f);
									}
									float normalizedSize = 0.0f;
									if(sizeMin != -1.0f && sizeMax != -1.0f && sizeMin != sizeMax)
									{
										normalizedSize = (mappedEvent.getSize(i) - sizeMin) / (sizeMax - sizeMin);
										normalizedSize = Utils.clamp(normalizedSize, 0.0f, 1.0f);
									}
									float normalizedSpeed = 0.0f;
									if(speedLimit != -1.0f && speedLimit != 0.0f)
									{
										// Speed is scaled by the configured limit, so any speed at
										// or above the limit reaches 1.
										normalizedSpeed = Utils.clamp(velocity / speedLimit, 0.0f, 1.0f);
									}
									brush.addPoint(mappedEvent.getX(i), mappedEvent.getY(i), normalizedPressure, usePressureOpacity, normalizedSize, useSpeedOpacity, normalizedSpeed, usePressureRange);
								}
								i++;
							}
						}
					}
					else
					{
						// The stroke colour is fixed when the branch starts; changing the colour
						// mid-stroke does not affect points already placed.
						BrushTip preset = AppSettings.getColoringPreset();
						boolean pixelArt = editor.viewport != null && editor.viewport.isPixelArtMode();
						int color = getIcon(pixelArt);
						if((mappedAction == MotionEvent.ACTION_DOWN || mappedAction == 211) && Color.alpha(color) == 0)
						{
							Logger.showMessage(R.string.transparent_color_warning, this.editor.activity);
						}
						int pointerIndex = 0;
						if(mappedAction == MotionEvent.ACTION_POINTER_DOWN)
						{
							pointerIndex = (mappedEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
						}
						if(pointerIndex < 0 || pointerIndex >= mappedEvent.getPointerCount())
						{
						    pointerIndex = 0;
						}
						int pointerId = mappedEvent.getPointerId(pointerIndex);
						if(mappedAction == MotionEvent.ACTION_DOWN || mappedAction == 211)
						{
							// Only the first pointer opens a recording; later pointers draw into
							// the same one.
							this.editor.tileCache.startRecording();
						}
						this.editor.project.onEditFinished(true);
						int stampSize;
						if(pixelArt)
						{
							stampSize = AppSettings.getColoringBrushSizeAlt();
						}
						else
						{
							stampSize = AppSettings.getColoringBrushSize();
						}
						float scale = editor.viewport == null ? 1.0f : editor.viewport.scale;
						// The brush is created with SRC_ATOP blending; under Android's Porter-Duff
						// rules that mode draws the source only where the destination already has
						// alpha.
						Brush brush = new Brush(this.editor.tileCache, preset, pixelArt, color, stampSize, 
						  AppSettings.isSizeRelativeToScreen(), scale, true);
						brush.setBlendMode(PorterDuff.Mode.SRC_ATOP);
						this.strokesByPointer.put(pointerId, brush);
						
						int toolType = MotionEvent.TOOL_TYPE_FINGER;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						{
							toolType = mappedEvent.getToolType(pointerIndex);
						}
						// Seeding the raw start position and time lets the first move compute a
						// speed.
						this.lastXByPointer.put(pointerId, motionEvent.getX(pointerIndex));
						this.lastYByPointer.put(pointerId, motionEvent.getY(pointerIndex));
						this.lastTimeByPointer.put(pointerId, motionEvent.getEventTime());
						float pressureMin = AppSettings.getPressureWorkingMin(toolType);
						float pressureMax = AppSettings.getPressureWorkingMax(toolType);
						float sizeMin = AppSettings.getSizeWorkingMin(toolType);
						float sizeMax = AppSettings.getSizeWorkingMax(toolType);
						float opacityMin = AppSettings.getTiltOpacityMin(toolType);
						float opacityMax = AppSettings.getTiltOpacityMax(toolType);
						float speedOpacityMin = AppSettings.getSpeedOpacityMin(toolType);
						float speedOpacityMax = AppSettings.getSpeedOpacityMax(toolType);
						boolean usePressureOpacity = opacityMin != -1.0f && opacityMax != -1.0f && opacityMin != opacityMax;
						boolean useSpeedOpacity = speedOpacityMin != -1.0f && speedOpacityMax != -1.0f && speedOpacityMin != speedOpacityMax;
						float normalizedPressure = 0.0f;
						if(pressureMin != -1.0f && pressureMax != -1.0f && pressureMin != pressureMax)
						{
							normalizedPressure = (mappedEvent.getPressure(pointerIndex) - pressureMin) / (pressureMax - pressureMin);
							normalizedPressure = Utils.clamp(normalizedPressure, 0.0f, 1.0f);
						}
						float normalizedSize = 0.0f;
						if(sizeMin != -1.0f && sizeMax != -1.0f && sizeMin != sizeMax)
						{
							normalizedSize = (mappedEvent.getSize(pointerIndex) - sizeMin) / (sizeMax - sizeMin);
							normalizedSize = Utils.clamp(normalizedSize, 0.0f, 1.0f);
						}
					    // Unlike addPoint, the branch start gets no speed value and passes false
					    // as its last argument.
					    brush.startBranch(mappedEvent.getX(pointerIndex), mappedEvent.getY(pointerIndex),
							normalizedPressure, usePressureOpacity, normalizedSize, useSpeedOpacity, false);
					}
					// Recycling the event passed in would break the caller's use of it, so only a
					// separate mapped copy is recycled.
					if(mappedEvent != motionEvent)
					{
						mappedEvent.recycle();
					}
					this.editor.invalidateView();
				}
				return true;
			}
		}
		catch(Exception | OutOfMemoryError e)
		{
			Logger.error(e);
		}
		return true;
	}

	@Override
	public final boolean onTouchMove(MotionEvent motionEvent)
	{
		HintBubble hint = this.hintView;
		boolean res = false;
		if(hint != null)
		{
			res = hint.onTouch(motionEvent);
		}
		return res;
	}

	@Override
	public final View.OnClickListener getClickListener()
	{
		return new ToolClickListener(this, 0);
	}

	@Override
	public final View.OnLongClickListener getLongClickListener()
	{
		return new LongClickHandler3(this, 2);
	}


	@Override
	public final String getName()
	{
		return "coloringbrush";
	}

	@Override
	public final List getItems()
	{
		return Collections.EMPTY_LIST;
	}

	@Override
	public final boolean isActive()
	{
		boolean res = false;
		if(editor != null)
		{
			Tool activeTool = editor.activeInstrument;
			if(activeTool == this)
			{
				return true;
			}
			PanScaleTool viewport = editor.viewport;
			return viewport != null && 
			  activeTool == viewport && viewport.delegateTool == this;
		}
		return res;
	}
	
	@Override
	public final boolean isSelectable()
	{
		return true;
	}

	@Override
	public final boolean onKey(KeyEvent event)
	{
		return false;
	}
}
