/*
 * Places an image from a content Uri onto the current page and lets the user adjust it before it
 * is inserted. reset2 reads the image header, sizes and centres the image, and starts a background
 * decode. drawOverlay paints the bitmap through the viewport and image matrices, and
 * drawForeground adds the crop border, edge handles and a size/angle label. onTouchDown turns
 * touches into crop-handle drags, one-finger moves with page-edge snapping, two-finger scale and
 * rotate with 90-degree snapping, or viewport panning. imagePosition and rotationSpring feed
 * imageMatrix through updateMatrices, while imageSize and cropRect define the visible part in
 * image-local units. Several helpers return or fill shared scratch objects, so callers must use
 * each result before the next call.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zalverio.FP_sDraw.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public final class ImageInserter implements Tool {
    /**
     * Half-width of the rotation snap zone, 3 degrees in radians; an angle within it of a multiple
     * of 90 degrees snaps to that multiple.
     */
    public static final float SNAP_THRESHOLD = (float) Math.toRadians(3.0D);
    public final DrawCore editor;
    public OverlayRenderer toolbar;
    /**
     * Rects handed back by getItems; cleared and refilled on each call with the shared boundsRect
     * and labelBounds objects themselves.
     */
    public final ArrayList dirtyRects = new ArrayList();
    public Tool nextTool = null;
    /**
     * Bounds-only decode options from reset2; null means the image header has not been read yet.
     */
    public BitmapFactory.Options boundsOptions = null;
    public Thread loaderThread = null;
    public final Uri imageUri;
    /**
     * Full image width and height in page units before cropping; the two-finger gesture replaces
     * this object rather than changing its fields.
     */
    public TouchPoint imageSize = new TouchPoint(0, 0);
    /**
     * Page position where image-local (0,0), the uncropped top-left corner, lands; updateMatrices
     * translates by it after rotating.
     */
    public TouchPoint imagePosition = new TouchPoint(0, 0);
    /**
     * Fractions of imageSize trimmed from each side, not a rectangle: left 0.1 and right 0.2 on a
     * 500-wide image keep x from 50 to 400. Crop drags keep opposite trims summing to at most
     * 0.95.
     */
    public final RectF cropRect = new RectF(0.001F, 0.001F, 0.001F, 0.001F);
    /**
     * Image rotation in radians; value is the angle drawn now, two-finger rotation sets its
     * target, and drawOverlay advances it each frame.
     */
    public final SpringAnimation rotationSpring = new SpringAnimation(6500.0F, 50.0F, (float) Math.toRadians(0.019999999552965164), (float) Math.toRadians(0.10000000149011612));
    public float defaultSize = 32.0F;
    /**
     * Alpha from 1 to 255 set by the opacity slider, scaled by the active layer's opacity
     * percentage when drawing.
     */
    public int opacity = 255;
    public int mode = 0;
    public int skew = 128;
    /**
     * Corner rounding from 0 to 1 set by the corner slider; above 0.001 drawOverlay clips the crop
     * with a rounded rect.
     */
    public float cornerRadius = 0.0F;
    public RangeValue opacitySlider;
    public RangeValue cornerSlider;
    public RangeValue sizeSlider;
    public RangeValue skewSlider;
    /**
     * imageMatrix maps image-local units to page units and inverseMatrix maps back; both are
     * rebuilt by updateMatrices and are stale until it runs.
     */
    public final Matrix imageMatrix = new Matrix();
    public final Matrix inverseMatrix = new Matrix();
    public Matrix bitmapMatrix = null;
    /**
     * Scratch buffers reused by the mapping helpers; each call overwrites them.
     */
    public final float[] tmpPoint = new float[2];
    public final float[] tmpCorners = new float[8];
    public final RectF tmpRect = new RectF();
    public final TouchPoint scratchPoint = new TouchPoint();
    public Bitmap bitmap = null;
    public Bitmap scaledBitmap = null;
    public BitmapJob removeBgButton;
    public BitmapJob binarizeButton;
    public Paint paint;
    public HintBubble hintView = null;
    public final HoverTracker handles = new HoverTracker();
    /**
     * Gesture state: rotating marks a two-finger gesture in progress, scaling a one-finger move in
     * progress, panning a gesture forwarded to the viewport.
     */
    public boolean rotating = false;
    public boolean scaling = false;
    public boolean panning = false;
    public final TouchPoint startPosition = new TouchPoint(0, 0);
    public final TouchPoint startTouch = new TouchPoint(0, 0);
    public final TouchPoint startSize = new TouchPoint(0, 0);
    public final TouchPoint startCenter = new TouchPoint(0, 0);
    public float startRotation = 0.0F;
    /**
     * Page-space positions of both fingers when the two-finger gesture began.
     */
    public final TouchPoint touchPoint1 = new TouchPoint(0, 0);
    public final TouchPoint touchPoint2 = new TouchPoint(0, 0);
    /**
     * Accumulated unsnapped rotation in radians, used for snap decisions while the spring target
     * may sit on a snapped angle.
     */
    public float lastAngle = 0.0F;
    /**
     * Touch radius around an edge handle, in screen pixels.
     */
    public final float handleRadius = Utils.dp(20);
    /**
     * Crop handle being dragged: 0 none, 1 top, 2 bottom, 3 right, 4 left.
     */
    public int activeHandle = 0;
    /**
     * Screen position of the finger at ACTION_DOWN and the cropRect at that moment; crop drags
     * measure from these instead of accumulating per event.
     */
    public final TouchPoint dragStart = new TouchPoint();
    public final RectF dragRect = new RectF();
    public final TouchPoint tmpDelta = new TouchPoint();
    public Paint borderPaint = null;
    public RectF borderRect = null;
    public Path clipPath = null;
    public RectF clipRect = null;
    public final float[] cornerRadii = new float[2];
    public final float[] dashIntervals = new float[2];
    /**
     * Dash pattern cached for lastScale; rebuilt only when the viewport scale changes.
     */
    public DashPathEffect dashEffect = null;
    public float lastScale = -1.0F;
    public final RectF centerRect = new RectF();
    /**
     * Screen positions of the four edge-midpoint crop handles, refreshed in drawForeground and
     * hit-tested in onTouchDown.
     */
    public final TouchPoint handleTop = new TouchPoint();
    public final TouchPoint handleBottom = new TouchPoint();
    public final TouchPoint handleRight = new TouchPoint();
    public final TouchPoint handleLeft = new TouchPoint();
    public final Paint handlePaint = new Paint();
    public final TouchPoint labelAnchor = new TouchPoint();
    public final RectF labelRect = new RectF();
    public final Matrix labelMatrix = new Matrix();
    public final RectF boundsRect = new RectF();
    public final RectF labelBounds = new RectF();
    public final Rect textBounds = new Rect();

    /**
     * Only stores the editor and Uri; the toolbar, size, position and bitmap are set up later by
     * reset2.
     */
    public ImageInserter(DrawCore editor, Uri imageUri) {
        this.editor = editor;
        this.imageUri = imageUri;
    }

    @Override
    public boolean onKey(KeyEvent event) {
        return false;
    }

    /**
     * Maps an image-local point to screen pixels: imageMatrix takes it to page units, then the
     * viewport matrix to the screen. It does not call updateMatrices, so imageMatrix must already
     * be current.
     */
    public void mapPoint(float x, float y, TouchPoint result) {
        tmpPoint[0] = x;
        tmpPoint[1] = y;
        imageMatrix.mapPoints(tmpPoint);
        editor.viewport.updateMatrix();
        editor.viewport.imageMatrix.mapPoints(tmpPoint);
        float screenX = tmpPoint[0];
        float screenY = tmpPoint[1];
        result.x = screenX;
        result.y = screenY;
    }

    /**
     * Returns the screen-pixel axis-aligned box around the crop area, enlarged by inflateRect when
     * small, after rotation and the viewport transform, rounded outward to whole pixels. A 100x100
     * square rotated 45 degrees gives a box about 141 wide. The shared boundsRect is returned and
     * overwritten on the next call.
     */
    public RectF computeBounds() {
        float minX = imageSize.x * cropRect.left;
        float minY = imageSize.y * cropRect.top;
        float maxX = imageSize.x * (1.0F - cropRect.right);
        float maxY = imageSize.y * (1.0F - cropRect.bottom);
        RectF cropped = inflateRect(minX, minY, maxX, maxY);
        // Corners clockwise from top-left as x,y pairs, so all four are rotated before the min/max
        // picks the box.
        tmpCorners[0] = cropped.left;
        tmpCorners[1] = cropped.top;
        tmpCorners[2] = cropped.right;
        tmpCorners[3] = cropped.top;
        tmpCorners[4] = cropped.right;
        tmpCorners[5] = cropped.bottom;
        tmpCorners[6] = cropped.left;
        tmpCorners[7] = cropped.bottom;
        updateMatrices();
        imageMatrix.mapPoints(tmpCorners);
        editor.viewport.updateMatrix();
        editor.viewport.imageMatrix.mapPoints(tmpCorners);
        float left = Math.min(Math.min(tmpCorners[0], tmpCorners[2]), Math.min(tmpCorners[4], tmpCorners[6]));
        float top = Math.min(Math.min(tmpCorners[1], tmpCorners[3]), Math.min(tmpCorners[5], tmpCorners[7]));
        float right = Math.max(Math.max(tmpCorners[0], tmpCorners[2]), Math.max(tmpCorners[4], tmpCorners[6]));
        float bottom = Math.max(Math.max(tmpCorners[1], tmpCorners[3]), Math.max(tmpCorners[5], tmpCorners[7]));
        boundsRect.set(left, top, right, bottom);
        boundsRect.set((float) Math.floor(boundsRect.left), (float) Math.floor(boundsRect.top), (float) Math.ceil(boundsRect.right), (float) Math.ceil(boundsRect.bottom));
        return boundsRect;
    }

    /**
     * Grows a rect about its centre so each side spans at least 200dp on screen, converted to page
     * units by dividing by the viewport scale; larger sides stay as they are. With 200dp equal to
     * 400 pixels and scale 2, minSize is 200, so a 50x300 rect centred at (100,100) becomes
     * 200x300, from (0,-50) to (200,250). Returns the shared centerRect.
     */
    public RectF inflateRect(float left, float top, float right, float bottom) {
        float minSize = Utils.dp(200) / editor.viewport.scale;
        float width = Math.max(right - left, minSize);
        float height = Math.max(bottom - top, minSize);
        float centerX = (left + right) / 2.0F;
        float centerY = (top + bottom) / 2.0F;
        float halfWidth = width / 2.0F;
        float halfHeight = height / 2.0F;
        centerRect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
        return centerRect;
    }

    /**
     * Builds the WxH text for the cropped size in page units, adding the angle when it rounds to a
     * non-zero degree, and lays out labelRect in label space and labelBounds on screen. The label
     * is anchored at the top-left of the inflated crop rect and rotated by the image rotation plus
     * the viewport rotation, so it follows the image's top edge. paint must already exist.
     */
    public String getSizeLabel() {
        updateMatrices();
        editor.viewport.updateMatrix();
        float minX = imageSize.x * cropRect.left;
        float minY = imageSize.y * cropRect.top;
        float maxX = imageSize.x * (1.0F - cropRect.right);
        float maxY = imageSize.y * (1.0F - cropRect.bottom);
        float widthPx = maxX - minX;
        float heightPx = maxY - minY;
        RectF cropped = inflateRect(minX, minY, maxX, maxY);
        mapPoint(cropped.left, cropped.top, labelAnchor);
        float angleDegrees = (float) Math.toDegrees((double) (rotationSpring.value + editor.viewport.rotationAnimator.value));
        labelMatrix.setRotate(angleDegrees);
        labelMatrix.postTranslate(labelAnchor.x, labelAnchor.y);
        // Angle normalized to [0, 360): -90 degrees gives -90 % 360 = -90, plus 360 is 270. The %
        // is applied again after rounding so 359.6 rounds to 360 and shows no angle.
        float rawAngle = (float) Math.toDegrees((double) rotationSpring.value) % 360.0F;
        float displayAngle = rawAngle < 0.0F ? rawAngle + 360.0F : rawAngle;
        String label = String.format(Locale.US, "%.0fx%.0f", widthPx, heightPx);
        int roundedAngle = Math.round(displayAngle) % 360;
        if (roundedAngle != 0) {
            label = label + " " + roundedAngle + "\u00b0";
        }
        float paddingX = Utils.dp(5);
        float paddingY = -Utils.dp(10);
        paint.setTextSize(Utils.sp(MainMenuDialog.smallTextSize));
        paint.setTypeface(Typeface.DEFAULT);
        paint.getTextBounds(label, 0, label.length(), textBounds);
        // The text baseline is at y=0, so the box spans from minus the text height up to 0 before
        // the padding offsets move it to where drawForeground draws the text.
        float labelHeight = -textBounds.height() - 1;
        float labelWidth = textBounds.width();
        labelRect.set(0.0F, labelHeight, labelWidth, 0.0F);
        labelRect.offset(paddingX, paddingY);
        labelRect.inset(-Utils.dp(7), -Utils.dp(7));
        labelRect.top = paint.getTextSize() * 0.2F + labelRect.top;
        labelRect.right += (float) Utils.dp(1);
        // labelBounds is the screen box of the rotated label plus 1dp, added to the occupied rects
        // in getItems.
        labelMatrix.mapRect(labelBounds, labelRect);
        labelBounds.inset(-Utils.dp(1), -Utils.dp(1));
        return label;
    }

    /**
     * Rotates about the image-local origin, the uncropped top-left corner, then translates to
     * imagePosition; the inverse falls back to identity if the matrix cannot be inverted.
     */
    public void updateMatrices() {
        float rotationDegrees = (float) Math.toDegrees((double) rotationSpring.value);
        imageMatrix.setRotate(rotationDegrees);
        imageMatrix.postTranslate(imagePosition.x, imagePosition.y);
        if (!imageMatrix.invert(inverseMatrix)) {
            inverseMatrix.reset();
        }
    }

    @Override
    public void drawPreview(Canvas canvas) {
        // Places the toolbar centred under the image's screen bounds, 5dp below, tells it which
        // areas to keep clear (editor selection rects plus this tool's bounds and label), and
        // draws it. The hint bubble is created on first use and drawn only while this tool is the
        // active instrument.
        Paint hoverPaint = handles.paint;
        RectF bounds = computeBounds();
        toolbar.setPanelPos(bounds.centerX() - toolbar.contentWidth() / 2.0F, bounds.bottom + Utils.dp(5));
        toolbar.clearBlockedRects();
        toolbar.add(editor.getSelectionRects());
        toolbar.add(getItems());
        toolbar.draw(canvas);
        if (editor.activeInstrument == this) {
            if (hintView == null) {
                hintView = new HintBubble(editor, editor.activity.getString(R.string.hint_insert), "INSERT");
            }
            hintView.draw(canvas);
        }
        // A two-pass crosshair, 3px black under 1px white, 20dp long, at the hover position, so it
        // shows on light and dark pages.
        if (handles.isRecentlyHovered()) {
            float crossSize = Utils.dp(20) / 2.0F;
            hoverPaint.setStyle(Paint.Style.STROKE);
            hoverPaint.setStrokeWidth(3.0F);
            hoverPaint.setColor(Color.BLACK);
            canvas.drawLine(handles.x - crossSize, handles.y, handles.x + crossSize, handles.y, hoverPaint);
            canvas.drawLine(handles.x, handles.y - crossSize, handles.x, handles.y + crossSize, hoverPaint);
            hoverPaint.setStrokeWidth(1.0F);
            hoverPaint.setColor(Color.WHITE);
            canvas.drawLine(handles.x - crossSize + 1.0F, handles.y, handles.x + crossSize - 1.0F, handles.y, hoverPaint);
            canvas.drawLine(handles.x, handles.y - crossSize + 1.0F, handles.x, handles.y + crossSize - 1.0F, hoverPaint);
        }
    }

    /**
     * Shows a progress dialog, gives haptic and click feedback, and runs ImageInserterTask on a
     * new thread with the two flags and the dialog, keeping the UI thread free.
     */
    public void insertImage(boolean removeLine, boolean removeBg) {
        JobDialog dialog = new JobDialog(R.string.inserting_, editor.activity);
        dialog.show();
        Utils.performHaptic(editor.view);
        editor.view.playSoundEffect(0);
        new Thread(new ImageInserterTask(this, dialog, removeLine, removeBg, 0)).start();
    }

    /**
     * True when both sides of the cropped area are at least 50dp on screen, ignoring rotation;
     * below that the handles are neither drawn nor grabbable unless one is already being dragged.
     */
    public boolean isWideEnough() {
        float w = imageSize.x * (1.0F - cropRect.left - cropRect.right) * editor.viewport.scale;
        float h = imageSize.y * (1.0F - cropRect.top - cropRect.bottom) * editor.viewport.scale;
        return Math.min(w, h) >= Utils.dp(50);
    }

    /**
     * Draws a handle as three concentric circles: a black ring 0.6dp larger than the white disc of
     * one third of 22dp, and a grey centre one third of that.
     */
    public void drawHandle(Canvas canvas, float sx, float sy) {
        Paint tPaint = handlePaint;
        tPaint.setColor(Color.BLACK);
        tPaint.setStyle(Paint.Style.FILL);
        tPaint.setAntiAlias(true);
        float handlePx = Utils.dp(22) / 3.0F;
        canvas.drawCircle(sx, sy, Utils.dp(1) * 0.6F + handlePx, tPaint);
        tPaint.setColor(Color.WHITE);
        canvas.drawCircle(sx, sy, handlePx, tPaint);
        tPaint.setColor(Color.GRAY);
        canvas.drawCircle(sx, sy, handlePx / 3.0F, tPaint);
    }

    @Override
    public View createView(int menuId, Context context) {
        return null;
    }

    @Override
    public void drawForeground(Canvas canvas) {
        TouchPoint topHandle = handleTop;
        TouchPoint bottomHandle = handleBottom;
        TouchPoint rightHandle = handleRight;
        TouchPoint leftHandle = handleLeft;
        DrawCore editor = this.editor;
        if (!toolbar.panning) {
            try {
                // Created lazily here as in getItems and drawOverlay, since whichever runs first
                // needs paint and bitmapMatrix.
                if (this.paint == null) {
                    this.paint = new Paint();
                    this.paint.setAntiAlias(false);
                    this.paint.setAlpha(255);
                    this.bitmapMatrix = new Matrix();
                }

                editor.viewport.updateMatrix();
                this.updateMatrices();
                // The border is drawn in image-local units under the viewport and image matrices,
                // so it rotates with the image; restoreToCount below returns to screen space for
                // the handles and label.
                int count = canvas.save();
                canvas.concat(editor.viewport.imageMatrix);
                canvas.concat(this.imageMatrix);
                float left = this.cropRect.left * this.imageSize.x;
                float top = this.cropRect.top * this.imageSize.y;
                float right = this.imageSize.x - this.cropRect.right * this.imageSize.x;
                float bottom = this.imageSize.y - this.cropRect.bottom * this.imageSize.y;
                if (this.borderRect == null) {
                    this.borderRect = new RectF(left, top, right, bottom);
                } else {
                    this.borderRect.set(left, top, right, bottom);
                }

                if (this.borderPaint == null) {
                    this.borderPaint = new Paint();
                }

                this.borderPaint.setAntiAlias(true);
                this.borderPaint.setStyle(Paint.Style.STROKE);
                this.borderPaint.setColor(Color.BLACK);
                // A 1dp on-screen stroke expressed in page units, capped at half the shorter side
                // so the half-width inset below cannot turn the rect inside out.
                float lineW = Utils.dp(1) / editor.viewport.scale;
                lineW = Math.min(lineW, Math.max(0.0F, Math.min(this.borderRect.width(), this.borderRect.height()) / 2.0F));
                // Insetting by half the stroke keeps the whole line inside the crop area.
                this.borderRect.inset(lineW / 2.0F, lineW / 2.0F);
                this.borderPaint.setStrokeWidth(lineW);
                // A solid black pass followed by a white dashed pass over the same rect keeps the
                // outline visible on any background.
                canvas.drawRect(this.borderRect, this.borderPaint);
                // The dash effect is rebuilt only when the scale changes, keeping dashes and gaps
                // 5dp long on screen.
                if (this.dashEffect == null || this.lastScale != editor.viewport.scale) {
                    this.lastScale = editor.viewport.scale;
                    this.dashIntervals[0] = Utils.dp(5) / this.lastScale;
                    this.dashIntervals[1] = Utils.dp(5) / this.lastScale;
                    this.dashEffect = new DashPathEffect(this.dashIntervals, 0.0F);
                }

                this.borderPaint.setPathEffect(this.dashEffect);
                this.borderPaint.setColor(Color.WHITE);
                canvas.drawRect(this.borderRect, this.borderPaint);
                this.borderPaint.setPathEffect(null);
                // A crop under 200dp on either side also gets an outline at the inflated size,
                // matching the larger area that isInside and computeBounds use.
                if (this.isSmallRect(left, top, right, bottom)) {
                    RectF c = this.inflateRect(left, top, right, bottom);
                    float sLineW = Utils.dp(1) * 0.3F / editor.viewport.scale;
                    float inset = sLineW / 2.0F;
                    this.borderRect.set(c);
                    this.borderRect.inset(inset, inset);
                    // Corner radius of 6dp on screen less the inset, or square corners when the
                    // app setting asks for them.
                    float r = AppSettings.isSquareCorners() ? 0.0F : Math.max(0.0F, Utils.dp(6) / editor.viewport.scale - inset);
                    this.borderPaint.setStrokeWidth(sLineW);
                    this.borderPaint.setColor(Color.BLACK);
                    RectF sRect = this.borderRect;
                    if (r <= 0.0F) {
                        canvas.drawRect(sRect, this.borderPaint);
                    } else {
                        canvas.drawRoundRect(sRect, r, r, this.borderPaint);
                    }

                    this.borderPaint.setPathEffect(this.dashEffect);
                    this.borderPaint.setColor(Color.WHITE);
                    if (r <= 0.0F) {
                        canvas.drawRect(sRect, this.borderPaint);
                    } else {
                        canvas.drawRoundRect(sRect, r, r, this.borderPaint);
                    }

                    this.borderPaint.setPathEffect(null);
                }

                canvas.restoreToCount(count);
                float centerX = (left + right) / 2.0F;
                float centerY = (top + bottom) / 2.0F;
                // Handles sit at the midpoints of the crop edges, mapped to screen pixels with the
                // matrices updated above.
                this.mapPoint(centerX, top, topHandle);
                this.mapPoint(centerX, bottom, bottomHandle);
                this.mapPoint(right, centerY, rightHandle);
                this.mapPoint(left, centerY, leftHandle);
                // Handles stay visible during a drag even if the crop has shrunk below what
                // isWideEnough allows.
                if (this.isWideEnough() || this.activeHandle != 0) {
                    this.drawHandle(canvas, topHandle.x, topHandle.y);
                    this.drawHandle(canvas, bottomHandle.x, bottomHandle.y);
                    this.drawHandle(canvas, rightHandle.x, rightHandle.y);
                    this.drawHandle(canvas, leftHandle.x, leftHandle.y);
                }

                // getSizeLabel also fills labelMatrix and labelRect, which the drawing below uses
                // in label space.
                String label = this.getSizeLabel();
                int labelCount = canvas.save();
                try {
                    canvas.concat(this.labelMatrix);
                    float labelPadLeft = (float) Utils.dp(5);
                    float labelPadTop = (float) (-Utils.dp(10));
                    float labelR = OverlayRenderer.cornerRadius();
                    this.paint.setColor(MainMenuDialog.scrimColor);
                    this.paint.setStyle(Paint.Style.FILL);
                    this.paint.setAntiAlias(true);
                    if (AppSettings.isSquareCorners()) {
                        canvas.drawRect(this.labelRect, this.paint);
                    } else {
                        canvas.drawRoundRect(this.labelRect, labelR, labelR, this.paint);
                    }

                    this.paint.setColor(Color.argb(70, 255, 255, 255));
                    this.paint.setStyle(Paint.Style.STROKE);
                    this.paint.setStrokeWidth(Utils.dp(1));
                    if (AppSettings.isSquareCorners()) {
                        canvas.drawRect(this.labelRect, this.paint);
                    } else {
                        canvas.drawRoundRect(this.labelRect, labelR, labelR, this.paint);
                    }

                    this.paint.setColor(Color.WHITE);
                    this.paint.setStyle(Paint.Style.FILL);
                    // The text origin uses the same 5dp and -10dp offsets that getSizeLabel
                    // applied to labelRect, so the text lands inside its box.
                    canvas.drawText(label, labelPadLeft, labelPadTop, this.paint);
                } finally {
                    canvas.restoreToCount(labelCount);
                }
            } catch (Exception | OutOfMemoryError e) {
                Logger.error(e);
            }

        }

    }

    @Override
    public Tool copy() {
        return this.nextTool;
    }

    @Override
    public String getName() {
        return "ImageInserter";
    }

    @Override
    public String getDescription() {
        return "ImageInserter";
    }

    @Override
    public View.OnClickListener getClickListener() {
        return null;
    }

    @Override
    public View.OnLongClickListener getLongClickListener() {
        return null;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public Integer getIcon(boolean selected) {
        return MenuUtils.getMenuIconTint(selected);
    }

    @Override
    public void bindView(View view, DrawCore core) {
        MenuUtils.addMenuToView(this, view);
    }

    @Override
    public int getOrder() {
        return R.drawable.menu_insert;
    }

    @Override
    public void release() {
        if (this.toolbar != null) {
            this.toolbar.resetTouch();
        }

    }

    @Override
    public ArrayList getItems() {
        dirtyRects.clear();
        if (bitmap != null && editor.viewport != null) {
            if (this.paint == null) {
                this.paint = new Paint();
                this.paint.setAntiAlias(false);
                this.paint.setAlpha(255);
                this.bitmapMatrix = new Matrix();
            }

            this.dirtyRects.add(this.computeBounds());
            if (!this.toolbar.panning) {
                this.getSizeLabel();
                this.dirtyRects.add(this.labelBounds);
            }

        }

        return this.dirtyRects;
    }

    /**
     * True when either side of the given page-unit rect is under 200dp on screen, the same limit
     * inflateRect enlarges to.
     */
    public boolean isSmallRect(float l, float t, float r, float b) {
        float size = Utils.dp(200);
        return (r - l) * editor.viewport.scale < size || (b - t) * editor.viewport.scale < size;
    }

    /**
     * Hit-tests a screen point: the viewport inverse takes it to page units and inverseMatrix to
     * image-local units, where it is compared with the cropped area, or with the inflated area
     * when the crop is small. Rotation is handled by transforming the point, not the rect.
     */
    public boolean isInside(float x, float y) {
        this.tmpPoint[0] = x;
        this.tmpPoint[1] = y;
        editor.viewport.updateMatrix();
        editor.viewport.inverseMatrix.mapPoints(this.tmpPoint);
        updateMatrices();
        inverseMatrix.mapPoints(tmpPoint);
        float left = imageSize.x * cropRect.left;
        float top = imageSize.y * cropRect.top;
        float right = imageSize.x * (1.0F - cropRect.right);
        float bottom = imageSize.y * (1.0F - cropRect.bottom);
        boolean insideRect = this.tmpPoint[0] >= left && this.tmpPoint[0] <= right && this.tmpPoint[1] >= top && this.tmpPoint[1] <= bottom;
        boolean insideCenter = isSmallRect(left, top, right, bottom) && inflateRect(left, top, right, bottom).contains(tmpPoint[0], tmpPoint[1]);
        return insideRect || insideCenter;
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        try {
            if (this.toolbar != null) {
                this.toolbar.handlePointerEvent(event);
            }

            // Masking with 255 drops the pointer index bits; the codes used are 0 down, 1 up, 2
            // move, 3 cancel, 7 hover move, 9 hover enter and 10 hover exit.
            int action = event.getAction() & 255;
            boolean mouseLike = Utils.isDrawingInput(event);
            if (mouseLike) {
                this.handles.onMotionEvent(event);
                // Hover changes only move the crosshair drawn in drawPreview, so a redraw is
                // requested for them alone.
                if (action == 9 || action == 7 || action == 10) {
                    this.editor.invalidateView();
                }
            }

            float x0 = event.getX(0);
            float y0 = event.getY(0);
            TouchPoint p0 = new TouchPoint(x0, y0);
            // Finger travel since down, converted by the viewport to page units and then by
            // inverseMatrix.mapVectors, which ignores translation, into image-local axes. With no
            // viewport rotation, a 10-unit downward drag on an image rotated 90 degrees becomes
            // (10, 0) along the image's x axis. It is computed on every event but only used for
            // crop drags.
            TouchPoint moveDelta = new TouchPoint(p0.x - this.dragStart.x, p0.y - this.dragStart.y);
            this.editor.viewport.mapVectorToImage(moveDelta.x, moveDelta.y, this.tmpDelta);
            this.tmpPoint[0] = this.tmpDelta.x;
            this.tmpPoint[1] = this.tmpDelta.y;
            this.updateMatrices();
            this.inverseMatrix.mapVectors(this.tmpPoint);
            // On down, remember the start point and the crop, then pick the first handle within
            // handleRadius, checked top, bottom, left, right; handles are grabbable only when
            // isWideEnough.
            if (action == 0) {
                this.dragStart.x = p0.x;
                this.dragStart.y = p0.y;
                this.dragRect.set(this.cropRect);
                this.activeHandle = 0;
                if (this.isWideEnough()) {
                    if (Utils.distance(p0, this.handleTop) < this.handleRadius) {
                        this.activeHandle = 1;
                    } else if (Utils.distance(p0, this.handleBottom) < this.handleRadius) {
                        this.activeHandle = 2;
                    } else if (Utils.distance(p0, this.handleLeft) < this.handleRadius) {
                        this.activeHandle = 4;
                    } else if (Utils.distance(p0, this.handleRight) < this.handleRadius) {
                        this.activeHandle = 3;
                    }
                }
            }

            boolean cropChanged = false;
            // The drag delta divided by the image size gives the change in trim fraction for the
            // grabbed side. Dragging the top handle down 50 units on a 500-tall image adds 0.1 to
            // top; dragging the bottom handle up subtracts a negative delta and so also adds to
            // bottom.
            if (action == 2 && this.activeHandle != 0) {
                RectF r = this.dragRect;
                float left = r.left;
                float top = r.top;
                float right = r.right;
                float bottom = r.bottom;
                if (this.activeHandle == 1) {
                    top = this.tmpPoint[1] / this.imageSize.y + top;
                }

                if (this.activeHandle == 2) {
                    bottom -= this.tmpPoint[1] / this.imageSize.y;
                }

                if (this.activeHandle == 3) {
                    right -= this.tmpPoint[0] / this.imageSize.x;
                }

                if (this.activeHandle == 4) {
                    left = left + this.tmpPoint[0] / this.imageSize.x;
                }

                // Each trim is kept between 0 and 0.95 minus the opposite trim, so at least 5% of
                // each dimension remains: with right at 0.3, left pulled to 0.8 is clamped to
                // 0.65.
                left = Utils.clamp(left, 0.0F, 0.95F - right);
                right = Utils.clamp(right, 0.0F, 0.95F - left);
                top = Utils.clamp(top, 0.0F, 0.95F - bottom);
                bottom = Utils.clamp(bottom, 0.0F, 0.95F - top);
                this.cropRect.set(left, top, right, bottom);
                this.editor.invalidateView();
                cropChanged = true;
            }

            // Up or cancel ends any crop drag so the next move cannot resize the crop.
            if (action == 1 || action == 3) {
                this.dragStart.x = 0.0F;
                this.dragStart.y = 0.0F;
                this.dragRect.set(0.0F, 0.0F, 0.0F, 0.0F);
                this.activeHandle = 0;
            }

            if (cropChanged) {
                return true;
            } else if (action == 0 && this.activeHandle != 0) {
                this.rotating = false;
                this.scaling = false;
                return true;
            } else if (action == 0 && !this.isInside(event.getX(0), event.getY(0)) && (Boolean) AppSettings.get(AppSettings.multiTouchNavigationKey()) && AppSettings.isOutsideTouchNavigation()) {
                this.panning = true;
                this.rotating = false;
                this.scaling = false;
                this.editor.viewport.delegateTool = null;
                this.editor.viewport.onTouchDown(event);
                return true;
            } else if (this.panning) {
                this.editor.viewport.onTouchDown(event);
                if (action == 1 || action == 3) {
                    this.panning = false;
                }

                return true;
            } else {
                // Two-finger move: the first event records page-space finger positions, size,
                // position and rotation, and later events derive the whole transform from those
                // starting values, so rounding errors do not build up between events.
                if (event.getPointerCount() == 2 && action == 2) {
                    if (!this.rotating) {
                        // Snaps the spring to its current angle and starts lastAngle from there.
                        this.rotationSpring.snapTo(this.lastAngle = this.rotationSpring.value);
                        float firstX = event.getX(0);
                        float firstY = event.getY(0);
                        this.tmpPoint[0] = firstX;
                        this.tmpPoint[1] = firstY;
                        this.editor.viewport.updateMatrix();
                        this.editor.viewport.inverseMatrix.mapPoints(this.tmpPoint);
                        this.touchPoint1.x = this.tmpPoint[0];
                        this.touchPoint1.y = this.tmpPoint[1];
                        firstX = event.getX(1);
                        firstY = event.getY(1);
                        this.tmpPoint[0] = firstX;
                        this.tmpPoint[1] = firstY;
                        this.editor.viewport.updateMatrix();
                        this.editor.viewport.inverseMatrix.mapPoints(this.tmpPoint);
                        this.touchPoint2.x = this.tmpPoint[0];
                        this.touchPoint2.y = this.tmpPoint[1];
                        this.startSize.x = this.imageSize.x;
                        this.startSize.y = this.imageSize.y;
                        this.startCenter.x = this.imagePosition.x;
                        this.startCenter.y = this.imagePosition.y;
                        this.startRotation = this.rotationSpring.value;
                        this.rotating = true;
                    } else {
                        float x = event.getX(0);
                        float y = event.getY(0);
                        this.tmpPoint[0] = x;
                        this.tmpPoint[1] = y;
                        this.editor.viewport.updateMatrix();
                        this.editor.viewport.inverseMatrix.mapPoints(this.tmpPoint);
                        float currentX1 = this.tmpPoint[0];
                        float currentY1 = this.tmpPoint[1];
                        x = event.getX(1);
                        y = event.getY(1);
                        this.tmpPoint[0] = x;
                        this.tmpPoint[1] = y;
                        this.editor.viewport.updateMatrix();
                        this.editor.viewport.inverseMatrix.mapPoints(this.tmpPoint);
                        float currentX2 = this.tmpPoint[0];
                        float currentY2 = this.tmpPoint[1];
                        float prevCenterX = (this.touchPoint1.x + this.touchPoint2.x) / 2.0F;
                        float prevCenterY = (this.touchPoint1.y + this.touchPoint2.y) / 2.0F;
                        TouchPoint centerShift = new TouchPoint((currentX1 + currentX2) / 2.0F - prevCenterX, (currentY1 + currentY2) / 2.0F - prevCenterY);
                        float dx = currentX1 - currentX2;
                        float dy = currentY1 - currentY2;
                        float currentDistance = (float) Math.sqrt((double) (dy * dy + dx * dx));
                        // Scale is the ratio of finger distances: fingers 100 units apart
                        // spreading to 200 give 2, doubling startSize.
                        float scaleDelta = currentDistance / Utils.distance(this.touchPoint1, this.touchPoint2);
                        this.imageSize = new TouchPoint(this.startSize.x * scaleDelta, this.startSize.y * scaleDelta);
                        // The image origin is scaled and then rotated about the starting finger
                        // midpoint, and the result moves with the midpoint's shift, so the content
                        // under the fingers stays under them. An origin 50 units left of the
                        // midpoint ends 100 units left at scale 2.
                        TouchPoint centerVector = new TouchPoint(this.startCenter.x - prevCenterX, this.startCenter.y - prevCenterY);
                        float scaledX = centerVector.x * scaleDelta;
                        float scaledY = centerVector.y * scaleDelta;
                        TouchPoint scaleShift = new TouchPoint(scaledX - centerVector.x, scaledY - centerVector.y);
                        float touchAngleDelta = (float) Math.atan2(currentY1 - currentY2, currentX1 - currentX2) - (float) Math.atan2(this.touchPoint1.y - this.touchPoint2.y, this.touchPoint1.x - this.touchPoint2.x);
                        // Step since the previous event, since lastAngle already holds the earlier
                        // steps; wrapping it keeps an atan2 jump across ±PI from spinning the
                        // image a full turn.
                        float delta = this.startRotation + touchAngleDelta - this.lastAngle;
                        // keep the rotation step within (-PI, PI]
                        if (delta > Math.PI) {
                            delta -= 6.2831855F;
                        }

                        if (delta < -Math.PI) {
                            delta += 6.2831855F;
                        }

                        // 1.5707964 is PI/2. lastAngle is compared with the nearest multiple of 90
                        // degrees before and after the step, so haptic feedback fires only on
                        // entering the snap zone. At 88.5 degrees the gap to 90 is 1.5, inside the
                        // 3-degree threshold, so the spring targets exactly 90.
                        boolean wasSnappedPrev = Math.abs(Math.round(this.lastAngle / 1.5707964F) * 1.5707964F - this.lastAngle) < SNAP_THRESHOLD;
                        this.lastAngle += delta;
                        // value follows the fingers at once; the target set below is either the
                        // snapped angle or the raw one.
                        this.rotationSpring.value += delta;
                        float nextSnapTarget = Math.round(this.lastAngle / 1.5707964F) * 1.5707964F;
                        boolean shouldSnap = Math.abs(nextSnapTarget - this.lastAngle) < SNAP_THRESHOLD;
                        if (shouldSnap && !wasSnappedPrev) {
                            Utils.performHaptic(this.editor.view);
                        }

                        if (shouldSnap) {
                            this.rotationSpring.setTarget(nextSnapTarget);
                        } else {
                            this.rotationSpring.setTarget(this.lastAngle);
                        }

                        // The position uses the spring's current value, so it matches the angle
                        // being drawn.
                        double angleTotal = (double) (this.rotationSpring.value - this.startRotation);
                        double rotatedScaledX = Math.cos(angleTotal) * (double) scaledX - Math.sin(angleTotal) * (double) scaledY;
                        double rotatedScaledY = Math.cos(angleTotal) * (double) scaledY + Math.sin(angleTotal) * (double) scaledX;
                        TouchPoint shift = Utils.add(centerShift, scaleShift);
                        float offsetX = shift.x + ((float) rotatedScaledX - scaledX);
                        float offsetY = shift.y + ((float) rotatedScaledY - scaledY);
                        this.imagePosition = Utils.add(this.startCenter, new TouchPoint(offsetX, offsetY));
                    }
                } else {
                    this.rotating = false;
                }

                // One-finger move drags the image: the first event records the page-space finger
                // and the position, and later ones set the position to the start plus finger
                // travel.
                if (event.getPointerCount() == 1 && action == 2) {
                    if (!this.scaling) {
                        float x = event.getX(0);
                        float y = event.getY(0);
                        this.tmpPoint[0] = x;
                        this.tmpPoint[1] = y;
                        this.editor.viewport.updateMatrix();
                        this.editor.viewport.inverseMatrix.mapPoints(this.tmpPoint);
                        this.startTouch.x = this.tmpPoint[0];
                        this.startTouch.y = this.tmpPoint[1];
                        this.startPosition.x = this.imagePosition.x;
                        this.startPosition.y = this.imagePosition.y;
                        this.scaling = true;
                    } else {
                        float x = event.getX(0);
                        float y = event.getY(0);
                        this.tmpPoint[0] = x;
                        this.tmpPoint[1] = y;
                        this.editor.viewport.updateMatrix();
                        this.editor.viewport.inverseMatrix.mapPoints(this.tmpPoint);
                        float currentX = this.tmpPoint[0];
                        float currentY = this.tmpPoint[1];
                        float dX = currentX - this.startTouch.x;
                        float dY = currentY - this.startTouch.y;
                        this.imagePosition = Utils.add(this.startPosition, new TouchPoint(dX, dY));
                        // The rotated crop area's page-space bounding box is what gets snapped to
                        // the page edges.
                        float left = this.imageSize.x * cropRect.left;
                        float top = this.imageSize.y * cropRect.top;
                        float right = this.imageSize.x * (1.0F - cropRect.right);
                        float bottom = this.imageSize.y * (1.0F - cropRect.bottom);
                        this.tmpRect.set(left, top, right, bottom);
                        this.updateMatrices();
                        this.imageMatrix.mapRect(this.tmpRect);
                        // snap the image to the page edges when close enough
                        float snapThresh = Utils.dp(6) / this.editor.viewport.scale;
                        // Each axis snaps to the nearer page edge within the threshold: with a
                        // threshold of 3, a left edge at 2 shifts by -2 to sit on 0; if the right
                        // edge is also in range and closer, its offset wins.
                        float snapDx = -this.tmpRect.left;
                        float snapDcurX = this.editor.project.getCurrentPage().getWidth() - this.tmpRect.right;
                        if (!(Math.abs(snapDx) <= snapThresh)) {
                            snapDx = 0.0F;
                        }

                        if (Math.abs(snapDcurX) <= snapThresh && (snapDx == 0.0F || Math.abs(snapDcurX) < Math.abs(snapDx))) {
                            snapDx = snapDcurX;
                        }

                        float snapDy = -this.tmpRect.top;
                        float snapDcurY = this.editor.project.getCurrentPage().getHeight() - this.tmpRect.bottom;
                        if (!(Math.abs(snapDy) <= snapThresh)) {
                            snapDy = 0.0F;
                        }

                        if (Math.abs(snapDcurY) <= snapThresh && (snapDy == 0.0F || Math.abs(snapDcurY) < Math.abs(snapDy))) {
                            snapDy = snapDcurY;
                        }

                        // Snap offsets are added on top of the finger position, which is
                        // recomputed from the unsnapped start each event, so the image leaves the
                        // edge once the finger moves past the threshold.
                        this.imagePosition = new TouchPoint(this.imagePosition.x + snapDx, this.imagePosition.y + snapDy);
                    }
                } else {
                    this.scaling = false;
                }

                this.editor.invalidateView();
                return true;
            }
        } catch (Throwable e) {
            Logger.error(e);
            return true;
        }
    }

    @Override
    public boolean onTouchMove(MotionEvent event) {
        // The hint bubble gets the event first; otherwise it goes to the toolbar only for input
        // that Utils.isUiInput accepts.
        return this.hintView != null && this.hintView.onTouch(event) ? true : Utils.isUiInput(event) && this.toolbar.handleTouch(event);
    }

    @Override
    public void reset2() {
        try {
            if (this.toolbar == null) {
                this.toolbar = new OverlayRenderer(this.editor.view);
                this.toolbar.owner = this.editor;
                this.toolbar.resetTouch();
                this.toolbar.buttons.clear();
                this.toolbar.sliders.clear();
                this.toolbar.addButtonFromRes(R.drawable.ic_delete_red, R.string.cancel, new ActionTask2(this, 0), true);
                this.toolbar.addButtonFromRes(R.drawable.ic_fit_image, R.string.insert_fit, new ActionTask2(this, 10), true);
                this.toolbar.addButtonFromRes(R.drawable.ic_one_to_one, R.string.scale_one_to_one, new ActionTask2(this, 11), true);
                this.removeBgButton = this.toolbar.addButtonFromRes(R.drawable.ic_remove_background, R.string.deleteBackground, new ActionTask2(this, 12), true);
                this.binarizeButton = this.toolbar.addButtonFromRes(R.drawable.ic_black_and_white, R.string.binarize_image, new ActionTask2(this, 13), true);
                this.toolbar.addButtonFromRes(R.drawable.ic_copy, R.string.copy, new ActionTask2(this, 14), true);
                this.toolbar.addButtonFromRes(R.drawable.ic_check2_green, R.string.apply, new ActionTask2(this, 1), true);
                // Slider ranges: opacity 1 to 255, corner 0 to 1, size 10 to 200, skew -240 to
                // 240, each starting at the current field value.
                this.opacitySlider = this.toolbar.addSlider(R.drawable.ic_opacity, (float) this.opacity, 1.0F, 255.0F, new ActionTask2(this, 2), new ActionTask2(this, 2), true);
                this.cornerSlider = this.toolbar.addSlider(R.drawable.ic_corner, this.cornerRadius, 0.0F, 1.0F, new ActionTask2(this, 6), new ActionTask2(this, 6), true);
                this.sizeSlider = this.toolbar.addSlider(R.drawable.ic_remove_background, (int) this.defaultSize, 10.0F, 200.0F, null, new ActionTask2(this, 8), false);
                this.skewSlider = this.toolbar.addSlider(R.drawable.ic_black_and_white, (float) this.skew, -240.0F, 240.0F, null, new ActionTask2(this, 9), false);
            }

            this.toolbar.setViewSize(this.editor.view.getWidth(), this.editor.view.getHeight());
            if (this.boundsOptions == null || this.bitmap == null) {
                this.boundsOptions = new BitmapFactory.Options();
                this.boundsOptions.inJustDecodeBounds = true;

                // inJustDecodeBounds fills outWidth and outHeight without allocating pixels;
                // try-with-resources closes the stream.
                try (InputStream is = this.editor.activity.getContentResolver().openInputStream(this.imageUri)) {
                    BitmapFactory.decodeStream(is, (Rect) null, this.boundsOptions);
                }

                float imgW = (float) this.boundsOptions.outWidth;
                float imgH = (float) this.boundsOptions.outHeight;
                // Fits the image inside 70% of the view, each limit clamped to 512..5120 pixels,
                // and enlarges small images too. A 1080x1920 view gives 756 and 1344; a 4000x3000
                // image takes min(1344/3000, 756/4000) = 0.189, so 756x567 screen pixels, then
                // divided by the viewport scale for page units.
                float a = Utils.clamp(this.editor.view.getWidth() * 0.7F, 512.0F, 5120.0F);
                float b = Utils.clamp(this.editor.view.getHeight() * 0.7F, 512.0F, 5120.0F);
                a = Math.min(b / imgH, a / imgW);
                float maxWidth = imgW * a;
                float maxHeight = imgH * a;
                this.imageSize.x = maxWidth / this.editor.viewport.scale;
                this.imageSize.y = maxHeight / this.editor.viewport.scale;
                float screenCenterX = (float) this.editor.view.getWidth() / 2.0F;
                float screenCenterY = (float) this.editor.view.getHeight() / 2.0F;
                this.tmpPoint[0] = screenCenterX;
                this.tmpPoint[1] = screenCenterY;
                this.editor.viewport.updateMatrix();
                this.editor.viewport.inverseMatrix.mapPoints(this.tmpPoint);
                float targetPointX = this.tmpPoint[0];
                float targetPointY = this.tmpPoint[1];
                Page page = this.editor.project.getCurrentPage();
                // If the screen centre maps outside the page, the image is centred on the page
                // instead.
                if (targetPointX < 0.0F || targetPointY < 0.0F || targetPointX > (float) page.getWidth() || targetPointY > (float) page.getHeight()) {
                    targetPointX = (float) page.getWidth() / 2.0F;
                    targetPointY = (float) page.getHeight() / 2.0F;
                }

                this.imagePosition.x = targetPointX - this.imageSize.x / 2.0F;
                this.imagePosition.y = targetPointY - this.imageSize.y / 2.0F;
                // The decode thread is started at most once per tool and is given the fitted
                // screen size.
                if (this.loaderThread == null) {
                    this.loaderThread = new Thread(new BitmapDecodeTask(this, maxWidth, maxHeight, 3));
                    this.loaderThread.start();
                }
            }

            return;
        } catch (Throwable e) {
            Logger.error(e);
        }

    }

    @Override
    public void attachTo(View anchorView) {
        if (this.toolbar != null) {
            this.toolbar.reset(anchorView);
        }

        this.panning = false;
        this.rotating = false;
        this.scaling = false;
        this.activeHandle = 0;
        this.rotationSpring.snapTo(this.rotationSpring.value);
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        boolean changed = this.rotationSpring.update();
        if (changed) {
            this.editor.view.invalidate();
        }

        if (this.paint == null) {
            this.paint = new Paint();
            this.paint.setAntiAlias(false);
            this.paint.setAlpha(255);
            this.bitmapMatrix = new Matrix();
        }

        int count = canvas.save();
        this.editor.viewport.updateMatrix();
        this.updateMatrices();
        canvas.concat(this.editor.viewport.imageMatrix);
        canvas.clipRect(0, 0, this.editor.project.getCurrentPage().getWidth(), this.editor.project.getCurrentPage().getHeight());
        canvas.concat(this.imageMatrix);
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            // Screen pixels per bitmap pixel; at 25 or more, filtering is turned off so a zoomed
            // image shows crisp pixels. A 64-pixel bitmap 500 units wide at scale 4 gives 31.25
            // and is not filtered.
            float scaleFactor = this.imageSize.x * this.editor.viewport.scale / (float) this.bitmap.getWidth();
            float minScaleForSmooth = 25.0F;
            boolean useSmooth = scaleFactor < minScaleForSmooth;
            this.paint.setFilterBitmap(useSmooth);
            this.bitmapMatrix.reset();
            // Scales the bitmap to imageSize; imageMatrix on the canvas then rotates and positions
            // it.
            this.bitmapMatrix.setScale(this.imageSize.x / (float) this.bitmap.getWidth(), this.imageSize.y / (float) this.bitmap.getHeight());
            int layerOpacity = this.editor.project != null ? this.editor.project.getCurrentPage().getActiveLayer().opacity : 100;
            // Layer opacity is a percentage: opacity 200 on a 50% layer gives 100, and the faint
            // pass uses 10.
            int effectiveOpacity = this.opacity * layerOpacity / 100;
            // faint full image first, then the cropped part at full opacity
            this.paint.setAlpha((int) ((float) effectiveOpacity * 0.1F));
            canvas.drawBitmap(this.bitmap, this.bitmapMatrix, this.paint);
            int saveRef = canvas.save();
            float left = this.imageSize.x * this.cropRect.left;
            float top = this.imageSize.y * this.cropRect.top;
            float right = this.imageSize.x * (1.0F - this.cropRect.right);
            float bottom = this.imageSize.y * (1.0F - this.cropRect.bottom);
            if (this.cornerRadius > 0.001F) {
                if (this.clipPath == null) {
                    this.clipPath = new Path();
                }

                if (this.clipRect == null) {
                    this.clipRect = new RectF();
                }

                this.clipRect.set(left, top, right, bottom);
                float w = this.clipRect.width();
                float h = this.clipRect.height();
                float r = this.cornerRadius;
                // Utils.computeCornerRadii derives the radii from the crop size and cornerRadius
                // into cornerRadii, used below as rx and ry.
                Utils.computeCornerRadii(w, h, r, this.cornerRadii);
                this.clipPath.reset();
                this.clipPath.addRoundRect(this.clipRect, this.cornerRadii[0], this.cornerRadii[1], Path.Direction.CW);
                canvas.clipPath(this.clipPath);
            } else {
                canvas.clipRect(left, top, right, bottom);
            }

            this.paint.setAlpha(effectiveOpacity);
            canvas.drawBitmap(this.bitmap, this.bitmapMatrix, this.paint);
            canvas.restoreToCount(saveRef);
        }

        canvas.restoreToCount(count);
    }

}
