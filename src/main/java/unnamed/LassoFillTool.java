/*
 * Lets a drawing touch trace a polygon in image coordinates while the overlay previews it filled
 * with the brush colour. On release with more than three points, the polygon is filled into the
 * current page through the tile cache and recorded as one history step. Touches that are not
 * drawing input, and multi-finger touches when multi-touch navigation is on, are handed to the
 * viewport tool with this tool set as its delegate. The points list is shared between onTouchDown,
 * which builds it, and drawOverlay, which reads it each frame.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LassoFillTool implements Tool {
	public final DrawCore editor;
	/**
	 * Created lazily by drawPreview the first time this tool is active and drawn; onTouchMove
	 * forwards events to it.
	 */
	public HintBubble hintView = null;
	public final HoverTracker cursor = new HoverTracker();
	public final Paint paint = new Paint();
	/**
	 * Traced vertices in image coordinates, taken from the viewport-transformed event. They are
	 * cleared on each new press, on a navigation hand-off, after a fill or skip, and by reset2.
	 */
	public final ArrayList<TouchPoint> points = new ArrayList<>();
	/**
	 * Reused by drawOverlay each frame to hold the bounds of the erase preview.
	 */
	public final RectF bounds = new RectF();
	/**
	 * Reused and rebuilt by drawOverlay each frame, so the preview path is not allocated per
	 * frame.
	 */
	public final Path path = new Path();
	/**
	 * Cached chequer shader; it is rebuilt only when patternSize no longer matches the current
	 * chequer size.
	 */
	public BitmapShader patternShader = null;
	public final Matrix matrix = new Matrix();
	public int patternSize = 0;
	/**
	 * Cleared when the pointer drifts more than dp(10) from the press or the gesture ends.
	 * Clearing only drops the reference and does not interrupt the thread.
	 */
	public Thread longPressThread = null;
	public float pointerCount = 0.0F;
	/**
	 * Screen-space press position; drift for long-press cancelling is measured from it.
	 */
	public final TouchPoint downPoint = new TouchPoint();
	public final TouchPoint lastPoint = new TouchPoint();

	public LassoFillTool(final DrawCore canvas) {
		this.editor = canvas;
	}

	@Override
	public final String getDescription() {
		if (editor != null && editor.activity != null) {
			return editor.activity.getString(R.string.instrumentLassoFill);
		}
		return "Lasso Fill";
	}

	@Override
	public final String getName() {
		return "lassofill";
	}

	@Override
	public final boolean isSelectable() {
		return true;
	}

	@Override
	public final boolean isActive() {
		if (editor == null) return false;
		// Also counts as active while the viewport tool handles a navigation gesture for this
		// tool, because the viewport's delegate is compared with this instance.
		return editor.activeInstrument == this ||
				(editor.activeInstrument == editor.viewport && editor.viewport != null && editor.viewport.delegateTool == this);
	}

	@Override
	public final View.OnClickListener getClickListener() {
		return new ClickAction(this, 7);
	}

	@Override
	public final View createView(final int type, final Context context) {
		final RegulatorView sliderNormal = new RegulatorView(context);
		sliderNormal.setApplier(new ActionAdapter(editor));
		sliderNormal.setPixelModeLogoEnabled(new ValueSlider(this));
		sliderNormal.setMinValue(0);
		sliderNormal.setMaxValue(255);
		sliderNormal.setToolResId(R.drawable.ic_opacity);
		sliderNormal.setHint(context.getString(R.string.opacity));
		sliderNormal.setGetter(new ValueSlider(this));
		sliderNormal.setSaver(new ValueSlider(this));
		sliderNormal.setPreviewDrawer(new ValueSlider(this));
		sliderNormal.setRegulationMode(1);

		sliderNormal.setMinimumWidth(Utils.dp(280));
		if (type == 2) {
			sliderNormal.setMinimumHeight(Utils.dp(54));
		} else {
			sliderNormal.setMinimumHeight(Utils.dp(44));
		}

		final LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		if (type == 2) {
			root.setPadding(Utils.dp(8), Utils.dp(23), Utils.dp(8), Utils.dp(23));
		} else {
			root.setPadding(Utils.dp(8), Utils.dp(4), Utils.dp(8), Utils.dp(4));
		}
		root.addView(sliderNormal);
		return root;
	}

	@Override
	public final Tool copy() {
		return null;
	}

	@Override
	public final boolean onKey(final KeyEvent event) {
		return false;
	}

	@Override
	public final boolean onTouchDown(final MotionEvent event) {
		final int action = event.getAction() & MotionEvent.ACTION_MASK;

		// The drift check runs before the press point is updated. On ACTION_DOWN, the new position
		// is therefore compared with the previous press position or its reset value.
		pointerCount = event.getPointerCount();
		lastPoint.setFrom(event);
		final float distance = downPoint.distanceTo(lastPoint);
		if (distance > Utils.dp(10)) {
			longPressThread = null;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			if (Utils.isDrawingInput(event)) {
				downPoint.setFrom(event);
				// A long-press thread is started only when this tool itself is the active
				// instrument, not while the viewport handles touches for it.
				if (editor.activeInstrument == this && AppSettings.isLongPressEnabled()) {
					longPressThread = new Thread(new LoadBitmapTask(this, 13));
					longPressThread.start();
				}
			}
		}
		// UP, CANCEL or a second finger touching down ends all long-press tracking.
		if (
				(action == MotionEvent.ACTION_UP) ||
						(action == MotionEvent.ACTION_CANCEL) ||
						(action == MotionEvent.ACTION_POINTER_DOWN)
		) {
			pointerCount = 0.0f;
			downPoint.reset();
			lastPoint.reset();
			longPressThread = null;
		}

		// With more than one pointer and multi-touch navigation on, the trace is discarded and the
		// whole gesture goes to the viewport. editor.lassoTool becomes the delegate that isActive
		// compares with this instance.
		if (event.getPointerCount() > 1 && ((Boolean) AppSettings.get(AppSettings.multiTouchNavigationKey()))) {
			points.clear();

			editor.setInstrument(editor.viewport);
			editor.viewport.onTouchDown(event);
			editor.viewport.delegateTool = editor.lassoTool;

			return true;
		}

		// Non-drawing input is handed to the viewport the same way, but the traced points are
		// kept.
		if (!Utils.isDrawingInput(event)) {
			editor.setInstrument(editor.viewport);
			editor.viewport.onTouchDown(event);
			editor.viewport.delegateTool = editor.lassoTool;

			return true;
		}

		// Hover is tracked from the untransformed event, so the cursor stays in the screen
		// coordinates drawForeground draws in.
		cursor.onMotionEvent(event);
		final int vAction = event.getAction() & MotionEvent.ACTION_MASK;
		switch (vAction) {
			case MotionEvent.ACTION_HOVER_ENTER:
			case MotionEvent.ACTION_HOVER_MOVE:
			case MotionEvent.ACTION_HOVER_EXIT:
				editor.invalidateView();
				break;
		}

		// transformEvent may return a new event. Every return path below recycles it only when it
		// differs from the original, and the original is never recycled here.
		final MotionEvent ev = editor.viewport.transformEvent(event);
		final int touchAction = ev.getAction() & MotionEvent.ACTION_MASK;
		if (touchAction == MotionEvent.ACTION_DOWN) {
			points.clear();
			points.add(new TouchPoint(ev));
			editor.invalidateView();
		}
		if (touchAction == MotionEvent.ACTION_MOVE && !points.isEmpty()) {
			// Moves are only handled once a DOWN has added the first point.
			final TouchPoint last = points.get(points.size() - 1);
			final TouchPoint pt = new TouchPoint(ev);
			// Points closer than 1dp on screen are dropped; dividing by the scale turns that
			// threshold into image units. For example, if dp(1) is 2 at scale 4, the gap must
			// exceed 0.5 image pixels.
			if (pt.distanceTo(last) > Utils.dp(1) / editor.viewport.scale) {
				points.add(pt);
				editor.invalidateView();
			}
		}
		if ((touchAction == MotionEvent.ACTION_UP) || (touchAction == MotionEvent.ACTION_POINTER_UP)) {
			// At least four points are needed for a fill. A shorter trace is dropped and the view
			// is redrawn.
			if (points.size() > 3) {
				int opacity;
				int color;
				boolean antialias;
				if (editor.viewport != null && editor.viewport.isPixelArtMode()) {
					// getIcon supplies the brush colour with the current mode's opacity put into
					// its alpha.
					opacity = getIcon(true);
					antialias = AppSettings.isPixelAntialias();
				} else {
					opacity = getIcon(false);
					antialias = AppSettings.isAntialias();
				}
				color = opacity;
				final int alpha = (color >>> 24) & 255;
				// A zero alpha zeroes the whole colour and selects SRC mode, so the fill writes
				// transparent pixels and erases the area instead of drawing nothing.
				if (alpha == 0) color = 0;

				final Paint fillPaint = paint;
				fillPaint.setColor(color);
				fillPaint.setAntiAlias(antialias);
				fillPaint.setStyle(Paint.Style.FILL);
				if (alpha == 0) {
					fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				} else {
					fillPaint.setXfermode(null);
				}

				if (points.size() > 1) {
					final Path fillPath = new Path();
					fillPath.moveTo(points.get(0).x, points.get(0).y);
					// Each vertex widens the region by 5. The first point is added twice (moveTo
					// and then lineTo of index 0), which only adds a zero-length segment.
					final DirtyRegion region = new DirtyRegion(0);
					for (int i = 0; i < points.size(); i++) {
						fillPath.lineTo(points.get(i).x, points.get(i).y);
						region.addPoint(points.get(i).x, points.get(i).y, 5.0f);
					}
					fillPath.close();
					region.commit(editor.project.getCurrentPage().getWidth(), editor.project.getCurrentPage().getHeight());
					// If the traced region lies wholly outside the page, nothing is drawn or
					// recorded. The same cleanup as after a fill runs before returning.
					if (!region.intersects(editor.project.getCurrentPage().getWidth(), editor.project.getCurrentPage().getHeight())) {
						Logger.log("Fill skip: outside of image");
						editor.invalidateView();
						fillPaint.setXfermode(null);
						points.clear();

						if (ev != event) ev.recycle();
						return true;
					}
					// The path is drawn while the tile cache records. The snapshot and dirty
					// rectangle are then passed to addHistoryStep with the status text, and
					// clearSnapshots runs after so the next fill starts from an empty recording.
					editor.tileCache.startRecording();
					editor.tileCache.drawPath(fillPath, fillPaint);
					editor.tileCache.stopRecording();
					editor.project.getCurrentPage().addHistoryStep(editor.tileCache.makeSnapshot(), editor.tileCache.dirtyRect, editor.statusText);
					editor.tileCache.clearSnapshots();
					editor.invalidateView();
				}
				// The Xfermode is reset because paint is shared with drawOverlay, which would
				// otherwise draw its preview in SRC mode.
				fillPaint.setXfermode(null);
				points.clear();

				if (ev != event) ev.recycle();
				return true;
			} else {
				points.clear();
				editor.invalidateView();
			}
		}

		if (ev != event) ev.recycle();
		return true;
	}

	@Override
	public final boolean onTouchMove(final MotionEvent event) {
		// Only the hint bubble uses move callbacks. Strokes are handled in onTouchDown, which
		// checks MOVE and UP actions itself.
		if (hintView != null && hintView.onTouch(event)) {
			return true;
		}
		return false;
	}

	@Override
	public final void drawPreview(final Canvas canvas) {
		if (editor.activeInstrument == this) {
			if (hintView == null) {
				// The hint is built once with its text and the key "LASSO_FILL", then reused on
				// every draw.
				hintView = new HintBubble(editor, editor.activity.getString(R.string.hint_lasso_filler), "LASSO_FILL");
			}
			hintView.draw(canvas);
		}
	}

	@Override
	public final void drawOverlay(final Canvas canvas) {
		// At least two points are needed before there is a shape to preview.
		if (points.size() > 1) {
			final int boundAlpha = editor.project.getCurrentPage().getActiveLayer().opacity;
			final boolean isPixelMode = editor.viewport != null && editor.viewport.isPixelArtMode();
			int opacity, color;
			opacity = isPixelMode ? AppSettings.getPixelOpacity() : AppSettings.getOpacity();
			final boolean antialias = isPixelMode ? AppSettings.isPixelAntialias() : AppSettings.isAntialias();
			color = AppSettings.getBrushColor();
			// Layer opacity is treated as a percentage. For example, brush opacity 200 on a layer
			// at 50 gives 200 * 50 / 100 = 100 alpha.
			opacity = (opacity * boundAlpha) / 100;
			color = Utils.withAlpha(color, opacity);
			final Paint bitmapPaint = paint;
			bitmapPaint.setColor(color);
			bitmapPaint.setAntiAlias(antialias);
			bitmapPaint.setStyle(Paint.Style.FILL);
			final Path temp = this.path;
			temp.reset();
			TouchPoint point;
			point = points.get(0);
			temp.moveTo(point.x, point.y);
			for (int i = 1; i < points.size(); i++) {
				point = points.get(i);
				temp.lineTo(point.x, point.y);
			}
			temp.close();
			canvas.save();
			editor.viewport.updateMatrix();
			// The canvas is moved into image coordinates, so the image-space points line up with
			// the page and the clip uses page bounds.
			canvas.concat(editor.viewport.imageMatrix);
			canvas.clipRect(0, 0, editor.project.getCurrentPage().getWidth(), editor.project.getCurrentPage().getHeight());
			// Zero opacity matches the erase case in onTouchDown, where the fill writes
			// transparent pixels.
			if (opacity == 0) {
				// fully transparent fill: show the area with a chequer pattern and an outline
				final RectF eraseBounds = bounds;
				temp.computeBounds(eraseBounds, true);
				canvas.save();
				canvas.clipPath(temp);
				// The tile is 2 by 2 cells of chequerSize, with light cells at top-left and
				// bottom-right. For example, a chequerSize of 16 gives a 32 by 32 bitmap.
				final int chequerSize = Math.max(1, Utils.dp(8));
				if (patternShader == null || patternSize != chequerSize) {
					final Bitmap shaderBitmap = Bitmap.createBitmap(chequerSize * 2, chequerSize * 2, Bitmap.Config.ARGB_8888);
					shaderBitmap.setDensity(Bitmap.DENSITY_NONE);
					final Canvas patternCanvas = new Canvas(shaderBitmap);
					final Paint patternPaint = new Paint();
					patternPaint.setStyle(Paint.Style.FILL);
					patternPaint.setAntiAlias(false);
					patternPaint.setColor(0x77505050);
					patternCanvas.drawRect(0, 0, chequerSize * 2, chequerSize * 2, patternPaint);
					patternPaint.setColor(0x77AAAAAA);
					patternCanvas.drawRect(0, 0, chequerSize, chequerSize, patternPaint);
					patternCanvas.drawRect(chequerSize, chequerSize, chequerSize * 2, chequerSize * 2, patternPaint);
					patternShader = new BitmapShader(shaderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					patternSize = chequerSize;
				}
				if (editor.viewport != null) {
					// The inverse view matrix cancels the canvas transform, so the chequer stays
					// fixed in screen space while the canvas is in image coordinates.
					matrix.set(editor.viewport.inverseMatrix);
				} else {
					matrix.reset();
				}
				patternShader.setLocalMatrix(matrix);
				bitmapPaint.setShader(patternShader);
				bitmapPaint.setStyle(Paint.Style.FILL);
				// Alpha is forced to 255 because the paint colour has zero alpha in this case, and
				// paint alpha scales what the shader draws.
				bitmapPaint.setAlpha(255);
				bitmapPaint.setAntiAlias(false);
				bitmapPaint.setFilterBitmap(false);
				canvas.drawRect(eraseBounds, bitmapPaint);
				bitmapPaint.setShader(null);
				canvas.restore();
				// Dividing by the scale keeps the outline about 2dp on screen, with a minimum of 1
				// image pixel. For example, if dp(2) is 4 at scale 8, 0.5 is raised to 1.
				float strokeWidth = Utils.dp(2);
				if (editor.viewport != null && editor.viewport.scale != 0.0f) {
					strokeWidth = Math.max(1.0f, Utils.dp(2) / editor.viewport.scale);
				}
				bitmapPaint.setStyle(Paint.Style.STROKE);
				bitmapPaint.setStrokeWidth(strokeWidth);
				bitmapPaint.setColor(0xCCFFFFFF);
				bitmapPaint.setAntiAlias(true);
				canvas.drawPath(temp, bitmapPaint);
			} else {
				canvas.drawPath(temp, bitmapPaint);
			}
			canvas.restore();
		}
	}

	@Override
	public final void drawForeground(final Canvas canvas) {
		final HoverTracker pointer = this.cursor;
		final Paint cursorPaint = pointer.paint;
		// Drawn in screen coordinates, and only while a hover was recent.
		if (pointer.isRecentlyHovered()) {
			final float cursorSize = (Utils.dp(20)) / 2.0f;
			cursorPaint.setStyle(Paint.Style.STROKE);
			cursorPaint.setStrokeWidth(3.0f);
			cursorPaint.setColor(0xFF000000);
			// A 3px black cross is drawn first, then a 1px white cross inset by 1 on top, so the
			// cursor stays visible on both light and dark pixels.
			canvas.drawLine(pointer.x - cursorSize, pointer.y, pointer.x + cursorSize, pointer.y, cursorPaint);
			canvas.drawLine(pointer.x, pointer.y - cursorSize, pointer.x, pointer.y + cursorSize, cursorPaint);
			cursorPaint.setStrokeWidth(1.0f);
			cursorPaint.setColor(0xFFFFFFFF);
			canvas.drawLine(pointer.x - cursorSize + 1.0f, pointer.y, pointer.x + cursorSize - 1.0f, pointer.y, cursorPaint);
			canvas.drawLine(pointer.x, pointer.y - cursorSize + 1.0f, pointer.x, pointer.y + cursorSize - 1.0f, cursorPaint);
		}
	}

	@Override
	public final Integer getIcon(final boolean isPixelMode) {
		final int opacity = isPixelMode ? AppSettings.getPixelOpacity() : AppSettings.getOpacity();
		return Utils.withAlpha(AppSettings.getBrushColor(), opacity);
	}

	@Override
	public final void bindView(final View view, final DrawCore canvas) {
		MenuUtils.addMenuToView(this, view);
	}

	@Override
	public final View.OnLongClickListener getLongClickListener() {
		return null;
	}

	@Override
	public final List getItems() {
		return Collections.emptyList();
	}

	@Override
	public final int getOrder() {
		// Returns the drawable resource id of this tool's icon.
		return R.drawable.ic_lasso_fill;
	}

	@Override
	public final void release() {

	}

	@Override
	public final void reset2() {
		points.clear();
	}

	/**
	 * Clears long-press tracking but keeps any traced points; reset2 is what clears those.
	 */
	@Override
	public final void attachTo(final View view) {
		longPressThread = null;
		pointerCount = 0.0f;
		downPoint.reset();
		lastPoint.reset();
	}
}
