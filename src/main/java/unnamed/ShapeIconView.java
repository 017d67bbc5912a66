/*
 * Icon view that draws a brush-shape preview with a two-segment stroke over it. The shape's size
 * follows the animated value on shapeRenderer, which setPressed animates. The stroke's drawn
 * length follows lineRenderer's progress value. AppSettings selects the shape kind: a cached path,
 * a circle or a square. Both renderers are bound to this view, so the paddings and sizes they read
 * are this view's.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class ShapeIconView extends View {
    public final HoverIndicator lineRenderer;
    public final OverlayWidget shapeRenderer;

    public ShapeIconView(final Context context) {
        super(context);

        lineRenderer = new HoverIndicator(this);
        shapeRenderer = new OverlayWidget(this);
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final Paint shapePaint = shapeRenderer.paint;
        final float scale = shapeRenderer.getValue() * 0.9f;
        final View shapeView = shapeRenderer.host;
        final float shapeWidth = shapeView.getWidth() - shapeView.getPaddingRight() - shapeView.getPaddingLeft();
        final float shapeHeight = shapeView.getHeight() - shapeView.getPaddingBottom() - shapeView.getPaddingTop();
        // The inset grows with the value. At value 100 and a content width of 120 px, scale is 90
        // and inset is 0.9 * 20 = 18 px, which leaves an 84 px wide rect.
        final float inset = scale / 100.0f * (shapeWidth / 6.0f);
        final float doubleInset = inset * 2.0f;
        final float left = shapeView.getPaddingLeft() + inset;
        final float top = shapeView.getPaddingTop() + inset;
        final RectF rect = shapeRenderer.bounds;
        // The right and bottom edges are measured from left and top, so the rect shrinks by twice
        // the inset on each axis.
        rect.set(left, top, shapeWidth - doubleInset + left, shapeHeight - doubleInset + top);

        if (AppSettings.isPathShape()) {
            if (shapeRenderer.path != null) {
                // radius holds the sum centerX + centerY + radius of the last path built, not a
                // radius.
                final float pathKey = shapeRenderer.radius;
                final float centerX = rect.centerX();
                final float centerY = rect.centerY();
                final float radius = rect.width() * 0.53f;
                // the cached path is rebuilt only when its bounds change
                if (pathKey != centerX + centerY + radius) {
                    shapeRenderer.path = Utils.shapePath(rect.centerX(), rect.centerY(), rect.width() * 0.53f);
                    shapeRenderer.radius = rect.centerX() + rect.centerY() + rect.width() * 0.53f;
                }
            } else {
                // With no path yet, one is always built and its key stored.
                shapeRenderer.path = Utils.shapePath(rect.centerX(), rect.centerY(), rect.width() * 0.53f);
                shapeRenderer.radius = rect.centerX() + rect.centerY() + rect.width() * 0.53f;
            }
            canvas.drawPath(shapeRenderer.path, shapePaint);
        } else if (AppSettings.isCircleShape()) {
            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() * 0.53f, shapePaint);
        } else if (AppSettings.isSquareShape()) {
            canvas.drawRect(rect, shapePaint);
        }

        final Paint linePaint = lineRenderer.paint;
        final View lineView = lineRenderer.target;
        final float progress = lineRenderer.getValue();
        // Progress values below 2 draw no stroke at all.
        if (!(progress < 2.0f)) {
            final float width = lineView.getWidth() - lineView.getPaddingRight() - lineView.getPaddingLeft();
            final float height = lineView.getHeight() - lineView.getPaddingBottom() - lineView.getPaddingTop();
            linePaint.setStrokeWidth(0.21f * width);
            final float segmentX = 0.4f * width;
            // Holds two separate segments, each stored as x1, y1, x2, y2 and placed by fractions
            // of the content size offset by padding.
            final float[] points = {
                    0.2f * width + lineView.getPaddingLeft(), 0.35f * height + lineView.getPaddingTop(),
                    lineView.getPaddingLeft() + segmentX, 0.55f * height + lineView.getPaddingTop(),
                    lineView.getPaddingLeft() + segmentX, 0.7f * height + lineView.getPaddingTop(),
                    lineView.getPaddingLeft() + width, height * 0.1f + lineView.getPaddingTop()
            };

            // total length of the line segments
            float totalLength = 0.0f;
            // With 100 by 100 content and no padding, the first segment runs from (20,35) to
            // (40,55), about 28.3 long, and the second from (40,70) to (100,10), about 84.9 long,
            // for a total near 113.1.
            for (int i = 0; i < 8; i += 4) {
                final float dx = points[i + 2] - points[i];
                final float dy = points[i + 3] - points[i + 1];
                totalLength = (float) (Math.sqrt(dy * dy + dx * dx) + totalLength);
            }

            // only the part of the segments matching the progress is drawn
            final float visibleLength = totalLength * (progress / 100.0f);
            float drawnLength = 0.0f;
            for (int i = 0; i < 8; i += 4) {
                final float startX = points[i];
                final float startY = points[i + 1];
                final float dx = points[i + 2] - startX;
                final float dy = points[i + 3] - startY;
                final double squaredLength = dy * dy + dx * dx;
                // Continuing that example: at progress 50 the visible length is about 56.6. The
                // first segment gets fraction 1, and the second gets (56.6 − 28.3) / 84.9, about
                // 0.33. Clamping keeps every fraction within 0 to 1.
                final float fraction = Math.min(1.0f, Math.max(0.0f, (visibleLength - drawnLength) / (float) Math.sqrt(squaredLength)));
                canvas.drawLine(startX, startY, dx * fraction + startX, fraction * dy + startY, linePaint);
                drawnLength += (float) Math.sqrt(squaredLength);
            }
        }
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = getMeasuredHeight() + getPaddingBottom() + getPaddingTop();
        final int height = getMeasuredHeight() + getPaddingLeft() + getPaddingRight();

        setMeasuredDimension(width, height);
    }

    @Override
    public final void setPressed(final boolean isPressed) {
        // Pressing animates only the shape's size value; the stroke is left unchanged.
        shapeRenderer.animateTo(isPressed);
    }
}
