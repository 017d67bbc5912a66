/*
 * Draws a drawable resource scaled into the view's padded area. Until a matching bitmap exists, it
 * starts a background LoadBitmapTask and draws a gray placeholder. The setters only record values
 * and invalidate, so the real work happens in onDraw. Once loaded, the bitmap is centred, drawn
 * with the set alpha, and tinted by coloringColor through a cached filter.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;

public final class LazyBitmapView extends View {
    public int availableWidth = 0;
    public int availableHeight = 0;
    public Thread loader = null;
    public final Paint paint = new Paint();
    public int drawableId = 0;
    /**
     * A 0–255 alpha used for both the placeholder and the bitmap.
     */
    public int alpha = 255;
    /**
     * 0 means no tint. Any other colour tints the bitmap.
     */
    public int coloringColor = 0;
    public PorterDuffColorFilter colorFilter = null;
    /**
     * The colour the cached colorFilter was built for. The filter is reused only while this still
     * matches coloringColor.
     */
    public int filterColor = 0;

    public Bitmap bitmap = null;
    /**
     * The resource id the current bitmap was loaded from. A mismatch with drawableId triggers a
     * reload.
     */
    public int loadedDrawableId = 0;

    public LazyBitmapView(Context context) {
        super(context);
        paint.setFilterBitmap(true);
    }

    public void setImageResource(int resourceId) {
        setDrawable(resourceId);
    }

    public void setColoringColor(int color) {
        if (coloringColor != color) {
            coloringColor = color;
            invalidate();
        }
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidate();
    }

    public void setDrawable(int resourceId) {
        // This only records the id. The load is started later by onDraw.
        if (resourceId != drawableId) {
            drawableId = resourceId;
            invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The size is recomputed on every draw, so the content area follows layout and padding
        // changes.
        availableWidth = getWidth() - this.getPaddingRight() - getPaddingLeft();
        availableHeight = getHeight() - this.getPaddingBottom() - getPaddingTop();

        if (drawableId != 0) {
            // A reload is needed when there is no bitmap, when a different resource was requested,
            // or when both width and height differ from the area. If only one dimension changes,
            // the old bitmap is kept.
            if (bitmap == null ||
                    (bitmap.getHeight() != availableHeight &&
                            bitmap.getWidth() != availableWidth) ||
                        loadedDrawableId != drawableId) {
                // Load the bitmap in the background and draw a placeholder meanwhile
                if (loader == null) {
                    // A loader is started only while loader is null, so repeated draws do not
                    // spawn extra threads.
                    loader = new Thread(new LoadBitmapTask(this, 20));
                    loader.start();
                }
                paint.setColorFilter(null);
                paint.setColor(Color.GRAY);
                paint.setAlpha(alpha);
                canvas.drawRect(
                        this.getPaddingLeft(),
                        getPaddingTop(),
                        getWidth() - getPaddingRight(),
                        getHeight() - getPaddingBottom(),
                        paint);
            } else {
                paint.setAlpha(this.alpha);
                if (this.coloringColor != 0) {
                    if (colorFilter != null && filterColor == coloringColor)
                        paint.setColorFilter(colorFilter);
                    else {
                        // SRC_IN replaces the bitmap's colours with coloringColor and keeps its
                        // alpha, so the drawable's shape is painted in one colour.
                        colorFilter = new PorterDuffColorFilter(
                                coloringColor, PorterDuff.Mode.SRC_IN
                        );
                        paint.setColorFilter(colorFilter);
                        filterColor = coloringColor;
                    }
                } else
                    paint.setColorFilter(null);

                // The bitmap is centred in the padded area. With availableWidth 100 and a bitmap
                // 60 wide, x is paddingLeft + 20.
                canvas.drawBitmap(bitmap,
                        getPaddingLeft() + (availableWidth - bitmap.getWidth()) / 2f,
                        getPaddingTop() + (availableHeight - bitmap.getHeight()) / 2f, paint
                );
                // The filter is cleared so the shared paint carries no tint into later draws.
                paint.setColorFilter(null);
            }
        }
    }
}
