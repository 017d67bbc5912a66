/*
 * Custom view that edits a color held as an HSV triple. It draws a saturation/value square on the
 * left and a vertical hue bar on the right, each copied from a cached bitmap that is refilled only
 * when the hue or the view height changes. A touch updates hsv from the pointer position inside
 * whichever area the press began on. It then redraws and asks the owning dialog to refresh its hex
 * field and preview. setValue and getValue convert between the triple and a packed color int.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public final class HsvColorPickerView
extends View
implements IntValueListener {

    public final ColorPickerDialog listener;
    public final float[] hsv = new float[3]; //hue (0 - 360), saturation (0 - 1), value (0 - 1)

    /**
     * Set on ACTION_DOWN from the area that was hit and cleared on ACTION_UP. At most one is true,
     * because hue is only tested when the square was missed.
     */
    public boolean draggingHue = false;
    public boolean draggingSquare = false;

    //Square saturation/value area:
    public final Rect squareRect = new Rect();
    public final RectF squareBounds = new RectF();
    /**
     * Hue the square bitmap was last filled for; onDraw compares it with hsv[0] to skip the
     * per-pixel refill.
     */
    public float cachedHue;
    public Bitmap squareBitmap;
    //Hue bar:
    public final Rect hueRect = new Rect();
    public final RectF hueBounds = new RectF();
    public Bitmap hueBitmap;
    //Other:
    public final Paint paint = new Paint();
    /**
     * Also used as the side length of the corner mask bitmap, so the rounded corners use this
     * radius.
     */
    public final float thumbRadius = Utils.dp(6);
    public final int hueBarWidth = Utils.dp(30);
    /**
     * Built lazily on first use and then reused, so its fill keeps the background color that was
     * current when it was first built.
     */
    public Bitmap cornerBitmap = null;


    public HsvColorPickerView(ColorPickerDialog listener, Context context) {
        super(context);
        this.listener = listener;
    }


    @Override
    public void setValue(int color) {
        // colorToHSV overwrites all three entries; the square is refilled on the next draw only if
        // the new hue differs from cachedHue.
        Color.colorToHSV(color, this.hsv);
        this.invalidate();
    }

    @Override
    public int getValue() {
        // HSVToColor without an alpha argument yields a fully opaque color, so alpha passed into
        // setValue is not kept.
        return Color.HSVToColor(this.hsv);
    }

    @Override
    public void onDraw(Canvas canvas) { //Square bitmap is rebuilt when the hue changes, hue bar when the height changes
        @SuppressWarnings("UnnecessaryLocalVariable")
        float thumbRadius = this.thumbRadius;
        int hueBarWidth = this.hueBarWidth;
        RectF squareBounds = this.squareBounds;
        RectF hueBounds = this.hueBounds;
        Paint paint = this.paint;

        try{
            //DRAW SQUARE AREA FIRST (hue bar takes the right side) - if recalculation is needed
            Bitmap squareBitmap = this.squareBitmap;
            Rect squareRect = this.squareRect;
            float[] hsv = this.hsv;
            // Saturation or value changes alone reuse the bitmap, since only the thumb moves; only
            // a hue change or the first draw refills it.
            if (squareBitmap == null || cachedHue != hsv[0]) {
                // Edge is min(height, 50): a 300 px tall view gets a 50x50 bitmap, while a 40 px
                // tall one gets 40x40.
                int maxSize = Math.min(this.getHeight(), 50); //Low resolution, stretched when drawn
                // Reallocated only when the edge size changes; otherwise the existing bitmap is
                // refilled in place.
                if (squareBitmap == null || squareBitmap.getWidth() != maxSize) {
                    this.squareBitmap = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888);
                    squareRect.set(0, 0, maxSize, maxSize);
                }

                float hue = hsv[0];
                for (int x = 0; x < maxSize; x++) {
                    for (int y = 0; y < maxSize; y++) {
                        // x sets saturation from the left and y sets value from the top, so value
                        // grows downward, matching the thumb mapping below. With maxSize 50, pixel
                        // (25, 10) gets saturation 0.5 and value 0.2.
                        float[] hsvColor = new float[]{hue, x / (float)maxSize, y / (float)maxSize};
                        this.squareBitmap.setPixel(x, y, Color.HSVToColor(hsvColor));
                    }
                }
                cachedHue = hsv[0];
            }
            // The square area spans the full height and every column left of the hue bar; the
            // small bitmap is stretched to fill it.
            squareBounds.set(0, 0, this.getWidth() - hueBarWidth, this.getHeight());
            canvas.drawBitmap(this.squareBitmap, squareRect, squareBounds, paint);

            paint.setColor(hsv[2] < 0.5F ? Color.WHITE : Color.BLACK); //Decide whether to use white or black for the aim-circle's stroke-colour depending on current brightness
            paint.setAlpha(0xFF);
            paint.setAntiAlias(Build.VERSION.SDK_INT > 14);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Utils.dp(3));

            // Saturation 0..1 is mapped onto left..right and value 0..1 onto top..bottom, the
            // inverse of the mapping in onTouchEvent.
            float x = Utils.mapRange(hsv[1], 0, 1, squareBounds.left, squareBounds.right);
            float y = Utils.mapRange(hsv[2], 0, 1, squareBounds.top, squareBounds.bottom);
            canvas.drawCircle(x, y, Utils.dp(6), paint);


            //DRAW HUE SELECTION BAR - if recalculation is needed
            Bitmap hueBitmap = this.hueBitmap;
            Rect hueRect = this.hueRect;
            // Rebuilt only when missing or when the view height changed; its width is always
            // hueBarWidth.
            if (hueBitmap == null || this.getHeight() != this.hueBitmap.getHeight()) {
                this.hueBitmap = Bitmap.createBitmap(hueBarWidth, this.getHeight(), Bitmap.Config.ARGB_8888);
                hueRect.set(0, 0, this.hueBitmap.getWidth(), this.hueBitmap.getHeight());

                // A one-pixel stroke with anti-aliasing off gives each row its own single hue.
                paint.setStrokeWidth(1.0F);
                Canvas bitmapCanvas = new Canvas(this.hueBitmap);

                float[] hsvColor = new float[]{0.0F, 1.0F, 1.0F};
                for(int y2 = 0; y2 < this.getHeight(); ++y2) {
                    // Hue grows down the bar. For a 360 px tall view, row 90 gets hue 90 and the
                    // last row 359, so 360 itself never appears.
                    hsvColor[0] = y2 * 360.0F / this.getHeight();
                    paint.setColor(Color.HSVToColor(hsvColor));
                    paint.setAlpha(0xFF);
                    paint.setAntiAlias(false);
                    // Lines run to the full view width, which is wider than the bitmap; drawing on
                    // the bitmap's canvas clips them to hueBarWidth.
                    bitmapCanvas.drawLine(0, y2, (float)this.getWidth(), (float)y2, paint);
                }
            }
            paint.setAntiAlias(Build.VERSION.SDK_INT > 14); //Decide whether or not to use anti-aliasing
            // These bounds must match those computed in onTouchEvent, or touches would map to hues
            // at other positions than the ones drawn.
            hueBounds.set((float)(this.getWidth() - hueBarWidth) + Utils.dp(2), 0, this.getWidth(), this.getHeight()); //Add 2dp gap between square and hue-bar

            paint.setAlpha(0xFF);
            canvas.drawBitmap(this.hueBitmap, hueRect, hueBounds, paint); //Draw the hue part (hue selector)

            paint.setStyle(Paint.Style.STROKE); //Reset (again)
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth((float) Utils.dp(3));
            // The marker follows hue from top to bottom, the same direction the bar bitmap was
            // filled in.
            float y2 = Utils.mapRange(hsv[0], 0, 360, hueBounds.top, hueBounds.bottom);
            int marker = Utils.dp(3);
            // The marker is inset by the stroke width plus 1 px on each side and is 2*dp(3) tall,
            // centered on y2.
            canvas.drawRect(hueBounds.left + paint.getStrokeWidth() + 1.0F, y2 - marker, hueBounds.right - paint.getStrokeWidth() - 1.0F, y2 + marker, paint);

            paint.setStyle(Paint.Style.FILL); //Fill the gap between square and hue bar with the background colour
            paint.setColor(MainMenuDialog.menuBackgroundColor);
            canvas.drawRect(squareBounds.right, squareBounds.top, hueBounds.left, squareBounds.bottom, paint);

            if (!AppSettings.isSquareCorners()) { //Rounded corners
                if(cornerBitmap == null) {
                    // The tile is filled with the background color and then has a circle centered
                    // on its bottom-right corner cleared. Only the part outside that quarter arc
                    // stays opaque, which masks the top-left corner.
                    cornerBitmap = Bitmap.createBitmap((int) thumbRadius, (int) thumbRadius, Bitmap.Config.ARGB_8888);
                    Canvas cornerCanvas = new Canvas(cornerBitmap);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(MainMenuDialog.menuBackgroundColor);
                    cornerCanvas.drawRect(0, 0, thumbRadius, thumbRadius, paint);

                    Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    cornerCanvas.drawCircle(thumbRadius, thumbRadius, thumbRadius, maskPaint);
                }
                canvas.drawBitmap(cornerBitmap, 0, 0, null); // Top-left
                // Each rotation turns about the same corner point the tile is then drawn at, so
                // the one top-left tile is reused for the other three corners.
                canvas.save();
                canvas.rotate(90.0F, (float) this.getWidth(), 0.0F);
                canvas.drawBitmap(cornerBitmap, (float) this.getWidth(), 0.0F, null); // Top-right
                canvas.restore();
                canvas.save();
                canvas.rotate(180.0F, (float) this.getWidth(), (float) this.getHeight());
                canvas.drawBitmap(cornerBitmap, (float) this.getWidth(), (float) this.getHeight(), null); // Bottom-right
                canvas.restore();
                canvas.save();
                canvas.rotate(270.0F, 0.0F, (float) this.getHeight());
                canvas.drawBitmap(cornerBitmap, 0.0F, (float) this.getHeight(), null); // Bottom-left
                canvas.restore();
            }

        }  catch (Throwable ex) {
            // A drawing failure is logged and the frame keeps whatever was already drawn, instead
            // of the exception leaving onDraw.
            Logger.error(ex);
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //Ensure maximum square WxH, plus room for the hue bar in width
        int barWidth = Utils.dp(30);
        // The square side is the smallest of the width left after the bar, the height, and
        // dp(300). If dp(30) is 90 and dp(300) is 900, a 600x1000 spec gives side 510 and width
        // 600.
        int width = Math.min(Math.min(MeasureSpec.getSize(widthMeasureSpec) - barWidth, MeasureSpec.getSize(heightMeasureSpec)), Utils.dp(300));
        width += barWidth;

        // Height repeats the square-side formula, so width minus hueBarWidth equals height and the
        // square area stays square.
        int height = Math.min(Math.min(MeasureSpec.getSize(widthMeasureSpec) - Utils.dp(30), MeasureSpec.getSize(heightMeasureSpec)), Utils.dp(300));

        this.setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RectF squareBounds = this.squareBounds; //Use current WxH
        // Uses the same formulas as onDraw, so a touch maps onto the areas exactly as drawn.
        squareBounds.set(0, 0, this.getWidth() - this.hueBarWidth, this.getHeight());

        RectF hueBounds = this.hueBounds;
        hueBounds.set((float) (this.getWidth() - this.hueBarWidth) + (float) Utils.dp(2), 0, this.getWidth(), this.getHeight());

        int action = event.getAction() & 0xFF; //Since we need the action mask
        if (action == MotionEvent.ACTION_UP) { //Stop dragging when pressure is released
            this.draggingHue = false;
            this.draggingSquare = false;
        }
        if (action == MotionEvent.ACTION_DOWN) { //Begin drag if over that component
            this.draggingSquare = squareBounds.contains(event.getX(), event.getY()); //Detect by square area
            // The square wins if both rectangles contain the point. A press in the dp(2) gap
            // between them starts neither drag, because the square's right edge and the bar's left
            // edge are both excluded from the other's range.
            this.draggingHue = !this.draggingSquare && hueBounds.contains(event.getX(), event.getY());//Detect by selection-bar area
        }

        float[] hsv = this.hsv;
        // Once a drag has started, points outside the square are clamped to its edge; dragging
        // past the right edge holds saturation at 1.
        if (this.draggingSquare && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
            float x = Utils.clamp(event.getX(), squareBounds.left, squareBounds.right);
            float y = Utils.clamp(event.getY(), squareBounds.top, squareBounds.bottom);
            hsv[1] = Utils.mapRange(x, squareBounds.left, squareBounds.right, 0, 1); //Saturation
            hsv[2] = Utils.mapRange(y, squareBounds.top, squareBounds.bottom, 0, 1); //Value ("brightness")
            hsv[1] = Utils.clamp(hsv[1], 0, 1); //Saturation
            hsv[2] = Utils.clamp(hsv[2], 0, 1); //Value ("brightness")
        }

        if (this.draggingHue && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
            float y = Utils.clamp(event.getY(), hueBounds.top, hueBounds.bottom);
            hsv[0] = Utils.mapRange(y, hueBounds.top, hueBounds.bottom, 0, 360); //Hue
            hsv[0] = Utils.clamp(hsv[0], 0, 360); //Hue
        }

        // This runs on every event, including ones that changed nothing, so the dialog's hex field
        // and preview refresh on each touch.
        this.invalidate(); //Redraw
        ColorPickerDialog listener = this.listener;
        listener.updateHexField();
        listener.colorPreview.invalidate();

        // Returning true for ACTION_DOWN is what makes the later MOVE and UP events of the gesture
        // arrive here.
        return true;
    }

}
