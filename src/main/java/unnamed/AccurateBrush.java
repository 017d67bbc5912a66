/*
 * Drives a chosen drawing tool indirectly. Fingers move a virtual cursor by scaled relative
 * motion, and holding a floating button (or tapping, then touching again quickly) makes the tool
 * draw at that cursor. onTouchDown turns real touches into synthetic single-pointer events placed
 * at offset and forwards them to delegate. getItems places the button in a corner clear of the
 * editor's selection rectangles, while drawPreview and drawForeground paint the button, tool panel
 * and cursor. The button can be dragged to another corner; its anchor and offsets are saved when
 * the drag ends and reloaded on construction.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AccurateBrush implements Tool{

	public final DrawCore editor;

	public final OverlayRenderer renderer;

	/**
	 * Reused by every getItems call: it is cleared, refilled with the delegate's rectangles and
	 * then bounds, and returned itself, so a list a caller holds is rewritten by the next call.
	 */
	public final ArrayList<RectF> exclusionRects=new ArrayList<RectF>();

	/**
	 * Re-entrancy guard for getItems: a nested call made while getItems is running returns an
	 * empty list instead of recursing.
	 */
	public boolean computing = false;

	/**
	 * Tool that receives the synthetic events; the constructor's setTool call sets it to the pen
	 * tool.
	 */
	public Tool delegate = null;

	public AccurateBrush(final DrawCore editor){
		// The three saved button settings are each read separately, falling back to the top-left
		// anchor and a 5 dp inset when preferences are not loaded.
		SharedPreferences prefs = AppSettings.prefs;
		if (prefs == null) {
			MenuUtils.logError("prefs is NULL, can't load. Initialize Data first.");
			anchor = 0;
		} else {
			anchor = prefs.getInt("AccurateButtonAnchor", 0);
		}

		prefs = AppSettings.prefs;
		if (prefs == null) {
			Logger.error(new Throwable("prefs is NULL, can't load. Initialize Data first."));
			offsetX = Utils.dp(5);
		} else {
			offsetX = prefs.getInt("AccurateButtonOffsetX", Utils.dp(5));
		}

		prefs = AppSettings.prefs;
		if (prefs == null) {
			Logger.error(new Throwable("prefs is NULL, can't load. Initialize Data first."));
			offsetY = Utils.dp(5);
		} else {
			offsetY = prefs.getInt("AccurateButtonOffsetY", Utils.dp(5));
		}

		this.editor=editor;

		renderer=new OverlayRenderer(editor.view);
		renderer.owner=this.editor;


		// Each of these four tools gets a panel button bound to it through a DispatchTask2, and
		// the first entry becomes the starting delegate.
		Tool[] instruments={editor.penTool,editor.lineTool,editor.lassoTool, editor.eraserTool};


		for (Tool tool : instruments) {
			renderer.addButton(tool.getOrder(),tool.getDescription(), new DispatchTask2(this,tool,0),true);
		}


		// Default state
		setTool(instruments[0]);

		// The cursor starts in the middle of the view
		offset.x = editor.view.getWidth() / 2f;
		// If the view has no size yet, this puts the cursor at the origin; attachTo later clamps
		// it into the view.
		offset.y = editor.view.getHeight() / 2f;

		// -1 marks a pointer slot that is not steering the cursor.
		for (int i = 0; i < lastXs.length; i++) {
			lastXs[i] = -1;
			lastYs[i] = -1;
		}

	}

	@Override
	public boolean isActive() {

		if (editor == null) return false;

		if (editor.activeInstrument == this) {
			return true;
		}

		// Also counts as active while the viewport tool handles a multi-finger gesture for this
		// tool, which onTouchDown arranges by setting delegateTool.
		return editor.activeInstrument == editor.viewport && editor.viewport != null && editor.viewport.delegateTool == this;
	}


	/**
	 * True between a synthetic DOWN sent to the delegate and its matching UP.
	 */
	public boolean drawing = false;

	public Bitmap cursorBitmap = null;

	public final Paint cursorPaint = new Paint();

	/**
	 * Scale from finger motion to cursor motion: with 0.6, a finger moving 100 px moves the cursor
	 * 60 px. reset2 reloads it from settings.
	 */
	public float alpha = 0.6f;

	/**
	 * Cursor position in view coordinates; synthetic events use it, and the cursor bitmap's
	 * top-left corner is drawn there.
	 */
	public final TouchPoint offset = new TouchPoint();
	/**
	 * Last position per pointer, indexed by the pointer id itself.
	 */
	public final float[] lastXs = new float[10];

	public final float[] lastYs = new float[10];

	public final int size = Utils.dp(90);

	/**
	 * 0 - top left
	 * 1 - top right
	 * 2 - bottom left
	 * 3 - bottom right
	 */
	public int anchor;

	/**
	 * Inset from the anchored corner's vertical edge in px; a drag near an edge can make this or
	 * offsetY negative.
	 */
	public int offsetX;

	public int offsetY;

	/**
	 * Set once a fast move from the button turns the gesture into moving the button.
	 */
	public boolean dragging = false;

	public Bitmap icon = null;

	/**
	 * Non-null once icon loading has started, so drawPreview starts the loader at most once even
	 * while icon is still null.
	 */
	public Thread loaderThread = null;

	@Override
	public void drawPreview(Canvas canvas){
		final float viewWidth=editor.view.getWidth();
		final float viewHeight=editor.view.getHeight();

		final float radius = OverlayRenderer.cornerRadius();

		// Called first so bounds is positioned before it is painted.
		getItems();


		if(AppSettings.isDebug()){
			paint.setColor(Color.argb(100, 255, 0, 0));
			canvas.drawRect(bounds, paint);
		}

		paint.setAntiAlias(true);
		paint.setColor(MainMenuDialog.scrimColor);
		
		// The button's fill fades while a stroke is in progress.
		if (drawing) {
			paint.setAlpha(120);
		}

		paint.setStyle(Style.FILL);
		
		if (AppSettings.isSquareCorners()) {
			canvas.drawRect(bounds, paint);
		}
		else {
			canvas.drawRoundRect(bounds, radius, radius, paint);
		}
		
		paint.setColor(Color.argb(70, 255, 255, 255));
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(Utils.dp(1));
		
		if (AppSettings.isSquareCorners()) {
			canvas.drawRect(bounds, paint);
		}
		else {
			canvas.drawRoundRect(bounds, radius, radius, paint);
		}
		
		
		if (icon == null && loaderThread == null) {
			loaderThread = new Thread(new LoadBitmapTask(this, 0));
			loaderThread.start();
		}

		if (icon != null) {
			paint.setAlpha(255);
			paint.setStyle(Style.FILL);
			// Centers a square icon in the square button, using the same inset for both axes.
			float dx = (size - icon.getHeight())/2f;
			canvas.drawBitmap(icon, bounds.left + dx, bounds.top + dx, paint);
		}

		// The panel and hint are drawn only when this tool is directly active, not while the
		// viewport handles a gesture for it; blocked areas are the selection rectangles plus
		// getItems' result.
		if (editor.activeInstrument == this) {
			renderer.setViewSize(viewWidth, viewHeight);
			renderer.layoutPanel();
			renderer.clearBlockedRects();
			renderer.add(editor.getSelectionRects());
			renderer.add(getItems());
			renderer.draw(canvas);
			
			if (hint == null) {
				hint=new HintBubble(editor, editor.activity.getString(R.string.hint_accurate),"ACCURATE");
			}
			
			hint.draw(canvas);
			
		}
	}
	
	@Override
	public void attachTo(View view) {

		// Clears all gesture state so a half-finished touch sequence cannot leave drawing or
		// dragging set, then pulls the cursor back inside the view once it has a size.
		renderer.reset(view);

		drawing = false;
		dragging = false;
		activePointer = -1;
		tapPointer = -1;
		lastTapTime = 0;

		for (int i = 0; i < lastXs.length; i++) {
			lastXs[i] = -1;
			lastYs[i] = -1;
		}

		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			offset.x = Utils.clamp(offset.x, 0,view.getWidth());
			offset.y = Utils.clamp(offset.y, 0,view.getHeight());
		}

	}

	@Override
	public String getDescription() {
		if (editor == null || editor.activity == null) {
			return "Accurate brush";
		}
		return editor.activity.getString(R.string.instrumentAccurate);
	}

	public final Paint paint = new Paint();


	public float downX =-1;

	public float downY = -1;

	public long downTime=0;

	public HintBubble hint=null;
	public final RectF bounds = new RectF();

	@Override
	public List<RectF> getItems() {
		if (computing) return Collections.emptyList();

		computing = true;

		try {
			exclusionRects.clear();

			// The delegate's rectangles are copied first so the button also steers clear of them
			// below.
			if (delegate != null) {
				List<RectF> items = delegate.getItems();
				for (int i = 0; i < items.size(); i++) {
					exclusionRects.add(items.get(i));
				}
			}

			final float viewWidth=editor.view.getWidth();
			final float viewHeight=editor.view.getHeight();


			// The anchor picks the corner, and the offsets are measured inward from that corner's
			// edges.
			if(anchor == 0){
				bounds.set( offsetX, offsetY,offsetX + size, offsetY + size);
			}

			if(anchor == 2){
				bounds.set( offsetX, viewHeight - size - offsetY ,offsetX + size,viewHeight - offsetY);
			}

			if(anchor == 1){
				final float right=viewWidth-offsetX;
				bounds.set( right - size,offsetY,right,offsetY + size);
			}

			if(anchor == 3){
				final float right=viewWidth-offsetX;
				bounds.set( right - size, viewHeight - size - offsetY ,right,viewHeight - offsetY);
			}



			final ArrayList<RectF> selectionRects=editor.getSelectionRects();

			// Walks the selection rectangles and then the copied delegate rectangles as one index
			// range, synchronized on the list the editor returns.
			synchronized (selectionRects) {
				final int drawerRectsSize = selectionRects.size();

				final int exclusionRectsSize = exclusionRects.size();

				for (int i = 0, totalSize = drawerRectsSize + exclusionRectsSize; i < totalSize; i++) {
					final RectF rect;

					if (i < drawerRectsSize) {
						rect = selectionRects.get(i);
					}else {
						rect= exclusionRects.get(i - drawerRectsSize);
					}

					if(rect == null|| rect.isEmpty()) continue;

					// An overlapping rectangle pushes the button vertically. A button in the lower
					// half moves up so its bottom sits 5 dp above the rectangle; otherwise it
					// moves down to 5 dp below it. Pushes accumulate, so a later rectangle can
					// move it again.
					if(rect!=bounds && RectF.intersects(bounds,rect)){
						if (bounds.centerY() > viewHeight / 2) {

							float dy = (bounds.bottom - rect.top + Utils.dp(5));

							bounds.offset(0, -dy);

							if (bounds.top < 0) {
								//TODO: this doesn't correctly handle horizontal collisions
								bounds.offsetTo(bounds.left, 0);
							}
						}
						else {
							float dy = (rect.bottom - bounds.top + Utils.dp(5));

							bounds.offset(0, dy);
							if (bounds.bottom > viewHeight) {
								//TODO: this doesn't correctly handle horizontal collisions
								bounds.offsetTo(bounds.left, viewHeight - size - Utils.dp(5));
							}
						}
					}

				}
			}

			Utils.keepInside(bounds,editor.view);

			// bounds goes in last so callers also treat the button itself as a blocked area.
			exclusionRects.add(bounds);

			return exclusionRects;
		} finally {
			// Reset even when an exception escapes, so later calls do not keep returning an empty
			// list.
			computing = false;
		}
	}

	/**
	 * Id of the pointer holding the button, or -1; that finger starts the stroke but does not move
	 * the cursor.
	 */
	public int activePointer = -1;

	public final float tapSlop = Utils.dp(15);
	public int tapPointer = -1;

	/**
	 * Time of the last quick tap; a touch outside the button within twice the tap timeout
	 * afterwards starts drawing.
	 */
	public long lastTapTime = 0;


	@Override
	public boolean onTouchDown(MotionEvent ev) {
		try {
			// Each branch below is a separate if, so one event can pass through several;
			// ACTION_DOWN reaches both the tap-n-draw block and the button block further down.
			final int action = ev.getAction() & MotionEvent.ACTION_MASK;

			try {
				if (action == MotionEvent.ACTION_DOWN) {
					final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					int pid = ev.getPointerId(pointerIndex);

					float ex = ev.getX(pointerIndex);

					float ey = ev.getY(pointerIndex);

					// In a tap-n-draw touch, this finger does not own the button, so activePointer
					// stays -1 and its movement steers the cursor while drawing.
					if(!bounds.contains(ex, ey)){
						if (System.currentTimeMillis() - lastTapTime < ViewConfiguration.getTapTimeout() * 2) {

							drawing = true;
							//Tap-n-draw event is already registered
							Logger.log("tap-n-draw DRAW");
							if (delegate != null) {
								MotionEvent dummyEv = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, offset.x, offset.y, ev.getPressure(0), ev.getSize(0), 0, 0, 0, 0, 0);
								delegate.onTouchDown(dummyEv);
							}
						}
					}

					downX = ex;
					downY = ey;

					downTime = System.currentTimeMillis();

					tapPointer = pid;

				}

				// The last finger lifted: this ends a tap-n-draw stroke, detects a quick tap and
				// finishes a button drag.
				if (action == MotionEvent.ACTION_UP) {
					final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					final int pid = ev.getPointerId(pointerIndex);

					// A stroke not owned by the button finger ends here; the button finger's
					// stroke ends in the release block below.
					if (drawing && delegate != null && pid != activePointer) {
						MotionEvent dummyEv = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, offset.x, offset.y, ev.getPressure(0), ev.getSize(0), 0, 0, 0, 0, 0);
						delegate.onTouchDown(dummyEv);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							MotionEvent dummyHoverEv = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_HOVER_ENTER, offset.x, offset.y, ev.getPressure(0), ev.getSize(0), 0, 0, 0, 0, 0);
							delegate.onTouchDown(dummyHoverEv);
						}
					}

					drawing = false;

					//The tapping finger was removed, not just any finger
					if (pid == tapPointer && pid != activePointer) {

						/**
						 * Check whether we actually were tapping and not something else
						 * * no sliding
						 * * no long touches
						 * */
						final float ex = ev.getX(pointerIndex);

						final float ey = ev.getY(pointerIndex);

						// A tap moves less than tapSlop and lifts within the tap timeout. It sends
						// DOWN then UP at the cursor, a single-point stroke for the delegate, and
						// records the time for tap-n-draw.
						float len = (float) Math.sqrt((ex - downX) * (ex - downX) + (ey - downY) * (ey - downY));

						if (len < tapSlop && (System.currentTimeMillis() - downTime) < ViewConfiguration.getTapTimeout()) {
							lastTapTime = System.currentTimeMillis();
							Logger.log("tap-n-draw TAP");
							if (delegate != null) {
								MotionEvent dummyEv = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, offset.x, offset.y, ev.getPressure(0), ev.getSize(0), 0, 0, 0, 0, 0);
								MotionEvent dummyUpEv = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, offset.x, offset.y, ev.getPressure(0), ev.getSize(0), 0, 0, 0, 0, 0);
								delegate.onTouchDown(dummyEv);
								delegate.onTouchDown(dummyUpEv);

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									MotionEvent dummyHoverEv = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_HOVER_ENTER, offset.x, offset.y, ev.getPressure(0), ev.getSize(0), 0, 0, 0, 0, 0);
									delegate.onTouchDown(dummyHoverEv);
								}

							}
						}
					}

					//finish moving
					if (dragging) {
						// The new anchor and offsets are written to settings only when the drag
						// ends, not on every move.
						Utils.performHaptic(editor.view);

						AppSettings.setAccurateButtonAnchor(anchor);
						AppSettings.setAccurateButtonOffsetX(offsetX);
						AppSettings.setAccurateButtonOffsetY(offsetY);
					}

					tapPointer = -1;
					dragging = false;
				}

				// A new finger on the button starts a stroke at the cursor and becomes
				// activePointer. Every new finger's position is recorded so later moves can be
				// measured from it.
				if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_DOWN) {
					final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					final int pid = ev.getPointerId(pointerIndex);

					if (bounds.contains(ev.getX(pointerIndex), ev.getY(pointerIndex))) {
						drawing = true;
						activePointer = pid;

						if (delegate != null) {
							MotionEvent dummyEv = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, offset.x, offset.y, ev.getPressure(0), ev.getSize(0), 0, 0, 0, 0, 0);
							delegate.onTouchDown(dummyEv);
						}
					}

					lastXs[pid] = ev.getX(pointerIndex);
					lastYs[pid] = ev.getY(pointerIndex);
				}

				// With two or more fingers and no stroke in progress, the gesture goes to the
				// viewport tool, and delegateTool keeps isActive true for this tool meanwhile.
				if (drawing == false && ev.getPointerCount() > 1) {
					editor.setInstrument(editor.viewport);
					editor.viewport.onTouchDown(ev);
					editor.viewport.delegateTool = editor.accurateBrush;
					return true;
				}

				if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
					final int pid = ev.getPointerId((ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
					// Lifting the button finger ends the stroke, then re-sends a hover enter at
					// the cursor.
					if (pid == activePointer) {
						drawing = false;
						activePointer = -1;
						if (delegate != null) {
							MotionEvent dummyEv = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, offset.x, offset.y, ev.getPressure(0), ev.getSize(0), 0, 0, 0, 0, 0);
							delegate.onTouchDown(dummyEv);

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								MotionEvent dummyHoverEv = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_HOVER_ENTER, offset.x, offset.y, ev.getPressure(0), ev.getSize(0), 0, 0, 0, 0, 0);
								delegate.onTouchDown(dummyHoverEv);
							}
						}
					}
					else {
						// Any other lifted finger stops steering the cursor; only the X slot is
						// reset, which is the one the move loop checks.
						lastXs[pid] = -1;
					}
				}

				if (action == MotionEvent.ACTION_MOVE) {
					// Only the button finger, alone on screen, can drag the button.
					if (ev.getPointerCount() == 1 && (activePointer != -1)) {

						// drag the button into another corner of the view
						final int x=(int) ev.getX();
						final int y=(int) ev.getY();

						final float fx = x;

						final float fy = y;

						float len = (float) Math.sqrt((fx - downX) * (fx - downX) + (fy - downY) * (fy - downY));


						// Dragging starts if the finger travels over a third of the button size
						// within 500 ms of touching down; slower moves never start it.
						if ((System.currentTimeMillis() - downTime) < 500 && len > size / 3f && !dragging) {
							Utils.performHaptic(editor.view);

							dragging = true;
						}

						if (dragging) {


							int viewWidth=editor.view.getWidth();
							int viewHeight=editor.view.getHeight();



							// The finger's quadrant picks the anchor, and the offsets put the
							// button's center on the finger. Example with width 1080, size 270 and
							// the finger at x 900: right half, anchor 1, offsetX = 1080 - 900 -
							// 135 = 45, so getItems spans 765 to 1035.
							if(fx < viewWidth/2f && fy < viewHeight/2f ){
								anchor=0;
								offsetX= x - size/2;
								offsetY= y - size/2;
							}

							if(fx >= viewWidth/2f && fy < viewHeight/2f ){
								anchor=1;
								offsetX= viewWidth - x - size/2;
								offsetY= y - size/2;
							}


							if(fx < viewWidth/2f && fy >= viewHeight/2f ){
								anchor=2;
								offsetX= x - size/2;
								offsetY= viewHeight - y - size/2;
							}


							if(fx >= viewWidth/2f && fy >= viewHeight/2f ){
								anchor=3;
								offsetX= viewWidth - x - size/2;
								offsetY= viewHeight - y - size/2;
							}
						}


					}

					// Each tracked finger other than the button finger moves the cursor by its own
					// delta times alpha, so two steering fingers add their motion.
					for (int j = 0; j < ev.getPointerCount(); j++) {
						int pid = ev.getPointerId(j);
						if (lastXs[pid] != -1 && pid != activePointer) {
							offset.x += (ev.getX(j) - lastXs[pid]) * alpha;
							offset.y += (ev.getY(j) - lastYs[pid]) * alpha;
							lastXs[pid] = ev.getX(j);
							lastYs[pid] = ev.getY(j);
						}
					}

					clampPosition();


					// During a stroke the delegate gets a MOVE at the new cursor position;
					// otherwise it gets a HOVER_MOVE there.
					if (drawing) {
						if (delegate != null) {
							MotionEvent dummyEv = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_MOVE, offset.x, offset.y, ev.getPressure(0), ev.getSize(0), 0, 0, 0, 0, 0);
							delegate.onTouchDown(dummyEv);
						}
					}
					else {
						
						//hover
						if (delegate != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
							MotionEvent dummyEv = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_HOVER_MOVE, offset.x, offset.y, ev.getPressure(0), ev.getSize(0), 0, 0, 0, 0, 0);
							delegate.onTouchDown(dummyEv);
						}

					}
				}

				editor.invalidateView();
			} catch (Exception e) {
				Logger.error(e);
			} catch (OutOfMemoryError e) {
				Logger.error(e);
			}
		} catch (Exception e) {
			Logger.error(e);
		} catch (OutOfMemoryError e) {
			Logger.error(e);
		}
		// Reports every event as consumed, including after a logged error.
		return true;
	}
	
	@Override
	public boolean onTouchMove(MotionEvent ev) {
		
		// Offers the event to the tool panel first, then to the hint bubble; false means neither
		// handled it.
		if (renderer.handleTouch(ev)) return true;
		
		//bubble hit test
		if (hint!= null) {
			if (hint.onTouch(ev)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public String getName() {return "accurate";}

	@Override
	public boolean onKey(KeyEvent event) {return false;}

	@Override
	public View createView(int order,Context context){
		return delegate.createView(order, context);
	}

	@Override
	public void drawOverlay(Canvas canvas) {
		if (delegate != null) {
			delegate.drawOverlay(canvas);
		}
	}


	@Override
	public void drawForeground(Canvas canvas) {
		// The cursor bitmap is decoded once at 18 dp and drawn above the delegate's foreground.
		if (delegate != null) {
			delegate.drawForeground(canvas);
		}

		if (cursorBitmap == null) {
			cursorBitmap = Utils.decodeResource(editor.activity.getResources(), R.drawable.cursor, Utils.dp(18), Utils.dp(18));
		}

		canvas.drawBitmap(cursorBitmap, offset.x, offset.y, cursorPaint);
	}

	@Override
	public int getOrder() {
		return R.drawable.ic_target;
	}

	@Override
	public void reset2() {

		// Resets the delegate and re-sends a hover enter at the cursor, then lays out the panel
		// again and reloads the cursor speed.
		if (delegate != null) {
			delegate.reset2();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				MotionEvent dummyHoverEv = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_HOVER_ENTER, offset.x, offset.y, 0, 0, 0, 0, 0, 0, 0);
				delegate.onTouchDown(dummyHoverEv);
			}
		}

		renderer.layoutPanel();

		alpha = AppSettings.getAccurateSpeed();
	}

	@Override
	public void release() {
		if (delegate != null) {
			delegate.release();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				MotionEvent dummyHoverEv = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_HOVER_EXIT, offset.x, offset.y, 0, 0, 0, 0, 0, 0, 0);
				delegate.onTouchDown(dummyHoverEv);
			}
		}
	}

	@Override
	public void bindView(View v, DrawCore editor){
		if (delegate != null) {
			delegate.bindView(v, editor);
		}
	}

	public void setTool(Tool instrument){
		// Order matters: the old delegate is released and sent a hover exit while delegate still
		// refers to it, then the new one is reset and sent a hover enter.
		Tool oldDelegate = delegate;
		if (oldDelegate != null) {
			oldDelegate.release();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				MotionEvent dummyHoverEv = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_HOVER_EXIT, offset.x, offset.y, 0, 0, 0, 0, 0, 0, 0);
				delegate.onTouchDown(dummyHoverEv);
			}
		}
		delegate = instrument;
		instrument.reset2();
		for (BitmapJob item : renderer.buttons) {
			// Only the panel button whose id equals the new tool's order has cancelled set; every
			// other button's flag is cleared.
			item.cancelled = item.id == delegate.getOrder();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			MotionEvent dummyHoverEv = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_HOVER_ENTER, offset.x, offset.y, 0, 0, 0, 0, 0, 0, 0);
			delegate.onTouchDown(dummyHoverEv);
		}

		editor.invalidateView();
	}

	@Override
	public View.OnClickListener getClickListener() {return new ClickAction(this, 0);}

	@Override
	public View.OnLongClickListener getLongClickListener() {return null;}

	@Override
	public Tool copy() {return null;}

	@Override
	public boolean isSelectable() {return true;}

	@Override
	public Integer getIcon(boolean selected) {
		return MenuUtils.getMenuIconTint(selected);
	}

	/**
	 * Keeps the cursor within 0 to width and 0 to height; it does nothing before a view exists.
	 */
	public void clampPosition() {
		if (editor == null || editor.view == null) {
			return;
		}

		float maxX = editor.view.getWidth();
		float maxY = editor.view.getHeight();

		if (offset.x < 0) {offset.x = 0;}
		if (offset.x > maxX) {offset.x = maxX;}
		if (offset.y < 0) {offset.y = 0;}
		if (offset.y > maxY) {offset.y = maxY;}
	}

}
