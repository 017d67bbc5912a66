/*
 * Draws a horizontal bar of colored segments whose widths are proportional to their lengths
 * against a total duration. Optional overlays mark a prefix, a range at the end and a cursor, all
 * clipped to a rounded rectangle and outlined. onSizeChanged converts every length and time into
 * pixel positions through valueToX and stores them, and onDraw only paints those stored positions.
 * Times left at -1 hide their overlay.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

public final class SegmentBarView extends View {
    public final Paint paint;
    public final RectF barRect;
    public final RectF strokeRect;
    public final Path clipPath;
    public final float strokeWidth;
    public final float cornerRadius;
    public final float cursorWidth;
    /**
     * segmentColors needs at least as many entries as this array; negative lengths count as zero.
     */
    public final long[] segmentLengths;
    public final int[] segmentColors;
    /**
     * Right edge in pixels of each segment, accumulated from the left and filled in onSizeChanged.
     */
    public final float[] segmentEnds;
    public final long totalDuration;
    /**
     * Length of the highlighted range, measured back from the end of the segments.
     */
    public long rangeStart;
    public long markTime;
    public long cursorTime;
    /**
     * Pixel positions are recomputed only in onSizeChanged, so changing the times alone does not
     * move what onDraw paints.
     */
    public float rangeStartX;
    public float rangeEndX;
    public float markX;
    public float cursorX;

    public SegmentBarView(Context context, long duration, long[] lengths, int[] colors) {
        super(context);
        this.paint = new Paint(1);
        this.barRect = new RectF();
        this.strokeRect = new RectF();
        this.clipPath = new Path();
        this.strokeWidth = Utils.dp(1);
        this.cornerRadius = (float) Utils.dp(3);
        this.cursorWidth = (float) Utils.dp(2);
        this.rangeStart = -1;
        this.markTime = -1;
        this.cursorTime = -1;
        this.totalDuration = duration;
        this.segmentLengths = lengths;
        this.segmentColors = colors;
        this.segmentEnds = new float[lengths.length];
        // Hardware rendering on API 11 to 17 does not support Canvas.clipPath, which onDraw relies
        // on, so those versions use a software layer.
        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 18) {
            ViewUtils3.enableSoftwareLayer(this);
        }
    }

    /**
     * Maps a time to a pixel offset as value / totalDuration of the bar width, clamped to the bar.
     * With a total of 1000 and a 200px bar, 250 maps to 50. A non-positive total maps everything
     * to 0, which avoids dividing by zero.
     */
    public final float valueToX(double value) {
        if (this.totalDuration <= 0) {
            return 0.0f;
        }
        return (float) (Math.max(0.0, Math.min(1.0, value / ((double) this.totalDuration))) * ((double) this.barRect.width()));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.clipPath(this.clipPath);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(-5196099);
        canvas.drawRect(this.barRect, this.paint);
        if (this.markTime >= 0) {
            this.paint.setColor(-11182744);
            // The mark fills from the left edge to markX.
            canvas.drawRect(0.0f, 0.0f, this.markX, this.barRect.bottom, this.paint);
        }
        float x = 0.0f;
        for (int i = 0; i < this.segmentEnds.length; i++) {
            this.paint.setColor(this.segmentColors[i]);
            // Each segment spans from the previous segment's end to its own.
            canvas.drawRect(x, 0.0f, this.segmentEnds[i], this.barRect.height(), this.paint);
            x = this.segmentEnds[i];
        }
        if (this.rangeStart >= 0) {
            this.paint.setColor(-11359761);
            canvas.drawRect(this.rangeStartX, 0.0f, this.rangeEndX, this.barRect.bottom, this.paint);
        }
        // The cursor is a strip cursorWidth wide that ends at cursorX. A time of 0 is not drawn,
        // unlike the other overlays.
        if (this.cursorTime > 0) {
            this.paint.setColor(-5196099);
            canvas.drawRect(this.cursorX - this.cursorWidth, 0.0f, this.cursorX, this.barRect.bottom, this.paint);
        }
        canvas.restore();
        // The outline is drawn after restore, so it is outside the clip.
        this.paint.setColor(-1);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(this.strokeWidth);
        // The radius shrinks by half the stroke width so the inset outline's corners follow the
        // clip's curve. With radius 3 and stroke 1, it is 2.5.
        float radius = Math.max(0.0f, this.cornerRadius - (this.strokeWidth / 2.0f));
        canvas.drawRoundRect(this.strokeRect, radius, radius, this.paint);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.barRect.set(0.0f, 0.0f, (float) width, (float) height);
        this.strokeRect.set(this.barRect);
        // The stroke is centered on its rectangle, so insetting by half the width keeps the whole
        // outline inside the view.
        this.strokeRect.inset(this.strokeWidth / 2.0f, this.strokeWidth / 2.0f);
        this.clipPath.reset();
        this.clipPath.addRoundRect(this.barRect, this.cornerRadius, this.cornerRadius, Path.Direction.CW);
        double cumulative = 0.0;
        for (int i = 0; i < this.segmentLengths.length; i++) {
            cumulative += (double) Math.max(0, this.segmentLengths[i]);
            this.segmentEnds[i] = valueToX(cumulative);
        }
        // The range ends at the smaller of the total duration and the summed segment lengths.
        // Example: total 1000, segments 300 and 500, rangeStart 200 and a 200px width give segment
        // ends at 60 and 160, and the range spans x 120 to 160.
        double safeTotal = (double) Math.min(Math.max(0, this.totalDuration), cumulative);
        this.rangeStartX = valueToX(safeTotal - ((double) Math.min(safeTotal, (double) Math.max(0, this.rangeStart))));
        this.rangeEndX = valueToX(safeTotal);
        this.markX = valueToX((double) this.markTime);
        this.cursorX = valueToX((double) this.cursorTime);
    }
}
