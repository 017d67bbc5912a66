/*
 * Fill tool that turns a single drawing gesture into either a polygon fill or a flood fill. Touch
 * points, mapped into image coordinates by the viewport, collect in points while the pointer
 * moves, and drawOverlay previews them as a closed shape. On release, more than five points are
 * filled as that polygon straight into the tile cache and recorded as a history step. A shorter
 * gesture counts as a tap and starts a flood-fill thread at the tapped pixel behind a progress
 * dialog with a stop button. Multi-touch navigation and non-drawing input go to the viewport with
 * this tool as its delegate. While fillThread is set, drawing gestures add nothing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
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
import java.util.concurrent.atomic.AtomicBoolean;

public final class FillTool implements Tool {

    /**
     * Hint bubble created lazily by drawPreview the first time this tool is active; once it
     * exists, onTouchMove hands events to it.
     */
    public HintBubble hintOverlay = null;
    /**
     * Records hover positions from drawing input so that drawForeground can place its crosshair.
     */
    public final HoverTracker touchTracker = new HoverTracker();
    /** Thread that executes filling. */
    public Thread fillThread = null;
    /**
     * Dialog shown while a flood fill runs, with a stop button.
     */
    public JobDialog progressDialog = null;
    public final Paint fillPaint = new Paint();
    /**
     * TouchPoint objects in image coordinates for the current gesture; cleared on each down, after
     * each release, and on switching to navigation.
     */
    public final ArrayList points = new ArrayList();
    public final RectF bounds = new RectF();
    public final Path fillPath = new Path();
    /**
     * Checkerboard shader for the transparent-fill preview, cached together with the square size
     * patternSize it was built for.
     */
    public BitmapShader patternShader = null;
    public final Matrix shaderMatrix = new Matrix();
    public int patternSize = 0;
    public final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Thread started for a long press on DOWN. It is set back to null when the pointer strays more
     * than 10 dp from the down point, or on up, cancel or a second pointer.
     */
    public Thread touchThread = null;
    public float pointerCount = 0.0f;
    /**
     * downPoint is where the current press began and movePoint is the latest position; the two are
     * compared to detect straying.
     */
    public final TouchPoint downPoint = new TouchPoint();
    public final TouchPoint movePoint = new TouchPoint();
    public final DrawCore editor;

    public FillTool(DrawCore drawCore) {
        this.editor = drawCore;
    }

    @Override
    public final int getOrder() {
        return R.drawable.menu_fill;
    }

    @Override
    public final void attachTo(View view) {
        // Starts each attachment with no long-press thread and both press points reset.
        touchThread = null;
        pointerCount = 0.0f;
        downPoint.reset();
        movePoint.reset();
    }

    @Override
    public final boolean onKey(final KeyEvent event) {
        return false;
    }

    @Override
    public final boolean onTouchMove(final MotionEvent event) {
        if (hintOverlay != null) {
            return hintOverlay.onTouch(event);
        }
        return false;
    }

    @Override
    public final String getName() {
        return "fill";
    }

    @Override
    public final void reset2() {
        points.clear();
    }

    @Override
    public final boolean onTouchDown(final MotionEvent motionEvent) {
        // Masking with 255 drops the pointer index bits, so 0 is ACTION_DOWN, 1 UP, 2 MOVE, 3
        // CANCEL, 5 POINTER_DOWN and 6 POINTER_UP.
        final int actionMasked = (motionEvent.getAction() & 255);
        pointerCount = motionEvent.getPointerCount();
        movePoint.setFrom(motionEvent);
        // Drift from the press point is measured on every event, so a press that wanders more than
        // 10 dp no longer keeps its long-press thread.
        if (downPoint.distanceTo(movePoint) > Utils.dp(10)) {
            touchThread = null;
        }
        if (actionMasked == 0 && Utils.isDrawingInput(motionEvent)) {
            downPoint.setFrom(motionEvent);
            // The long-press task starts only when this tool itself, not a navigating viewport, is
            // the active instrument and the setting allows it.
            if (editor.activeInstrument == this && AppSettings.isLongPressEnabled()) {
                touchThread = new Thread(new PipetteOrFillTask(this, 0));
                touchThread.start();
            }
        }
        if (actionMasked == 1 || actionMasked == 3 || actionMasked == 5) {
            pointerCount = 0.0f;
            downPoint.reset();
            movePoint.reset();
            touchThread = null;
        }
        // With multi-touch navigation enabled, a second finger abandons the outline. points is
        // cleared so no partial polygon is filled, the viewport becomes the instrument and gets
        // this same event, and it records editor.fillTool as its delegate, which keeps isActive
        // true.
        if (motionEvent.getPointerCount() > 1 && (Boolean) AppSettings.get(AppSettings.multiTouchNavigationKey())) {
            points.clear();
            editor.setInstrument(editor.viewport);
            editor.viewport.onTouchDown(motionEvent);
            editor.viewport.delegateTool = editor.fillTool;
            return true;
        }
        // Input that does not count as drawing goes to the viewport the same way.
        if (!Utils.isDrawingInput(motionEvent)) {
            editor.setInstrument(editor.viewport);
            editor.viewport.onTouchDown(motionEvent);
            editor.viewport.delegateTool = editor.fillTool;
            return true;
        }
        touchTracker.onMotionEvent(motionEvent);
        // Hover enter, move and exit (9, 7, 10) only trigger a redraw, so the crosshair follows
        // the stylus.
        switch (motionEvent.getAction() & 255) {
            case 9:
            case 7:
            case 10:
                editor.invalidateView();
                break;
        }
        // The transformed event may be a new object. It is recycled at the end and on the early
        // return below, but never when it is the original event.
        final MotionEvent transformEvent = editor.viewport.transformEvent(motionEvent);
        // While a flood fill is running, the event is still routed above but adds no points and
        // starts nothing.
        if (fillThread == null) {
            switch (transformEvent.getAction() & 255) {
                case 0:
                    points.clear();
                    points.add(new TouchPoint(transformEvent));
                    editor.invalidateView();
                    break;
                case 2:
                    // Moves are only handled once a DOWN has added the first point.
                    if (points.isEmpty()) break;
                    final TouchPoint touchPoint = (TouchPoint) points.get(points.size() - 1);
                    final TouchPoint touchPoint2;
                    // A move is kept only if it lies more than 1 dp on screen from the last point.
                    // Dividing by the zoom gives that distance in image units: dp(1) = 3 px at
                    // scale 2 needs more than 1.5 image pixels.
                    if ((touchPoint2 = new TouchPoint(transformEvent)).distanceTo(touchPoint) > Utils.dp(1) / editor.viewport.scale) {
                        points.add(touchPoint2);
                        editor.invalidateView();
                        break;
                    }
                    break;
            }
            switch (transformEvent.getAction() & 255) {
                case 1:
                // POINTER_UP ends the gesture too, so lifting one of several fingers completes the
                // fill.
                case 6:
                    // More than five points means a dragged outline, filled as a polygon; five or
                    // fewer counts as a tap and goes to the flood fill below.
                    if (points.size() > 5) {
                        final boolean pixelArt = editor.viewport != null && editor.viewport.isPixelArtMode();
                        final Integer color = getIcon(pixelArt);
                        int fillColor = 0;
                        final boolean antiAlias;
                        if (pixelArt) {
                            antiAlias = AppSettings.isPixelAntialias();
                        } else {
                            antiAlias = AppSettings.isAntialias();
                        }
                        // A colour with zero alpha is drawn as colour 0 with the SRC transfer
                        // mode, which writes the source over the destination. The polygon
                        // therefore clears the pixels it covers instead of blending nothing onto
                        // them.
                        if (Color.alpha(color) != 0) {
                            fillColor = color;
                        }
                        final Paint fillPaint = this.fillPaint;
                        fillPaint.setColor(fillColor);
                        fillPaint.setAntiAlias(antiAlias);
                        fillPaint.setStyle(Paint.Style.FILL);
                        if (Color.alpha(color) == 0) {
                            fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                        } else {
                            fillPaint.setXfermode(null);
                        }
                        if (points.size() > 1) {
                            final Path path = new Path();
                            path.moveTo(((TouchPoint) points.get(0)).x, ((TouchPoint) points.get(0)).y);
                            // Each vertex widens the dirty region by 5 units. If the result misses
                            // the page entirely, nothing is drawn and no history step is added.
                            final DirtyRegion dirtyRegion = new DirtyRegion(0);
                            for (int i = 0; i < points.size(); ++i) {
                                path.lineTo(((TouchPoint) points.get(i)).x, ((TouchPoint) points.get(i)).y);
                                dirtyRegion.addPoint(((TouchPoint) points.get(i)).x, ((TouchPoint) points.get(i)).y, 5.0f);
                            }
                            path.close();
                            dirtyRegion.commit(editor.project.getCurrentPage().getWidth(), editor.project.getCurrentPage().getHeight());
                            if (!dirtyRegion.intersects(editor.project.getCurrentPage().getWidth(), editor.project.getCurrentPage().getHeight())) {
                                Logger.log("Fill skip: outside of image");
                                editor.invalidateView();
                                fillPaint.setXfermode(null);
                                points.clear();
                                if (transformEvent != motionEvent) {
                                    transformEvent.recycle();
                                }
                                return true;
                            }
                            // Drawing between startRecording and stopRecording lets makeSnapshot
                            // capture this change. The snapshot is stored with the dirty rect as
                            // one history step on the current page before clearSnapshots is
                            // called.
                            editor.tileCache.startRecording();
                            editor.tileCache.drawPath(path, fillPaint);
                            editor.tileCache.stopRecording();
                            editor.project.getCurrentPage().addHistoryStep(editor.tileCache.makeSnapshot(), editor.tileCache.dirtyRect, editor.statusText);
                            editor.tileCache.clearSnapshots();
                            editor.invalidateView();
                        }
                        // The paint is shared with drawOverlay, so the SRC mode must not outlive
                        // this fill.
                        fillPaint.setXfermode(null);
                        points.clear();
                        break;
                    }
                    points.clear();
                    editor.invalidateView();
                    final TiledBitmap bitmap = editor.project.getCurrentPage().getActiveLayer().getTiles();
                    // A flood fill starts only when the tap lies strictly inside the active
                    // layer's bounds; the first pointer's coordinates are truncated to whole
                    // pixels.
                    if (transformEvent.getX() < bitmap.width && transformEvent.getY() < bitmap.height && transformEvent.getX() > 0.0f && transformEvent.getY() > 0.0f) {
                        final int x = (int) transformEvent.getX(0);
                        final int y = (int) transformEvent.getY(0);
                        final int pixelAt = bitmap.getPixelAt(x, y);
                        final Integer colorToFill = getIcon(editor.viewport != null && editor.viewport.isPixelArtMode());
                        Logger.log("OldColor:    " + Integer.toHexString(pixelAt));
                        Logger.log("colorToFill: " + Integer.toHexString(colorToFill));
                        // Tapping a pixel that already has the fill colour does nothing. Otherwise
                        // the dialog's stop button is wired through DialogActionListener2 mode 2,
                        // and while fillThread is non-null, later gestures add nothing.
                        if (colorToFill != pixelAt) {
                            final DialogActionListener2 dialogActionListener2 = new DialogActionListener2(this, 2);
                            (progressDialog = new JobDialog(editor.activity, editor.activity.getString(R.string.stop), dialogActionListener2, editor.activity.getString(R.string.Filling_))).show();
                            (fillThread = new Thread(new SpeedpaintTask(this, x, y, colorToFill, 0))).start();
                            break;
                        }
                        break;
                    }
                    break;
            }
        }
        if (transformEvent != motionEvent) {
            transformEvent.recycle();
        }
        return true;
    }

    @Override
    public final View createView(final int mode, final Context context) {
        // The first regulator edits a threshold from 1 to 256 through SliderHandler modes 3 and 4,
        // with MagicWandOverlay as its preview.
        final RegulatorView regulatorView = new RegulatorView(context);
        regulatorView.setMinValue(1);
        regulatorView.setMaxValue(256);
        regulatorView.setToolResId(R.drawable.menu_fill);
        regulatorView.setHint(context.getString(R.string.threshold));
        regulatorView.setGetter(new SliderHandler(3));
        regulatorView.setSaver(new SliderHandler(4));
        regulatorView.setPreviewDrawer(new MagicWandOverlay(this));
        regulatorView.setApplier(new ActionAdapter(editor));
        regulatorView.setMinimumWidth(Utils.dp(280));
        regulatorView.setMinimumHeight(Utils.dp(44));
        // The second regulator edits opacity from 0 to 255; its saver is also given the threshold
        // regulator.
        final RegulatorView view = new RegulatorView(context);
        view.setApplier(new ActionAdapter(editor));
        view.setPixelModeLogoEnabled(new PreviewRenderer(this));
        view.setMinValue(0);
        view.setMaxValue(255);
        view.setToolResId(R.drawable.ic_opacity);
        view.setHint(context.getString(R.string.opacity));
        view.setGetter(new PreviewRenderer(this));
        view.setSaver(new ValueChangeListener(this, regulatorView, 0));
        view.setPreviewDrawer(new PreviewRenderer(this));
        view.setRegulationMode(1);
        view.setMinimumWidth(Utils.dp(280));
        view.setMinimumHeight(Utils.dp(44));
        final LinearLayout layout = new LinearLayout(context);
        // Mode 2 stacks the two regulators vertically, and any other mode places them side by
        // side. Both take equal weight and match the parent's width, separated by a 15 dp spacer.
        layout.setOrientation((mode == 2) ? 1 : 0);
        layout.addView(regulatorView, new LinearLayout.LayoutParams(-1, -2, 1.0f));
        layout.setPadding(Utils.dp(8), Utils.dp(4), Utils.dp(8), Utils.dp(4));
        layout.addView(new View(context), new LinearLayout.LayoutParams(Utils.dp(15), Utils.dp(4)));
        layout.addView(view, new LinearLayout.LayoutParams(-1, -2, 1.0f));
        layout.setMinimumWidth(Utils.dp(310));
        return layout;
    }

    @Override
    public final View.OnClickListener getClickListener() {
        return new ClickAction(this, 5);
    }

    @Override
    public final View.OnLongClickListener getLongClickListener() {
        return null;
    }

    @Override
    public final boolean isSelectable() {
        return true;
    }

    @Override
    public final void release() {
    }

    @Override
    public final void drawOverlay(final Canvas canvas) {
        // A closed shape needs at least two points, so a single tap draws no preview.
        if (points.size() <= 1) {
            return;
        }
        final int opacityFill = editor.project.getCurrentPage().getActiveLayer().opacity;
        final boolean pixelArt = editor.viewport != null && editor.viewport.isPixelArtMode();
        int alphaWithPercent;
        if (pixelArt) {
            alphaWithPercent = AppSettings.getPixelOpacity();
        } else {
            alphaWithPercent = AppSettings.getOpacity();
        }
        // The opacity setting is scaled by the layer opacity as a percentage: a setting of 200
        // with a layer opacity of 50 gives alpha 100.
        final int alpha = alphaWithPercent * opacityFill / 100;
        final int color = Utils.withAlpha(AppSettings.getBrushColor(), alpha);
        final Paint fillPaint = this.fillPaint;
        fillPaint.setColor(color);
        if (pixelArt) {
            fillPaint.setAntiAlias(AppSettings.isPixelAntialias());
        } else {
            fillPaint.setAntiAlias(AppSettings.isAntialias());
        }
        fillPaint.setStyle(Paint.Style.FILL);
        final Path path = this.fillPath;
        path.reset();
        final TouchPoint touchPoint = (TouchPoint) points.get(0);
        path.moveTo(touchPoint.x, touchPoint.y);
        for (int i = 1; i < points.size(); ++i) {
            final TouchPoint touchPoint2 = (TouchPoint) points.get(i);
            path.lineTo(touchPoint2.x, touchPoint2.y);
        }
        path.close();
        // Points are in image coordinates, so the canvas takes the viewport's image matrix,
        // refreshed first, and is clipped to the page so that the preview never extends beyond it.
        canvas.save();
        editor.viewport.updateMatrix();
        canvas.concat(editor.viewport.imageMatrix);
        canvas.clipRect(0, 0, editor.project.getCurrentPage().getWidth(), editor.project.getCurrentPage().getHeight());
        if (alpha == 0) {
            // A fully transparent fill is previewed as a checkerboard with an outline.
            final RectF bounds = this.bounds;
            path.computeBounds(bounds, true);
            canvas.save();
            canvas.clipPath(path);
            final int max = Math.max(1, Utils.dp(8));
            // The checker bitmap is two squares of dp(8), at least 1, per side, with the second
            // colour in the top-left and bottom-right squares. It is rebuilt only when that size
            // changes.
            if (patternShader == null || patternSize != max) {
                final Bitmap bitmap = Bitmap.createBitmap(max * 2, max * 2, Bitmap.Config.ARGB_8888);
                bitmap.setDensity(0);
                final Canvas canvas2 = new Canvas(bitmap);
                final Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(false);
                paint.setColor(2001752144);
                canvas2.drawRect(0.0f, 0.0f, (float) (max * 2), (float) (max * 2), paint);
                paint.setColor(2007673514);
                canvas2.drawRect(0.0f, 0.0f, (float) max, (float) max, paint);
                canvas2.drawRect((float) max, (float) max, (float) (max * 2), (float) (max * 2), paint);
                patternShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                patternSize = max;
            }
            // Without a viewport, the checker is drawn with an identity local matrix.
            if (editor.viewport != null) {
                shaderMatrix.set(editor.viewport.inverseMatrix);
            } else {
                shaderMatrix.reset();
            }
            patternShader.setLocalMatrix(shaderMatrix);
            fillPaint.setShader(patternShader);
            fillPaint.setStyle(Paint.Style.FILL);
            // The checker is drawn opaque, without antialiasing or bitmap filtering; the shader is
            // then removed so that the outline and later fills use plain colour.
            fillPaint.setAlpha(255);
            fillPaint.setAntiAlias(false);
            fillPaint.setFilterBitmap(false);
            canvas.drawRect(bounds, fillPaint);
            fillPaint.setShader(null);
            canvas.restore();
            // The outline width is dp(2) divided by the viewport scale, never below 1: dp(2) = 6
            // at scale 3 gives 2, while at scale 10 the 0.6 is raised to 1.
            float strokeWidth = Utils.dp(2);
            if (editor.viewport != null && editor.viewport.scale != 0.0f) {
                strokeWidth = Math.max(1.0f, Utils.dp(2) / editor.viewport.scale);
            }
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(strokeWidth);
            fillPaint.setColor(-855638017);
            fillPaint.setAntiAlias(true);
            canvas.drawPath(path, fillPaint);
        } else {
            canvas.drawPath(path, fillPaint);
        }
        canvas.restore();
    }

    @Override
    public final void drawPreview(final Canvas canvas) {
        if (editor.activeInstrument == this) {
            // The hint bubble is created on the first preview while this tool is active and then
            // reused.
            if (hintOverlay == null) {
                hintOverlay = new HintBubble(editor, editor.activity.getString(R.string.hint_filler), "FILL");
            }
            hintOverlay.draw(canvas);
        }
    }

    @Override
    public final void drawForeground(Canvas canvas) {
        HoverTracker tracker = this.touchTracker;
        Paint paint = tracker.paint;
        // A recent hover draws a 20 dp crosshair: a 3 px stroke, then a 1 px stroke in a second
        // colour over it, shortened by 1 px at each end.
        if (tracker.isRecentlyHovered()) {
            float half = (float) Utils.dp(20) / 2.0F;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.0F);
            paint.setColor(-16777216);
            float x1 = tracker.x;
            float y1 = tracker.y;
            canvas.drawLine(x1 - half, y1, x1 + half, y1, paint);
            float x2 = tracker.x;
            float y2 = tracker.y;
            canvas.drawLine(x2, y2 - half, x2, y2 + half, paint);
            paint.setStrokeWidth(1.0F);
            paint.setColor(-1);
            float x3 = tracker.x;
            float y3 = tracker.y;
            canvas.drawLine((x3 - half) + 1.0F, y3, (x3 + half) - 1.0F, y3, paint);
            float x4 = tracker.x;
            float y4 = tracker.y;
            canvas.drawLine(x4, (y4 - half) + 1.0F, x4, (y4 + half) - 1.0F, paint);
        }
    }

    @Override
    public final String getDescription() {
        // Falls back to a fixed label when there is no editor or activity to load the string from.
        if (this.editor == null) {
            return "Filler";
        }
        if (this.editor.activity == null) {
            return "Filler";
        }
        return this.editor.activity.getString(R.string.instrumentFilling);
    }

    @Override
    public final List getItems() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public final Integer getIcon(boolean pixelArtMode) {
        // The fill colour is the brush colour with the pixel-art or normal opacity setting as its
        // alpha. onTouchDown compares it with the tapped pixel and uses it for both kinds of fill.
        return Utils.withAlpha(AppSettings.getBrushColor(), pixelArtMode ? AppSettings.getPixelOpacity() : AppSettings.getOpacity());
    }

    @Override
    public final boolean isActive() {
        if (this.editor == null) {
            return false;
        }
        Tool drawTool = this.editor.activeInstrument;
        if (drawTool == this) {
            return true;
        }
        // Also counts as active while the viewport is the instrument and delegates back to this
        // tool, as set up for navigation in onTouchDown.
        return drawTool == this.editor.viewport
                && this.editor.viewport != null
                && this.editor.viewport.delegateTool == this;
    }

    @Override
    public final Tool copy() {
        return null;
    }

    @Override
    public final void bindView(final View view, final DrawCore drawCore) {
        MenuUtils.addMenuToView(this, view);
    }
}
