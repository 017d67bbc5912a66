package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each TransformHandle, DelayedActionTask and ClickAction created here receives this tool and an
 * int code, and reads or changes its public fields.
 */
public final class FigureTool implements Tool {
    /**
     * Dash pattern of 5dp drawn and 5dp skipped, laid in white over a solid black stroke so
     * outlines show against both light and dark pixels.
     */
    public final DashPathEffect dashEffect = new DashPathEffect(new float[]{Utils.dp(5), Utils.dp(5)}, 0);
    public final DrawCore editor;
    public final TouchPoint pressStart = new TouchPoint();
    public final TouchPoint lastPoint = new TouchPoint();
    /**
     * 1 while the figure's box is being dragged out, 2 once it exists and can be moved, rotated,
     * scaled or committed; resetState returns it to 1.
     */
    public int mode = 1;
    public HintBubble hint = null;
    /**
     * Figure rotation in radians; value is what gets drawn and may still be settling toward its
     * target, and drawOverlay advances it each frame.
     */
    public final SpringAnimation rotation = new SpringAnimation(6500f, 50f,
            (float) Math.toRadians(0.02f), (float) Math.toRadians(0.1f));
    /**
     * Figure center in image coordinates; (0,0) doubles as "nothing to draw", since resetState
     * sets it and drawOverlay returns early for it.
     */
    public final TouchPoint center = new TouchPoint(0, 0);
    /**
     * Signed box size in image units: a drag up or left gives negative values, which
     * updateMatrices keeps so the path mirrors, while every size test uses the absolute value.
     */
    public float width = 0f, height = 0f;
    /**
     * Rectangle corner radius in image units, taken as a whole number from cornerSlider in
     * drawPreview.
     */
    public float cornerRadius = 0f;
    /**
     * 0 triangle, 1 oval, 2 rectangle, 4 cube curve, as built in updateMatrices; any other value
     * leaves shapePath empty.
     */
    public int shapeType = 1;
    public final android.graphics.Path shapePath = new android.graphics.Path();
    public final android.graphics.Path fillPath = new android.graphics.Path();
    /**
     * Full width-by-height box, unlike shapePath, which is inset by the stroke; drawForeground
     * outlines this box.
     */
    public final android.graphics.Path outlinePath = new android.graphics.Path();
    public final android.graphics.Path tmpPath = new android.graphics.Path();
    public final RectF tmpBounds = new RectF();
    public final RectF hitRect = new RectF();
    public final android.graphics.Path clipPath = new android.graphics.Path();
    public final RectF tmpRect = new RectF();
    public final RectF pathBounds = new RectF();
    public final Matrix shapeMatrix = new Matrix();
    public final Matrix inverseMatrix = new Matrix();
    public final RectF labelRect = new RectF();
    public final Matrix labelMatrix = new Matrix();
    public final RectF labelBounds = new RectF();
    public final Rect textBounds = new Rect();
    /**
     * pathDirty must be raised by changes to size, stroke, corners or shape type, matrixDirty by
     * changes to center or rotation; only updateMatrices clears them.
     */
    public boolean pathDirty = true, matrixDirty = true;
    /**
     * Screen-space anchors of up to two tracked pointers, captured at each pointer down or up; an
     * id of -1 or an unset start makes move events ignore that pointer.
     */
    public final TouchPoint pointer1Start = new TouchPoint();
    public int pointerId1 = -1;
    public final TouchPoint pointer2Start = new TouchPoint();
    public int pointerId2 = -1;
    public final TouchPoint moveOrigin = new TouchPoint();
    /**
     * Figure size and rotation at the moment the current finger set was anchored; moves compute
     * from these bases instead of accumulating per event.
     */
    public float baseWidth = 0f, baseHeight = 0f, baseRotation = 0f;
    /**
     * Image-space midpoint of the two fingers at anchoring, used as the pivot for pinch rotation
     * and scaling.
     */
    public final TouchPoint rotateStart = new TouchPoint();
    /**
     * Image-space vector from the second finger to the first, at anchoring here and in the latest
     * move in scaleEnd; their length ratio gives the scale and their angle difference the
     * rotation.
     */
    public final TouchPoint scaleStart = new TouchPoint();
    public final TouchPoint scaleEnd = new TouchPoint();
    public final TouchPoint moveDelta = new TouchPoint();
    /**
     * Scratch pair for Matrix.mapPoints shared by several methods, so its contents hold only right
     * after the call that filled it.
     */
    public final float[] mapBuffer = new float[2];
    /**
     * Unsnapped rotation that follows the fingers while rotation may be pulled toward a 45° step;
     * keeping the two apart lets a finger leave a snap zone.
     */
    public float currentAngle = 0f;

    public final TransformHandle handleStart = new TransformHandle(this, 2);
    public final TransformHandle handleEnd   = new TransformHandle(this, 1);
    public final TransformHandle handleMid   = new TransformHandle(this, 4);
    public final TransformHandle handleExtra = new TransformHandle(this, 3);
    public final RectF boundsCache = new RectF();
    /**
     * True from an ACTION_DOWN outside the figure until ACTION_UP or ACTION_CANCEL; meanwhile
     * every event goes to the viewport.
     */
    public boolean draggingOutside = false;
    /**
     * Half-width of the zone around each multiple of 45° inside which the rotation target snaps to
     * that multiple.
     */
    public static final float SNAP_ANGLE = (float) Math.toRadians(3);
    public final OverlayRenderer toolbar;
    public final OverlayRenderer actionBar;
    public final BitmapJob ovalButton;
    public final BitmapJob triangleButton;
    public final BitmapJob rectButton;
    public final BitmapJob squircleButton;
    public final RangeValue opacitySlider;
    public final RangeValue lineSlider;
    public final RangeValue cornerSlider;
    public HintBubble rotateHint = null;
    public Thread longPressThread = null;
    public final HoverTracker overlay;
    /**
     * Holds the pointer count of the last stage 1 event and drops to 0 on up, cancel or a second
     * pointer down.
     */
    public float pressDuration = 0;
    /**
     * Screen points where the stage 1 press started and where it is now; once they are more than
     * 10dp apart, longPressThread is cleared.
     */
    public final TouchPoint downPoint = new TouchPoint();
    public final TouchPoint currentPoint = new TouchPoint();
    public final Paint paint;
    @Override
    public View.OnLongClickListener getLongClickListener() {
        return null;
    }
    @Override
    public int getOrder() {
        return R.drawable.ic_figures;
    }
    @Override
    public View.OnClickListener getClickListener() {
        return new ClickAction(this, 4);
    }

    /**
     * Falls back to a fixed English label when no editor or activity is there to resolve the
     * string resource.
     */
    @Override
    public String getDescription() {
        if (editor != null && editor.activity != null)
            return editor.activity
                    .getString(R.string.instrumentFigure);
        else
            return "Figure";
    }

    /**
     * Builds a shape panel with four buttons and an action panel with three buttons and three
     * sliders; the line and corner sliders start at 0 to 50dp, and drawPreview later converts
     * those limits to image units each frame.
     */
    public FigureTool(DrawCore editor) {
        this.editor = editor;
        toolbar = new OverlayRenderer(editor.view);
        toolbar.owner = editor;

        ovalButton      = toolbar.addButton(R.drawable.ic_ellipse,     editor.activity.getString(R.string.oval),      new DelayedActionTask(this, 0), true);
        triangleButton  = toolbar.addButton(R.drawable.ic_triangle,    editor.activity.getString(R.string.triangle),  new DelayedActionTask(this, 4), true);
        rectButton      = toolbar.addButton(R.drawable.ic_rectangle, editor.activity.getString(R.string.rectangle),new DelayedActionTask(this, 5), true);
        squircleButton  = toolbar.addButton(R.drawable.ic_squircle,   editor.activity.getString(R.string.squircle),  new DelayedActionTask(this, 6), true);

        actionBar = new OverlayRenderer(editor.view);
        actionBar.owner = editor;

        actionBar.addButton(R.drawable.ic_delete_red,editor.activity.getString(R.string.cancel),new DelayedActionTask(this, 7), true);
        actionBar.addButton(R.drawable.ic_copy, editor.activity.getString(R.string.insert_copy),  new DelayedActionTask(this, 8), true);
        actionBar.addButton(R.drawable.ic_check2_green,   editor.activity.getString(R.string.apply),  new DelayedActionTask(this, 9), true);

        // Opacity starts from the pixel-art or the normal setting, depending on the viewport mode,
        // over the 0 to 255 alpha range.
        opacitySlider = actionBar.addSlider(R.drawable.ic_opacity,editor.viewport != null && editor.viewport.isPixelArtMode() ? AppSettings.getPixelOpacity() : AppSettings.getOpacity(),0f, 255f,new DelayedActionTask(this, 10),new DelayedActionTask(this, 10), true);
        lineSlider = actionBar.addSlider(R.drawable.menu_line,AppSettings.getFigureLineWidth(),0f,Utils.dp(50), new DelayedActionTask(this, 2), new DelayedActionTask(this, 2), true);
        cornerSlider   = actionBar.addSlider(R.drawable.ic_corner,cornerRadius,0f,Utils.dp(50), new DelayedActionTask(this, 3), new DelayedActionTask(this, 3), true);
        this.overlay = new HoverTracker();
        this.paint = new Paint();
        // setShape writes flags on the buttons and on cornerSlider, so it must run after they are
        // created.
        setShape(1);
    }
    /**
     * Returns the brush color with the alpha of the pixel-art or normal opacity setting;
     * commitShape and drawOverlay use it as the paint color.
     */
    @Override
    public Integer getIcon(boolean usePixelArt) {
        int alpha = usePixelArt ? AppSettings.getPixelOpacity() : AppSettings.getOpacity();
        return Utils.withAlpha(AppSettings.getBrushColor(), alpha);
    }
    /**
     * Caps the configured line width so the stroke fits inside the figure: for |width| 100,
     * |height| 40 and dp(2) giving 4, the cap is 40 − 4 − 1 = 35, so a setting of 50 yields 35. A
     * zero or negative setting returns 0, which callers treat as a filled figure.
     */
    public float getStrokeWidth() {
        float lineWidth = AppSettings.getFigureLineWidth();
        if (lineWidth <= 0)
            return 0;
        float maxStroke = Math.min(Math.abs(width), Math.abs(height)) - Utils.dp(2)-1;
        if (maxStroke < 0)
            maxStroke = 0;
        return Math.min(lineWidth, maxStroke);
    }

    /**
     * Nudges center so that an edge of the rotated figure's axis-aligned box lands exactly on a
     * page edge when it is close. A box rotated by θ has half extents hw·|cos θ|+hh·|sin θ| and
     * hh·|cos θ|+hw·|sin θ|; at 90° with hw 50 and hh 20 they become 20 and 50. Each axis snaps
     * independently.
     */
    public void snapCenter() {
        float halfW = Math.abs(width) / 2f;
        float halfH = Math.abs(height) / 2f;
        float rotatedHalfW = halfW * Math.abs((float) Math.cos(rotation.value)) + halfH * Math.abs((float) Math.sin(rotation.value));
        float rotatedHalfH = halfH * Math.abs((float) Math.cos(rotation.value)) + halfW * Math.abs((float) Math.sin(rotation.value));
        float left   = center.x - rotatedHalfW;
        float right  = center.x + rotatedHalfW;
        float top    = center.y - rotatedHalfH;
        float bottom = center.y + rotatedHalfH;
        float offsetX = 0f;   // how much we should move
        float offsetY = 0f;
        float imageWidth  = editor.project.getCurrentPage().getWidth();
        float imageHeight = editor.project.getCurrentPage().getHeight();
        // Dividing 5dp by the view scale keeps the snap zone the same size on screen at any zoom.
        float snapDistance = Utils.dp(5) / editor.viewport.scale;
        float bestX = 0f;
        float bestY = 0f;
        float dx;
        dx = -left;
        if (Math.abs(dx) <= snapDistance) {
            bestX = dx;
        }
        // The far edge replaces the near-edge candidate when no near snap was found or when it
        // needs a shorter move.
        dx = imageWidth - right;
        if (Math.abs(dx) <= snapDistance) {
            if (bestX == 0f || Math.abs(dx) < Math.abs(bestX))
                bestX = dx;
        }
        offsetX = bestX;
        float dy;
        dy = -top;
        if (Math.abs(dy) <= snapDistance) {
            bestY = dy;
        }
        dy = imageHeight - bottom;
        if (Math.abs(dy) <= snapDistance) {
            if (bestY == 0f || Math.abs(dy) < Math.abs(bestY))
                bestY = dy;
        }
        offsetY = bestY;
        center.x += offsetX;
        center.y += offsetY;
        matrixDirty = true;
    }

    /**
     * Returns to stage 1 with an empty figure at (0,0), so drawOverlay draws nothing until a new
     * drag starts, and reloads the opacity slider from the setting for the current mode.
     */
    public void resetState() {
        actionBar.resetTouch();
        toolbar.resetTouch();
        mode = 1;
        currentAngle = 0f;
        // snapTo ends any running spring, so no leftover rotation animates into the next figure.
        rotation.snapTo(0f);
        boolean usePixelArt = editor.viewport != null && editor.viewport.isPixelArtMode();
        opacitySlider.currentValue = usePixelArt ? AppSettings.getPixelOpacity() : AppSettings.getOpacity();
        center.x = 0f;
        center.y = 0f;
        width = 0f;
        height = 0f;
        pathDirty = true;
        matrixDirty = true;
        editor.invalidateView();
    }

    /**
     * Renders the figure into the tile cache and then records a history step from the snapshot and
     * dirty rect captured between startRecording and stopRecording. The paint setup mirrors
     * drawOverlay, except that the color keeps the full opacity setting without the layer factor.
     */
    public void commitShape() {
        boolean usePixelArt = editor.viewport != null && editor.viewport.isPixelArtMode();
        int argb = usePixelArt ? getIcon(true) : getIcon(false);
        editor.tileCache.startRecording();
        float strokeWidth = getStrokeWidth();
        if (strokeWidth <= 0) {
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
        }
        paint.setColor(argb);
        // drawOverlay makes the same join and cap choice, so the preview matches the committed
        // stroke.
        if (shapeType == 0) {
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        } else {
            paint.setStrokeJoin(Paint.Join.MITER);
            paint.setStrokeCap(Paint.Cap.SQUARE);
        }
        if (editor.viewport != null && editor.viewport.isPixelArtMode())
            paint.setAntiAlias(AppSettings.isPixelAntialias());
        else
            paint.setAntiAlias(AppSettings.isAntialias());
        // The path and matrix must be current before the path is copied into image space, or a
        // pending size or rotation change would be missed.
        updateMatrices();
        fillPath.set(shapePath);
        fillPath.transform(shapeMatrix);
        editor.tileCache.drawPath(fillPath, paint);
        editor.project.onEditFinished(true);
        editor.tileCache.stopRecording();
        editor.project.getCurrentPage().addHistoryStep(editor.tileCache.makeSnapshot(), editor.tileCache.dirtyRect, editor.statusText);
        editor.tileCache.clearSnapshots();
        // Shifts the kept figure 10dp down and right on screen, so a further commit from the same
        // state lands offset instead of exactly on top.
        center.x += (Utils.dp(10) / editor.viewport.scale);
        center.y += (Utils.dp(10) / editor.viewport.scale);
        matrixDirty = true;
        editor.invalidateView();
    }

    /**
     * Rebuilds only what is flagged. Paths are built around the origin with the stroke kept inside
     * the width-by-height box, and the matrix rotates about the origin before moving to center.
     */
    public void updateMatrices() {
        if (pathDirty || matrixDirty) {
            if (pathDirty) {
                shapePath.rewind();
                outlinePath.rewind();
                float hw = width / 2f, hh = height / 2f;
                tmpRect.set(-hw, -hh, hw, hh);

                // sort swaps the edges when a size is negative, so the rect always has left ≤
                // right and top ≤ bottom.
                tmpRect.sort();
                outlinePath.addRect(tmpRect, android.graphics.Path.Direction.CW);

                float strokeWidth = getStrokeWidth();
                float margin = Utils.dp(1);
                // The inset is half the stroke plus 1dp: for width 100, stroke 10 and dp(1) giving
                // 2, the inset is 7 and the inner width 86. Math.signum restores the sign, so
                // mirrored drags mirror the path.
                float inset = Math.max(0, strokeWidth) / 2f + margin;
                float innerW = Math.max(0, Math.abs(width) - inset * 2f) * Math.signum(width);
                float innerH = Math.max(0, Math.abs(height) - inset * 2f) * Math.signum(height);
                float ihw = innerW / 2f, ihh = innerH / 2f;

                // The apex sits at −ihh, so a negative height puts it at the bottom.
                if (shapeType == 0) {
                    shapePath.moveTo(0f, -ihh);
                    shapePath.lineTo(ihw, ihh);
                    shapePath.lineTo(-ihw, ihh);
                    shapePath.close();
                }
                if (shapeType == 2) {
                    tmpRect.set(-ihw, -ihh, ihw, ihh);
                    tmpRect.sort();
                    if (cornerRadius == 0)
                        shapePath.addRect(tmpRect, android.graphics.Path.Direction.CW);
                    else
                        shapePath.addRoundRect(tmpRect, cornerRadius, cornerRadius, android.graphics.Path.Direction.CW);
                }
                // Traces |x|³+|y|³=r³, with r the whole-number half of the smaller inner side,
                // placing one vertex per unit of x: first the lower half from left to right, then
                // the upper half back. For r 2 the lower points are (−2,0), (−1,≈1.91), (0,2),
                // (1,≈1.91) and (2,0). This curve ignores the size signs and is always square.
                if (shapeType == 4) {
                    int rvX = (int) (Math.min(Math.abs(innerW), Math.abs(innerH)) / 2f);
                    double exponent = (double) rvX * rvX * rvX;
                    shapePath.moveTo(-rvX, 0);
                    for (int i = -rvX; i <= rvX; i++) {
                        shapePath.lineTo(i, +(float) Math.cbrt(exponent - Math.abs((double) i * i * i)));
                    }
                    for (int i = rvX; i >= -rvX; i--) {
                        shapePath.lineTo(i, -(float) Math.cbrt(exponent - Math.abs((double) i * i * i)));
                    }
                    shapePath.close();
                }
                if (shapeType == 1) {
                    tmpRect.set(-ihw, -ihh, ihw, ihh);
                    tmpRect.sort();
                    shapePath.addOval(tmpRect, android.graphics.Path.Direction.CW);
                }
                pathDirty = false;
            }
            if (matrixDirty) {
                shapeMatrix.reset();
                // setRotate takes degrees, while rotation holds radians.
                shapeMatrix.setRotate((float) Math.toDegrees(rotation.value));
                shapeMatrix.postTranslate(center.x, center.y);
                // If inversion fails, identity is used, so hit tests still get a defined matrix.
                if (!shapeMatrix.invert(inverseMatrix)) {
                    inverseMatrix.reset();
                }
                matrixDirty = false;
            }
        }
    }

    /**
     * Builds the size text and places it at the top-left corner of the hit box on screen, rotated
     * with the figure plus the view. labelRect is in that rotated label space, and labelBounds is
     * its screen box grown by 1dp, which getItems reports. It also sets the paint's text size and
     * typeface, which drawForeground relies on when it draws the text.
     */
    public String getSizeLabel() {
        updateMatrices();
        editor.viewport.updateMatrix();
        RectF hitBox = getHitRect();
        mapBuffer[0] = hitBox.left;
        mapBuffer[1] = hitBox.top;
        shapeMatrix.mapPoints(mapBuffer);
        editor.viewport.imageMatrix.mapPoints(mapBuffer);
        float rotationDeg = (float) Math.toDegrees(rotation.value + editor.viewport.rotationAnimator.value);
        labelMatrix.setRotate(rotationDeg);
        labelMatrix.postTranslate(mapBuffer[0], mapBuffer[1]);
        // Normalizes the angle to 0 to 359: −30° gives −30 % 360 = −30, plus 360 = 330. After
        // rounding, 359.6 gives 360, which % 360 turns to 0, so no angle is shown.
        float rawDeg = (float) Math.toDegrees(rotation.value) % 360;
        if (rawDeg < 0) rawDeg += 360;
        // Sizes are shown rounded and unsigned in image units, for example "120x80" or "120x80
        // 330°"; Locale.US fixes the number format whatever the device locale.
        String formatted = String.format(Locale.US, "%.0fx%.0f", Math.abs(width), Math.abs(height));
        int degInt = Math.round(rawDeg) % 360;
        if (degInt != 0) {
            formatted += " " + degInt + "°";
        }
        float paddingX = Utils.dp(5);
        float offsetY = -Utils.dp(10);
        float textSize = Utils.sp(MainMenuDialog.labelTextSize);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT);
        paint.getTextBounds(formatted, 0, formatted.length(), textBounds);
        // The rect spans the text above its baseline, is shifted to the same text origin that
        // drawForeground uses, and is then padded by 7dp on each side.
        float baseline = -textBounds.height() - 1;
        labelRect.set(0, baseline, textBounds.width(), 0);
        labelRect.offset(paddingX, offsetY);
        labelRect.inset(-Utils.dp(7), -Utils.dp(7));
        labelRect.top += paint.getTextSize() * 0.2f;
        labelRect.right += Utils.dp(1);
        labelMatrix.mapRect(labelBounds, labelRect);
        labelBounds.inset(-Utils.dp(1), -Utils.dp(1));
        return formatted;
    }

    /**
     * The figure's local box, widened to at least 200dp on screen per side, so small figures still
     * offer a large touch and label area. It returns the shared hitRect, which the next call
     * overwrites.
     */
    public RectF getHitRect() {
        float minSize = Utils.dp(200) / editor.viewport.scale;
        float drawWidth = Math.max(Math.abs(width), minSize);
        float drawHeight = Math.max(Math.abs(height), minSize);
        float halfW = drawWidth / 2f, halfH = drawHeight / 2f;
        hitRect.set(-halfW, -halfH, halfW, halfH);
        return hitRect;
    }

    /**
     * Screen-space axis-aligned bounds of the rotated hit box, rounded outward to whole pixels;
     * the action panel is placed under it and getItems reports it. It returns the shared
     * boundsCache.
     */
    public RectF getBoundingRect() {
        updateMatrices();
        editor.viewport.updateMatrix();
        RectF hit = getHitRect();
        clipPath.rewind();
        clipPath.addRect(hit, android.graphics.Path.Direction.CW);
        clipPath.transform(shapeMatrix);
        clipPath.transform(editor.viewport.imageMatrix);
        clipPath.computeBounds(boundsCache, true);
        boundsCache.set(
                (float) Math.floor(boundsCache.left),
                (float) Math.floor(boundsCache.top),
                (float) Math.ceil(boundsCache.right),
                (float) Math.ceil(boundsCache.bottom));
        return boundsCache;
    }

    /**
     * Also true while the viewport has taken over input and names this tool as its delegate.
     */
    @Override
    public boolean isActive() {
        if (editor == null)
            return false;
        Tool previous = editor.activeInstrument;
        if (previous == this) return true;
        return previous == editor.viewport && editor.viewport != null && editor.viewport.delegateTool == this;
    }

    /**
     * Stage 1 draws the shape panel and the creating hint. Stage 2 draws both panels, with the
     * action panel centered 5dp below the figure's screen bounds, plus the moving hint. Each
     * frame, both panels are given the selection rects and this tool's own rects from getItems,
     * and a crosshair marks a recent hover position.
     */
    @Override
    public void drawPreview(android.graphics.Canvas canvas) {
        if (mode == 1) {
            if (actionBar != null) {
                // Slider limits are 50dp converted to image units, so their reach on screen stays
                // the same across zoom levels; the chosen width is stored in the settings as a
                // whole number.
                lineSlider.maxValue = Utils.dp(50) / editor.viewport.scale;
                if (AppSettings.getFigureLineWidth() != (int) lineSlider.getClampedValue())
                    AppSettings.setFigureLineWidth((int) lineSlider.getClampedValue());
            }
            if (toolbar != null) {
                toolbar.layoutPanel();
                if (actionBar != null)
                    actionBar.layoutPanel();
                toolbar.setViewSize(editor.view.getWidth(), editor.view.getHeight());
                toolbar.clearBlockedRects();
                List<RectF> selectionRects = editor.getSelectionRects();
                toolbar.add(selectionRects);
                toolbar.add(getItems());
                toolbar.draw(canvas);
            }
            if (hint == null)
                hint = new HintBubble(editor,
                        editor.activity.getString(R.string.hint_figures_creating),"FIGURE_CREATING");
            hint.draw(canvas);
        }
        if (mode == 2) {
            if (toolbar != null) {
                toolbar.layoutPanel();
                toolbar.setViewSize(editor.view.getWidth(), editor.view.getHeight());
                toolbar.clearBlockedRects();
                List<RectF> selectionRects = editor.getSelectionRects();
                toolbar.add(selectionRects);
                toolbar.add(getItems());
                toolbar.draw(canvas);
            }
            if (actionBar != null) {
                cornerSlider.maxValue = Utils.dp(50) / editor.viewport.scale;
                var cornerNew  = (int) cornerSlider.getClampedValue();
                // A new corner radius or line width changes the inset path, so pathDirty is
                // raised.
                if (cornerRadius != cornerNew){
                    cornerRadius = cornerNew;
                    pathDirty = true;
                }
                lineSlider.maxValue = Utils.dp(50) / editor.viewport.scale;
                if (AppSettings.getFigureLineWidth() != (int) lineSlider.getClampedValue()) {
                    AppSettings.setFigureLineWidth((int) lineSlider.getClampedValue());
                    pathDirty = true;
                }
                float panelWidth = actionBar.contentWidth();
                RectF bounds = getBoundingRect();
                float panelX = bounds.centerX() - panelWidth / 2f;
                float panelY = bounds.bottom + Utils.dp(5);
                actionBar.setPanelPos(panelX, panelY);
                actionBar.setViewSize(editor.view.getWidth(), editor.view.getHeight());
                actionBar.clearBlockedRects();
                List<RectF> selectionRects = editor.getSelectionRects();
                actionBar.add(selectionRects);
                actionBar.add(getItems());
                actionBar.draw(canvas);
            }
            if (rotateHint == null)
                rotateHint = new HintBubble(editor,
                        editor.activity.getString(R.string.hint_figures_moving),"FIGURE_MOVING");
            rotateHint.draw(canvas);
        }
        // A 20dp cross drawn 3px black and then 1px white on top, so it shows on any background.
        if (overlay.isRecentlyHovered()) {
            float x = overlay.x;
            float y = overlay.y;
            float size = Utils.dp(20);
            float half = size / 2f;
            float inner = 1;
            overlay.paint.setStyle(Paint.Style.STROKE);
            overlay.paint.setStrokeWidth(3f);
            overlay.paint.setColor(Color.BLACK);
            canvas.drawLine(x - half, y, x + half, y, overlay.paint);
            canvas.drawLine(x, y - half, x, y + half, overlay.paint);
            overlay.paint.setStrokeWidth(1f);
            overlay.paint.setColor(Color.WHITE);
            canvas.drawLine(x - half+inner, y, x + half-inner, y, overlay.paint);
            canvas.drawLine(x, y - half+inner, x, y + half-inner, overlay.paint);
        }
    }

    /**
     * Starts with no tracked pointers, no held handles and no pending long press, and freezes the
     * rotation spring at its present value.
     */
    @Override
    public void attachTo(View view) {
        toolbar.reset(view);
        actionBar.reset(view);
        currentAngle = rotation.value;
        rotation.snapTo(currentAngle);
        pointerId1 = -1;
        pointerId2 = -1;
        longPressThread = null;
        draggingOutside = false;
        handleStart.pointerId = -1;
        handleEnd.pointerId = -1;
        handleMid.pointerId = -1;
        handleExtra.pointerId = -1;
        pressDuration = 0f;
        downPoint.reset();
        currentPoint.reset();
    }

    /**
     * Clears panel touch state and freezes the rotation spring where it stands.
     */
    @Override
    public void release() {
        actionBar.resetTouch();
        toolbar.resetTouch();
        currentAngle = rotation.value;
        rotation.snapTo(currentAngle);
    }


    /**
     * Handles every touch and hover event for both stages and always reports it consumed. Stage 1
     * turns a drag into the figure box or passes the event to the viewport for navigation. Stage 2
     * routes it to the handles, to outside-drag navigation, or to the one- and two-finger
     * transform, which re-anchors on every pointer down or up.
     */
    @Override
    public boolean onTouchDown(MotionEvent event) {

        // In stage 2 the panels see each event first, but that does not stop it from reaching the
        // code below.
        if (mode == 2) {
            actionBar.handlePointerEvent(event);
            toolbar.handlePointerEvent(event);
        }
        if (Utils.isDrawingInput(event)) {
            overlay.onMotionEvent(event);
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if ((action == MotionEvent.ACTION_HOVER_ENTER) || (action == MotionEvent.ACTION_HOVER_MOVE) || (action == MotionEvent.ACTION_HOVER_EXIT)) {
                editor.invalidateView();
            }
        }
        if (mode == 1) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            pressDuration = event.getPointerCount();
            currentPoint.setFrom(event);
            // Moving the press more than 10dp away drops the long-press thread reference.
            if (downPoint.distanceTo(currentPoint) > Utils.dp(10)) {
                longPressThread = null;
            }
            if (action == MotionEvent.ACTION_DOWN && Utils.isDrawingInput(event)) {
                downPoint.setFrom(event);

                // The long-press task starts only when this tool itself is active and the setting
                // allows it.
                if (editor.activeInstrument == this && AppSettings.isLongPressEnabled()) {
                    longPressThread = new Thread(new DelayedActionTask(this, 1));
                    longPressThread.start();
                }
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
                pressDuration = 0f;
                downPoint.reset();
                currentPoint.reset();
                longPressThread = null;
            }
            // A second finger with multi-touch navigation on abandons the draft and hands the
            // gesture to the viewport.
            if (event.getPointerCount() > 1 && (Boolean) AppSettings.get(AppSettings.multiTouchNavigationKey())) {
                center.x = 0f;
                center.y = 0f;
                width   = 0f;
                height  = 0f;
                pathDirty   = true;
                matrixDirty = true;
                editor.setInstrument(editor.viewport);
                editor.viewport.onTouchDown(event);
                editor.viewport.delegateTool = editor.shapeTool;
                return true;
            }
            // Input that is not drawing input also goes to the viewport, but the current draft is
            // kept.
            if (!Utils.isDrawingInput(event)) {
                editor.setInstrument(editor.viewport);
                editor.viewport.onTouchDown(event);
                editor.viewport.delegateTool = editor.shapeTool;
                return true;
            }
            // The box is defined in image coordinates, so it stays in place while the view is
            // zoomed or rotated.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mapBuffer[0] = event.getX();
                mapBuffer[1] = event.getY();
                editor.viewport.updateMatrix();
                editor.viewport.inverseMatrix.mapPoints(mapBuffer);
                pressStart.x = mapBuffer[0];
                pressStart.y = mapBuffer[1];
                lastPoint.x = pressStart.x;
                lastPoint.y = pressStart.y;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                mapBuffer[0] = event.getX();
                mapBuffer[1] = event.getY();
                editor.viewport.updateMatrix();
                editor.viewport.inverseMatrix.mapPoints(mapBuffer);
                lastPoint.x = mapBuffer[0];
                lastPoint.y = mapBuffer[1];
                center.x = (pressStart.x + lastPoint.x) / 2f;
                center.y = (pressStart.y + lastPoint.y) / 2f;
                width = lastPoint.x - pressStart.x;
                height = lastPoint.y - pressStart.y;
                // A near-square box snaps to a square once it is wider than 50dp on screen. Taking
                // dp(10) as 10 and scale as 1, width 120 and height −114 differ by 6 < 10, so both
                // become 117 with their signs kept: 117 and −117.
                float snapZoneWorld = Utils.dp(10) / editor.viewport.scale;
                float absW = Math.abs(width);
                float absH = Math.abs(height);
                if (Math.abs(width) > Utils.dp(50) / editor.viewport.scale && Math.abs(absW - absH) < snapZoneWorld) {
                    float avg = (absW + absH) / 2f;
                    width = Math.signum(width) * avg;
                    height = Math.signum(height) * avg;
                }
                // A newly dragged box always starts unrotated.
                currentAngle = 0f;
                rotation.snapTo(currentAngle);
                pathDirty = true;
                matrixDirty = true;
                editor.invalidateView();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A box under 10dp on screen on both sides becomes an 80dp square.
                if (Math.abs(height) < (Utils.dp(10) / editor.viewport.scale) && Math.abs(width) < (Utils.dp(10) / editor.viewport.scale)) {
                    width = height = Utils.dp(80) / editor.viewport.scale;
                }
                // A center not strictly inside the page moves to the page middle; a tap with no
                // move event leaves center at the (0,0) set by resetState, so it also lands here.
                if (!(center.x > 0 && center.y > 0 && center.x < editor.project.getCurrentPage().getWidth() && center.y < editor.project.getCurrentPage().getHeight())) {
                    center.x = editor.project.getCurrentPage().getWidth() / 2f;
                    center.y = editor.project.getCurrentPage().getHeight() / 2f;
                }
                pathDirty = true;
                matrixDirty = true;
                // Because mode becomes 2 here, the stage 2 block below also sees this ACTION_UP
                // and clears the pointer tracking.
                mode = 2;
                editor.invalidateView();
            }
        }
        if (mode == 2) {
            // On ACTION_DOWN, the handles get the event only if the figure is at least 30dp on
            // screen or a handle is already held; other events always reach them, so a drag in
            // progress can finish.
            if (Utils.getActionMasked(event) != MotionEvent.ACTION_DOWN || isBigEnough()||isHandleDragged()) {
                if (handleStart.onTouchEvent(event)) {
                    editor.invalidateView();
                    return true;
                }
                if (handleEnd.onTouchEvent(event)) {
                    editor.invalidateView();
                    return true;
                }
                if (handleMid.onTouchEvent(event)) {
                    editor.invalidateView();
                    return true;
                }
                if (handleExtra.onTouchEvent(event)) {
                    editor.invalidateView();
                    return true;
                }
            }
            // Maps the touch from the screen through the view and figure inverses into the
            // figure's local frame, where the inside test is a plain half-size comparison.
            if (Utils.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                updateMatrices();
                editor.viewport.updateMatrix();
                mapBuffer[0] = event.getX();
                mapBuffer[1] = event.getY();
                editor.viewport.inverseMatrix.mapPoints(mapBuffer);
                inverseMatrix.mapPoints(mapBuffer);
                boolean insideWidth   = Math.abs(mapBuffer[0]) <= Math.abs(width)  / 2f;
                boolean insideHeight  = Math.abs(mapBuffer[1]) <= Math.abs(height) / 2f;
                boolean insideShape   = insideWidth && insideHeight;
                // For a small figure, the enlarged 200dp box also counts as inside.
                boolean touchOnLabel  = isSmall() && getHitRect().contains(mapBuffer[0], mapBuffer[1]);
                // A touch outside the figure starts view navigation instead, when both navigation
                // settings allow it.
                if (!insideShape && !touchOnLabel && (Boolean) AppSettings.get(AppSettings.multiTouchNavigationKey()) && AppSettings.isOutsideTouchNavigation()) {
                    draggingOutside = true;
                    editor.viewport.delegateTool = null;
                    editor.viewport.onTouchDown(event);
                    return true;
                }
            }
            // Every event of an outside drag goes to the viewport until the drag ends.
            if (draggingOutside) {
                editor.viewport.onTouchDown(event);
                if (Utils.getActionMasked(event) == MotionEvent.ACTION_UP || Utils.getActionMasked(event) == MotionEvent.ACTION_CANCEL)
                    draggingOutside = false;
                return true;
            }

            int action = Utils.getActionMasked(event);
            final int NO_POINTER_INDEX    = -1;
            boolean isPointerDown = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN);
            boolean isPointerUp   = (action == MotionEvent.ACTION_POINTER_UP);
            if (!isPointerDown && !isPointerUp) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // One finger moves the figure by the screen delta since anchoring, converted
                    // to image units and applied to the center it had at anchoring.
                    if (event.getPointerCount() == 1) {
                        int workingIndex = event.findPointerIndex(pointerId1);
                        boolean validPointer =
                                workingIndex != NO_POINTER_INDEX
                                        && !pointer1Start.isUnset();
                        if (validPointer) {
                            float x1 = event.getX(workingIndex);
                            float y1 = event.getY(workingIndex);
                            float deltaX = x1 - pointer1Start.x;
                            float deltaY = y1 - pointer1Start.y;
                            editor.viewport.mapVectorToImage(deltaX, deltaY, moveDelta);
                            center.x = moveOrigin.x + moveDelta.x;
                            center.y = moveOrigin.y + moveDelta.y;
                            snapCenter();
                        }
                    }
                    // Two fingers translate the figure by the midpoint shift, scale it by the
                    // finger-distance ratio and rotate it by the change in finger angle; moves
                    // with more than two pointers match neither branch and change nothing.
                    if (event.getPointerCount() == 2) {
                        int index1 = event.findPointerIndex(pointerId1);
                        int index2 = event.findPointerIndex(pointerId2);
                        boolean pointersValid =
                                (index1 != NO_POINTER_INDEX && !pointer1Start.isUnset())
                                        && (index2 != NO_POINTER_INDEX && !pointer2Start.isUnset());
                        if (pointersValid) {
                            float cx = (event.getX(index1) + event.getX(index2)) / 2f;
                            float cy = (event.getY(index1) + event.getY(index2)) / 2f;
                            float sx = (pointer1Start.x + pointer2Start.x) / 2f;
                            float sy = (pointer1Start.y + pointer2Start.y) / 2f;
                            editor.viewport.mapVectorToImage(cx - sx, cy - sy, moveDelta);
                            editor.viewport.mapVectorToImage(
                                    event.getX(index1) - event.getX(index2),
                                    event.getY(index1) - event.getY(index2),
                                    scaleEnd
                            );
                            float startDist = (float) Math.sqrt(scaleStart.x * scaleStart.x + scaleStart.y * scaleStart.y);
                            float endDist   = (float) Math.sqrt(scaleEnd.x * scaleEnd.x + scaleEnd.y * scaleEnd.y);
                            // A zero start distance would divide by zero, so the scale stays 1.
                            float scale     = startDist == 0 ? 1f : (endDist / startDist);
                            float startAngle = (float) Math.atan2(scaleStart.y, scaleStart.x);
                            float endAngle   = (float) Math.atan2(scaleEnd.y, scaleEnd.x);
                            float newRotation = baseRotation + (endAngle - startAngle);
                            // Wraps the step to within ±π of the last angle, so crossing the ±π
                            // seam of atan2 does not spin the figure a full turn: going from 3.1
                            // to −3.1, the raw step −6.2 becomes about 0.083.
                            float delta = newRotation - currentAngle;
                            if (delta > Math.PI) {
                                delta -= 2f * (float) Math.PI;
                            }
                            if (delta < -Math.PI) {
                                delta += 2f * (float) Math.PI;
                            }
                            // Snap zones lie within 3° of each multiple of 45°. Entering one
                            // triggers a single haptic tick, and while the angle stays inside, the
                            // spring target is that multiple.
                            float snapStep   = (float) (Math.PI / 4);
                            float nearestSnapBefore = Math.round(currentAngle / snapStep) * snapStep;
                            float distBefore = Math.abs(nearestSnapBefore - currentAngle);
                            boolean wasClose = distBefore < SNAP_ANGLE;
                            float smoothAngle = currentAngle + delta;
                            currentAngle = smoothAngle;
                            // rotation.value follows the finger directly, while the target is set
                            // to the snapped angle. This lets SpringAnimation settle onto the snap,
                            // and currentAngle keeps the unsnapped angle so the finger can pull
                            // back out of the zone.
                            rotation.value += delta;
                            float nearestSnap = Math.round(smoothAngle / snapStep) * snapStep;
                            float distAfter = Math.abs(nearestSnap - smoothAngle);
                            boolean isClose = distAfter < SNAP_ANGLE;
                            if (isClose && !wasClose)
                                Utils.performHaptic(editor.view);
                            if (isClose)
                                rotation.setTarget(nearestSnap);
                            else
                                rotation.setTarget(smoothAngle);
                            // The vector from the fingers' start midpoint to the figure's start
                            // center is scaled and rotated, then added to the moved midpoint, so
                            // the figure pivots about the fingers. With a vector of (100, 0),
                            // scale 2 and 90°, it becomes (0, 200).
                            float localDeltaAngle = smoothAngle - baseRotation;
                            float scaledDx = (moveOrigin.x - rotateStart.x) * scale;
                            float scaledDy = (moveOrigin.y - rotateStart.y) * scale;
                            float rotatedDx = (float) (scaledDx * Math.cos(localDeltaAngle) - scaledDy * Math.sin(localDeltaAngle));
                            float rotatedDy = (float) (scaledDx * Math.sin(localDeltaAngle) + scaledDy * Math.cos(localDeltaAngle));
                            height = baseHeight * scale;
                            width = baseWidth * scale;
                            center.x = rotateStart.x + moveDelta.x + rotatedDx;
                            center.y = rotateStart.y + moveDelta.y + rotatedDy;
                            pathDirty = true;
                            matrixDirty = true;
                            snapCenter();
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Lifting the last finger clears all anchors, so later moves are ignored until
                    // the next pointer down.
                    pointerId1 = NO_POINTER_INDEX;
                    pointerId2 = NO_POINTER_INDEX;
                    pointer1Start.reset();
                    pointer2Start.reset();
                    rotateStart.reset();
                    scaleStart.reset();
                    scaleEnd.reset();
                    moveDelta.reset();
                }
            } else {
                // Freezes the spring at its shown value, so the new gesture starts from what is on
                // screen.
                if (isPointerDown) {
                    currentAngle = rotation.value;
                    rotation.snapTo(currentAngle);
                }
                int firstIndex  = 0;
                int secondIndex = 1;
                // On POINTER_UP the lifted pointer is still in the event, so the first two
                // remaining indices are chosen: lifting 0 gives 1 and 2, lifting 1 gives 0 and 2,
                // and lifting 2 or higher gives 0 and 1. An index past the pointer count means
                // that finger is absent, so going from two fingers to one falls back to a
                // one-finger drag.
                if (isPointerUp) {
                    int liftedIndex = Utils.getActionIndex(event);
                    if (liftedIndex == 0) {
                        firstIndex = 1;
                    } else {
                        firstIndex = 0;
                    }
                    if (liftedIndex > 1) {
                        secondIndex = 1;
                    } else {
                        secondIndex = 2;
                    }
                }
                if (firstIndex >= event.getPointerCount()) {
                    firstIndex = NO_POINTER_INDEX;
                }
                if (secondIndex >= event.getPointerCount()) {
                    secondIndex = NO_POINTER_INDEX;
                }

                if (firstIndex == NO_POINTER_INDEX) {
                    return true;
                }
                pointerId1 = event.getPointerId(firstIndex);
                pointer1Start.x = event.getX(firstIndex);
                pointer1Start.y = event.getY(firstIndex);
                if (secondIndex != NO_POINTER_INDEX) {
                    pointerId2 = event.getPointerId(secondIndex);
                    pointer2Start.x = event.getX(secondIndex);
                    pointer2Start.y = event.getY(secondIndex);
                    float screenCx = (pointer1Start.x + pointer2Start.x) / 2f;
                    float screenCy = (pointer1Start.y + pointer2Start.y) / 2f;
                    mapBuffer[0] = screenCx;
                    mapBuffer[1] = screenCy;
                    editor.viewport.updateMatrix();
                    editor.viewport.inverseMatrix.mapPoints(mapBuffer);
                    rotateStart.x = mapBuffer[0];
                    rotateStart.y = mapBuffer[1];
                    editor.viewport.mapVectorToImage(
                            pointer1Start.x - pointer2Start.x,
                            pointer1Start.y - pointer2Start.y,
                            scaleStart);
                } else {
                    pointerId2 = NO_POINTER_INDEX;
                    pointer2Start.reset();
                    rotateStart.reset();
                    scaleStart.reset();
                }
                // Moves are computed from these bases, so without this snapshot a change in finger
                // count would make the figure jump.
                moveOrigin.copyFrom(center);
                baseWidth = width;
                baseHeight = height;
                baseRotation = rotation.value;
            }
                editor.invalidateView();
                return true;
        }
        return true;
    }
    /**
     * Routes UI input to the hint bubbles and panels: stage 1 checks the creating hint and then
     * the shape panel, and stage 2 checks the moving hint, the action panel and then the shape
     * panel. It returns true only when one of them took the event.
     */
    @Override
    public boolean onTouchMove(android.view.MotionEvent event) {
        if (mode == 1) {
            if (hint != null && hint.onTouch(event)) return true;
            if (Utils.isUiInput(event) && toolbar != null && toolbar.handleTouch(event)) return true;
        }
        if (mode == 2) {
            boolean ui = false;
            if (rotateHint != null && rotateHint.onTouch(event)) ui = true;
            if (!ui && Utils.isUiInput(event) && actionBar != null && actionBar.handleTouch(event)) ui = true;
            if (!ui && Utils.isUiInput(event) && toolbar != null && toolbar.handleTouch(event)) ui = true;
            if (ui) return true;
        }
        return false;
    }
    @Override
    public boolean onKey(android.view.KeyEvent event) {
        return false;
    }

    @Override
    public Tool copy() {
        return null;
    }

    @Override
    public String getName() {
        return "figures";
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void reset2() {
    }

    @Override
    public void bindView(View menuView, DrawCore editor) {
        MenuUtils.addMenuToView(this, menuView);
    }

    /**
     * Builds the settings view: a regulator from 1 to 60dp with a preview drawer, stacked
     * vertically with more padding in landscape and laid out horizontally in portrait.
     */
    @Override
    public View createView(int orientation, Context context) {
        RegulatorView canvasView=new RegulatorView(context);
        FrameRenderer drawer=new FrameRenderer(editor);
        canvasView.setMinValue(1);
        canvasView.setMaxValue(Utils.dp(60));
        canvasView.setToolResId(R.drawable.menu_brush);
        canvasView.setHint(context.getString(R.string.diameter));
        canvasView.setGetter(new TimeSettingItem(this));
        canvasView.setSaver(new TimeSettingItem(this));
        canvasView.setPreviewDrawer(drawer);
        canvasView.setApplier(new ActionAdapter(editor));
        canvasView.setPixelModeLogoEnabled(new TimeSettingItem(this));
        canvasView.setMinimumWidth(Utils.dp(280));
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            canvasView.setMinimumHeight(Utils.dp(54));
        else
            canvasView.setMinimumHeight(Utils.dp(44));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp;
        lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        layout.addView(canvasView, lp);
        View spacer = new View(context);
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(Utils.dp(15), Utils.dp(4));
        layout.addView(spacer, spacerParams);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            layout.setPadding(Utils.dp(8), Utils.dp(23), Utils.dp(8), Utils.dp(23));
        else
            layout.setPadding(Utils.dp(8), Utils.dp(4), Utils.dp(8), Utils.dp(4));
        layout.setMinimumWidth(Utils.dp(310));
        return layout;
    }

    /**
     * Advances the rotation spring once per frame and keeps requesting redraws while it moves. It
     * then draws the live figure in image space, clipped to the page, with the paint set up as in
     * commitShape.
     */
    @Override
    public void drawOverlay(Canvas canvas) {
        if (rotation.update()) {
            matrixDirty = true;
            editor.invalidateView();
        }

        // (0,0) means no figure has been drafted.
        if (this.center.x == 0 && this.center.y == 0)
            return;

        boolean usePixelArt = editor.viewport != null && editor.viewport.isPixelArtMode();
        int alpha = usePixelArt ? AppSettings.getPixelOpacity() : AppSettings.getOpacity();
        opacitySlider.currentValue = alpha;
        int layerOpacity = editor.project.getCurrentPage().getActiveLayer().opacity;
        // The preview alpha also folds in the layer opacity as a percentage: alpha 200 on a layer
        // at 50 gives 100.
        int scaledOpacity = (alpha * layerOpacity) / 100;
        int rawColor = usePixelArt ? getIcon(true) : getIcon(false);
        // The color's own alpha is dropped and replaced by the combined value.
        int baseColor = Utils.toOpaque(rawColor);
        int finalColor = Color.argb(scaledOpacity, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        float strokeWidth = getStrokeWidth();
        if (strokeWidth <= 0) {
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
        }
        paint.setColor(finalColor);
        paint.setPathEffect(null);
        if (shapeType == 0) {
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        } else {
            paint.setStrokeJoin(Paint.Join.MITER);
            paint.setStrokeCap(Paint.Cap.SQUARE);
        }
        if (editor.viewport != null && editor.viewport.isPixelArtMode())
            paint.setAntiAlias(AppSettings.isPixelAntialias());
        else
            paint.setAntiAlias(AppSettings.isAntialias());
        updateMatrices();
        editor.viewport.updateMatrix();
        // restoreToCount in finally keeps the canvas state balanced even if drawing throws.
        int save = canvas.save();
        try {
            canvas.concat(editor.viewport.imageMatrix);
            canvas.clipRect(0, 0, editor.project.getCurrentPage().getWidth(), editor.project.getCurrentPage().getHeight());
            canvas.concat(shapeMatrix);
            canvas.drawPath(shapePath, paint);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /**
     * Draws in screen space: the dashed box outline, the enlarged hit box for small figures in
     * stage 2, the size label and, when allowed, the handles. In stage 2 nothing is drawn while
     * the action panel is panning.
     */
    @Override
    public void drawForeground(Canvas canvas) {
        if (editor == null || (mode == 2 && actionBar.panning)) return;
        updateMatrices();
        editor.viewport.updateMatrix();
        tmpPath.set(outlinePath);
        tmpPath.transform(shapeMatrix);
        tmpPath.transform(editor.viewport.imageMatrix);
        tmpPath.computeBounds(pathBounds, true);
        // The outline is 1dp on screen but no thicker than half the figure's smaller screen side,
        // and it is inset by half its width in image units so it lies inside the box; a zero-size
        // figure gets no outline.
        float strokePx = Utils.dp(1);
        strokePx = Math.min(strokePx, Math.min(Math.abs(width), Math.abs(height)) * editor.viewport.scale / 2f);
        float strokeImagePx = strokePx / editor.viewport.scale;
        float half = strokeImagePx / 2f;
        float halfWidth = Math.abs(width) / 2f;
        float halfHeight = Math.abs(height) / 2f;
        tmpBounds.set(-halfWidth, -halfHeight, +halfWidth, +halfHeight);
        tmpBounds.inset(half, half);
        tmpPath.reset();
        if (strokePx > 0)
            tmpPath.addRect(tmpBounds, android.graphics.Path.Direction.CW);
        tmpPath.transform(shapeMatrix);
        tmpPath.transform(editor.viewport.imageMatrix);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(strokePx);
        canvas.drawPath(tmpPath, paint);
        paint.setPathEffect(dashEffect);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(strokePx);
        canvas.drawPath(tmpPath, paint);
        paint.setPathEffect(null);
        if (mode == 2) {
            if (isSmall()) {
                RectF box = getHitRect();
                // The hit-box outline is 0.3dp wide, with 6dp screen corners reduced by the inset,
                // or square corners when that setting is on.
                float strokeHitBox = Utils.dp(1)*0.3f;
                float inset = (strokeHitBox / editor.viewport.scale) / 2f;
                tmpBounds.set(box);
                tmpBounds.inset(inset, inset);
                clipPath.reset();
                if (AppSettings.isSquareCorners())
                    clipPath.addRect(tmpBounds, android.graphics.Path.Direction.CW);
                else
                    clipPath.addRoundRect(
                            tmpBounds,
                            Math.max(0f, (Utils.dp(6) / editor.viewport.scale) - inset),
                            Math.max(0f, (Utils.dp(6) / editor.viewport.scale) - inset),
                            android.graphics.Path.Direction.CW);
                clipPath.transform(shapeMatrix);
                clipPath.transform(editor.viewport.imageMatrix);
                paint.setStrokeWidth(strokeHitBox);
                paint.setColor(Color.BLACK);
                canvas.drawPath(clipPath, paint);
                paint.setPathEffect(dashEffect);
                paint.setColor(Color.WHITE);
                canvas.drawPath(clipPath, paint);
                paint.setPathEffect(null);
            }
        }
        if (mode == 2) {
            String text = getSizeLabel();
            // These match the offsets used to build labelRect in getSizeLabel, so the text sits
            // inside its box.
            float paddingX = Utils.dp(5);
            float offsetY = -Utils.dp(10);
            int save = canvas.save();
            try {
                canvas.concat(labelMatrix);
                paint.setColor(MainMenuDialog.labelBackgroundColor);
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                float radius = OverlayRenderer.cornerRadius();
                if (AppSettings.isSquareCorners())
                    canvas.drawRect(labelRect, paint);
                else
                    canvas.drawRoundRect(labelRect, radius, radius, paint);
                paint.setColor(Color.argb(70, 255, 255, 255));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Utils.dp(1));
                if (AppSettings.isSquareCorners())
                    canvas.drawRect(labelRect, paint);
                else
                    canvas.drawRoundRect(labelRect, radius, radius, paint);
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(text, paddingX, offsetY, paint);
            } finally {
                canvas.restoreToCount(save);
            }
            // Handles are drawn under the same rule that lets them receive ACTION_DOWN.
            if (!isBigEnough() && !isHandleDragged()) return;
            handleEnd.draw(canvas);
            handleStart.draw(canvas);
            handleMid.draw(canvas);
            handleExtra.draw(canvas);
        }
    }

    /**
     * True when both sides are at least 30dp on screen; otherwise the handles are hidden and do
     * not take new touches.
     */
    public boolean isBigEnough() {
        float screenWidth  = width  * editor.viewport.scale;
        float screenHeight = height * editor.viewport.scale;
        float minSide = Math.min(Math.abs(screenWidth), Math.abs(screenHeight));
        float minPixels = Utils.dp(30);
        return minSide >= minPixels;
    }
    /**
     * True while any handle holds a pointer id, meaning it is in the middle of a drag.
     */
    public boolean isHandleDragged() {
        return (handleStart.pointerId != -1) || (handleEnd.pointerId != -1) || (handleMid.pointerId != -1) || (handleExtra.pointerId != -1);
    }

    /**
     * True when either side is under 200dp on screen, the size below which getHitRect enlarges the
     * box.
     */
    public boolean isSmall() {
        float warnPx = Utils.dp(200);
        return (Math.abs(width)  * editor.viewport.scale < warnPx)
                || (Math.abs(height) * editor.viewport.scale < warnPx);
    }

    /**
     * Switches the shape and marks the path for a rebuild. Each shape button's cancelled flag is
     * set only for the matching shape, and cornerSlider is animated only for the rectangle, the
     * one shape that uses cornerRadius.
     */
    public void setShape(int shapeMode) {
        shapeType = shapeMode;
        pathDirty = true;
        triangleButton.cancelled = (shapeMode == 0);
        rectButton.cancelled  = (shapeMode == 2);
        squircleButton.cancelled = (shapeMode == 4);
        ovalButton.cancelled = (shapeMode == 1);
        cornerSlider.animated = (shapeMode == 2);
        editor.invalidateView();
    }
    /**
     * Reused list returned by getItems; its contents change on the next call.
     */
    public final ArrayList tempRects = new ArrayList();
    /**
     * In stage 2 this reports the figure's screen bounds and, unless the action panel is panning,
     * the label bounds, which getSizeLabel refreshes first.
     */
    @Override
    public ArrayList getItems() {
        tempRects.clear();
        if (mode == 2 && editor != null && editor.viewport != null) {
            tempRects.add(getBoundingRect());
            if (!actionBar.panning) {
                getSizeLabel();
                tempRects.add(labelBounds);
            }
        }
        return tempRects;
    }
}
