/*
 * Implements an arrow drawing tool. A drawing touch-down sets the tip, moves update the free end
 * with axis and 45-degree snapping once it is far enough away, and a lift draws the arrow into the
 * editor's tile cache as one history step. While dragging, drawOverlay renders a live preview
 * through the viewport's image matrix, using the same shared paint and dirty region that
 * drawArrowShape uses for the final stroke. strokeStyle picks a line arrow (0) or a filled arrow
 * (1), and doubleHeaded adds a second head at the free end. Multi-touch or non-drawing input is
 * handed to the viewport, which keeps this tool as its delegate.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

import java.util.Collections;
import java.util.List;

public final class ArrowTool
  implements Tool {

  /**
   * Each head stroke leans this far to either side of the shaft direction, so the two barbs of a
   * line arrow open 70 degrees apart.
   */
  private static final double ANGLE_OFFSET = Math.toRadians(35.0); //35 degrees

  /**
   * 0 draws a line arrow and 1 a filled arrow. Any other value makes drawOverlay and
   * drawArrowShape draw no shape at all.
   */
  public int strokeStyle = 1;
  /**
   * Both drawOverlay and drawArrowShape set its state and then add points to it, so it only holds
   * the area of the most recent preview or committed stroke.
   */
  public final DirtyRegion dirtyRegion;
  public final DrawCore editor;
  /**
   * Arrow tip in image coordinates, set on ACTION_DOWN. While it is reset, drawOverlay draws
   * nothing and ACTION_UP commits nothing.
   */
  public final TouchPoint downPoint = new TouchPoint();
  /**
   * Free end of the arrow, in image coordinates, updated on every move and possibly snapped. It
   * receives the second head when doubleHeaded is set.
   */
  public final TouchPoint movePoint = new TouchPoint();
  /**
   * Stroke width in image pixels. It starts at 0 and is loaded from the mode-specific arrow size
   * setting in reset2.
   */
  public float strokeWidth = 0;
  public final Paint paint;
  public HintBubble hintView = null;
  /**
   * Fed the raw, untransformed events in onTouchDown, so the hover cursor drawn in drawForeground
   * is in view coordinates.
   */
  public final HoverTracker touchTracker = new HoverTracker();
  /**
   * Started on a drawing ACTION_DOWN when long press is enabled. The reference is dropped when the
   * finger strays more than 10 dp from pressPoint, on up, cancel or a second pointer, and in
   * attachTo.
   */
  public Thread longPressThread = null;
  public float pointerCount;
  /**
   * Raw view position of the last drawing ACTION_DOWN, compared with lastPoint to decide whether
   * the long press is dropped.
   */
  public final TouchPoint pressPoint = new TouchPoint();
  public final TouchPoint lastPoint = new TouchPoint();
  public boolean doubleHeaded;
  public final BitmapJob linesButton;
  public final BitmapJob filledButton;
  public final OverlayRenderer toolOptions;
  public final BitmapJob bothSidesButton;
  
  public ArrowTool(DrawCore editor) {
    this.dirtyRegion = new DirtyRegion(0);
    this.paint = new Paint();
    pointerCount = 0;
    this.editor = editor;
    // The options overlay is drawn on the editor's view. The three buttons returned by addButton
    // are kept so drawPreview can mark which style is selected.
    toolOptions = new OverlayRenderer(editor.view);
    toolOptions.owner = editor;
    linesButton = toolOptions.addButton(R.drawable.ic_arrow_lines, editor.activity.getString(R.string.simple_arrow), new DelayedPipetteTask(this,0), true);
    filledButton = toolOptions.addButton(R.drawable.ic_arrow_filled, editor.activity.getString(R.string.filled_arrow), new DelayedPipetteTask(this,2), true);
    bothSidesButton = toolOptions.addButton(R.drawable.ic_arrow_both_sides, editor.activity.getString(R.string.arrow_both_sides), new DelayedPipetteTask(this,3), true);
  }

  @Override
  public final boolean isActive() {
    if (editor == null) {
      return false;
    }
    if (editor.activeInstrument == this) {
      return true;
    }
    return editor.activeInstrument == editor.viewport && editor.viewport != null && editor.viewport.delegateTool == this;
  }

  @Override
  public final void attachTo(View view) {
    toolOptions.reset(view);
    downPoint.reset();
    longPressThread = null;
    pointerCount = 0;
    pressPoint.reset();
    lastPoint.reset();
  }

  @Override
  public final void bindView(View view, DrawCore editor) {
    // The editor argument is not used here; only this tool and the view are passed on.
    MenuUtils.addMenuToView(this, view);
  }

  @Override
  public final void drawForeground(final Canvas canvas) {
    Paint cursorPaint = touchTracker.paint;
    if (touchTracker.isRecentlyHovered()) {
      float toolSize = editor.viewport.isPixelArtMode() ? AppSettings.getArrowSizePixelMode() : AppSettings.getArrowSize();
      toolSize = toolSize * editor.viewport.scale;
      cursorPaint.setColor(Color.BLACK);
      cursorPaint.setStyle(Paint.Style.STROKE);
      cursorPaint.setStrokeWidth(1);
      canvas.drawCircle(touchTracker.x, touchTracker.y, -1 + toolSize / 2f, cursorPaint);
      cursorPaint.setColor(Color.WHITE);
      canvas.drawCircle(touchTracker.x, touchTracker.y, toolSize / 2f, cursorPaint);
    }
  }

  @Override
  public final void drawOverlay(Canvas canvas) {
    if (downPoint.isUnset() || editor == null || editor.project == null) {
      return;
    }
    int alpha = editor.project.getCurrentPage().getActiveLayer().opacity;
    int opacity = (editor.viewport != null && editor.viewport.isPixelArtMode()) ? AppSettings.getPixelOpacity() : AppSettings.getOpacity();
    // The layer opacity acts as a percentage of the opacity setting, with integer division.
    // Example: opacity 200 on a layer at 50 gives alpha 100.
    int color = Utils.withAlpha(AppSettings.getBrushColor(), opacity * alpha / 100);
    canvas.save();
    // Maps image coordinates to the view, so downPoint and movePoint can be drawn directly. The
    // clip keeps the preview inside the page bounds, and restore at the end undoes both.
    canvas.concat(editor.viewport.imageMatrix);
    canvas.clipRect(0, 0, editor.project.getCurrentPage().getWidth(), editor.project.getCurrentPage().getHeight());
    float width = strokeWidth;
    dirtyRegion.state = -9876;
    paint.setColor(color);
    paint.setStrokeWidth(width);
    paint.setStrokeCap(Paint.Cap.ROUND);
    if (editor.viewport != null && editor.viewport.isPixelArtMode()) {
      paint.setAntiAlias(AppSettings.isPixelAntialias());
    } else {
      paint.setAntiAlias(AppSettings.isAntialias());
    }
    // The shaft runs from the free end to the tip, and two barbs fan back from the tip.
    if (strokeStyle == 0) { //simple arrow
      canvas.drawLine(movePoint.x, movePoint.y, downPoint.x, downPoint.y, paint);
      final float halfWidth = width / 2;
      dirtyRegion.addPoint((int) movePoint.x, (int) movePoint.y, halfWidth);
      dirtyRegion.addPoint((int) downPoint.x, (int) downPoint.y, halfWidth);
      // The angle points from movePoint toward downPoint. Subtracting a vector rotated by plus or
      // minus ANGLE_OFFSET therefore walks back from the tip on either side of the shaft.
      final double angle = Math.atan2(downPoint.y - movePoint.y, downPoint.x - movePoint.x);
      final float factor = 0.2f;
      final float length = factor * (float) Math.sqrt((downPoint.y - movePoint.y) * (downPoint.y - movePoint.y) + (downPoint.x - movePoint.x) * (downPoint.x - movePoint.x));
      // Barb length is 20% of the shaft, capped at six stroke widths. Example: width 4 with a 100
      // px shaft gives min(20, 24) = 20; a 300 px shaft gives min(60, 24) = 24.
      float lineLength = Math.min(length, width * 6);
      // With a horizontal arrow (angle 0) and barb length 20, this barb ends about 16.4 px behind
      // the tip and 11.5 px below it. The second barb mirrors it above.
      float x = (float) (downPoint.x - lineLength * Math.cos(angle - ANGLE_OFFSET));
      float y = (float) (downPoint.y - lineLength * Math.sin(angle - ANGLE_OFFSET));
      canvas.drawLine(downPoint.x, downPoint.y, x, y, paint);
      float x2 = (float) (downPoint.x - lineLength * Math.cos(angle + ANGLE_OFFSET));
      float y2 = (float) (downPoint.y - lineLength * Math.sin(angle + ANGLE_OFFSET));
      canvas.drawLine(downPoint.x, downPoint.y, x2, y2, paint);
      dirtyRegion.addPoint((int) x, (int) y, halfWidth);
      dirtyRegion.addPoint((int) x2, (int) y2, halfWidth);
      // The same barb construction, with the direction reversed, so the tail at movePoint gets its
      // own head.
      if (doubleHeaded) {
        final double angle2 = Math.atan2(movePoint.y - downPoint.y, movePoint.x - downPoint.x);
        float lineLength2 = factor * (float) Math.sqrt((movePoint.y - downPoint.y) * (movePoint.y - downPoint.y) + (movePoint.x - downPoint.x) * (movePoint.x - downPoint.x));
        lineLength2 = Math.min(lineLength2, width * 6);
        float tailX1, tailY1, tailX2, tailY2;
        tailX1 = (float) (movePoint.x - lineLength2 * Math.cos(angle2 - ANGLE_OFFSET));
        tailY1 = (float) (movePoint.y - lineLength2 * Math.sin(angle2 - ANGLE_OFFSET));
        canvas.drawLine(movePoint.x, movePoint.y, tailX1, tailY1, paint);
        tailX2 = (float) (movePoint.x - lineLength2 * Math.cos(angle2 + ANGLE_OFFSET));
        tailY2 = (float) (movePoint.y - lineLength2 * Math.sin(angle2 + ANGLE_OFFSET));
        canvas.drawLine(movePoint.x, movePoint.y, tailX2, tailY2, paint);
        dirtyRegion.addPoint((int) tailX1, (int) tailY1, halfWidth);
        dirtyRegion.addPoint((int) tailX2, (int) tailY2, halfWidth);
      }
    }
    // A filled arrow shorter than three stroke widths draws nothing, and then the dirty region is
    // not committed either.
    boolean tooShort = false;
    if (strokeStyle == 1) { // filled arrow
      if (drawFilledArrowShape(canvas, downPoint, movePoint, width, paint)) {
        tooShort = true;
      }
    }
    if (!tooShort) {
      dirtyRegion.commit(canvas.getWidth(), canvas.getHeight());
    }
    canvas.restore();
  }

  @Override
  public final Tool copy() {
    return null;
  }

  @Override
  public final boolean onKey(KeyEvent event) {
    return false;
  }

  @Override
  public final boolean onTouchDown(final MotionEvent event) {
    int code = event.getAction() & MotionEvent.ACTION_MASK;
    pointerCount = event.getPointerCount();
    lastPoint.setFrom(event);
    if (pressPoint.distanceTo(lastPoint) > Utils.dp(10)) {
      longPressThread = null;
    }
    if (code == MotionEvent.ACTION_DOWN && Utils.isDrawingInput(event)) {
      pressPoint.setFrom(event);
      if (editor.activeInstrument == this && AppSettings.isLongPressEnabled()) {
        longPressThread = new Thread(new DelayedPipetteTask(this,1));
        longPressThread.start();
      }
    }
    // A second finger ends the long-press gesture the same way a lift or cancel does.
    if (code == MotionEvent.ACTION_UP || code == MotionEvent.ACTION_CANCEL || code == MotionEvent.ACTION_POINTER_DOWN) {
      pointerCount = 0;
      pressPoint.reset();
      lastPoint.reset();
      longPressThread = null;
    }
    // With more than one pointer the partial arrow is discarded. The event then goes to the
    // viewport, which records editor.arrowTool as its delegate so isActive keeps reporting this
    // tool.
    if (event.getPointerCount() > 1) {
      downPoint.reset();
      editor.setInstrument(editor.viewport);
      editor.viewport.onTouchDown(event);
      editor.viewport.delegateTool = editor.arrowTool;
      return true;
    }

    // The hint bubble exists only after drawPreview has created it. Until then, touches skip this
    // check.
    if (hintView != null && hintView.onTouch(event)) {
      return true;
    }

    // Input that Utils.isDrawingInput rejects goes to the viewport the same way, so it can pan or
    // zoom instead of drawing.
    if (!Utils.isDrawingInput(event)) {
      editor.setInstrument(editor.viewport);
      editor.viewport.onTouchDown(event);
      editor.viewport.delegateTool = editor.arrowTool;
      return true;
    }
    touchTracker.onMotionEvent(event);
    // Converts the event to image coordinates. The copy is recycled after use, but only when it is
    // a different object from the original event.
    MotionEvent myEvent = editor.viewport.transformEvent(event);
    try {
      final int action = myEvent.getAction() & MotionEvent.ACTION_MASK;
      if (action == MotionEvent.ACTION_DOWN) {
        // Warns when the brush color with the opacity setting applied has zero alpha, since the
        // arrow would then be invisible.
        int color = editor.viewport != null && editor.viewport.isPixelArtMode() ? getIcon(true).intValue() : getIcon(false).intValue();
        if (Color.alpha(color) == 0) {
          Logger.showMessage(R.string.transparent_color_warning, editor.activity);
        }
        // Tip and free end start at the same point, so the arrow begins with zero length.
        downPoint.x = myEvent.getX();
        downPoint.y = myEvent.getY();
        movePoint.x = myEvent.getX();
        movePoint.y = myEvent.getY();
      } else if (action == MotionEvent.ACTION_MOVE) {
        movePoint.x = myEvent.getX();
        movePoint.y = myEvent.getY();
        // Snapping starts only once the free end is more than dp(100) from the tip, and both
        // distances are divided by the scale to get image units. Example: if dp(100) is 300 at
        // scale 2, the threshold is 150 image pixels and the tolerance is dp(5) / 2.
        if (downPoint.distanceTo(movePoint) > Utils.dp(100) / editor.viewport.scale) {
          float tolerance = Utils.dp(5) / editor.viewport.scale;
          // Within tolerance of vertical or horizontal, the free end is pulled onto the axis
          // through downPoint.
          if (Math.abs(movePoint.x - downPoint.x) < tolerance) {
            movePoint.x = downPoint.x;
          }
          if (Math.abs(movePoint.y - downPoint.y) < tolerance) {
            movePoint.y = downPoint.y;
          }

          // Runs after the axis snaps, so a snapped axis fails the test here. When |dx| and |dy|
          // differ by less than tolerance, x is forced to exactly 45 degrees. Example: dx=103,
          // dy=-100, tolerance=5 sets movePoint.x to downPoint.x + 100.
          if (Math.abs(movePoint.x - downPoint.x) > tolerance && Math.abs(movePoint.y - downPoint.y) > tolerance) {
            if (Math.abs(Math.abs(movePoint.x - downPoint.x) - Math.abs(movePoint.y - downPoint.y)) < tolerance) {
              movePoint.x = downPoint.x + Math.signum(movePoint.x - downPoint.x) * Math.abs((movePoint.y - downPoint.y));
            }
          }
        }
      } else if (action == MotionEvent.ACTION_UP) {
        // An up after a hand-off, or without a prior down, finds downPoint unset and commits
        // nothing.
        if (!downPoint.isUnset()) {
          int color = editor.viewport != null && editor.viewport.isPixelArtMode() ? getIcon(true).intValue() : getIcon(false).intValue();
          // The arrow is drawn between startRecording and stopRecording, and the history step is
          // built from the snapshot and dirtyRect recorded in between. After that the snapshots
          // are cleared, and resetting downPoint ends the preview.
          editor.tileCache.startRecording();
          drawArrowShape(editor.tileCache, downPoint, movePoint, color, strokeWidth);
          editor.project.onEditFinished(true);
          editor.tileCache.stopRecording();
          editor.project.getCurrentPage().addHistoryStep(editor.tileCache.makeSnapshot(), editor.tileCache.dirtyRect, editor.statusText);
          editor.tileCache.clearSnapshots();
          downPoint.reset();
        }
      }

      // Redraws after every handled action, so the preview follows the finger.
      editor.invalidateView();
      if (myEvent != event) {
        myEvent.recycle();
      }

    } catch (Exception e) {
      Logger.error(e);
    } catch (OutOfMemoryError e) {
      Logger.error(e);
    }
    return true;
  }

  @Override
  public final boolean onTouchMove(final MotionEvent event) {
    if (editor.activeInstrument == this) {
      if (toolOptions.handleTouch(event)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final void drawPreview(final Canvas canvas) {
    if (editor.activeInstrument == this) {
      linesButton.cancelled = strokeStyle == 0;
      filledButton.cancelled = strokeStyle == 1;
      bothSidesButton.cancelled = doubleHeaded;
      toolOptions.setViewSize(editor.view.getWidth(), editor.view.getHeight());
      toolOptions.layoutPanel();
      toolOptions.clearBlockedRects();
      toolOptions.add(editor.getSelectionRects());
      toolOptions.add(Collections.EMPTY_LIST);
      toolOptions.draw(canvas);
      if (hintView == null) {
        // Created lazily on the first preview. onTouchDown can only route touches to it after this
        // has run.
        hintView = new HintBubble(editor, editor.activity.getString(R.string.hint_arrow), "ARROW");
      }
      hintView.draw(canvas);
    }
  }

  @Override
  public final View createView(int orientation, Context context) {
    RegulatorView sizeSlider = new RegulatorView(context);
    RegulatorView opacitySlider = new RegulatorView(context);
    BrushSizeHandler sizePreviewDrawer = new BrushSizeHandler(this, 2);
    sizeSlider.setMinValue(1);
    sizeSlider.setMaxValue(Utils.dp(50));
    sizeSlider.setToolResId(R.drawable.menu_brush);
    sizeSlider.setHint(context.getString(R.string.size));
    sizeSlider.setGetter(new BrushSizeHandler(this, 3));
    sizeSlider.setSaver(new SliderListener(this, opacitySlider, 1));
    sizeSlider.setPreviewDrawer(sizePreviewDrawer);
    sizeSlider.setApplier(new ActionAdapter(editor));
    sizeSlider.setPixelModeLogoEnabled(new BrushSizeHandler(this, 4));
    sizeSlider.setMinimumWidth(Utils.dp(280));
    sizeSlider.setMinimumHeight(Utils.dp(44));
    opacitySlider.setApplier(new ActionAdapter(editor));
    opacitySlider.setPixelModeLogoEnabled(new BrushSizeHandler(this, 5));
    opacitySlider.setMinValue(0);
    opacitySlider.setMaxValue(255);
    opacitySlider.setToolResId(R.drawable.ic_opacity);
    opacitySlider.setHint(context.getString(R.string.opacity));
    opacitySlider.setGetter(new BrushSizeHandler(this, 0));
    opacitySlider.setSaver(new SliderListener(this, sizeSlider, 0));
    opacitySlider.setPreviewDrawer(new BrushSizeHandler(this, 1));
    opacitySlider.setRegulationMode(1);
    opacitySlider.setMinimumWidth(Utils.dp(280));
    opacitySlider.setMinimumHeight(Utils.dp(44));
    LinearLayout layout = new LinearLayout(context);
    // sliders are stacked vertically only for orientation 2
    layout.setOrientation(orientation != 2 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    layout.addView(sizeSlider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
    layout.setPadding(Utils.dp(8), Utils.dp(4), Utils.dp(8), Utils.dp(4));
    layout.addView(new View(context), new LinearLayout.LayoutParams(Utils.dp(15), Utils.dp(4)));
    layout.addView(opacitySlider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
    layout.setMinimumWidth(Utils.dp(310));
    return layout;
  }

  @Override
  public final int getOrder() {
    return R.drawable.ic_arrow_lines;
  }

  @Override
  public final String getName() {
    return "arrow";
  }

  @Override
  public final String getDescription() {
    try {
      return editor.activity.getString(R.string.arrow);
    } catch (Exception e) {
      Logger.error(e);
    }
    return "Arrow";
  }

  @Override
  public final boolean isSelectable() {
    return true;
  }

  @Override
  public final Integer getIcon(final boolean pixelArt) {
    int opacity = pixelArt ? AppSettings.getPixelOpacity() : AppSettings.getOpacity();
    return Utils.withAlpha(AppSettings.getBrushColor(), opacity);
  }

  @Override
  public final void release() {
  }

  @Override
  public final void reset2() {
    if (editor.viewport != null && editor.viewport.isPixelArtMode()) {
      strokeWidth = AppSettings.getArrowSizePixelMode();
    } else {
      strokeWidth = AppSettings.getArrowSize();
    }
    downPoint.reset();
    toolOptions.layoutPanel();
  }

  @Override
  public final List getItems() {
    return Collections.EMPTY_LIST;
  }

  @Override
  public final View.OnClickListener getClickListener() {
    return new ClickAction(this,1);
  }

  @Override
  public final View.OnLongClickListener getLongClickListener() {
    return null;
  }


  /**
   * Draws the final arrow into a CanvasDrawer, using the same geometry as the preview but computed
   * inline for the filled style. The dirty region is committed against the size of the drawer's
   * tiledBitmap, except for a filled arrow that is too short, which returns early and commits
   * nothing.
   */
  public final void drawArrowShape(CanvasDrawer drawer, TouchPoint pointStart, TouchPoint pointEnd, int color, float strokeWidth) {
    dirtyRegion.state = -9876;
    // The tip is added before the style branch, so it is in the region for every style.
    dirtyRegion.addPoint((int) pointStart.x, (int) pointStart.y, strokeWidth / 2);
    paint.setColor(color);
    paint.setStrokeWidth(strokeWidth);
    if (editor.viewport != null && editor.viewport.isPixelArtMode()) {
      paint.setAntiAlias(AppSettings.isPixelAntialias());
    } else {
      paint.setAntiAlias(AppSettings.isAntialias());
    }

    if (strokeStyle == 0) { // simple arrow
      // Round caps on the line arrow; the filled style switches to square caps.
      paint.setStrokeCap(Paint.Cap.ROUND);
      drawer.drawLine(pointEnd.x, pointEnd.y, pointStart.x, pointStart.y, paint);
      final float halfWidth = strokeWidth / 2;
      dirtyRegion.addPoint((int) pointEnd.x, (int) pointEnd.y, halfWidth);
      dirtyRegion.addPoint((int) pointStart.x, (int) pointStart.y, halfWidth);
      final double angle = Math.atan2(pointStart.y - pointEnd.y, pointStart.x - pointEnd.x);
      final float factor = 0.2f;
      final float length = factor * (float) Math.sqrt((pointStart.y - pointEnd.y) * (pointStart.y - pointEnd.y) + (pointStart.x - pointEnd.x) * (pointStart.x - pointEnd.x));
      float lineLength = Math.min(length, strokeWidth * 6);
      float x = (float) (pointStart.x - lineLength * Math.cos(angle - ANGLE_OFFSET));
      float y = (float) (pointStart.y - lineLength * Math.sin(angle - ANGLE_OFFSET));
      drawer.drawLine(pointStart.x, pointStart.y, x, y, paint);
      float x2 = (float) (pointStart.x - lineLength * Math.cos(angle + ANGLE_OFFSET));
      float y2 = (float) (pointStart.y - lineLength * Math.sin(angle + ANGLE_OFFSET));
      drawer.drawLine(pointStart.x, pointStart.y, x2, y2, paint);
      dirtyRegion.addPoint((int) x, (int) y, halfWidth);
      dirtyRegion.addPoint((int) x2, (int) y2, halfWidth);
      if (doubleHeaded) {
        final double angle2 = Math.atan2(pointEnd.y - pointStart.y, pointEnd.x - pointStart.x);
        float lineLength2 = factor * (float) Math.sqrt((pointEnd.y - pointStart.y) * (pointEnd.y - pointStart.y) + (pointEnd.x - pointStart.x) * (pointEnd.x - pointStart.x));
        lineLength2 = Math.min(lineLength2, strokeWidth * 6);
        float tailX1, tailY1, tailX2, tailY2;
        tailX1 = (float) (pointEnd.x - lineLength2 * Math.cos(angle2 - ANGLE_OFFSET));
        tailY1 = (float) (pointEnd.y - lineLength2 * Math.sin(angle2 - ANGLE_OFFSET));
        drawer.drawLine(pointEnd.x, pointEnd.y, tailX1, tailY1, paint);
        tailX2 = (float) (pointEnd.x - lineLength2 * Math.cos(angle2 + ANGLE_OFFSET));
        tailY2 = (float) (pointEnd.y - lineLength2 * Math.sin(angle2 + ANGLE_OFFSET));
        drawer.drawLine(pointEnd.x, pointEnd.y, tailX2, tailY2, paint);
        dirtyRegion.addPoint((int) tailX1, (int) tailY1, halfWidth);
        dirtyRegion.addPoint((int) tailX2, (int) tailY2, halfWidth);
      }
    }

    if (strokeStyle == 1) { // filled arrow
      paint.setStrokeCap(Paint.Cap.SQUARE);
      // Calculate the arrow direction
      float dx = pointStart.x - pointEnd.x;
      float dy = pointStart.y - pointEnd.y;
      float length = (float) Math.sqrt(dx * dx + dy * dy);
      // The head is as long as it is wide, at three stroke widths, and the shaft meets it
      // bodyWidth ahead of its base. Example: width 4, pointing right with the tip at (100,0),
      // gives base corners (88,6) and (88,-6) and a join point at (89.8,0).
      float arrowWidth = 3 * strokeWidth;
      if (length < arrowWidth) return; // don't draw anything if arrow too small
      double angle = Math.atan2(dy, dx);
      // Calculate arrow size and ratios
      float headLength = arrowWidth;
      float bodyWidth = 0.15f * arrowWidth;
      // Calculate the base of the head
      float headStartX = (float) (pointStart.x - Math.cos(angle) * headLength);
      float headStartY = (float) (pointStart.y - Math.sin(angle) * headLength);
      // Calculate perpendicular direction for width
      float perpX = (float) -Math.sin(angle);
      float perpY = (float) Math.cos(angle);
      // P1, P2 - head corners
      float x1 = headStartX + (arrowWidth / 2) * perpX;
      float y1 = headStartY + (arrowWidth / 2) * perpY;
      float x2 = headStartX - (arrowWidth / 2) * perpX;
      float y2 = headStartY - (arrowWidth / 2) * perpY;
      // P3 - where the body joins the head
      float x3 = (float) (headStartX + bodyWidth * Math.cos(angle));
      float y3 = (float) (headStartY + bodyWidth * Math.sin(angle));
      //mirror...
      dx = pointEnd.x - pointStart.x;
      dy = pointEnd.y - pointStart.y;
      angle = Math.atan2(dy, dx);
      headStartX = (float) (pointEnd.x - Math.cos(angle) * headLength);
      headStartY = (float) (pointEnd.y - Math.sin(angle) * headLength);
      perpX = (float) -Math.sin(angle);
      perpY = (float) Math.cos(angle);
      // P1'
      float x4 = headStartX + (arrowWidth / 2) * perpX;
      float y4 = headStartY + (arrowWidth / 2) * perpY;
      // P2'
      float x5 = headStartX - (arrowWidth / 2) * perpX;
      float y5 = headStartY - (arrowWidth / 2) * perpY;
      // P3'
      float x6 = (float) (headStartX + bodyWidth * Math.cos(angle));
      float y6 = (float) (headStartY + bodyWidth * Math.sin(angle));
      // With two heads the shaft runs between the two join points; otherwise it runs from the free
      // end to the tip head's join point.
      if (doubleHeaded) {
        drawer.drawLine(x6, y6, x3, y3, paint);
      } else {
        drawer.drawLine(pointEnd.x, pointEnd.y, x3, y3, paint);
      }
      // The fill uses a copy of the paint, so the shared paint keeps its stroke style for later
      // line draws.
      Paint fillPaint = new Paint(paint);
      fillPaint.setStyle(Paint.Style.FILL);
      Path path = new Path();
      // The shape goes tip, corner, join point, corner, so the join point sitting inside the base
      // cuts a notch of bodyWidth into the head.
      path.moveTo(pointStart.x, pointStart.y);  // tip
      path.lineTo(x1, y1);                      // P1
      path.lineTo(x3, y3);                      // P3
      path.lineTo(x2, y2);                      // P2
      path.close();
      drawer.drawPath(path, fillPaint);
      if (doubleHeaded) {
        Path path2 = new Path();
        path2.moveTo(pointEnd.x, pointEnd.y);  // tip
        path2.lineTo(x4, y4);                  // P1'
        path2.lineTo(x6, y6);                  // P3'
        path2.lineTo(x5, y5);                  // P2'
        path2.close();
        drawer.drawPath(path2, fillPaint);
      }
      // Only the tip and the free end are added, each with a full stroke width as its radius.
      dirtyRegion.addPoint((int) pointStart.x, (int) pointStart.y, strokeWidth);
      dirtyRegion.addPoint((int) pointEnd.x, (int) pointEnd.y, strokeWidth);
    }
    TiledBitmap tiledBitmap = drawer.tiledBitmap;
    dirtyRegion.commit(tiledBitmap.width, tiledBitmap.height);
  }

  // returns true when the arrow is too short to be drawn
  public final boolean drawFilledArrowShape(Canvas canvas, TouchPoint downPoint, TouchPoint movePoint, float strokeWidth, Paint paint) {
    boolean tooShort = false;
    // filled arrow shape
    paint.setStrokeCap(Paint.Cap.SQUARE);
    // Calculate the arrow direction
    float dx = downPoint.x - movePoint.x;
    float dy = downPoint.y - movePoint.y;
    float length = (float) Math.sqrt(dx * dx + dy * dy);
    double angle = Math.atan2(dy, dx);

    float arrowWidth = 3 * strokeWidth;
    if (length >= arrowWidth) {
      // Calculate arrow size and ratios
      float headLength = arrowWidth;
      float bodyWidth = 0.15f * arrowWidth;
      // First part (P0, P1, P3)
      float headStartX = (float) (downPoint.x - headLength * Math.cos(angle));
      float headStartY = (float) (downPoint.y - headLength * Math.sin(angle));
      float perpX = (float) -Math.sin(angle);
      float perpY = (float) Math.cos(angle);
      // P0 - head corner
      float x0 = headStartX + (arrowWidth / 2) * perpX;
      float y0 = headStartY + (arrowWidth / 2) * perpY;
      // P1 - other head corner
      float x1 = headStartX - (arrowWidth / 2) * perpX;
      float y1 = headStartY - (arrowWidth / 2) * perpY;
      // P3 - where the body joins the head
      float x3 = (float) (headStartX + bodyWidth * Math.cos(angle));
      float y3 = (float) (headStartY + bodyWidth * Math.sin(angle));
      // mirror (P0', P1', P3'). angle mirrored by 180 degrees
      double mirrorAngle = Math.atan2(-dy, -dx);
      float mirrorHeadStartX = (float) (movePoint.x - headLength * Math.cos(mirrorAngle));
      float mirrorHeadStartY = (float) (movePoint.y - headLength * Math.sin(mirrorAngle));
      // P0'
      float mirrorPerpX = (float) -Math.sin(mirrorAngle);
      float mirrorPerpY = (float) Math.cos(mirrorAngle);
      float x0m = mirrorHeadStartX + (arrowWidth / 2) * mirrorPerpX;
      float y0m = mirrorHeadStartY + (arrowWidth / 2) * mirrorPerpY;
      // P1'
      float x1m = mirrorHeadStartX - (arrowWidth / 2) * mirrorPerpX;
      float y1m = mirrorHeadStartY - (arrowWidth / 2) * mirrorPerpY;
      // P3'
      float x3m = (float) (mirrorHeadStartX + bodyWidth * Math.cos(mirrorAngle));
      float y3m = (float) (mirrorHeadStartY + bodyWidth * Math.sin(mirrorAngle));
      if (doubleHeaded) {
        canvas.drawLine(x3m, y3m, x3, y3, paint);
      } else {
        canvas.drawLine(movePoint.x, movePoint.y, x3, y3, paint);
      }
      Paint fillPaint = new Paint(paint);
      fillPaint.setStyle(Paint.Style.FILL);
      Path path = new Path();
      path.moveTo(downPoint.x, downPoint.y);  // tip
      path.lineTo(x0, y0);                    // P0
      path.lineTo(x3, y3);                    // P3
      path.lineTo(x1, y1);                    // P1
      path.close();
      canvas.drawPath(path, fillPaint);
      if (doubleHeaded) {
        Path path2 = new Path();
        path2.moveTo(movePoint.x, movePoint.y);  // tip
        path2.lineTo(x0m, y0m);                  // P0'
        path2.lineTo(x3m, y3m);                  // P3'
        path2.lineTo(x1m, y1m);                  // P1'
        path2.close();
        canvas.drawPath(path2, fillPaint);
      }
    } else {
      tooShort = true;
    }
    return tooShort;
  }

}
