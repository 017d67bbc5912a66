/*
 * Finds the largest text size at which a string, split at newlines and wrapped at spaces, fits a
 * width×height box, then positions its lines and builds a rounded backdrop path in coordinates
 * centred on the box's middle. setContent drives the work: it skips unchanged input, searches
 * sizes through repeated layoutFits probes, fills the parallel line arrays and calls
 * rebuildOutline for the backdrop and glyph bounds. draw only paints that cached result, so
 * nothing appears until setContent has produced lines. The internal Paint is shared scratch whose
 * text size each probe overwrites.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;

import java.util.ArrayList;

/**
 * Fits text into a box at the largest size that still fits and builds a rounded backdrop around its lines.
 */
public final class TextFitter {

    /**
     * Scratch paint; layoutFits changes its text size on every probe, so setContent sets the final
     * size again before measuring.
     */
    public final Paint paint = new Paint();
    /**
     * One closed rounded subpath per run of non-empty lines, in box-centred coordinates.
     */
    public final Path outline = new Path();
    public final RectF bounds = new RectF();
    /**
     * Rewound before each line in rebuildOutline, so it ends holding only the last non-empty
     * line's glyphs.
     */
    public final Path textPath = new Path();
    public final RectF textBounds = new RectF();
    public final RectF lineBounds = new RectF();

    public String text = null;			// requested text
    public float width = -1;			// requested box width
    public float height = -1;			// requested box height
    public float extraRatio = -1;		// requested padding ratio
    public float extraPadding = 0;		// resolved padding in pixels
    public float lineSpacing = -1;		// requested line spacing
    public Typeface typeface = null;	// requested font

    public int gravity = Gravity.LEFT;

    /**
     * lines, lineWidths, lineX and lineY always share one length and are replaced together by
     * setContent or reset.
     */
    public String[] lines = new String[0];
    public float[] lineWidths = new float[0];
    public float[] lineX = new float[0];
    public float[] lineY = new float[0];
    public float textSize = 0;
    /**
     * Receives ascent + start, which works out to -block/2, the top edge of the centred text
     * block.
     */
    public float firstBaseline = 0;
    /**
     * Receives the block's bottom edge, +block/2.
     */
    public float totalHeight = 0;

    public final void setContent(
            String text,
            float width,
            float height,
            float paddingRatio,
            Typeface typeface,
            float lineSpacing,
            int gravity) {
        // Width, height and typeface are stored after clamping or defaulting, so a negative size
        // or a null typeface never matches here on the next call and forces a relayout.
        if ((this.text == text || this.text != null && this.text.equals(text))
                && this.width == width
                && this.height == height
                && this.extraRatio == paddingRatio
                && this.typeface == typeface
                && this.lineSpacing == lineSpacing
                && this.gravity == gravity) {
            return;
        }

        this.text = text;
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        this.extraRatio = paddingRatio;
        this.typeface = typeface == null ? Typeface.DEFAULT_BOLD : typeface;
        this.lineSpacing = lineSpacing;
        this.gravity = gravity;

        outline.rewind();
        bounds.setEmpty();

        String source = this.text == null ? "" : this.text.trim();

        // Blank text or a zero-size box clears the layout.
        if (source.length() == 0 || this.width <= 0 || this.height <= 0) {
            reset();
            return;
        }

        paint.setTypeface(this.typeface);

        float maxSize = Math.max(this.width, this.height);
        if (maxSize < 5) {
            maxSize = 5;
        }

        float minSize = 5;

        // If size 5 does not fit, nothing is shown; otherwise 5 is a known fitting size, and the
        // search keeps minSize fitting.
        if (!layoutFits(source, minSize, this.width, this.height, this.lineSpacing, null)) {
            reset();
            return;
        }

        // Doubles until a probe fails, e.g. a 200×100 box tries 200, then 400 if 200 fits,
        // stopping at 1000000.
        while (layoutFits(source, maxSize, this.width, this.height, this.lineSpacing, null)) {
            if (maxSize >= 1000000) {
                break;
            }
            maxSize *= 2;
        }

        // binary search for the largest size that still fits
        for (int i = 0; i < 14; i++) {
            // Each step halves the gap between a fitting minSize and a failing maxSize; from
            // 5..200, fourteen steps leave about 195/16384 ≈ 0.012 px.
            float center = (minSize + maxSize) / 2;
            if (layoutFits(source, center, this.width, this.height, this.lineSpacing, null)) {
                minSize = center;
            } else {
                maxSize = center;
            }
        }

        ArrayList<String> fittedLines = new ArrayList<String>();
        layoutFits(source, minSize, this.width, this.height, this.lineSpacing, fittedLines);

        textSize = minSize;
        // Padding scales with size (size 40, ratio 0.25 gives 10 px) and feeds only positions and
        // the backdrop, not layoutFits, so it never shrinks the fitted size.
        extraPadding = textSize * extraRatio;
        lines = fittedLines.toArray(new String[fittedLines.size()]);
        lineWidths = new float[lines.length];
        lineX = new float[lines.length];
        lineY = new float[lines.length];

        // The last layoutFits call may have left a different size on the paint, so metrics and
        // widths would be wrong without this.
        paint.setTextSize(textSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float step = textSize * lineSpacing;
        // Centres the block on y = 0: ascent -8, descent 2, two lines, step 12 give block 22,
        // start -3, baselines -3 and 9, spanning -11 to 11.
        float block = (metrics.descent - metrics.ascent) + Math.max(0, lines.length - 1) * step;
        float start = -block / 2f - metrics.ascent;
        firstBaseline = metrics.ascent + start;
        totalHeight = start + Math.max(0, lines.length - 1) * step + metrics.descent;

        float xInset = Math.max(0, (extraPadding + textSize * 0.31f));
        for (int i = 0; i < lines.length; i++) {
            lineWidths[i] = paint.measureText(lines[i]);
            // Exact equality, so any other value, including combined gravity flags, aligns left.
            if (gravity == Gravity.RIGHT) {
                lineX[i] = this.width / 2f - xInset - lineWidths[i];
            } else if (gravity == Gravity.CENTER) {
                lineX[i] = -lineWidths[i] / 2f;
            } else {
                lineX[i] = -this.width / 2f + xInset;
            }
            lineY[i] = start + i * step;
        }

        rebuildOutline(metrics);
    }

    public final void draw(
            Canvas canvas,
            Paint paint,
            int alpha,
            int fillColor,
            int bodyColor,
            int strokeColor,
            float strokeRatio) {
        if (lines.length == 0 || textSize <= 0) {
            return;
        }

        // The caller's paint is reconfigured and keeps the last style and colour set here.
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setPathEffect(null);

        // The backdrop is skipped when its colour is nearly transparent (alpha below 10) or there
        // is no outline.
        if (Color.alpha(bodyColor) >= 10 && !outline.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(bodyColor);
            // Set after setColor, this replaces the colour's own alpha with the given one.
            paint.setAlpha(alpha);
            canvas.drawPath(outline, paint);
        }

        float outlineWidth = strokeWidth(strokeRatio, strokeColor);
        for (int i = 0; i < lines.length; i++) {
            // Stroke goes first so the fill covers its inner half, leaving the outline visible
            // only outside the glyphs.
            if (outlineWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(outlineWidth);
                paint.setColor(strokeColor);
                paint.setAlpha(alpha);
                canvas.drawText(lines[i], lineX[i], lineY[i], paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            paint.setAlpha(alpha);
            canvas.drawText(lines[i], lineX[i], lineY[i], paint);
        }
    }

    public final boolean layoutFits(String text, float size, float width, float height, float lineSpacing,
            ArrayList<String> out) {
        paint.setTextSize(size);

        // At size 100 the box loses 18 px top and bottom and 31 px each side.
        float verticalInset = size * 0.18f;
        float horizontalInset = size * 0.31f;
        float maxWidth = width - horizontalInset * 2f;
        if (maxWidth <= 0) {
            return false;
        }

        ArrayList<String> lines = new ArrayList<String>();
        // The -1 limit keeps trailing empty strings, so "a\n" yields a blank last line; each blank
        // paragraph becomes an empty line.
        String[] paragraphs = text.split("\n", -1);
        for (String paragraph : paragraphs) {
            if (paragraph.length() == 0) {
                lines.add("");
                continue;
            }

            int index = 0;
            while (index < paragraph.length()) {
                String part = paragraph.substring(index);
                int count = paint.breakText(part, true, maxWidth, null);
                if (count >= part.length()) {
                    lines.add(part);
                    break;
                }

                // Breaks at the last space within the fitting characters: in "hello world" with 7
                // fitting, the space at 5 gives "hello", and index skips the space to "world".
                int split = part.lastIndexOf(' ', Math.min(count - 1, part.length() - 1));
                if (split == -1) {
                    // Failing that, it breaks at the first later space, or keeps the whole rest;
                    // such an overlong line fails the width check below and forces a smaller size.
                    split = part.indexOf(' ', Math.max(0, count));
                    if (split == -1) {
                        lines.add(part);
                        break;
                    }
                }

                lines.add(part.substring(0, split));
                index += split + 1;
            }
        }

        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        float step = size * lineSpacing;
        float contentHeight = lines.size() > 1 ? lineHeight + step * (lines.size() - 1) : lineHeight;
        // The 0.01 tolerance stops exact fits failing on float rounding; the negated test also
        // rejects NaN.
        if (!(verticalInset * 2f + contentHeight <= height + 0.01f)) {
            return false;
        }

        for (String line : lines) {
            if (paint.measureText(line) > maxWidth + 0.01f) {
                return false;
            }
        }

        // out is filled only on success, so failed probes leave it untouched.
        if (out != null) {
            out.addAll(lines);
        }
        return true;
    }

    public final float strokeWidth(float strokeRatio, int strokeColor) {
        // At least 1 px when drawn, e.g. size 40 and ratio 0.05 give 2 px.
        if (Color.alpha(strokeColor) < 10 || strokeRatio <= 0 || textSize <= 0) {
            return 0f;
        }
        return Math.max(1f, textSize * strokeRatio);
    }

    private void rebuildOutline(Paint.FontMetrics metrics) {
        outline.rewind();

        float insetX = Math.max(0, (extraPadding + textSize * 0.31f));
        float insetY = Math.max(0, (extraPadding + textSize * 0.18f));

        // one closed polygon per run of consecutive non-empty lines
        int start = -1;
        // Letting i reach lines.length acts as an end marker that closes a final run of non-empty
        // lines.
        for (int i = 0; i <= lines.length; i++) {
            boolean nonEmpty = i < lines.length && lines[i].length() > 0;
            if (nonEmpty && start == -1) {
                start = i;
            }
            if (!nonEmpty && start != -1) {
                int end = i - 1;
                float top = lineY[start] + metrics.ascent - insetY;

                // A run of n lines yields 4n vertices, so four slots stay spare and index is the
                // real vertex count.
                int count = (end - start + 1) * 4 + 4;
                float[] ox = new float[count];
                float[] oy = new float[count];
                int index = 0;

                ox[index] = lineX[start] - insetX;
                oy[index] = top;
                ox[index + 1] = lineX[start] + lineWidths[start] + insetX;
                oy[index + 1] = top;
                index += 2;

                // Down the right side: at each gap the edge steps horizontally between the two
                // lines' right ends, midway between their padded boxes.
                for (int row = start; row < end; row++) {
                    float bottom = lineY[row] + metrics.descent + insetY;
                    float next = lineY[row + 1] + metrics.ascent - insetY;
                    float gap = (bottom + next) / 2f;

                    ox[index] = lineX[row] + lineWidths[row] + insetX;
                    oy[index] = gap;
                    index++;
                    ox[index] = lineX[row + 1] + lineWidths[row + 1] + insetX;
                    oy[index] = gap;
                    index++;
                }

                float bottom = lineY[end] + metrics.descent + insetY;
                ox[index] = lineX[end] + lineWidths[end] + insetX;
                oy[index] = bottom;
                index++;
                ox[index] = lineX[end] - insetX;
                oy[index] = bottom;
                index++;

                // Back up the left side the same way, giving a staircase polygon that follows each
                // line's width.
                for (int row = end; row > start; row--) {
                    float back = lineY[row - 1] + metrics.descent + insetY;
                    float front = lineY[row] + metrics.ascent - insetY;
                    float gap = (back + front) / 2f;

                    ox[index] = lineX[row] - insetX;
                    oy[index] = gap;
                    index++;
                    ox[index] = lineX[row - 1] - insetX;
                    oy[index] = gap;
                    index++;
                }

                // round every corner with a quadratic curve
                float radius = textSize / 8f;
                if (index >= 3) {
                    for (int p = 0; p < index; p++) {
                        int prev = (p + index - 1) % index;
                        int next = (p + 1) % index;

                        float v1x = ox[prev] - ox[p];
                        float v1y = oy[prev] - oy[p];
                        float v2x = ox[next] - ox[p];
                        float v2y = oy[next] - oy[p];

                        float len1 = (float) Math.sqrt(v1x * v1x + v1y * v1y);
                        float len2 = (float) Math.sqrt(v2x * v2x + v2y * v2y);
                        // Capped at half the shorter adjacent edge so neighbouring curves never
                        // overlap: size 32 gives radius 4, but a 6 px edge limits it to 3.
                        float arc = Math.min(radius, Math.min(len1, len2) / 2f);

                        // Zero-length edges, as when adjacent lines share an end x, fall back to
                        // the corner itself instead of dividing by zero.
                        float s1x = len1 == 0 ? ox[p] : ox[p] + v1x * arc / len1;
                        float s1y = len1 == 0 ? oy[p] : oy[p] + v1y * arc / len1;
                        float s2x = len2 == 0 ? ox[p] : ox[p] + v2x * arc / len2;
                        float s2y = len2 == 0 ? oy[p] : oy[p] + v2y * arc / len2;

                        // Each vertex adds a straight segment up to the corner and a quadratic
                        // curve using the corner as control point.
                        if (p == 0) {
                            outline.moveTo(s1x, s1y);
                        } else {
                            outline.lineTo(s1x, s1y);
                        }
                        outline.quadTo(ox[p], oy[p], s2x, s2y);
                    }
                    outline.close();
                }

                start = -1;
            }
        }

        outline.computeBounds(bounds, true);

        textPath.rewind();
        textBounds.setEmpty();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() != 0) {
                textPath.rewind();
                // Relies on the field paint already being at textSize, set by setContent.
                paint.getTextPath(lines[i], 0, lines[i].length(), lineX[i], lineY[i], textPath);
                textPath.computeBounds(lineBounds, true);
                if (!lineBounds.isEmpty()) {
                    if (textBounds.isEmpty()) {
                        textBounds.set(lineBounds);
                    } else {
                        textBounds.union(lineBounds);
                    }
                }
            }
        }
    }

    /**
     * Clears only computed layout and paths; the stored inputs stay, so repeating setContent with
     * the same arguments still returns early.
     */
    public final void reset() {
        lines = new String[0];
        lineWidths = new float[0];
        lineX = new float[0];
        lineY = new float[0];
        textSize = 0;
        extraPadding = 0;
        firstBaseline = 0;
        totalHeight = 0;
        outline.rewind();
        bounds.setEmpty();
        textPath.rewind();
        textBounds.setEmpty();
        lineBounds.setEmpty();
    }
}
