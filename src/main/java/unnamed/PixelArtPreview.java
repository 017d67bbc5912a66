package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.zalverio.FP_sDraw.screens.SaveAsPixelArtActivity;

/**
 * Виджет предпросмотра пиксель-арта в SaveAsPixelArtActivity.
 * <p>
 * Поддерживает панорамирование (touch drag) и центрирование изображения.
 * Сетка «шахматной» доски используется для отображения прозрачных участков.
 */
public final class PixelArtPreview extends View {

    public final Paint paint = new Paint();
    /** Текущее смещение изображения в пикселях вью. */
    public final TouchPoint offset = new TouchPoint();
    /** Сохранённое смещение на момент нажатия. */
    public final TouchPoint savedOffset = new TouchPoint();
    /** Координаты пальца в начале жеста. */
    public final TouchPoint touchDown = new TouchPoint();

    public final SaveAsPixelArtActivity activity;

    public PixelArtPreview(SaveAsPixelArtActivity activity, SaveAsPixelArtActivity context) {
        super(context);
        this.activity = activity;
    }

    /**
     * Центрирует изображение в пределах вью.
     * Вызывается в том числе при изменении размера вью.
     */
    public final void centerBitmap() {
        if (activity.pixelBitmap != null) {
            // Top-left corner that puts the bitmap's middle at the view's middle. For example, a
            // 1080 px wide view and a 64 px bitmap give offset.x = 540 - 32 = 508.
            offset.x = (float) getWidth() / 2 - (float) activity.pixelBitmap.getWidth() / 2;
            offset.y = (float) getHeight() / 2 - (float) activity.pixelBitmap.getHeight() / 2;
            postInvalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // Заливаем фон тёмным цветом (шахматная доска рисуется прямо поверх).
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(50, 50, 50));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

            // Шахматная доска 10×10 dp (оба цвета — тёмные, для контраста с прозрачными пикселями).
            float gridSize = Utils.dp(10);
            paint.setColor(Color.rgb(60, 60, 60));
            boolean indented = false;
            for (float y = 0; y < getHeight(); y += gridSize) {
                // Rows alternate where their first square starts. Even rows draw squares at 10,
                // 30, 50… dp and odd rows at 0, 20, 40… dp, which gives the checkerboard.
                float x = indented ? 0 : gridSize;
                for (; x < getWidth(); x += 2 * gridSize) {
                    canvas.drawRect(x, y, x + gridSize, y + gridSize, paint);
                }
                indented = !indented;
            }

            Bitmap bitmap = activity.pixelBitmap;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, offset.x, offset.y, paint);
            }

            if (AppSettings.isDebug()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                paint.setColor(Color.RED);
            }
        } catch (Exception | OutOfMemoryError ex) {
            Logger.error(ex);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // При изменении размера вью центрируем изображение
        centerBitmap();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent me) {
        try {
            final int fingersNum = (me.getAction() & MotionEvent.ACTION_MASK);
            final TouchPoint
                    tcurd = this.touchDown,
                    tcur = this.offset,
                    tcuro = this.savedOffset;

            switch (fingersNum) {
                case MotionEvent.ACTION_DOWN: {
                    tcurd.setFrom(me);
                    // Snapshot of the offset at touch-down. MOVE sets the offset to this snapshot
                    // plus the total finger travel since touch-down, not an increment per event.
                    tcuro.x = tcur.x;
                    tcuro.y = tcur.y;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    final float dx = me.getX() - tcurd.x;
                    final float dy = me.getY() - tcurd.y;
                    tcur.x = tcuro.x + dx;
                    tcur.y = tcuro.y + dy;
                    break;
                }
            }
            invalidate();
        } catch (Exception | OutOfMemoryError ex) {
            Logger.error(ex);
        }
        // The event is always consumed, including ACTION_DOWN, so the view keeps receiving the
        // MOVE events that follow.
        return true;
    }
}
