/*
 * Shows an image file full-screen behind a draggable crop rectangle and saves the selected region
 * as a new PNG. The activity reads the file path and an optional fixed output size from its
 * intent, builds a CropView, and wraps it in a toolbar whose check action calls saveCropped.
 * CropView loads the bitmap on a background thread and fits it to the view with a matrix. Touches
 * edit the crop rectangle in view pixels, and each onDraw maps it back through the inverse matrix
 * into bitmap pixels, which is the rectangle that cropBitmap later cuts out.
 */
package com.zalverio.FP_sDraw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import compat.WindowFlags;

import ui.ToolbarBuilder;

import utils.ImageUtils;
import utils.Prefs;
import utils.Logger;
import utils.Size;

import theme.Colors;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveCroppedActivity extends Activity
{
    /**
     * Cuts the current selection out of the loaded bitmap, scales it to the requested size when
     * one was given, and writes it to a file named from today's date in yyyyMMdd form, the word
     * Cropped and the current time in whole seconds. The activity closes only when saveBitmap
     * returns a file; otherwise it stays open so the user can try again, and any exception is
     * logged rather than thrown.
     */
    private void saveCropped(CropView cropView, int height, int width, View view) {
        try {
            Logger.d("CLICK: save fragment");
            Bitmap bitmap = cropView.cropBitmap();

            if(cropView.hasFixedSize()) {
                bitmap = ImageUtils.scaleBitmap(bitmap, height, width);
            }

            String format = new SimpleDateFormat("yyyyMMdd_", Locale.US).format(new Date());
            String time = "_" + (ImageUtils.currentTimeMillis() / 1000L);
            String name = format + "Cropped" + time + ".png";
            File output = ImageUtils.exportFile(name);

            File created = ImageUtils.saveBitmap(this, bitmap, output);
            if(created != null)
            {
                Logger.i(getString(R.string.export_done) + ":\n" + created.getName(), this);
                finish();
            }
        }
        catch(Exception e)
        {
            Logger.error(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            // The cutout mode is set only on API 28 and later.
            if(Build.VERSION.SDK_INT >= 28)
            {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                WindowFlags.setCutoutMode(params, 1);
                getWindow().setAttributes(params);
            }

            // This is called before setContentView, as Android requires for window features.
            requestWindowFeature(1);

            Intent intent = getIntent();

            final String filename = intent.getStringExtra("filename");
            // A missing extra gives 0, and a 0 in either dimension makes the crop freeform (see
            // hasFixedSize and isFreeform).
            final int width = intent.getIntExtra("fixed_width", 0);
            final int height = intent.getIntExtra("fixed_height", 0);

            final CropView cropView = new CropView(this, new File(filename));
            cropView.setFixedSize(width, height);

            ToolbarBuilder toolbar = new ToolbarBuilder(this, R.string.saveFragment, R.drawable.menu_save);
            toolbar.setMenuIcon(R.drawable.ic_check2);
            // The lambda captures cropView and the size, so the save uses whatever selection
            // exists when the check icon is tapped.
            toolbar.setMenuAction((view) -> saveCropped(cropView, height, width, view));

            setContentView(toolbar.build(cropView));
        }
        catch(Exception | OutOfMemoryError ex)
        {
            Logger.error(ex);
        }
    }

    /**
     * Owns the bitmap, the fit-to-view matrix and the crop rectangle, and does both the drawing
     * and the touch editing of that rectangle.
     */
    static class CropView extends View
    {
        private Bitmap bitmap = null;
        /**
         * Non-null while a load is running; onDraw checks it so that repeated redraws start only
         * one load at a time.
         */
        private Thread worker = null;
        private final Paint paint = new Paint();
        /**
         * Maps bitmap pixels to view pixels; inverse maps back and is recomputed on every draw
         * that has a bitmap.
         */
        private final Matrix matrix = new Matrix();
        private final Matrix inverse = new Matrix();
        private final Size fixedSize = new Size();
        private final File file; // source image file
        private final RectF bitmapRect = new RectF();
        /**
         * The bitmap's bounds in view pixels, used to keep the crop rectangle inside the visible
         * image.
         */
        private final RectF imageRect = new RectF();
        /**
         * The selection in view pixels; empty means it still has to be placed, which onDraw does
         * once the bitmap is available.
         */
        private final RectF cropRect = new RectF();
        /**
         * The crop rectangle grown by half the touch tolerance on each side; it decides whether a
         * touch can grab an edge and is drawn in debug mode.
         */
        private final RectF hitRect = new RectF();
        private final RectF screenCropRect = new RectF(); // crop rect in the bitmap's coordinates

        public CropView(Context context, File file)
        {
            super(context);
            this.file = file;
        }

        /**
         * Runs on the worker thread, so it uses postInvalidate, which can be called off the UI
         * thread. decodeFile returns null when it cannot decode, which leaves bitmap null; because
         * worker is cleared in finally, the next onDraw starts another load while the file still
         * exists.
         */
        private void loadBitmap()
        {
            try {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                postInvalidate();
            }
            catch(Exception e){
            Logger.error(e);
            }
            finally {
                worker = null;
            }
        }

        /**
         * Uses screenCropRect as last computed by onDraw, so it returns null until a draw has
         * placed and mapped the selection. The float bounds are truncated toward zero by the int
         * casts, for example a left of 10.7 becomes 10.
         */
        public Bitmap cropBitmap()
        {
            if (bitmap == null) {
                return null;
            }

            if (screenCropRect.isEmpty()) {
                return null;
            }

            return Bitmap.createBitmap(bitmap, (int)screenCropRect.left, (int)screenCropRect.top,
                    (int)screenCropRect.width(), (int)screenCropRect.height());
        }

        /**
         * Exactly the complement of isFreeform: a size counts as fixed only when both sides are
         * non-zero.
         */
        public boolean hasFixedSize() {
            return fixedSize.x != 0 && fixedSize.y != 0;
        }

        public boolean isFreeform() {
            return fixedSize.x== 0 || fixedSize.y == 0;
        }

        public void setFixedSize(int width, int height) {
            fixedSize.set(width, height);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            try
            {
                // draw a checkerboard background
                int light;
                // On a dark colour setting the checkerboard uses light greys (200 and 210);
                // otherwise dark greys (50 and 60).
                if (ImageUtils.isDarkColor((Integer) Prefs.get(Prefs.colorSetting()))) {
                    light = 200;
                } else {
                    light = 50;
                }

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(light, light, light));
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
                float checkerSize = ImageUtils.dp(10);
                paint.setColor(Color.rgb(light+10, light+10, light+10));
                int c = 0;
                // Rows alternate their starting column through c: the first row starts one square
                // in, the next at 0, which gives the checker pattern.
                for (float y = 0; y < getHeight(); y += checkerSize)
                {
                    for (float x = c != 0 ? 0 : checkerSize; x < getWidth(); x+= checkerSize*2)
                    {
                        canvas.drawRect(x, y, x + checkerSize, y + checkerSize, paint);
                    }
                    c = c ^ 1;
                }

                if (bitmap == null) {
                    // Only a path that is an existing regular file triggers a load, and never
                    // while one is already running.
                    if (file.isFile() && worker == null) {
                        // Loading is done in a thread to avoid
                        // blocking the UI
                        worker = new Thread(() ->
                        {
                            loadBitmap();
                        }); worker.start();
                    }
                }

                if (bitmap != null) {
                    // Center the bitmap
                    // (and scale it to fit the view)

                    float scale = Math.min(
                            getWidth() / (float)bitmap.getWidth(),
                            getHeight() / (float)bitmap.getHeight());

                    float b_width = bitmap.getWidth() * scale;
                    float b_height = bitmap.getHeight() * scale;
                    float x = (getWidth() - b_width) / 2;
                    float y = (getHeight() - b_height) / 2;

                    matrix.setScale(scale, scale);
                    matrix.postTranslate(x, y);

                    //Draw the bitmap
                    matrix.invert(inverse);
                    bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    matrix.mapRect(imageRect, bitmapRect);
                    canvas.drawBitmap(bitmap, matrix, paint);
                }

                // The rectangle is placed once and then kept; onSizeChanged empties it so it is
                // placed again for new view dimensions.
                if (cropRect.isEmpty()) {
                    if (bitmap != null) {

                        if (hasFixedSize()) {
                            // A fixed size that fits the displayed image and exceeds 50dp is used
                            // directly in view pixels, centred.
                            if (fixedSize.x < imageRect.width() && fixedSize.y < imageRect.height() &&
                                    fixedSize.x > ImageUtils.dp(50) && fixedSize.y > ImageUtils.dp(50)) {
                                cropRect.left = getWidth() / 2.0f - fixedSize.x / 2.0f;
                                cropRect.right = cropRect.left + fixedSize.x;
                                cropRect.top = getHeight() / 2.0f - fixedSize.y / 2.0f;
                                cropRect.bottom = cropRect.top + fixedSize.y;
                            } else {
                                // Otherwise the rectangle takes the middle third of the view along
                                // one axis and the other side follows the ratio. Example: a
                                // 200x100 target in a 1080x1920 view gives screenRatio 0.5625,
                                // which is below 2, so left = 360, right = 720, h = 180, top = 870
                                // and bottom = 1050.
                                float screenRatio = getWidth() / (float)getHeight();
                                float ratio = fixedSize.x / fixedSize.y;

                                if (screenRatio > ratio) {
                                    cropRect.top = (getHeight() * 1 / 3.0f);
                                    cropRect.bottom = (getHeight() * 2 / 3.0f);

                                    // Do some math to ensure the crop
                                    // rect is centered and has the correct ratio
                                    float h = cropRect.height();
                                    float w = h * ratio;
                                    cropRect.left = getWidth() / 2.0f - w / 2.0f;
                                    cropRect.right = getWidth() / 2.0f + w / 2.0f;
                                } else {
                                     // Same in the other direction
                                    cropRect.left = (getWidth() * 1 / 3.0f);
                                    cropRect.right = (getWidth() * 2 / 3.0f);
                                    float h = cropRect.width() / ratio;
                                    cropRect.top = getHeight() / 2.0f - h / 2.0f;
                                    cropRect.bottom = getHeight() / 2.0f + h / 2.0f;
                                }
                            }
                        }

                        // Freeform starts with the middle third of the displayed image on both
                        // axes; it cannot also run after the fixed branch, since the two checks
                        // are complements.
                        if (isFreeform()) {
                            cropRect.left = imageRect.left + imageRect.width() * (1 / 3.0f);
                            cropRect.right = imageRect.left + imageRect.width() * (2 / 3.0f);
                            cropRect.top = imageRect.top + imageRect.height() * (1 / 3.0f);
                            cropRect.bottom = imageRect.top + imageRect.height() * (2 / 3.0f);
                        }
                    }
                }

                // Darken areas that will be cropped out
                // (based on cropRect)
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setAntiAlias(false);
                this.paint.setColor(Color.argb(180, 0,0,0));
                // Four bands cover everything outside the selection: a full-width band above it,
                // the strips to its left and right between its top and bottom, and a full-width
                // band below it.
                canvas.drawRect(0, 0, getWidth(), cropRect.top, this.paint);
                canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, this.paint);
                canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, this.paint);
                canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), this.paint);

                this.paint.setAntiAlias(Build.VERSION.SDK_INT > 14);
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(ImageUtils.dp(2));
                this.paint.setColor(Color.argb(150, 255, 255, 255));
                // Crop region handles and border
                canvas.drawRect(cropRect, this.paint);
                this.paint.setAntiAlias(Build.VERSION.SDK_INT > 14);
                float handleWidth = ImageUtils.dp(4);
                float handleSize = ImageUtils.dp(17);

                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(handleWidth);

                // All four corner handles appear only in freeform mode; with a fixed size only the
                // bottom-right corner is drawn, matching the edges that onTouchEvent lets a
                // fixed-size crop drag.
                if (isFreeform()) {
                    // A corner is highlighted when either of its edges is being dragged, so
                    // grabbing the left edge lights both left corners.
                    this.paint.setColor((handleMask & (DRAG_LEFT | DRAG_TOP)) != 0 ? Colors.highlight : Color.WHITE);
                    canvas.drawLine(cropRect.left - handleWidth/2, cropRect.top - handleWidth,
                            cropRect.left - handleWidth/2, cropRect.top + handleSize,
                            this.paint);
                    canvas.drawLine(cropRect.left - handleWidth, cropRect.top - handleWidth/2,
                            cropRect.left + handleSize, cropRect.top - handleWidth/2,
                            this.paint);
                    paint.setColor((handleMask & (DRAG_RIGHT | DRAG_TOP)) != 0 ? Colors.highlight : Color.WHITE);
                    canvas.drawLine(cropRect.right + handleWidth/2, cropRect.top - handleWidth,
                            cropRect.right + handleWidth/2, cropRect.top+handleSize, this.paint);
                    canvas.drawLine(cropRect.right + handleWidth, cropRect.top - handleWidth/2,
                            cropRect.right - handleSize, cropRect.top - handleWidth/2,
                            this.paint);
                    paint.setColor((handleMask & (DRAG_LEFT | DRAG_BOTTOM)) != 0 ? Colors.highlight : Color.WHITE);
                    canvas.drawLine(cropRect.left - handleWidth/2, cropRect.bottom + handleWidth,
                            cropRect.left - handleWidth/2, cropRect.bottom - handleSize, this.paint);
                    canvas.drawLine(cropRect.left - handleWidth, cropRect.bottom + handleWidth/2,
                            cropRect.left + handleSize, cropRect.bottom + handleWidth/2,
                            this.paint);
                }

                paint.setColor((handleMask & (DRAG_RIGHT | DRAG_BOTTOM)) != 0 ? Colors.highlight : Color.WHITE);
                canvas.drawLine(cropRect.right + handleWidth/2, cropRect.bottom + handleWidth,
                        cropRect.right + handleWidth/2, cropRect.bottom - handleSize, this.paint);
                canvas.drawLine(cropRect.right + handleWidth, cropRect.bottom + handleWidth/2,
                        cropRect.right - handleSize, cropRect.bottom + handleWidth/2,
                        this.paint);

                // This mapping is the only place screenCropRect is updated, which ties cropBitmap
                // to the most recent draw.
                inverse.mapRect(screenCropRect, cropRect);
                String text = (int)screenCropRect.width() + " x " + (int)screenCropRect.height();

                // In fixed mode the label shows the output size that saving will scale to, not the
                // size of the selected pixels.
                if(hasFixedSize()) {
                    text = (int)fixedSize.x + " x " + (int)fixedSize.y;
                }

                this.paint.setAntiAlias(Build.VERSION.SDK_INT > 14);
                this.paint.setTextSize(ImageUtils.sp(11));
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(Color.WHITE);
                // The label sits 6dp above the selection but never higher than a 20dp baseline, so
                // it stays on screen when the selection touches the top of the view.
                canvas.drawText(text, cropRect.centerX() - this.paint.measureText(text)/2,
                        Math.max(cropRect.top - ImageUtils.dp(6), ImageUtils.dp(20)), this.paint);

                // Debug bitmap and hitRect
                if (Prefs.isDebug()) {
                    canvas.drawBitmap(cropBitmap(), 0, 0, this.paint);
                    this.paint.setStyle(Paint.Style.STROKE);
                    this.paint.setStrokeWidth(1);
                    this.paint.setColor(Color.RED);
                    canvas.drawRect(hitRect, this.paint);
                }
            }
            catch(Exception | OutOfMemoryError ex) {
                Logger.error(ex);
            }
        }

        /**
         * Edge flags can be combined, for example LEFT | TOP for a corner, while DRAG_MOVE is set
         * only on its own when no edge was hit.
         */
        private static final int DRAG_LEFT = 0x20;
        private static final int DRAG_RIGHT = 0x10;
        private static final int DRAG_TOP = 0x80;
        private static final int DRAG_BOTTOM = 0x40;
        private static final int DRAG_MOVE = 0x08;

        /**
         * A snapshot of the crop rectangle at touch-down; moves are applied to it and not to the
         * current rectangle, so offsets do not build up.
         */
        private final RectF dragStartRect = new RectF();
        private final Size touchDown = new Size();
        int handleMask = 0;

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            cropRect.setEmpty();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            try {
                int action = event.getAction();
                // Mask out pointer index bits
                action = action & MotionEvent.ACTION_MASK;

                final float minCropSize = ImageUtils.dp(34);
                final float tolerance = ImageUtils.dp(40);
                // Offsets are measured from the touch-down point, so on ACTION_DOWN they are stale
                // but unused.
                final float diffX = event.getX() - touchDown.x;
                final float diffY = event.getY() - touchDown.y;

                if (action == MotionEvent.ACTION_DOWN) {
                    dragStartRect.set(cropRect);
                    touchDown.setFrom(event);
                    handleMask = 0;

                    hitRect.set(cropRect);
                    hitRect.inset(-tolerance / 2, -tolerance / 2);
                    // An edge is grabbed when the touch lies within half the tolerance of it.
                    // Example: with a 40 px tolerance and cropRect.left at 100, a touch at x = 115
                    // is 15 px away, under 20, so DRAG_LEFT is set; on a small rectangle both
                    // opposite edges can be grabbed at once.
                    if (hitRect.contains(event.getX(), event.getY())) {
                        if (Math.abs(cropRect.left - event.getX()) < tolerance/2) {
                            handleMask |= DRAG_LEFT;
                        }
                        if (Math.abs(cropRect.right - event.getX()) < tolerance/2) {
                            handleMask |= DRAG_RIGHT;
                        }
                        if (Math.abs(cropRect.top - event.getY()) < tolerance / 2) {
                            handleMask |= DRAG_TOP;
                        }
                        if (Math.abs(cropRect.bottom - event.getY()) < tolerance / 2) {
                            handleMask |= DRAG_BOTTOM;
                        }
                    }
                    if (handleMask == 0) {
                        handleMask = DRAG_MOVE;
                    }

                } else if(action == MotionEvent.ACTION_MOVE){
                    // Left and top edges move only in freeform mode; each edge is clamped to the
                    // image and kept at least minCropSize away from the opposite edge.
                    if (isFreeform() && (handleMask & DRAG_LEFT) != 0) {
                        cropRect.left = dragStartRect.left + diffX;
                        cropRect.left = ImageUtils.clamp(cropRect.left, imageRect.left, cropRect.right - minCropSize);
                    }
                    if ((handleMask & DRAG_RIGHT) != 0) {
                        cropRect.right = dragStartRect.right + diffX;
                        cropRect.right = ImageUtils.clamp(cropRect.right, cropRect.left + minCropSize,
                                imageRect.right);
                    }

                    if (isFreeform() && (handleMask & DRAG_TOP) != 0) {
                        cropRect.top = dragStartRect.top + diffY;
                        cropRect.top = ImageUtils.clamp(cropRect.top, imageRect.top, cropRect.bottom - minCropSize);
                    }
                    if ((handleMask & DRAG_BOTTOM) != 0) {
                        cropRect.bottom = dragStartRect.bottom + diffY;
                        cropRect.bottom = ImageUtils.clamp(cropRect.bottom, cropRect.top + minCropSize,
                                imageRect.bottom);
                    }
                    if (handleMask == DRAG_MOVE) {
                        cropRect.offsetTo(dragStartRect.left + diffX, dragStartRect.top + diffY);
                    }

                    // After any edit the rectangle is shifted, not resized, back inside the image.
                    // Example: with the image spanning 0 to 1000 and a 300-wide rectangle dragged
                    // to left = 800, left becomes min(800, 700) = 700.
                    final float left= Math.max(imageRect.left, Math.min(cropRect.left,
                            imageRect.right - cropRect.width()));
                    final float top = Math.max(imageRect.top, Math.min(cropRect.top,
                            imageRect.bottom - cropRect.height()));
                    cropRect.offsetTo(left, top);

                    // Restores the target aspect ratio by trimming the longer side. Example: a
                    // 200x100 target gives ratio 2; a 300x100 rectangle has newR 3, so its right
                    // edge is pulled in to left + 200.
                    if (hasFixedSize()) {
                        float ratio = fixedSize.x / fixedSize.y;
                        float h = cropRect.height();
                        float w = cropRect.width();
                        float newR = w/h;
                        if (newR > ratio) {
                            cropRect.right = cropRect.left + h * ratio;
                        }
                        if (newR < ratio) {
                            cropRect.bottom = cropRect.top + w / ratio;
                        }
                    }
                }
                else if (action == MotionEvent.ACTION_UP) {
                    // Clearing the mask removes the handle highlight on the redraw below.
                    handleMask = 0;
                }

                invalidate();
            }
            catch(Exception | OutOfMemoryError ex) {
                Logger.error(ex);
            }

            // Returning true for every event keeps the view receiving the MOVE and UP events of
            // each gesture.
            return true; //consume touch event
        }
    }

}
