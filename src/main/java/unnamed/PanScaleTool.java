/*
 * Implements the pan, pinch-zoom and two-finger rotate tool for a drawing canvas, and holds the
 * viewport transform (scale, offsetX/offsetY and the rotation spring) that other code reads to map
 * between image and screen space. Touch input arrives in onTouchDown, which updates those fields;
 * updateMatrix lazily rebuilds the image-to-screen matrix and its inverse from them, and
 * clampOffset, recenterOnFocus, transformEvent, drawGrid and the mapping helpers all go through
 * it. reset2 snapshots the state when a gesture starts so release can recognise a quick two-finger
 * tap and post a task. When the gesture lifts, any delegateTool is made the active instrument
 * again.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

import java.util.Collections;
import java.util.List;

public final class PanScaleTool implements Tool {

    /**
     * Host that supplies the project, the current page, the view and the active-instrument switch
     * used throughout.
     */
    public final DrawCore toolHost;

    /**
     * Created lazily by drawPreview and reused; onTouchMove forwards touches to it only once it
     * exists.
     */
    public HintBubble hintOverlay;
    public float unusedScalarX;
    public float unusedScalarY;
    public float unusedScalarZ;
    public RectF unassignedBounds;
    public RectF unassignedArea;
    public MotionEventTransformer scaleGestureHelper;

    // --- Transform State ---
    public float scale = 1.0f;
    /**
     * Screen-space translation applied after scale and rotation, so an image point p lands at M(p)
     * + (offsetX, offsetY).
     */
    public float offsetX = 0f;
    public float offsetY = 0f;
    /**
     * Last size seen by onSizeChanged; zero means no valid size yet, which makes the next valid
     * size trigger resetScale.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;

    // --- Reusable buffers ---
    public final float[] touchPoint = new float[2];    // reused for coordinate transforms
    public final float[] vectorBuffer = new float[2];  // reused for vector transforms

    // --- Matrix System ---
    public final Matrix imageMatrix = new Matrix();     // image-to-screen transform
    public final Matrix inverseMatrix = new Matrix();   // screen-to-image transform
    /**
     * Cache flag for updateMatrix; the cached* fields below hold the inputs of the last rebuild,
     * and NaN or -1 ensure the first comparison fails.
     */
    public boolean matrixValid = false;
    // Cache last values to avoid recalculation
    public float cachedScale   = Float.NaN;
    public float cachedOffsetX = Float.NaN;
    public float cachedOffsetY = Float.NaN;
    public float cachedRotation= Float.NaN;
    public int   cachedWidth   = -1;
    public int   cachedHeight  = -1;

    // --- Reusable buffers for bounds and grid calculations ---
    public final RectF imageRect = new RectF();       // used in clampOffset()
    public final float[] corners = new float[8];       // used in drawGrid()

    /**
     * Tool to hand control back to when the current gesture ends; also the source for
     * drawForeground, copy and getItems.
     */
    public Tool delegateTool = null;
    /**
     * Gesture-start snapshot written by reset2 and read by release to measure tap duration and
     * drift.
     */
    public long tapDownTime = 0;
    public float gestureStartScale = 0f;
    public float gestureStartRotation = 0f;
    public float gestureStartOffsetX = 0f;
    public float gestureStartOffsetY = 0f;
    /**
     * Highest pointer count seen in the current gesture; release treats exactly 2 as a two-finger
     * tap.
     */
    public int maxPointers = 0;
    /**
     * Set on cancel or on attachTo; while true, release does nothing.
     */
    public boolean gestureCancelled = false;
    /**
     * Re-entry guard for getItems, so a delegate that calls back into this tool gets an empty list
     * instead of recursing.
     */
    public boolean dispatching = false;
    public int transformMode = 0;

    
    /**
     * Pointer ids are matched by findPointerIndex on every move, because pointer indices can shift
     * between events while ids stay stable.
     */
    public int primaryPointerId = -1; public float startX0 = -1, startY0 = -1; // first pointer id and start position
    public int secondaryPointerId = -1; public float startX1 = -1, startY1 = -1; // second pointer id and start position
    /**
     * Scale at the moment the current pinch or pan started; a pinch multiplies it by the
     * finger-distance ratio.
     */
    public float startScale = -1;

    /**
     * Finger-line angle from the previous two-finger event, in radians; updated on each move so
     * each delta is incremental.
     */
    public float startAngle = 0f;

    /**
     * Rotation as the user's fingers have driven it, before snapping; compared with right angles
     * to pick the spring target.
     */
    public float rotationAccum = 0f;
    
    /**
     * Half-width of the snap zone around each multiple of 90 degrees.
     */
    public static final float ROTATION_SNAP_RAD = (float) Math.toRadians(5.0);
    /**
     * Spring that owns the displayed rotation in radians; its value is what the matrix and label
     * use, and lastUpdateTime being non-zero is treated as an animation in progress.
     */
    public final SpringAnimation rotationAnimator =
        new SpringAnimation(4500f, 40f, (float) Math.toRadians(0.02f), (float) Math.toRadians(0.1f));

    /**
     * Set once per pinch: the centroid at ACTION_POINTER_DOWN mapped through the inverse matrix,
     * kept fixed so zoom and rotation pivot around it.
     */
    public float anchorX = 0f;  // v1: image position under fingers
    public float anchorY = 0f;
    /**
     * Updated on each pinch move; recenterOnFocus solves the offset so the anchor lands exactly
     * here.
     */
    public float focusX = 0f;   // v2: screen position of fingers right now
    public float focusY = 0f;
    /**
     * Initialised from offsetX, which is still 0 at this point in construction.
     */
    public float startOffsetX = offsetX;
    public float startOffsetY = offsetY;
    
    public Bitmap  bitmapA = null;
    public Thread threadA = null;

    public final Paint strokePaint = new Paint();

    public Bitmap  bitmapB = null;
    public Thread threadB = null;

    public PorterDuffColorFilter tintFilter = null;
    public int pendingState = 0;

    public final RectF textBounds = new RectF();
    public final RectF labelBounds = new RectF();
    public final RectF hitRect = new RectF();
    
    public final Paint textPaint = new Paint();
    public Paint unassignedPaint = null;
    public Paint unassignedAltPaint = null;

    public final RectF unusedRectB = new RectF();
    public final RectF unusedRectC = new RectF();
    public final RectF unusedRectD = new RectF();

    /**
     * Scale seen by the last updatePixelArtMode call, used to detect crossing the pixel-art
     * threshold.
     */
    public float pixelArtScale = scale;
    public Bitmap bitmapC = null;
    public Thread threadC = null;

    public PanScaleTool(DrawCore toolHost) {
        this.toolHost = toolHost;
    }

    
    /**
     * Reads the host's viewport rather than this instance; offsets within dp(4) of zero still
     * count as untransformed, and the result is also true while the viewport is the active
     * instrument.
     */
    public final boolean isTransformed() {
        PanScaleTool viewport = toolHost.viewport;
        boolean offsetDefault = Math.abs(viewport.offsetY) <= Utils.dp(4)
                && Math.abs(viewport.offsetX) <= Utils.dp(4);

        return viewport.scale != 1f || viewport.rotationAnimator.value != 0f || !offsetDefault || toolHost.activeInstrument == viewport;
    }

    /**
     * Because translation is applied last, mapping the anchor with zero offset gives its position
     * relative to the offset, e.g. anchor maps to (200,300) and focus is (500,400), so offset
     * becomes (300,100) and the anchor lands under the fingers.
     */
    public final void recenterOnFocus() {
        offsetX = 0f; offsetY = 0f;
        updateMatrix();
        touchPoint[0] = anchorX; touchPoint[1] = anchorY;
        imageMatrix.mapPoints(touchPoint);
        offsetX = focusX - touchPoint[0];
        offsetY = focusY - touchPoint[1];
        clampOffset();
    }

    /**
     * Zero or negative sizes are ignored so a transient layout pass cannot wipe the view.
     */
    public final void onSizeChanged(int width, int height) {
        if (width > 0 && height > 0) {
            if (viewWidth > 0 && viewHeight > 0) {
                // Shifts by half the size change to keep the image centred, e.g. width 1080 to
                // 1920 moves offsetX by 420.
                offsetX += (width - viewWidth) / 2f;
                offsetY += (height - viewHeight) / 2f;
                clampOffset();
            } else {
                // First valid size: fit the page; resetScale reads the view's own dimensions, not
                // these parameters.
                resetScale();
            }
            viewWidth = width;
            viewHeight = height;
        }
    }

    /**
     * Fits the whole page in the view and centres it, with rotation snapped back to 0; e.g. page
     * 1000x2000 in view 1080x1920 gives scale min(1.08, 0.96) = 0.96, offsetX (1080-960)/2 = 60
     * and offsetY 0.
     */
    public final void resetScale() {
        rotationAnimator.snapTo(0f);

        float imageWidth = toolHost.project.getCurrentPage().getWidth();
        float imageHeight = toolHost.project.getCurrentPage().getHeight();
        float viewWidth = toolHost.view.getWidth();
        float viewHeight = toolHost.view.getHeight();

        Logger.log("RESET SCALE\n imageWidth = " + imageWidth + "\n imageHeight = " + imageHeight + "\n viewWidth = " + viewWidth + "\n viewHeight = " + viewHeight);

        float scaleX = viewWidth / imageWidth;
        float scaleY = viewHeight / imageHeight;
        this.scale = Math.min(scaleX, scaleY);
        // Same 0.15 to 200 range that clampScale enforces.
        scale = Utils.clamp(scale, 0.15f, 200.0f);

        this.offsetX = (viewWidth - (imageWidth * scale)) / 2f;
        this.offsetY = (viewHeight - (imageHeight * scale)) / 2f;

        Logger.log("RESET SCALE=" + this.scale);
    }

    /** Prevents image from scrolling completely out of view */
    public final void clampOffset() {
        Page page = toolHost.project.getCurrentPage();
        float padding = Utils.dp(10);
        float imageWidth = page.getWidth();
        float imageHeight = page.getHeight();
        imageRect.set(0, 0, imageWidth, imageHeight);
        // The matrix must reflect the current scale and rotation so the rect is the rotated page's
        // screen bounding box.
        updateMatrix();
        imageMatrix.mapRect(imageRect);
        // offsets of each rect edge relative to the view origin (before clamp adjusts offset)
        float rightEdgeOffset = imageRect.right  - offsetX;
        float leftEdgeOffset  = imageRect.left   - offsetX;
        float bottomEdgeOffset = imageRect.bottom - offsetY;
        float topEdgeOffset    = imageRect.top    - offsetY;
        // clamp so at least 'padding' pixels of the image remain visible
        float minOffsetX = padding              - rightEdgeOffset;
        float maxOffsetX = toolHost.view.getWidth() - padding - leftEdgeOffset;
        float minOffsetY = padding              - bottomEdgeOffset;
        float maxOffsetY = toolHost.view.getHeight() - padding - topEdgeOffset;

        if (offsetX < minOffsetX) {
            offsetX = minOffsetX;
        }
        if (offsetX > maxOffsetX) {
            offsetX = maxOffsetX;
        }
        if (offsetY < minOffsetY) {
            offsetY = minOffsetY;
        }
        if (offsetY > maxOffsetY) {
            offsetY = maxOffsetY;
        }
    }

    /**
     * Values strictly between 0.98 and 1.02 snap to exactly 1.0 (e.g. 1.015 becomes 1.0), so a
     * pinch can land on 100%.
     */
    public final void clampScale() {
        float value = scale;
        if (value < 1.02f && value >  0.98f) value = 1.0f;
        scale = value;
        scale = Utils.clamp(scale, 0.15f, 200.0f);
    }
    
    /**
     * Returns true only when the scale has crossed the threshold since the last call in either
     * direction, refreshing the UI once per crossing; pixelArtScale is updated on every path
     * except an exception.
     */
    public final boolean updatePixelArtMode() {
        try {
            float threshold = AppSettings.getPixelArtThresholdPercent() / 100f;
            if (isPixelArtMode() && pixelArtScale <= threshold) {
                Logger.log("ENTER Pixel Art Mode");
                toolHost.refreshUi();
                pixelArtScale = scale;
                return true;
            } else if (!isPixelArtMode() && pixelArtScale > threshold) {
                Logger.log("EXIT Pixel Art Mode");
                toolHost.refreshUi();
                pixelArtScale = scale;
                return true;
            } else {
                pixelArtScale = scale;
                return false;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return false;
    }

    /**
     * Returns the event unchanged when no transform is active; otherwise maps it into image
     * coordinates.
     */
    public final MotionEvent transformEvent(MotionEvent event) {
        if (this.scale != 1.0f || this.offsetX != 0f || this.offsetY != 0f || rotationAnimator.value != 0f) {
            try {
                // Throwing forces the manual single-pointer mapping in the catch block on old
                // platforms.
                if (Build.VERSION.SDK_INT < 14) {
                    throw new Exception("Not supported. Use CATCH block.");
                }

                MotionEventTransformer transformer = this.scaleGestureHelper;
                if (transformer == null) {
                    transformer = new MotionEventTransformer(0);
                    this.scaleGestureHelper = transformer;
                }

                return transformer.transform(this, event);
            } catch (Throwable th) {
                float mappedX;
                float mappedY;

                // Without rotation the inverse is just undo offset then divide by scale, e.g. x
                // 260 with offsetX 60 and scale 2 gives 100.
                if (rotationAnimator.value == 0f) {
                    mappedX = (event.getX() - this.offsetX) / this.scale;
                    mappedY = (event.getY() - this.offsetY) / this.scale;
                } else {
                    touchPoint[0] = event.getX();
                    touchPoint[1] = event.getY();

                    updateMatrix();
                    inverseMatrix.mapPoints(touchPoint);
                    TouchPoint point = new TouchPoint((int) touchPoint[0], (int) touchPoint[1]);

                    mappedX = point.x;
                    mappedY = point.y;
                }

                // The fallback event carries only the action and one mapped position; any other
                // pointers are dropped.
                return MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), event.getAction(), mappedX, mappedY, 0);
            }
        }

        return event;
    }

    /** Rebuilds the matrices if scale, offset, rotation or bitmap size changed */
    public final void updateMatrix() {
        // Angle in radians from the rotation spring; the cache compares it so an animating
        // rotation rebuilds every frame.
        float angle = rotationAnimator.value;

        // Step 1 - bitmap dimensions (needed to center the rotation pivot)
        int bw = 0, bh = 0;
        // Without a page, width and height stay 0, which skips rotation and still caches.
        if (toolHost != null && toolHost.project != null && toolHost.project.getCurrentPage() != null) {
            Page page = toolHost.project.getCurrentPage();
            bw = page.getWidth();
            bh = page.getHeight();
        }

        // Step 2 - cache hit check (rotation included)
        if (matrixValid
            && cachedScale == scale    && cachedOffsetX == offsetX
            && cachedOffsetY == offsetY && cachedRotation == angle
            && cachedWidth == bw        && cachedHeight == bh) {
            return;
        }

        // Step 3 - rebuild: scale, then rotate around bitmap center, then translate
        imageMatrix.reset();
        imageMatrix.setScale(scale, scale);
        // The pivot is the centre of the scaled bitmap before translation, so rotation does not
        // move the page's centre relative to the offset.
        if (angle != 0f && bw > 0 && bh > 0) {
            float degrees = (float) Math.toDegrees(angle);
            float cx = bw * scale / 2f;
            float cy = bh * scale / 2f;
            imageMatrix.postRotate(degrees, cx, cy);
        }
        imageMatrix.postTranslate(offsetX, offsetY);

        // Step 4 - invert
        if (!imageMatrix.invert(inverseMatrix)) {
            // A singular matrix (e.g. scale 0) leaves the inverse as identity rather than stale.
            inverseMatrix.reset();
        }

        cachedScale    = scale;
        cachedOffsetX  = offsetX;
        cachedOffsetY  = offsetY;
        cachedRotation = angle;
        cachedWidth    = bw;
        cachedHeight   = bh;
        matrixValid    = true;
    }

    /**
     * Called per frame; when the snap option is off, any running spring is frozen at its current
     * value instead of animating.
     */
    public final void updateRotationAnimation() {
        boolean snapEnabled = AppSettings.isZoomOptionEnabled();
        if (!snapEnabled) {
            if (rotationAnimator.lastUpdateTime != 0) {
                rotationAnimator.snapTo(rotationAnimator.value);
                return;
            }
            return;
        }
        // While the spring moves, the offset is recomputed so the pinch anchor stays under the
        // last finger centroid.
        if (rotationAnimator.update()) {
            recenterOnFocus();
            toolHost.view.invalidate();
        }
    }

    /**
     * Builds the zoom text and lays out textBounds and labelBounds; scale is truncated, e.g. 2.349
     * gives "234%".
     */
    public final String buildZoomLabel() {
        float size = Utils.sp(MainMenuDialog.mediumTextSize);
        String label = (int) (this.scale * 100.0f) + "%";
        // Remainder keeps the sign, then folds into -180..180, e.g. 270 becomes -90 and -200
        // becomes 160.
        float deg = (float) Math.toDegrees(rotationAnimator.value) % 360.0f;
        if (deg > 180.0f) deg -= 360.0f;
        else if (deg < -180.0f) deg += 360.0f;

        int rounded = Math.round(deg);
        if (rounded != 0) {
            label = new StringBuilder(label).append("  ").append(rounded).append("°").toString();
        }

        textPaint.setTextSize(size);

        float textWidth = textPaint.measureText(label);
        float pad = Utils.dp(5);
        float top = pad;
        float left = pad;
        // At least dp(75) wide, or dp(45) of room plus the text; height is twice the text size.
        float boxWidth = Math.max(Utils.dp(75), Utils.dp(45) + textWidth);
        float lineHeight = size;
        float paddedHeight = lineHeight * 2.0f;
        textBounds.set(left, top, left + boxWidth, top + paddedHeight);

        Utils.keepInside(textBounds, this.toolHost.view);
        float spacing = Utils.dp(5);
        float labelLeft = textBounds.right + spacing;
        float labelTop = textBounds.top;
        // labelBounds is a square to the right of the text box, side equal to the box height.
        float right = labelLeft + textBounds.height();
        float bottom = textBounds.bottom;

        labelBounds.set(labelLeft, labelTop, right, bottom);
        return label;
    }

    // =================
    // Tool Interface
    // =================

    @Override
    public final boolean isActive() {
        return toolHost.activeInstrument == this;
    }

    @Override
    public final void drawPreview(Canvas canvas) {
        // The hint is shown only while this tool is the active instrument.
        if (toolHost.activeInstrument != this) return;
        HintBubble hint = hintOverlay;
        if (hint == null) {
            hint = new HintBubble(toolHost, toolHost.activity.getString(R.string.hint_scale), "BRUSH");
            hintOverlay = hint;
        }
        hint.draw(canvas);
    }

    @Override public final void drawOverlay(Canvas canvas) { }
    @Override public final void drawForeground(Canvas canvas) { 
        if (delegateTool != null) {
        	delegateTool.drawForeground(canvas);
        }
    }

    @Override
    public final String getName() {
    	return "scale";
    }

    @Override
    public final String getDescription() {
    	return toolHost.activity.getString(R.string.instrumentPanAndScale);
    }

    @Override public final Integer getIcon(boolean selected) { return MenuUtils.getMenuIconTint(selected); }
    @Override public final int getOrder() {
    	return R.drawable.ic_hand;
    }

    @Override
    public final View createView(int mode, Context context) {
        // Mode 2 stacks the regulator vertically with taller minimums and padding; other modes lay
        // it out horizontally.
        RegulatorView regulator = new RegulatorView(context);
        FrameRenderer previewDrawer = new FrameRenderer(toolHost);
        regulator.setMinValue(1);
        regulator.setMaxValue(Utils.dp(60));
        regulator.setToolResId(R.drawable.menu_brush);
        regulator.setHint(context.getString(R.string.diameter));
        regulator.setGetter(new ProjectBrowserSettings(this));
        regulator.setSaver(new ProjectBrowserSettings(this));
        regulator.setPreviewDrawer(previewDrawer);
        regulator.setApplier(new ActionAdapter(toolHost));
        regulator.setPixelModeLogoEnabled(new ProjectBrowserSettings(this));
        regulator.setMinimumWidth(Utils.dp(280));
        if (mode == 2) regulator.setMinimumHeight(Utils.dp(54));
        else regulator.setMinimumHeight(Utils.dp(44));

        LinearLayout result = new LinearLayout(context);
        result.setOrientation(mode != 2 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        result.addView(regulator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        View spacer = new View(context);
        result.addView(spacer, new LinearLayout.LayoutParams(Utils.dp(15), Utils.dp(4)));
        if (mode == 2) {
            result.setPadding(Utils.dp(8), Utils.dp(23), Utils.dp(8), Utils.dp(23));
        } else {
            result.setPadding(Utils.dp(8), Utils.dp(4), Utils.dp(8), Utils.dp(4));
        }
        result.setMinimumWidth(Utils.dp(310));
        return result;
    }

    @Override
    public final void attachTo(View view) {
        // Marks any gesture in progress as cancelled, forgets pointers and freezes rotation so
        // re-entry starts clean.
        gestureCancelled = true;
        primaryPointerId = -1;
        secondaryPointerId = -1;
        maxPointers = 0;
        rotationAccum = rotationAnimator.value;
        rotationAnimator.snapTo(rotationAccum);
    }

    @Override
    public final boolean onTouchDown(MotionEvent event) {
        // State machine over one event stream: two-finger down starts a pinch, two-finger move
        // zooms, rotates and re-anchors, lifting one of two fingers turns the pinch into a pan,
        // and one-finger down and move pan.
        int action = Utils.getActionMasked(event);
        int count = event.getPointerCount();

        if (action == MotionEvent.ACTION_CANCEL) {
        	gestureCancelled = true;
        }

        // On newer platforms a pointer-up flagged as cancelled also voids the two-finger tap.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
        		action == MotionEvent.ACTION_POINTER_UP &&
        		(event.getFlags() & MotionEvent.FLAG_CANCELED) != 0) {
        	gestureCancelled = true;
        }

        if (count > maxPointers) maxPointers = count;

        if (action == MotionEvent.ACTION_POINTER_DOWN && count == 2) {
        	// Freezes any spring motion so the pinch starts from the currently shown angle.
        	rotationAccum = rotationAnimator.value;
            rotationAnimator.snapTo(rotationAccum);

            primaryPointerId = event.getPointerId(0);
            secondaryPointerId = event.getPointerId(1);
            startScale = scale;
            startOffsetX = offsetX;
            startOffsetY = offsetY;

            startX0 = event.getX(0);
            startY0 = event.getY(0);
            startX1 = event.getX(1);
            startY1 = event.getY(1);
            // Angle from pointer 0 to pointer 1; moves compute it the same way so deltas stay
            // consistent.
            startAngle = (float) Math.atan2(startY1 - startY0, startX1 - startX0);
            rotationAccum = getRotation();

            focusX = (startX0 + startX1) / 2f;
            focusY = (startY0 + startY1) / 2f;

            // v1 — image position under the initial centroid
            touchPoint[0] = focusX; touchPoint[1] = focusY;
            // The inverse must match the current state so the anchor is the image point truly
            // under the centroid.
            updateMatrix();
            inverseMatrix.mapPoints(touchPoint);
            anchorX = touchPoint[0]; anchorY = touchPoint[1];
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE && count == 2) {
            int primaryIndex = event.findPointerIndex(primaryPointerId);
            int secondaryIndex = event.findPointerIndex(secondaryPointerId);
            // If either tracked pointer has gone, the event is consumed without changing the view.
            if (primaryIndex == -1 || secondaryIndex == -1) return true;

            float dx = event.getX(primaryIndex) - event.getX(secondaryIndex);
            float dy = event.getY(primaryIndex) - event.getY(secondaryIndex);
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            float dx0 = startX0 - startX1;
            float dy0 = startY0 - startY1;
            float startDistance = (float) Math.sqrt(dx0 * dx0 + dy0 * dy0);

            // Zero distance would give a zero or infinite ratio, so such moves are skipped.
            if (distance != 0f && startDistance != 0f) {
                // Relative to the distances at pinch start, e.g. 200 px growing to 300 px with
                // startScale 2 gives 3.
                scale = startScale * (distance / startDistance);
                clampScale();

                float newAngle = (float) Math.atan2(event.getY(secondaryIndex) - event.getY(primaryIndex),
                        event.getX(secondaryIndex) - event.getX(primaryIndex));

                if (AppSettings.isZoomOptionEnabled()) {
                    float delta = newAngle - startAngle;

                    // Wraps across the atan2 seam, e.g. from -3.1 to 3.1 the raw delta 6.2 becomes
                    // about -0.083.
                    if (delta >  Math.PI)  delta -= (float) (2 * Math.PI);
                    if (delta < -Math.PI)  delta += (float) (2 * Math.PI);

                    if (delta != 0f) {
                        final float SNAP_STEP = (float) (Math.PI / 2);
                        float oldAccum = rotationAccum;
                        float oldSnap = Math.round(oldAccum / SNAP_STEP) * SNAP_STEP;
                        float oldDistToSnap = Math.abs(oldSnap - oldAccum);
                        // E.g. accum 87 degrees: nearest multiple of 90 is 90, distance 3 degrees
                        // under the 5-degree zone, so it counts as near.
                        boolean wasNearSnap = oldDistToSnap < ROTATION_SNAP_RAD;

                        float newAccum = oldAccum + delta;
                        rotationAccum = newAccum;
                        // The shown value moves with the fingers immediately; the target below
                        // decides where the spring settles.
                        rotationAnimator.value = rotationAnimator.value + delta;

                        float newSnap = Math.round(newAccum / SNAP_STEP) * SNAP_STEP;
                        float newDistToSnap = Math.abs(newSnap - newAccum);
                        boolean isNearSnap = newDistToSnap < ROTATION_SNAP_RAD;

                        // haptic tick when the angle first comes near a right angle
                        if (isNearSnap && !wasNearSnap) {
                            Utils.performHaptic(toolHost.view);
                        }
                        if (isNearSnap) {
                            rotationAnimator.setTarget(newSnap);
                        } else {
                            rotationAnimator.setTarget(rotationAccum);
                        }
                    }
                }

                startAngle = newAngle;

                // v2 — current centroid on screen; recompute offset to keep v1 under it
                focusX = (event.getX(primaryIndex) + event.getX(secondaryIndex)) / 2f;
                focusY = (event.getY(primaryIndex) + event.getY(secondaryIndex)) / 2f;
                // Uses the anchor from pinch start with the new scale and rotation, so zoom and
                // rotation pivot under the fingers while the fingers also pan.
                recenterOnFocus();

                toolHost.invalidateView();
            }
            return true;
        }

        if (action == MotionEvent.ACTION_POINTER_UP && count == 2) {
            // Rebasing here lets the pan continue from the current state without a jump when one
            // finger lifts.
            startScale = scale;
            startOffsetX = offsetX;
            startOffsetY = offsetY;
            // remaining pointer becomes single-finger pan anchor
            int remainingIndex = Utils.getActionIndex(event) == 0 ? 1 : 0;
            primaryPointerId = event.getPointerId(remainingIndex);
            secondaryPointerId = -1;
            startX0 = event.getX(remainingIndex);
            startY0 = event.getY(remainingIndex);
            return true;
        }

        if (action == MotionEvent.ACTION_DOWN && count == 1) {
            // Events that Utils.isUiInput rejects are left unhandled.
            if (!Utils.isUiInput(event)) return false;
            rotationAccum = rotationAnimator.value;
            rotationAnimator.snapTo(rotationAccum);
            primaryPointerId = event.getPointerId(0);
            secondaryPointerId = -1;
            startScale = scale;
            startOffsetX = offsetX;
            startOffsetY = offsetY;
            startX0 = event.getX(0);
            startY0 = event.getY(0);
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE && count == 1) {
            if (Utils.isUiInput(event)) {
                int pointerIndex = event.findPointerIndex(primaryPointerId);
                if (pointerIndex == -1) return true;
                // While the spring is still settling, this move freezes it and rebases the pan
                // instead of panning, so the pan starts from a stable angle.
                if (rotationAnimator.lastUpdateTime != 0) {
                	rotationAccum = rotationAnimator.value;
                    rotationAnimator.snapTo(rotationAccum);
                    startScale = scale;
                    startOffsetX = offsetX;
                    startOffsetY = offsetY;
                    startX0 = event.getX(pointerIndex);
                    startY0 = event.getY(pointerIndex);
                    return true;
                }

                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                // Absolute from the pan start, e.g. startOffsetX 60 and a 40 px drag gives 100,
                // then clamped.
                offsetX = startOffsetX + (x - startX0);
                offsetY = startOffsetY + (y - startY0);
                clampOffset();
                toolHost.invalidateView();
                return true;
            }
            return false;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            primaryPointerId = -1;
            secondaryPointerId = -1;

            // Control returns to the tool that was active before this one was delegated to.
            if (delegateTool != null) {
            	toolHost.setInstrument(delegateTool);
            	delegateTool = null;
            }
            return true;
        }

        // Remaining actions (e.g. with three or more pointers) are consumed with no change.
        return true;
    }

    @Override
    public final boolean onKey(KeyEvent event) {
        return false;
    }

    @Override
    public final View.OnClickListener getClickListener() {
        return new ClickAction(this, 0x13);
    }

    @Override
    public final View.OnLongClickListener getLongClickListener() {
        return null;
    }

    /**
     * Returns the delegate, which may be null.
     */
    @Override
    public final Tool copy() {
        return delegateTool;
    }

    @Override
    public final void reset2() {
        // Snapshot read by release to decide whether the gesture was a quick two-finger tap.
        long start = System.currentTimeMillis();
        tapDownTime = start;
        gestureStartScale = scale;
        gestureStartRotation = getRotation();
        gestureStartOffsetX = offsetX;
        gestureStartOffsetY = offsetY;
        maxPointers = 0;
        gestureCancelled = false;
    }

    @Override
    public final void release() {
        // A cancelled gesture never posts the tap task.
        if (gestureCancelled) return;
        SharedPreferences prefs = AppSettings.prefs;
        boolean undoEnabled;
        if (prefs == null) {
            Logger.log("isUndoByTwoFingersTapEnabled: prefs is NULL, can't load. Initialize Data first.");
            // Without preferences loaded, the setting is treated as enabled.
            undoEnabled = true;
        } else {
            undoEnabled = prefs.getBoolean("UndoByTwoFingersTapEnabled", false);
        }

        long now = System.currentTimeMillis();
        long elapsed = now - tapDownTime;
        Logger.log("tapTimeMs = " + elapsed);
        boolean isQuick = elapsed < 100L;

        double dx = offsetX - gestureStartOffsetX;
        double dy = offsetY - gestureStartOffsetY;
        double dist = Math.sqrt(dy * dy + dx * dx);

        float density = Resources.getSystem().getDisplayMetrics().density;
        // Used only for the log line; the check below compares raw pixels with dp(50).
        int distDp = (int) ((int) dist / density);

        Logger.log("d (dp) = " + (float) distDp);
        boolean isSmallMove = dist < Utils.dp(50);
        Logger.log("maxFingersObserved = " + maxPointers);
        boolean isTwoFinger = maxPointers == 2;

        // All must hold: setting enabled, under 100 ms, drift under dp(50) and exactly two fingers
        // at most.
        if (!undoEnabled) return;
        if (!isQuick) return;
        if (!isSmallMove) return;
        if (!isTwoFinger) return;

        toolHost.view.post(new LoadBitmapTask(this, 24));
    }

    @Override
    public final List getItems() {
        if (delegateTool == null) {
            return Collections.emptyList();
        }
        // A nested call during delegation gets an empty list, breaking any cycle between tools.
        if (dispatching) {
            return Collections.emptyList();
        }
        dispatching = true;
        try {
            return delegateTool.getItems();
        } finally {
            dispatching = false;
        }
    }

    @Override
    public final boolean isSelectable() {
        return true;
    }

    @Override public final boolean onTouchMove(MotionEvent event) {
        HintBubble hint = hintOverlay;
        return hint != null && hint.onTouch(event);
    }

    @Override public final void bindView(View view, DrawCore host) {
        MenuUtils.addMenuToView(this, view);
    }

    // ====================================
    // Float-Point Math Utility Methods
    // ====================================

    /** Converts image coordinates to screen coordinates */
    public final TouchPoint mapPointToScreen(TouchPoint point) {
        if (point == null) return null;
        touchPoint[0] = point.x;
        touchPoint[1] = point.y;
        updateMatrix();
        imageMatrix.mapPoints(touchPoint);
        return new TouchPoint(touchPoint[0], touchPoint[1]);
    }

    /** Converts image rect to screen rect */
    public final RectF mapRectToScreen(RectF imageRect) {
        RectF out = new RectF(imageRect);
        updateMatrix();
        imageMatrix.mapRect(out);
        return out;
    }

    /**
     * Transforms a motion-vector (dx, dy) from screen space to image space.
     * Unlike a full point mapping, this applies only scale + rotation, no translation.
     * Writes result into {@code out} to avoid allocation.
     */
    public final void mapVectorToImage(float screenDx, float screenDy, TouchPoint out) {
        vectorBuffer[0] = screenDx;
        vectorBuffer[1] = screenDy;
        updateMatrix();
        // mapVectors ignores translation, e.g. at scale 2 with no rotation a 10 px screen move
        // becomes 5 image pixels.
        inverseMatrix.mapVectors(vectorBuffer);
        out.x = vectorBuffer[0];
        out.y = vectorBuffer[1];
    }

    // ============================
    // Drawing and UI Methods
    // ============================

    /** Draws the pixel grid when zoomed in */
    public final void drawGrid(Canvas canvas) {
        Paint paint = strokePaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setAntiAlias(true);
        // White by default, black when the theme check passes.
        paint.setColor(Color.WHITE);

        try {
            if (Utils.isDarkColor(AppSettings.getThemeColor())) {
                paint.setColor(Color.BLACK);
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        // The grid appears only above 20x zoom, where pixels are large enough to separate.
        if (scale <= 20) return;

        // Fades in with zoom, e.g. scale 24 gives alpha (4*40)/16 = 10, reaching full 255 at scale
        // 122.
        float gridAlpha = Utils.clamp((scale - 20) * 40 / 16f, 0, 255);
        paint.setAlpha((int) gridAlpha);

        Project project = toolHost.project;
        if (project == null || project.getCurrentPage() == null) return;

        Page page = toolHost.project.getCurrentPage();
        updateMatrix();

        // Compute visible region in bitmap coordinates
        // All four screen corners are inverted because, under rotation, the visible area is not
        // axis-aligned in bitmap space. Their bounding box covers it.
        corners[0] = 0f;                       corners[1] = 0f;
        corners[2] = toolHost.view.getWidth(); corners[3] = 0f;
        corners[4] = toolHost.view.getWidth(); corners[5] = toolHost.view.getHeight();
        corners[6] = 0f;                       corners[7] = toolHost.view.getHeight();

        inverseMatrix.mapPoints(corners);

        float left   = corners[0], top    = corners[1];
        float right  = left, bottom = top;

        for (int i = 2; i < 8; i += 2) {
            if (corners[i] < left)   left   = corners[i];
            if (corners[i] > right)  right  = corners[i];
            if (corners[i+1] < top)  top    = corners[i+1];
            if (corners[i+1] > bottom) bottom = corners[i+1];
        }

        // Clip to image bounds
        left   = Math.max(0f, left);
        top    = Math.max(0f, top);
        right  = Math.min(page.getWidth(),  right);
        bottom = Math.min(page.getHeight(), bottom);

        // The view does not overlap the page at all, so nothing is drawn.
        if (left > right || top > bottom) return;

        int startX = Math.max(0, (int) Math.floor(left));
        int endX   = Math.min(page.getWidth(),  (int) Math.ceil(right));
        int startY = Math.max(0, (int) Math.floor(top));
        int endY   = Math.min(page.getHeight(), (int) Math.ceil(bottom));

        // Lines are drawn in image coordinates with the image matrix on the canvas, then the
        // canvas is restored.
        int saveCount = canvas.save();
        canvas.concat(imageMatrix);
        canvas.clipRect(0, 0, page.getWidth(), page.getHeight());

        // Keep 1px pen width in screen space regardless of zoom
        paint.setStrokeWidth(1f / scale);

        // Inclusive bounds so the line at the right or bottom page edge is drawn too.
        for (int x = startX; x <= endX; x++) {
            canvas.drawLine(x, top, x, bottom, paint);
        }
        for (int y = startY; y <= endY; y++) {
            canvas.drawLine(left, y, right, y, paint);
        }

        canvas.restoreToCount(saveCount);
    }

    // ============================
    // State Accessor Methods
    // ============================

    public final float getRotation() {
        return rotationAnimator.value;
    }

    /** Returns true if in pixel art (zoomed in) mode */
    public final boolean isPixelArtMode() {
        // The setting is a percentage, e.g. a value of 800 gives threshold 8; the mode needs a
        // scale strictly above it.
        float threshold = AppSettings.getPixelArtThresholdPercent() / 100.0f;
        return this.scale > threshold;
    }
}
