/*
 * Draws the fill tool's tolerance preview: a noisy radial gradient in the accent colour,
 * flood-filled from its centre with the current tolerance and fill opacity. A higher tolerance
 * therefore floods more of the gradient. The gradient is cached in vignetteBitmap and rebuilt only
 * when the rectangle's size changes. The filled result is cached in cacheBitmap with the tolerance
 * and opacity it was made from, and redone only when either one differs. A zero opacity adds a
 * checkerboard under the preview so the transparent region shows.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

public final class MagicWandOverlay implements PreviewOverlay {
    public final FillTool owner;
    /**
     * Holds only the gradient and noise and is never filled, so each refill starts from it.
     */
    public Bitmap vignetteBitmap;
    /**
     * Always the same size as vignetteBitmap; holds the last flood-filled copy.
     */
    public Bitmap cacheBitmap;
    public int cachedThreshold;
    /**
     * The fill opacity the current cacheBitmap was drawn with; -1 means not drawn yet.
     */
    public int cachedMode;
    /**
     * Shared by every draw below, so its shader and alpha are reset after each use.
     */
    public final Paint paint;

    public MagicWandOverlay(FillTool fillTool) {
        owner = fillTool;
        vignetteBitmap = null;
        cacheBitmap = null;
        cachedThreshold = -1;
        cachedMode = -1;
        paint = new Paint();
    }

    @Override
    public final boolean isVisible() {
        return false;
    }

    @Override
    public final void drawOverlay(Canvas canvas, RectF rectF, int x, int y) {
        int threshold = ((Integer) AppSettings.get(AppSettings.getToleranceKey())).intValue();
        // Sizes are compared as truncated ints, so a rectangle 100.7 wide keeps a 100-pixel
        // bitmap.
        if (vignetteBitmap == null || vignetteBitmap.getWidth() != ((int) rectF.width()) || vignetteBitmap.getHeight() != ((int) rectF.height())) {
            vignetteBitmap = Bitmap.createBitmap((int) rectF.width(), (int) rectF.height(), Bitmap.Config.ARGB_8888);
            Canvas vignetteCanvas = new Canvas(vignetteBitmap);
            // Corners are clipped to a 6dp radius unless square corners are set; the clipped
            // pixels stay transparent.
            if (!AppSettings.isSquareCorners()) {
                Path path = new Path();
                path.addRoundRect(new RectF(0.0F, 0.0F, vignetteBitmap.getWidth(), vignetteBitmap.getHeight()), Utils.dpToPx(6), Utils.dpToPx(6), Path.Direction.CW);
                vignetteCanvas.clipPath(path);
            }
            int accentColor = MainMenuDialog.accentColor;
            // The gradient runs from the accent colour at the centre out to 40% of the width, and
            // CLAMP holds the outer colour beyond that.
            paint.setShader(new RadialGradient(rectF.width() / 2.0F, rectF.height() / 2.0F, rectF.width() * 0.4F, accentColor, -16777216, Shader.TileMode.CLAMP));
            vignetteCanvas.drawRect(0.0F, 0.0F, vignetteBitmap.getWidth(), vignetteBitmap.getHeight(), paint);
            paint.setShader(null);
            // Noise is blended at alpha 110 of 255. Alpha goes back to 255 afterwards, because the
            // same paint later draws the vignette into the cache.
            paint.setAlpha(110);
            vignetteCanvas.drawBitmap(Utils.createNoiseBitmap(vignetteBitmap.getWidth(), vignetteBitmap.getHeight(), 0.02, accentColor), 0.0F, 0.0F, paint);
            paint.setAlpha(255);
        }
        if (cacheBitmap == null || cacheBitmap.getWidth() != ((int) rectF.width()) || cacheBitmap.getHeight() != ((int) rectF.height())) {
            cacheBitmap = Bitmap.createBitmap((int) rectF.width(), (int) rectF.height(), Bitmap.Config.ARGB_8888);
            // A new bitmap is blank, so -1 marks it as not drawn yet and forces the refill below.
            cachedThreshold = -1;
            cachedMode = -1;
        }
        int fillOpacity = (owner.editor.viewport == null || !owner.editor.viewport.isPixelArtMode()) ? AppSettings.getOpacity() : AppSettings.getPixelOpacity();
        if (cachedThreshold != threshold || cachedMode != fillOpacity) {
            // The cache is erased and redrawn from the vignette first, so a refill never builds on
            // an earlier fill.
            cacheBitmap.eraseColor(0);
            new Canvas(cacheBitmap).drawBitmap(vignetteBitmap, 0.0F, 0.0F, paint);
            Bitmap bitmap = cacheBitmap;
            int centerX = bitmap.getWidth() / 2;
            int centerY = cacheBitmap.getHeight() / 2;
            int fillColor;
            if (fillOpacity == 0) {
                fillColor = 0;
            } else {
                // Opacity 0 uses colour 0, so filled pixels become fully transparent; any other
                // opacity goes through Utils.withAlpha.
                fillColor = Utils.withAlpha(-1, fillOpacity);
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Scanline flood fill starting from the center pixel
            if (centerX >= 0 && centerX < width && centerY >= 0 && centerY < height) {
                int seedColor = bitmap.getPixel(centerX, centerY);
                // A seed that already equals the fill colour would change nothing, so the fill is
                // skipped.
                if (seedColor != fillColor) {
                    // Pending spans are kept in three parallel arrays used as a stack: each entry
                    // is a row plus the first and last x to extend. Capacity starts at 128 and
                    // doubles when full, so the 129th push copies everything into 256-slot arrays.
                    int capacity = 128;
                    int[] starts = new int[128];
                    int[] ends = new int[128];
                    int[] rows = new int[128];
                    starts[0] = centerX;
                    ends[0] = centerX;
                    rows[0] = centerY;
                    int[] line = new int[width];
                    int count = 1;
                    while (count > 0) {
                        count--;
                        int row = rows[count];
                        int start = starts[count];
                        int end = ends[count];
                        bitmap.getPixels(line, 0, width, 0, row, width, 1);
                        // Extends the span left while the next pixel matches the seed: exactly at
                        // tolerance 0, otherwise within tolerance in each of red, green, blue and
                        // alpha. With tolerance 10 and a seed red of 200, a neighbour red of 211
                        // stops the span even if the other channels match.
                        for (; start > 0; start--) {
                            int pixel = line[start - 1];
                            if (threshold <= 0) {
                                if (pixel != seedColor) {
                                    break;
                                }
                            } else if (Math.abs(((pixel >> 16) & 255) - ((seedColor >> 16) & 255)) > threshold
                                    || Math.abs(((pixel >> 8) & 255) - ((seedColor >> 8) & 255)) > threshold
                                    || Math.abs((pixel & 255) - (seedColor & 255)) > threshold
                                    || Math.abs(((pixel >>> 24) & 255) - ((seedColor >>> 24) & 255)) > threshold) {
                                break;
                            }
                        }
                        // Extends right the same way. last ends on the final matching pixel or at
                        // the right edge, so the span covers start..last inclusive.
                        int last;
                        while (true) {
                            last = end;
                            if (last >= width - 1) {
                                break;
                            }
                            end = last + 1;
                            int pixel = line[end];
                            if (threshold <= 0) {
                                if (pixel == seedColor) {
                                    continue;
                                }
                            } else if (Math.abs(((pixel >> 16) & 255) - ((seedColor >> 16) & 255)) <= threshold
                                    && Math.abs(((pixel >> 8) & 255) - ((seedColor >> 8) & 255)) <= threshold
                                    && Math.abs((pixel & 255) - (seedColor & 255)) <= threshold
                                    && Math.abs(((pixel >>> 24) & 255) - ((seedColor >>> 24) & 255)) <= threshold) {
                                continue;
                            }
                            break;
                        }
                        // The whole span is written back with one setPixels call for the row.
                        for (int k = start; k <= last; k++) {
                            line[k] = fillColor;
                        }
                        bitmap.setPixels(line, 0, width, 0, row, width, 1);
                        // Visits the row above (dy -1) and then the row below (dy +1), skipping
                        // rows outside the bitmap.
                        for (int dy = -1; dy <= 1; dy += 2) {
                            int neighborRow = row + dy;
                            if (neighborRow >= 0 && neighborRow < height) {
                                int[] neighbor = new int[width];
                                bitmap.getPixels(neighbor, 0, width, 0, neighborRow, width, 1);
                                int inSpan = 0;
                                int spanStart = 0;
                                // Neighbour rows are checked only from start to last; spans found
                                // there widen themselves when they are popped.
                                for (int k = start; k <= last; k++) {
                                    int pixel = neighbor[k];
                                    matches: {
                                        if (threshold <= 0) {
                                            if (pixel != seedColor) {
                                                break matches;
                                            }
                                        } else if (Math.abs(((pixel >> 16) & 255) - ((seedColor >> 16) & 255)) > threshold
                                                || Math.abs(((pixel >> 8) & 255) - ((seedColor >> 8) & 255)) > threshold
                                                || Math.abs((pixel & 255) - (seedColor & 255)) > threshold
                                                || Math.abs(((pixel >>> 24) & 255) - ((seedColor >>> 24) & 255)) > threshold) {
                                            break matches;
                                        }
                                        // Pixels already holding the fill colour end a run. This
                                        // stops filled spans from being pushed again and lets the
                                        // loop finish.
                                        if (pixel != fillColor) {
                                            if (inSpan == 0) {
                                                spanStart = k;
                                                inSpan = 1;
                                            }
                                            continue;
                                        }
                                    }
                                    // A non-matching or already-filled pixel closes the open run,
                                    // which is pushed ending at k - 1. For example, matches at
                                    // 4..6 and a miss at 7 push the span 4..6.
                                    if (inSpan != 0) {
                                        if (count >= capacity) {
                                            int newCapacity = capacity * 2;
                                            int[] newStarts = new int[newCapacity];
                                            int[] newEnds = new int[newCapacity];
                                            int[] newRows = new int[newCapacity];
                                            System.arraycopy(starts, 0, newStarts, 0, capacity);
                                            System.arraycopy(ends, 0, newEnds, 0, capacity);
                                            System.arraycopy(rows, 0, newRows, 0, capacity);
                                            starts = newStarts;
                                            ends = newEnds;
                                            rows = newRows;
                                            capacity = newCapacity;
                                        }
                                        starts[count] = spanStart;
                                        ends[count] = k - 1;
                                        rows[count] = neighborRow;
                                        count++;
                                        inSpan = 0;
                                    }
                                }
                                // A run still open when the scan ends is pushed ending at last.
                                if (inSpan != 0) {
                                    if (count >= capacity) {
                                        int newCapacity = capacity * 2;
                                        int[] newStarts = new int[newCapacity];
                                        int[] newEnds = new int[newCapacity];
                                        int[] newRows = new int[newCapacity];
                                        System.arraycopy(starts, 0, newStarts, 0, capacity);
                                        System.arraycopy(ends, 0, newEnds, 0, capacity);
                                        System.arraycopy(rows, 0, newRows, 0, capacity);
                                        starts = newStarts;
                                        ends = newEnds;
                                        rows = newRows;
                                        capacity = newCapacity;
                                    }
                                    starts[count] = spanStart;
                                    ends[count] = last;
                                    rows[count] = neighborRow;
                                    count++;
                                }
                            }
                        }
                    }
                }
            }
            // Recorded after the fill, so the next draw with the same tolerance and opacity reuses
            // the cache.
            cachedThreshold = threshold;
            cachedMode = fillOpacity;
        }
        // Drawn before cacheBitmap, so transparent filled pixels show the checkerboard through.
        if (fillOpacity == 0) {
            // Checkerboard background for a transparent fill
            paint.setShader(null);
            paint.setAlpha(255);
            paint.setAntiAlias(false);
            // Cells are 5dp squares that alternate by the parity of row plus column. Each is drawn
            // half a pixel larger to overlap its neighbours, and min clips it to the rectangle. If
            // dpToPx(5) gives 12, a 100-pixel-wide rectangle gets 9 columns, with the last one
            // clipped from 96 to 100.
            float cellSize = Utils.dpToPx(5);
            int rowIndex = 0;
            while (true) {
                float top = rowIndex * cellSize + rectF.top;
                if (top >= rectF.bottom) {
                    break;
                }
                int column = 0;
                while (true) {
                    float left = column * cellSize + rectF.left;
                    if (left >= rectF.right) {
                        rowIndex++;
                        break;
                    }
                    paint.setColor(((rowIndex + column) & 1) == 0 ? -1513240 : -2829100);
                    canvas.drawRect(left, top, Math.min(left + cellSize + 0.5F, rectF.right), Math.min(top + cellSize + 0.5F, rectF.bottom), paint);
                    column++;
                }
            }
        }
        canvas.drawBitmap(cacheBitmap, rectF.left, rectF.top, paint);
    }
}
