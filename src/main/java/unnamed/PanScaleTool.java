package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

public final class PanScaleTool implements Tool {

    public final DrawCore toolHost;

    public HintBubble hintOverlay;
    public float unusedScalarX;
    public float unusedScalarY;
    public float unusedScalarZ;
    public RectF unassignedBounds;
    public RectF unassignedArea;
    public MotionEventTransformer scaleGestureHelper;

    // --- Transform State ---
    public float scale = 1.0f;
    public float offsetX = 0f;
    public float offsetY = 0f;
    public int viewWidth = 0;
    public int viewHeight = 0;

    // --- Reusable buffers ---
    public final float[] touchPoint = new float[2];    // reused for coordinate transforms
    /**
     * Shared by mapVectorToImage only. Results are copied out before returning.
     */
    public final float[] vectorBuffer = new float[2];  // reused for vector transforms

    // --- Matrix System ---
    public final Matrix imageMatrix = new Matrix();     // image-to-screen transform
    public final Matrix inverseMatrix = new Matrix();   // screen-to-image transform
    /**
     * Cached values start at NaN and -1, which never match real state, so the first updateMatrix
     * call always rebuilds.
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

    public Tool delegateTool = null;
    public long tapDownTime = 0;
    public float gestureStartScale = 0f;
    public float gestureStartRotation = 0f;
    public float gestureStartOffsetX = 0f;
    public float gestureStartOffsetY = 0f;
    public int maxPointers = 0;
    public boolean gestureCancelled = false;
    public boolean dispatching = false;
    public int transformMode = 0;

    
    public int primaryPointerId = -1; public float startX0 = -1, startY0 = -1; // first pointer id and start position
    public int secondaryPointerId = -1; public float startX1 = -1, startY1 = -1; // second pointer id and start position
    public float startScale = -1;

    public float startAngle = 0f;

    public float rotationAccum = 0f;
    
    /**
     * Window around each right angle inside which rotation locks and the haptic tick fires.
     */
    public static final float ROTATION_SNAP_RAD = (float) Math.toRadians(5.0);
    /**
     * value is the displayed rotation in radians. It is converted with Math.toDegrees wherever
     * degrees are needed.
     */
    public final SpringAnimation rotationAnimator =
        new SpringAnimation(4500f, 40f, (float) Math.toRadians(0.02f), (float) Math.toRadians(0.1f));

    public float anchorX = 0f;  // v1: image position under fingers
    public float anchorY = 0f;
    public float focusX = 0f;   // v2: screen position of fingers right now
    public float focusY = 0f;
    /**
     * Field initialisers run in order, so this is 0, the offsetX value at construction.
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
     * Starts at 1.0, the scale value at construction. Afterwards it holds the scale seen by the
     * previous updatePixelArtMode call.
     */
    public float pixelArtScale = scale;
    public Bitmap bitmapC = null;
    public Thread threadC = null;

    public PanScaleTool(DrawCore toolHost) {
        this.toolHost = toolHost;
    }

    
    public final boolean isTransformed() {
        DrawCore host = toolHost;
        // Offsets within 4 dp of zero still count as untransformed. While this tool is active the
        // view always counts as transformed.
        boolean offsetDefault = Math.abs(host.viewport.offsetY) <= Utils.dp(4)
                && Math.abs(host.viewport.offsetX) <= Utils.dp(4);
        PanScaleTool tool = host.viewport;

        return tool.scale != 1f || tool.rotationAnimator.value != 0f || !offsetDefault || host.activeInstrument == tool;
    }

    /**
     * Solves for the offset that puts the image point (anchorX, anchorY) under the screen point
     * (focusX, focusY). Mapping with zero offset works because translation is applied last in
     * updateMatrix. Example: scale 2, no rotation, anchor (10, 20) maps to (20, 40); with focus
     * (100, 100) the offset becomes (80, 60).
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
     * Zero or negative sizes are ignored. On a later size change the offset moves by half the
     * growth so the content stays centred. The first valid size fits the page through resetScale.
     */
    public final void onSizeChanged(int width, int height) {
        if (width > 0 && height > 0) {
            if (viewWidth > 0 && viewHeight > 0) {
                offsetX += (width - viewWidth) / 2f;
                offsetY += (height - viewHeight) / 2f;
                clampOffset();
            } else {
                resetScale();
            }
            viewWidth = width;
            viewHeight = height;
        }
    }

    public final void resetScale() {
        rotationAnimator.snapTo(0f);

        DrawCore host = this.toolHost;
        float imageWidth = host.project.getCurrentPage().getWidth();
        float imageHeight = host.project.getCurrentPage().getHeight();
        float viewWidth = host.view.getWidth();
        float viewHeight = host.view.getHeight();

        Logger.log("RESET SCALE\n imageWidth = " + imageWidth + "\n imageHeight = " + imageHeight + "\n viewWidth = " + viewWidth + "\n viewHeight = " + viewHeight);

        // Fits the whole page. Example: a 2000×1000 page in a 1000×800 view gives scale 0.5 and
        // offset (0, 150), centring it vertically.
        float scaleX = viewWidth / imageWidth;
        float scaleY = viewHeight / imageHeight;
        this.scale = Math.min(scaleX, scaleY);
        scale = Utils.clamp(scale, 0.15f, 200.0f);

        this.offsetX = (viewWidth - (imageWidth * scale)) / 2f;
        this.offsetY = (viewHeight - (imageHeight * scale)) / 2f;

        Logger.log("RESET SCALE=" + this.scale);
    }

    /** Prevents image from scrolling completely out of view */
    public final void clampOffset() {
        DrawCore host = toolHost;
        Page page = host.project.getCurrentPage();
        float padding = Utils.dp(10);
        float imageWidth = page.getWidth();
        float imageHeight = page.getHeight();
        imageRect.set(0, 0, imageWidth, imageHeight);
        // Translation is the last step of the matrix, so subtracting the current offset gives edge
        // positions that don't depend on it. That lets the allowed offset range be worked out
        // directly.
        updateMatrix();
        imageMatrix.mapRect(imageRect);
        // offsets of each rect edge relative to the view origin (before clamp adjusts offset)
        float rightEdgeOffset = imageRect.right  - offsetX;
        float leftEdgeOffset  = imageRect.left   - offsetX;
        float bottomEdgeOffset = imageRect.bottom - offsetY;
        float topEdgeOffset    = imageRect.top    - offsetY;
        // clamp so at least 'padding' pixels of the image remain visible
        float minOffsetX = padding              - rightEdgeOffset;
        float maxOffsetX = host.view.getWidth()  - padding - leftEdgeOffset;
        float minOffsetY = padding              - bottomEdgeOffset;
        float maxOffsetY = host.view.getHeight() - padding - topEdgeOffset;

        // Example: view width 1000, padding 10, scaled image spanning 0..500 before offset:
        // offsetX is kept within -490..990, so at least 10 px of the image stays on screen at each
        // side.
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

    public final void clampScale() {
        float value = scale;
        Point scratchPoint = Utils.point;
        // Scales within 2% of 1 snap to exactly 1.0. The exact comparisons against 1f in
        // transformEvent and isTransformed depend on this to detect the untransformed state.
        if (value < 1.02f && value >  0.98f) value = 1.0f;
        scale = value;
        scale = Utils.clamp(scale, 0.15f, 200.0f);
    }
    
    public final boolean updatePixelArtMode() {
        try {
            float threshold = AppSettings.getPixelArtThresholdPercent() / 100f;
            DrawCore host = toolHost;
            // pixelArtScale holds the scale from the previous call. True is returned only when the
            // current mode differs from what that scale implied. Example: threshold 800% gives
            // 8.0; a previous scale of 7 and a current scale of 9 enter the mode once, and later
            // calls return false.
            if (isPixelArtMode() && pixelArtScale <= threshold) {
                Logger.log("ENTER Pixel Art Mode");
                host.refreshUi();
                pixelArtScale = scale;
                return true;
            } else if (!isPixelArtMode() && pixelArtScale > threshold) {
                Logger.log("EXIT Pixel Art Mode");
                host.refreshUi();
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

    public final MotionEvent transformEvent(MotionEvent event) {
        float s = this.scale;
        SpringAnimation animator = this.rotationAnimator;

        // With identity scale, zero offset and no rotation, the event is returned unchanged and no
        // new event is obtained.
        if (s != 1.0f || this.offsetX != 0f || this.offsetY != 0f || animator.value != 0f) {
            try {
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
                // Fallback path. The result has a single pointer, fresh timestamps and the
                // original action, so multi-touch data is not carried over.
                float mappedX;
                float mappedY;

                if (animator.value == 0f) {
                    float x = event.getX();
                    float currentScale = this.scale;
                    mappedX = (x - this.offsetX) / currentScale;
                    mappedY = (event.getY() - this.offsetY) / currentScale;
                } else {
                    float x2 = event.getX();
                    float y2 = event.getY();
                    float[] touch = touchPoint;
                    touch[0] = x2;
                    touch[1] = y2;

                    updateMatrix();
                    inverseMatrix.mapPoints(touch);
                    // In this branch TouchPoint is built from ints, so mapped coordinates are
                    // truncated to whole pixels.
                    TouchPoint point = new TouchPoint((int) touch[0], (int) touch[1]);

                    mappedX = point.x;
                    mappedY = point.y;
                }

                return MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), event.getAction(), mappedX, mappedY, 0);
            }
        }

        return event;
    }

    /** Rebuilds the matrices if scale, offset, rotation or bitmap size changed */
    public final void updateMatrix() {
        float angle = rotationAnimator.value;

        // Step 1 - bitmap dimensions (needed to center the rotation pivot)
        DrawCore host = toolHost;
        int bw = 0, bh = 0;
        if (host != null && host.project != null && host.project.getCurrentPage() != null) {
            Page page = host.project.getCurrentPage();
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
        // Rotation is skipped while the page size is unknown, because the pivot can't be placed.
        if (angle != 0f && bw > 0 && bh > 0) {
            float degrees = (float) Math.toDegrees(angle);
            // Scaling comes before rotation, so the image centre sits at half the scaled size.
            // Example: 1000 px wide at scale 0.5 gives cx = 250.
            float cx = bw * scale / 2f;
            float cy = bh * scale / 2f;
            imageMatrix.postRotate(degrees, cx, cy);
        }
        imageMatrix.postTranslate(offsetX, offsetY);

        // Step 4 - invert
        if (!imageMatrix.invert(inverseMatrix)) {
            // For a non-invertible matrix the inverse falls back to identity, so screen-to-image
            // mappings return unmapped coordinates.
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

    public final void updateRotationAnimation() {
        boolean snapEnabled = AppSettings.isZoomOptionEnabled();
        SpringAnimation animator = rotationAnimator;
        if (!snapEnabled) {
            // With snapping off, a nonzero lastUpdateTime is treated as a running animation. The
            // animation is frozen at its current angle, not finished.
            if (animator.lastUpdateTime != 0) {
                animator.snapTo(animator.value);
                return;
            }
            return;
        }
        // While the spring moves the angle, the anchor is re-pinned under the last finger centroid
        // so the picture turns around it.
        if (animator.update()) {
            recenterOnFocus();
            toolHost.view.invalidate();
        }
    }

    public final String buildZoomLabel() {
        float size = Utils.sp(MainMenuDialog.mediumTextSize);
        String str = (int) (this.scale * 100.0f) + "%";
        SpringAnimation animator = rotationAnimator;
        // Normalises to the range -180..180. Example: 350° is shown as -10°. Scale is truncated,
        // not rounded: 1.999 is shown as 199%.
        float deg = (float) Math.toDegrees(animator.value) % 360.0f;
        if (deg > 180.0f) deg -= 360.0f;
        else if (deg < -180.0f) deg += 360.0f;

        // The angle is left out of the label when it rounds to 0°.
        int rounded = Math.round(deg);
        if (rounded != 0) {
            str = new StringBuilder(str).append("  ").append(rounded).append("°").toString();
        }

        Paint textPaint = this.textPaint;
        textPaint.setTextSize(size);

        float textWidth = textPaint.measureText(str);
        float pad = Utils.dp(5);
        float top = pad;
        float left = pad;
        float boxWidth = Math.max(Utils.dp(75), Utils.dp(45) + textWidth);
        float lineHeight = size;
        float paddedHeight = lineHeight * 2.0f;
        RectF textRect = this.textBounds;
        textRect.set(left, top, left + boxWidth, top + paddedHeight);

        Utils.keepInside(textRect, this.toolHost.view);
        float spacing = Utils.dp(5);
        float leftB = textRect.right + spacing;
        float topB = textRect.top;
        // labelBounds is a square placed 5 dp to the right of the text box, with a side equal to
        // the box height.
        float right = leftB + textRect.height();
        float bottom = textRect.bottom;

        RectF labelRect = this.labelBounds;
        labelRect.set(leftB, topB, right, bottom);
        return str;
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
        DrawCore host = toolHost;
        if (host.activeInstrument != this) return;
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
        RegulatorView regulator = new RegulatorView(context);
        DrawCore host = toolHost;
        FrameRenderer reg = new FrameRenderer(host);
        regulator.setMinValue(1);
        SimpleDateFormat dateFormat = AppSettings.dateFormat;
        regulator.setMaxValue(Utils.dp(60));
        regulator.setToolResId(R.drawable.menu_brush);
        regulator.setHint(context.getString(R.string.diameter));
        regulator.setGetter(new ProjectBrowserSettings(this));
        regulator.setSaver(new ProjectBrowserSettings(this));
        regulator.setPreviewDrawer(reg);
        regulator.setApplier(new ActionAdapter(host));
        regulator.setPixelModeLogoEnabled(new ProjectBrowserSettings(this));
        regulator.setMinimumWidth(Utils.dp(280));
        if (mode == 2) regulator.setMinimumHeight(Utils.dp(54));
        else regulator.setMinimumHeight(Utils.dp(44));

        LinearLayout result = new LinearLayout(context);
        result.setOrientation(mode != 2 ? 0 : 1);
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(-1, -2, 1.0f);
        result.addView(regulator, p1);
        View spacer = new View(context);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(Utils.dp(15), Utils.dp(4));
        result.addView(spacer, p2);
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
        // Marks the gesture cancelled so release does nothing until reset2 clears the flag.
        gestureCancelled = true;
        primaryPointerId = -1;
        secondaryPointerId = -1;
        maxPointers = 0;
        rotationAccum = rotationAnimator.value;
        rotationAnimator.snapTo(rotationAccum);
    }

    @Override
    public final boolean onTouchDown(MotionEvent event) {
        int action = Utils.getActionMasked(event);
        int count = event.getPointerCount();

        if (action == MotionEvent.ACTION_CANCEL) {
        	gestureCancelled = true;
        }

        // From API 33 a pointer-up flagged FLAG_CANCELED means the system withdrew that pointer.
        // The gesture is treated as cancelled so it cannot trigger the two-finger-tap undo.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
        		action == MotionEvent.ACTION_POINTER_UP &&
        		(event.getFlags() & MotionEvent.FLAG_CANCELED) != 0) {
        	gestureCancelled = true;
        }

        // Peak pointer count for the whole gesture. release uses it to require exactly two
        // fingers.
        if (count > maxPointers) maxPointers = count;

        SpringAnimation animator = rotationAnimator;

        if (action == MotionEvent.ACTION_POINTER_DOWN && count == 2) {
        	rotationAccum = animator.value;
            animator.snapTo(rotationAccum);

            int pid0 = event.getPointerId(0);
            int pid1 = event.getPointerId(1);
            primaryPointerId = pid0;
            secondaryPointerId = pid1;
            startScale = scale;
            startOffsetX = offsetX;
            startOffsetY = offsetY;

            startX0 = event.getX(0);
            startY0 = event.getY(0);
            startX1 = event.getX(1);
            startY1 = event.getY(1);
            // The angle runs from pointer 0 to pointer 1. The move handler measures from primary
            // to secondary in the same direction, so the first delta is zero.
            startAngle = (float) Math.atan2(startY1 - startY0, startX1 - startX0);
            rotationAccum = getRotation();

            float fx = (startX0 + startX1) / 2f;
            float fy = (startY0 + startY1) / 2f;
            focusX = fx;
            focusY = fy;

            // v1 — image position under the initial centroid
            touchPoint[0] = fx; touchPoint[1] = fy;
            updateMatrix();
            inverseMatrix.mapPoints(touchPoint);
            anchorX = touchPoint[0]; anchorY = touchPoint[1];
            return true;
        }

        DrawCore host = toolHost;

        if (action == MotionEvent.ACTION_MOVE && count == 2) {
            // Pointer indices can change between events, so the ids saved at pointer-down are
            // looked up again. If either pointer is missing, the event is consumed and ignored.
            int i1 = event.findPointerIndex(primaryPointerId);
            int i2 = event.findPointerIndex(secondaryPointerId);
            if (i1 == -1 || i2 == -1) return true;

            float dx = event.getX(i1) - event.getX(i2);
            float dy = event.getY(i1) - event.getY(i2);
            float v2 = (float) Math.sqrt(dx * dx + dy * dy);
            float dx0 = startX0 - startX1;
            float dy0 = startY0 - startY1;
            float v1 = (float) Math.sqrt(dx0 * dx0 + dy0 * dy0);

            // Guards against division by zero and a NaN scale when both fingers share a position.
            if (v2 != 0f && v1 != 0f) {
                // Scale is relative to the distance at gesture start, not to the previous event.
                // Example: start distance 200 and current distance 300 give startScale × 1.5.
                scale = startScale * (v2 / v1);
                clampScale();

                float newAngle = (float) Math.atan2(event.getY(i2) - event.getY(i1),
                        event.getX(i2) - event.getX(i1));

                if (AppSettings.isZoomOptionEnabled()) {
                    // Rotation only follows the fingers while snapping is enabled. Otherwise the
                    // angle stays fixed during the pinch.
                    float delta = newAngle - startAngle;

                    // Wraps the step across the atan2 seam at ±π. Example: 3.1 then -3.1 gives
                    // -6.2, which becomes +0.083.
                    if (delta >  Math.PI)  delta -= (float) (2 * Math.PI);
                    if (delta < -Math.PI)  delta += (float) (2 * Math.PI);

                    if (delta != 0f) {
                        // Snap targets are multiples of 90°. The angle locks to one when it comes
                        // within ROTATION_SNAP_RAD (5°).
                        final float SNAP_STEP = (float) (Math.PI / 2);
                        float oldAccum = rotationAccum;
                        float oldSnap = Math.round(oldAccum / SNAP_STEP) * SNAP_STEP;
                        float oldDistToSnap = Math.abs(oldSnap - oldAccum);
                        boolean wasNearSnap = oldDistToSnap < ROTATION_SNAP_RAD;

                        float newAccum = oldAccum + delta;
                        rotationAccum = newAccum;
                        SpringAnimation animator2 = rotationAnimator;
                        // The displayed angle moves by the finger delta at once. The target
                        // decides whether the spring then pulls it onto the right angle or leaves
                        // it at the raw finger angle.
                        animator2.value = animator2.value + delta;

                        float newSnap = Math.round(newAccum / SNAP_STEP) * SNAP_STEP;
                        float newDistToSnap = Math.abs(newSnap - newAccum);
                        boolean isNearSnap = newDistToSnap < ROTATION_SNAP_RAD;

                        // haptic tick when the angle first comes near a right angle
                        if (isNearSnap && !wasNearSnap) {
                            Utils.performHaptic(host.view);
                        }
                        if (isNearSnap) {
                            animator2.setTarget(newSnap);
                        } else {
                            animator2.setTarget(rotationAccum);
                        }
                    }
                }

                // Each move event's delta is measured from the previous event, not from gesture
                // start.
                startAngle = newAngle;

                // v2 — current centroid on screen; recompute offset to keep v1 under it
                float fx2 = (event.getX(i1) + event.getX(i2)) / 2f;
                focusX = fx2;
                float fy2 = (event.getY(i1) + event.getY(i2)) / 2f;
                focusY = fy2;
                // Must run after the scale and angle change, so the image point under the fingers
                // stays under their current centroid.
                recenterOnFocus();

                host.invalidateView();
            }
            return true;
        }

        // Rebases the start values on the current transform so the one-finger pan that follows
        // does not jump.
        if (action == MotionEvent.ACTION_POINTER_UP && count == 2) {
            startScale = scale;
            startOffsetX = offsetX;
            startOffsetY = offsetY;
            // remaining pointer becomes single-finger pan anchor
            int i = Utils.getActionIndex(event) == 0 ? 1 : 0;
            primaryPointerId = event.getPointerId(i);
            secondaryPointerId = -1;
            startX0 = event.getX(i);
            startY0 = event.getY(i);
            return true;
        }

        if (action == MotionEvent.ACTION_DOWN && count == 1) {
            // Events that Utils.isUiInput rejects are left unhandled.
            if (!Utils.isUiInput(event)) return false;
            rotationAccum = animator.value;
            animator.snapTo(rotationAccum);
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
                int i = event.findPointerIndex(primaryPointerId);
                if (i == -1) return true;
                // While the rotation spring is still running, the move only rebases the pan start
                // and does not pan. The drag takes effect once the spring has stopped.
                if (animator.lastUpdateTime != 0) {
                	rotationAccum = animator.value;
                    animator.snapTo(rotationAccum);
                    startScale = scale;
                    startOffsetX = offsetX;
                    startOffsetY = offsetY;
                    startX0 = event.getX(i);
                    startY0 = event.getY(i);
                    return true;
                }

                float x = event.getX(i);
                float y = event.getY(i);
                // Pan is absolute from the gesture start, then clamped to keep part of the page
                // visible.
                offsetX = startOffsetX + (x - startX0);
                offsetY = startOffsetY + (y - startY0);
                clampOffset();
                host.invalidateView();
                return true;
            }
            return false;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            primaryPointerId = -1;
            secondaryPointerId = -1;

            // Control goes back to delegateTool once, on the first up or cancel. The field is then
            // cleared so the handover cannot repeat.
            if (delegateTool != null) {
            	host.setInstrument(delegateTool);
            	delegateTool = null;
            }
            return true;
        }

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

    @Override
    public final Tool copy() {
        return delegateTool;
    }

    @Override
    public final void reset2() {
        Point scratchPoint = Utils.point;
        long start = System.currentTimeMillis();
        // Captures the gesture start used by the two-finger-tap test in release.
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
        // Does nothing for cancelled gestures and after attachTo until reset2 runs.
        if (gestureCancelled) return;
        SharedPreferences prefs = AppSettings.prefs;
        boolean undoEnabled;
        // Missing preferences enable undo, while a missing key in existing preferences disables
        // it.
        if (prefs == null) {
            Logger.log("isUndoByTwoFingersTapEnabled: prefs is NULL, can't load. Initialize Data first.");
            undoEnabled = true;
        } else {
            undoEnabled = prefs.getBoolean("UndoByTwoFingersTapEnabled", false);
        }

        Point scratchPoint = Utils.point;

        long now = System.currentTimeMillis();
        long elapsed = now - tapDownTime;
        Logger.log("tapTimeMs = " + elapsed);
        // All four must hold for an undo: setting on, under 100 ms, view moved under 50 dp, and
        // exactly two fingers at peak. distDp only feeds the log.
        boolean isQuick = elapsed < 100L;

        double dx = offsetX - gestureStartOffsetX;
        double dy = offsetY - gestureStartOffsetY;
        double dist = Math.sqrt(dy * dy + dx * dx);

        float density = Resources.getSystem().getDisplayMetrics().density;
        int distDp = (int) ((int) dist / density);

        Logger.log("d (dp) = " + (float) distDp);
        boolean isSmallMove = dist < Utils.dp(50);
        Logger.log("maxFingersObserved = " + maxPointers);
        boolean isTwoFinger = maxPointers == 2;

        if (!undoEnabled) return;
        if (!isQuick) return;
        if (!isSmallMove) return;
        if (!isTwoFinger) return;

        // Posted to the view's message queue, so the action runs after this touch handling
        // returns.
        toolHost.view.post(new LoadBitmapTask(this, 24));
    }

    @Override
    public final List getItems() {
        if (delegateTool == null) {
            return Collections.emptyList();
        }
        // Re-entry guard. If delegateTool's getItems calls back into this tool, the nested call
        // returns an empty list and does not recurse.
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

    @Override public final void bindView(View view, DrawCore button) {
        MenuUtils.addMenuToView(this, view);
    }

    // ====================================
    // Float-Point Math Utility Methods
    // ====================================

    /** Converts image coordinates to screen coordinates */
    public final TouchPoint mapPointToScreen(TouchPoint p) {
        // Null input gives null. The returned point is a new object, while touchPoint is shared
        // scratch overwritten by several methods.
        if (p == null) return (TouchPoint) null;
        touchPoint[0] = p.x;
        touchPoint[1] = p.y;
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
        inverseMatrix.mapVectors(vectorBuffer);
        out.x = vectorBuffer[0];
        out.y = vectorBuffer[1];
    }

    // ============================
    // Drawing and UI Methods
    // ============================

    /** Draws the pixel grid when zoomed in */
    public final void drawGrid(Canvas canvas) {
        Paint.Style style = Paint.Style.STROKE;
        Paint paint = strokePaint;
        paint.setStyle(style);
        paint.setStrokeWidth(1f);
        paint.setAntiAlias(true);
        // White by default, black when the theme check passes (ARGB -1 and 0xFF000000).
        paint.setColor(-1);

        try {
            if (Utils.isDarkColor(AppSettings.getThemeColor())) {
                paint.setColor(-16777216);
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        // The grid appears only above 20× zoom.
        if (scale <= 20) return;

        // Alpha rises 2.5 per unit of scale above 20. Example: scale 36 gives 40, and it reaches
        // 255 at about 122.
        float gridAlpha = Utils.clamp((scale - 20) * 40 / 16f, 0, 255);
        paint.setAlpha((int) gridAlpha);

        DrawCore host = toolHost;
        Project project = host.project;
        if (project == null || project.getCurrentPage() == null) return;

        Page bitmap = host.project.getCurrentPage();
        updateMatrix();

        // Compute visible region in bitmap coordinates
        float tl = 0f; float tt = 0f;
        // All four screen corners are inverted because, under rotation, the visible area is not
        // axis-aligned in bitmap space. Their bounding box covers it.
        float tr = host.view.getWidth();   float tt2 = 0f;
        float br = host.view.getWidth();   float bb = host.view.getHeight();
        float bl = 0f; float bb2 = host.view.getHeight();

        float[] cornerTemp = corners;
        cornerTemp[0] = tl;  cornerTemp[1] = tt;
        cornerTemp[2] = tr;  cornerTemp[3] = tt2;
        cornerTemp[4] = br;  cornerTemp[5] = bb;
        cornerTemp[6] = bl;  cornerTemp[7] = bb2;

        inverseMatrix.mapPoints(cornerTemp);

        float left   = cornerTemp[0], top    = cornerTemp[1];
        float right  = left, bottom = top;

        for (int i = 2; i < 8; i += 2) {
            if (cornerTemp[i] < left)   left   = cornerTemp[i];
            if (cornerTemp[i] > right)  right  = cornerTemp[i];
            if (cornerTemp[i+1] < top)  top    = cornerTemp[i+1];
            if (cornerTemp[i+1] > bottom) bottom = cornerTemp[i+1];
        }

        // Clip to image bounds
        left   = Math.max(0f, left);
        top    = Math.max(0f, top);
        right  = Math.min(bitmap.getWidth(),  right);
        bottom = Math.min(bitmap.getHeight(), bottom);

        // Returns when the visible area does not overlap the page.
        if (left > right || top > bottom) return;

        int startX = Math.max(0, (int) Math.floor(left));
        int endX   = Math.min(bitmap.getWidth(),  (int) Math.ceil(right));
        int startY = Math.max(0, (int) Math.floor(top));
        int endY   = Math.min(bitmap.getHeight(), (int) Math.ceil(bottom));

        int saveCount = canvas.save();
        canvas.concat(imageMatrix);
        // Coordinates from here on are bitmap pixels. Clipping stops grid lines from spilling past
        // the page edge when rotated.
        canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Keep 1px pen width in screen space regardless of zoom
        paint.setStrokeWidth(1f / scale);

        // The bounds are inclusive, so the line on the far edge of the last visible pixel is drawn
        // too.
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
        SpringAnimation animator = this.rotationAnimator;

        return animator.value;
    }

    /** Returns true if in pixel art (zoomed in) mode */
    public final boolean isPixelArtMode() {
        float threshold = AppSettings.getPixelArtThresholdPercent() / 100.0f;
        return this.scale > threshold;
    }
}
