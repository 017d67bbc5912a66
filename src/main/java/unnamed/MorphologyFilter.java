/*
 * Builds single-pass mask filters over tiled bitmaps: a 3x3 dilate, erode or weighted smooth over
 * a dirty rect, and a scanline flood fill from one seed pixel. Both filters read the source a row
 * at a time into int buffers, split every read and write at tile edges, and return a new
 * TiledBitmap instead of editing the input. They share one DirtyRegion held in the source field as
 * a scratch cursor for tile lookups, so calls on one instance must not run at once. The same class
 * also serves as a view finder and a slider listener; the source field and mode decide what those
 * callbacks cast to and run.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

// Morphology filter and flood fill over tiled masks
public final class MorphologyFilter implements ViewFinder, SliderListener2 {
    /**
     * Its type depends on use: a DirtyRegion cursor for the two filters, an int[] of nine weights
     * when passed as a kernel, a ProjectListFragment for findView, or a task for onValueChanged.
     * Each use casts it without checking.
     */
    public final Object source;
    /**
     * Read only by onValueChanged and onCommit; 2 runs the export task and any other value runs
     * the hue/brightness task.
     */
    public final int mode;

    /**
     * Sets up an instance ready for the two filters, with a fresh DirtyRegion as the scratch
     * cursor.
     */
    public MorphologyFilter() {
        this.mode = 5;
        this.source = new DirtyRegion(1);
    }

    public MorphologyFilter(Object s, int m) {
        this.mode = m;
        this.source = s;
    }

    /**
     * Compares channels one by one, not by distance: with tolerance 10, 0xFF102030 and 0xFF152A30
     * differ by 5, 10 and 0 in red, green and blue, so they match, but with tolerance 9 the green
     * gap fails. Fully transparent pixels match each other whatever their RGB.
     */
    public static boolean isSimilarColor(int color1, int color2, int tolerance) {
        // Differentiate by alpha
        int a1 = (color1 >> 24) & 0xFF;
        int a2 = (color2 >> 24) & 0xFF;

        // Для прозрачных пикселей считаем цвета похожими между собой
        if (a1 == 0 && a2 == 0) return true;
        // Если один прозрачный, другой нет - не похожи
        if (a1 == 0 || a2 == 0) return false;

        // Both alphas are nonzero here. A tolerance of 255 or more makes any two non-transparent
        // colours match, and a negative one makes none match.
        int dA = Math.abs(a1 - a2);
        int dR = Math.abs(((color1 >> 16) & 0xFF) - ((color2 >> 16) & 0xFF));
        int dG = Math.abs(((color1 >> 8) & 0xFF) - ((color2 >> 8) & 0xFF));
        int dB = Math.abs((color1 & 0xFF) - (color2 & 0xFF));

        return dA <= tolerance && dR <= tolerance && dG <= tolerance && dB <= tolerance;
    }

    private final void reset() {
    }

    private final void release() {
    }

    /**
     * Fails with IllegalStateException until the fragment has inflated its view.
     */
    @Override
    public View findView(int id) {
        View v = ((ProjectListFragment) source).inflatedView;
        if (v == null) throw new IllegalStateException("Fragment does not have a view");
        return v.findViewById(id);
    }

    /**
     * Runs one 3x3 pass over the dirty rect, clipped to the image, and returns a new mask. Pixels
     * outside that rect stay empty in the result. The source must be a DirtyRegion; it is
     * overwritten as scratch on every tile lookup, so calls sharing this instance must not
     * overlap. The kernel's source must hold nine weights in row-major order. A zero weight drops
     * that neighbour in every mode, so the weights also set the kernel's shape.
     */
    public TiledBitmap applyMorphology(TiledBitmap src, MorphologyFilter kernel, int type, Rect dirtyRect, AtomicBoolean isProcessing) {
        DirtyRegion cursor = (DirtyRegion) source;
        if (src == null) return null;
        
        int w = src.width;
        int h = src.height;
        
        // Clipping
        int startX = Math.max(0, dirtyRect.left);
        int startY = Math.max(0, dirtyRect.top);
        int endX = Math.min(w, dirtyRect.right);
        int endY = Math.min(h, dirtyRect.bottom);
        int rectW = endX - startX;
        int rectH = endY - startY;
        
        TiledBitmap res = new TiledBitmap(w, h); // Results are always written to a new (initially empty) TiledBitmap.
        
        // A dirty rect entirely outside the image gives an empty mask of full size, not null.
        if (rectW <= 0 || rectH <= 0) return res;

        // Rule: kernel 3x3. Need 1 pixel to expand.
        int bufW = rectW + 3;
        int bufH = 3; // 3 lines for kernel
        
        // Row ky holds image row y+ky-1, so row 1 is the current row; all three rows are reloaded
        // for every output row.
        int[][] buffer = new int[bufH][bufW];
        int[] outBuffer = new int[rectW];

        for (int y = startY; y < endY; y++) {
            // A cancelled call recycles the partial mask and returns the input object itself, so
            // the caller gets src back rather than a mask.
            if (!isProcessing.get()) {
                res.recycle();
                return src;
            }
            
            // load 3 lines to buffer (from src)
            for (int ky = 0; ky < 3; ky++) {
                int srcY = y + ky - 1;
                // Rows above or below the image read as transparent, so erode clears the top and
                // bottom edge rows of the image and dilate sees nothing there.
                if (srcY < 0 || srcY >= h) {
                    Arrays.fill(buffer[ky], 0);
                    continue;
                }
                
                // Sampling RowPixels from src
                int cx = startX - 1;
                int bufX = 0;
                int remainingX = bufW;
                int[] lineBuf = buffer[ky];
                
                while (remainingX > 0) {
                    // Left of the image only the pixels up to column 0 are skipped (cx = -1 skips
                    // 1); right of the image the rest of the row is zero-filled at once.
                    if (srcY < 0 || srcY >= h || cx < 0 || cx >= w) {
                         // Out of bounds
                         int skip = remainingX;
                         if (cx < 0) skip = Math.min(remainingX, Math.abs(cx));
                         // Fill with 0 (TransparentBlack)
                         Arrays.fill(lineBuf, bufX, bufX + skip, 0);
                         bufX += skip;
                         cx += skip;
                         remainingX -= skip;
                         continue;
                    }
                    
                    // InBounds
                    src.getTileCoordinates(cx, srcY, cursor);
                    BitmapBuffer tile = src.getTileIfPresent(cursor.tileX, cursor.tileY);
                    
                    // An absent tile reads as transparent; the run ends at the tile's right edge,
                    // the image edge or the end of the buffer, whichever comes first.
                    if (tile == null || tile.bitmap == null) {
                         // Missing tile: fill with transparent pixels
                         // Need to skip pixels to the end of the tile
                         int availOnTile = TiledBitmap.TILE_SIZE - cursor.pixelX;
                         int toRead = Math.min(availOnTile, remainingX);
                         toRead = Math.min(toRead, w - cx);
                         
                         Arrays.fill(lineBuf, bufX, bufX + toRead, 0);
                         
                         bufX += toRead;
                         cx += toRead;
                         remainingX -= toRead;
                    } else {
                        // A copy run never crosses a tile: if pixelX is TILE_SIZE - 3, at most 3
                        // pixels are copied and the next pass looks up the following tile.
                        int availInBitmap = TiledBitmap.TILE_SIZE - cursor.pixelX;
                        int availInImage = w - cx;
                        int toCopy = Math.min(availInBitmap, availInImage);
                        toCopy = Math.min(toCopy, remainingX);
                        
                        // Read RowPixels
                        Bitmap bm = tile.bitmap;
                        // The stride is bufW, but one row is read, so the pixels land at
                        // lineBuf[bufX] onward.
                        bm.getPixels(lineBuf, bufX, bufW, cursor.pixelX, cursor.pixelY, toCopy, 1);
                        
                        bufX += toCopy;
                        cx += toCopy;
                        remainingX -= toCopy;
                    }
                }
            }
            
            // Process
            for (int x = 0; x < rectW; x++) {
                // Center in buffer coords is x + 1 (because bufW has 1px padding left)
                // Kernel window is [x-1, x, x+1] in buffer coords
                
                boolean hasPixel = false;
                // Starts true, so erode with all nine weights zero gives opaque black, while
                // dilate and smooth give transparent.
                boolean allMatch = true; // Для Erode
                
                int r = 0, g = 0, b = 0, a = 0;
                int count = 0;
                
                for (int ky = 0; ky < 3; ky++) {
                    for (int kx = 0; kx < 3; kx++) {
                        // The kernel's source must be an int[] of at least nine entries; it is
                        // read row-major for every pixel.
                        int weight = ((int[])kernel.source)[ky * 3 + kx];
                        if (weight == 0) continue;
                        
                        // This reads buffer column x+kx; buffer column x+1 is image column
                        // startX+x, so kx 0..2 covers the left, centre and right neighbours.
                        int val = buffer[ky][x + 1 + kx - 1]; // x + 1 centers kernel; -1 shifts by kernel offset
                        int pa = (val >>> 24) & 0xFF;
                        
                        switch (type) {
                            case 1: // Dilate: If any neighbour is non-transparent (alpha > 0), result is solid.
                                if (pa != 0) {
                                    hasPixel = true;
                                    // Setting both counters to 3 ends the inner loop and then the
                                    // outer one once their increments run, so the first opaque
                                    // neighbour decides the result.
                                    ky = 3; kx = 3; // Break
                                }
                                break;
                            case 2: // Erode: If any neighbour is transparent, result is transparent.
                                // (If all are non-transparent => result is non-transparent)
                                if (pa == 0) {
                                    allMatch = false;
                                    ky = 3; kx = 3; // Break
                                }
                                break;
                            case 3: // Smooth (Average)
                                // Example with all weights 1: three opaque red pixels and six
                                // transparent ones give alpha 765/9 = 85 and red 85, so the
                                // average also thins the alpha.
                                a += pa * weight;
                                r += ((val >> 16) & 0xFF) * weight;
                                g += ((val >> 8) & 0xFF) * weight;
                                b += (val & 0xFF) * weight;
                                count += weight;
                                break;
                        }
                    }
                }
                
                if (type == 3) {
                    if (count > 0) {
                        // Integer division truncates each channel, so averages round down.
                        outBuffer[x] = Color.argb(a / count, r / count, g / count, b / count);
                    } else {
                        outBuffer[x] = 0;
                    }
                } else if (type == 1) { // Dilate
                    // Dilate and erode discard colour: every output pixel is opaque black or fully
                    // transparent.
                    outBuffer[x] = hasPixel ? Color.BLACK : 0;
                } else if (type == 2) { // Erode
                    outBuffer[x] = allMatch ? Color.BLACK : 0;
                } else {
                    // Any type other than 1, 2 or 3 gives an all-transparent row, so the result
                    // holds no tiles.
                    outBuffer[x] = 0;
                }
            }
            
            // Write outBuffer to res.
            // Need the same tile logic as when reading
            int wx = startX;
            int bufX = 0;
            int remainingX = rectW;
             
            while (remainingX > 0) {
                // Check tile
                if (y < 0 || y >= res.height || wx < 0 || wx >= res.width) {
                     // Out of bounds (shouldn't happen for destination in range, but let's skip)
                     int skip = remainingX;
                     // Only a negative x is skipped pixel by pixel; past the right edge the whole
                     // rest of the row is dropped.
                     if (wx < 0) skip = Math.min(remainingX, Math.abs(wx));
                     bufX += skip;
                     wx += skip;
                     remainingX -= skip;
                     continue;
                }
                
                res.getTileCoordinates(wx, y, cursor);
                // check non-transparent
                boolean hasContent = false;
                int availOnTile = TiledBitmap.TILE_SIZE - cursor.pixelX;
                int availInImage = res.width - wx;
                int toProcess = Math.min(availOnTile, availInImage);
                toProcess = Math.min(toProcess, remainingX);
                
                for (int k = 0; k < toProcess; k++) {
                    if ((outBuffer[bufX + k] >>> 24) != 0) {
                        hasContent = true;
                        break;
                    }
                }
                
                if (hasContent) {
                    BitmapBuffer tile = res.getOrCreateTile(cursor.tileX, cursor.tileY);
                    // Writes toProcess pixels of one row from outBuffer[bufX]; the stride rectW
                    // has no effect for a single row.
                    tile.bitmap.setPixels(outBuffer, bufX, rectW, cursor.pixelX, cursor.pixelY, toProcess, 1);
                    // Called after every write into a tile, as the flood fill does too.
                    tile.reset();
                }
                // If not hasContent, the tile is left untouched
                
                bufX += toProcess;
                wx += toProcess;
                remainingX -= toProcess;
            }
        }
        
        return res;
    }

    // Stack-based scanline flood fill
    public TiledBitmap floodFillRegion(TiledBitmap src, int startX, int startY, int tolerance, AtomicBoolean isProcessing) {
        // Scanline fill from one seed, returning a mask where matched pixels are opaque black. The
        // source must be a DirtyRegion used as scratch. A seed outside the image gives an empty
        // mask. Cancelling returns the mask filled so far, not null.
        DirtyRegion cursor = (DirtyRegion) source;
        int w = src.width;
        int h = src.height;
        // Each buffer holds one full tile row; all reads below fetch whole tile rows, never wider
        // than TILE_SIZE.
        int rowSize = TiledBitmap.TILE_SIZE;
        int[] lineBuffMask = new int[rowSize];
        int[] lineBuffSrc = new int[rowSize];

        TiledBitmap res = new TiledBitmap(w, h); // Results are always written to a new (initially empty) TiledBitmap.
        // Mask: filled pixels (mask) are black

        if (startX < 0 || startY < 0 || startX >= w || startY >= h) {
            // Invalid, return nothing
            return res;
        }
        
        // Every comparison uses the seed's colour, so a gradient is followed only while each pixel
        // stays within tolerance of the seed, not of its neighbour.
        int startColor = src.getPixelAt(startX, startY);

        // Stack for Segment Fill, grown on demand
        int[] stackX = new int[32]; // Stack for left boundary of spans
        int[] stackY = new int[32]; // Stack for rows of spans
        int[] stackStartX = new int[32]; // Stack for right boundary of spans

        int capacity = 32;
        int stackSize = 0;

        // The seed is pushed as a one-pixel span and widened when popped.
        stackX[stackSize] = startX;
        stackStartX[stackSize] = startX;
        stackY[stackSize++] = startY;

        while (stackSize > 0) {
            // Checked once per popped span, so cancellation can lag by one span's scan and fill.
            if (!isProcessing.get()) return res;

            // pop
            stackSize--;
            int y = stackY[stackSize];
            int spanLeft = stackX[stackSize];
            int spanRight = stackStartX[stackSize];

            // Scan Left
            src.getTileCoordinates(spanLeft, y, cursor);
            int tileX = cursor.tileX;
            int tileY = cursor.tileY;
            int px = cursor.pixelX;
            int py = cursor.pixelY;
            BitmapBuffer tile = src.getTileIfPresent(tileX, tileY);
            if (tile != null && tile.bitmap != null && py < tile.bitmap.getHeight()) {
                Bitmap bm = tile.bitmap;
                int width = bm.getWidth();
                bm.getPixels(lineBuffSrc, 0, width, 0, py, width, 1);
            } else {
                Arrays.fill(lineBuffSrc, 0, TiledBitmap.TILE_SIZE, 0);
            }
            // Each step moves px before testing, so the first pixel tested is spanLeft-1. Example:
            // if columns 4 and 3 match and 2 does not, spanLeft 5 ends at 3.
            while (true) {
                if (spanLeft <= 0) {
                    spanLeft = 0;
                    break;
                }
                if (px > 0) {
                    px--;
                } else {
                    // Move to the previous tile in this row
                    tileX--;
                    BitmapBuffer prev = src.getTileIfPresent(tileX, tileY);
                    if (prev != null && prev.bitmap != null && py < prev.bitmap.getHeight()) {
                        Bitmap bm = prev.bitmap;
                        // px is set to the tile width and decremented below, landing on the last
                        // column of the previous tile.
                        px = bm.getWidth();
                        bm.getPixels(lineBuffSrc, 0, px, 0, py, px, 1);
                    } else {
                        px = TiledBitmap.TILE_SIZE;
                        Arrays.fill(lineBuffSrc, 0, px, 0);
                    }
                    px--;
                }
                if (!isSimilarColor(lineBuffSrc[px], startColor, tolerance)) break;
                spanLeft--;
            }

            // Scan Right
            src.getTileCoordinates(spanRight, y, cursor);
            tileX = cursor.tileX;
            tileY = cursor.tileY;
            px = cursor.pixelX;
            py = cursor.pixelY;
            int rowWidth = TiledBitmap.TILE_SIZE;
            tile = src.getTileIfPresent(tileX, tileY);
            if (tile != null && tile.bitmap != null && py < tile.bitmap.getHeight()) {
                Bitmap bm = tile.bitmap;
                rowWidth = bm.getWidth();
                bm.getPixels(lineBuffSrc, 0, rowWidth, 0, py, rowWidth, 1);
            } else {
                Arrays.fill(lineBuffSrc, 0, rowWidth, 0);
            }
            while (true) {
                int lastX = src.width - 1;
                if (spanRight >= lastX) {
                    spanRight = lastX;
                    break;
                }
                // Stepping past the loaded row's width loads the next tile in the row and restarts
                // at its column 0.
                if (px < rowWidth - 1) {
                    px++;
                } else {
                    // Move to the next tile in this row
                    tileX++;
                    BitmapBuffer next = src.getTileIfPresent(tileX, tileY);
                    if (next != null && next.bitmap != null && py < next.bitmap.getHeight()) {
                        Bitmap bm = next.bitmap;
                        rowWidth = bm.getWidth();
                        bm.getPixels(lineBuffSrc, 0, rowWidth, 0, py, rowWidth, 1);
                    } else {
                        rowWidth = TiledBitmap.TILE_SIZE;
                        Arrays.fill(lineBuffSrc, 0, rowWidth, 0);
                    }
                    px = 0;
                }
                if (!isSimilarColor(lineBuffSrc[px], startColor, tolerance)) break;
                spanRight++;
            }

            // Fill the span on Mask
            res.getTileCoordinates(spanLeft, y, cursor);
            int fillTileX = cursor.tileX;
            int fillTileY = cursor.tileY;
            int fillX = cursor.pixelX;
            int fillY = cursor.pixelY;
            int fx = spanLeft;
            while (fx <= spanRight) {
                BitmapBuffer target = res.getOrCreateTile(fillTileX, fillTileY);
                Bitmap bm = target.bitmap;
                int width = bm.getWidth();
                if (fillY >= bm.getHeight()) break;
                // Example: span 10..20 starting at pixelX 10 in one tile gives count 11 and ends
                // the loop after a single tile.
                int count = Math.min(spanRight - fx + 1, width - fillX);
                // Each whole mask row is read and written back so pixels outside the span keep
                // their value; lineBuffSrc is used as scratch here and reloaded by the scans below
                // before use.
                bm.getPixels(lineBuffSrc, 0, width, 0, fillY, width, 1);
                for (int k = 0; k < count; k++) {
                    lineBuffSrc[fillX + k] = Color.BLACK;
                }
                bm.setPixels(lineBuffSrc, 0, width, 0, fillY, width, 1);
                target.reset();
                fx += count;
                fillTileX++;
                // After the first tile the span continues from column 0 of the next tile.
                fillX = 0;
            }

            // Scan Up (y-1)
            int upY = y - 1;
            if (upY >= 0) {
                src.getTileCoordinates(spanLeft, upY, cursor);
                int scanTileX = cursor.tileX;
                int scanTileY = cursor.tileY;
                int scanX = cursor.pixelX;
                int scanPy = cursor.pixelY;
                int scanWidth = TiledBitmap.TILE_SIZE;
                BitmapBuffer srcTile = src.getTileIfPresent(scanTileX, scanTileY);
                Bitmap srcBm = srcTile != null ? srcTile.bitmap : null;
                BitmapBuffer maskTile = res.getTileIfPresent(scanTileX, scanTileY);
                Bitmap maskBm = maskTile != null ? maskTile.bitmap : null;
                if (srcBm != null && scanPy < srcBm.getHeight()) {
                    scanWidth = srcBm.getWidth();
                    srcBm.getPixels(lineBuffSrc, 0, scanWidth, 0, scanPy, scanWidth, 1);
                } else {
                    Arrays.fill(lineBuffSrc, 0, scanWidth, 0);
                }
                // A missing mask tile means nothing in that row part is filled yet.
                if (maskBm != null && scanPy < maskBm.getHeight()) {
                    maskBm.getPixels(lineBuffMask, 0, scanWidth, 0, scanPy, scanWidth, 1);
                } else {
                    Arrays.fill(lineBuffMask, 0, scanWidth, 0);
                }
                boolean scanning = false;
                int scanStartX = 0;

                for (int cx = spanLeft; cx <= spanRight; cx++, scanX++) {
                    // Moving past the loaded width reloads the source and mask rows from the next
                    // tile and resets scanX to 0.
                    if (scanX >= scanWidth) {
                        // Load the next tile of both rows
                        scanTileX++;
                        BitmapBuffer nextSrc = src.getTileIfPresent(scanTileX, scanTileY);
                        Bitmap nextSrcBm = nextSrc != null ? nextSrc.bitmap : null;
                        BitmapBuffer nextMask = res.getTileIfPresent(scanTileX, scanTileY);
                        Bitmap nextMaskBm = nextMask != null ? nextMask.bitmap : null;
                        if (nextSrcBm != null && scanPy < nextSrcBm.getHeight()) {
                            scanWidth = nextSrcBm.getWidth();
                            nextSrcBm.getPixels(lineBuffSrc, 0, scanWidth, 0, scanPy, scanWidth, 1);
                        } else {
                            scanWidth = TiledBitmap.TILE_SIZE;
                            Arrays.fill(lineBuffSrc, 0, scanWidth, 0);
                        }
                        if (nextMaskBm != null && scanPy < nextMaskBm.getHeight()) {
                            nextMaskBm.getPixels(lineBuffMask, 0, scanWidth, 0, scanPy, scanWidth, 1);
                        } else {
                            Arrays.fill(lineBuffMask, 0, scanWidth, 0);
                        }
                        scanX = 0;
                    }

                    boolean isMatch = isSimilarColor(lineBuffSrc[scanX], startColor, tolerance);
                    // Checking the mask keeps already filled pixels from being pushed again, which
                    // is what makes the fill terminate.
                    boolean isFilled = lineBuffMask[scanX] != 0;

                    if (isMatch && !isFilled) {
                        if (!scanning) {
                            scanStartX = cx;
                            scanning = true;
                        }
                    } else if (scanning) {
                        stackX[stackSize] = scanStartX;
                        stackStartX[stackSize] = cx - 1;
                        stackY[stackSize++] = upY;
                        // The stacks double once the size reaches capacity - 1, leaving a free
                        // slot for the next push: with capacity 32, the push that makes the size
                        // 31 grows all three to 64.
                        if (stackSize >= capacity - 1) {
                            int newCap = capacity * 2;
                            Logger.log("Expand stack: " + capacity + " -> " + newCap);
                            int[] nx = new int[newCap];
                            int[] nsx = new int[newCap];
                            int[] ny = new int[newCap];
                            System.arraycopy(stackX, 0, nx, 0, stackSize);
                            System.arraycopy(stackStartX, 0, nsx, 0, stackSize);
                            System.arraycopy(stackY, 0, ny, 0, stackSize);
                            stackX = nx;
                            stackStartX = nsx;
                            stackY = ny;
                            capacity = newCap;
                        }
                        scanning = false;
                    }
                }
                // A run that reaches spanRight has no closing pixel, so it is pushed here with
                // spanRight as its right edge.
                if (scanning) {
                    stackX[stackSize] = scanStartX;
                    stackStartX[stackSize] = spanRight;
                    stackY[stackSize++] = upY;
                    if (stackSize >= capacity - 1) {
                        int newCap = capacity * 2;
                        Logger.log("Expand stack: " + capacity + " -> " + newCap);
                        int[] nx = new int[newCap];
                        int[] nsx = new int[newCap];
                        int[] ny = new int[newCap];
                        System.arraycopy(stackX, 0, nx, 0, stackSize);
                        System.arraycopy(stackStartX, 0, nsx, 0, stackSize);
                        System.arraycopy(stackY, 0, ny, 0, stackSize);
                        stackX = nx;
                        stackStartX = nsx;
                        stackY = ny;
                        capacity = newCap;
                    }
                }
            }

            // Scan Down (y+1)
            int downY = y + 1;
            if (downY < h) {
                src.getTileCoordinates(spanLeft, downY, cursor);
                int scanTileX = cursor.tileX;
                int scanTileY = cursor.tileY;
                int scanX = cursor.pixelX;
                int scanPy = cursor.pixelY;
                int scanWidth = TiledBitmap.TILE_SIZE;
                BitmapBuffer srcTile = src.getTileIfPresent(scanTileX, scanTileY);
                Bitmap srcBm = srcTile != null ? srcTile.bitmap : null;
                BitmapBuffer maskTile = res.getTileIfPresent(scanTileX, scanTileY);
                Bitmap maskBm = maskTile != null ? maskTile.bitmap : null;
                if (srcBm != null && scanPy < srcBm.getHeight()) {
                    scanWidth = srcBm.getWidth();
                    srcBm.getPixels(lineBuffSrc, 0, scanWidth, 0, scanPy, scanWidth, 1);
                } else {
                    Arrays.fill(lineBuffSrc, 0, scanWidth, 0);
                }
                if (maskBm != null && scanPy < maskBm.getHeight()) {
                    maskBm.getPixels(lineBuffMask, 0, scanWidth, 0, scanPy, scanWidth, 1);
                } else {
                    Arrays.fill(lineBuffMask, 0, scanWidth, 0);
                }
                boolean scanning = false;
                int scanStartX = 0;

                for (int cx = spanLeft; cx <= spanRight; cx++, scanX++) {
                    if (scanX >= scanWidth) {
                        // Load the next tile of both rows
                        scanTileX++;
                        BitmapBuffer nextSrc = src.getTileIfPresent(scanTileX, scanTileY);
                        Bitmap nextSrcBm = nextSrc != null ? nextSrc.bitmap : null;
                        BitmapBuffer nextMask = res.getTileIfPresent(scanTileX, scanTileY);
                        Bitmap nextMaskBm = nextMask != null ? nextMask.bitmap : null;
                        if (nextSrcBm != null && scanPy < nextSrcBm.getHeight()) {
                            scanWidth = nextSrcBm.getWidth();
                            nextSrcBm.getPixels(lineBuffSrc, 0, scanWidth, 0, scanPy, scanWidth, 1);
                        } else {
                            scanWidth = TiledBitmap.TILE_SIZE;
                            Arrays.fill(lineBuffSrc, 0, scanWidth, 0);
                        }
                        if (nextMaskBm != null && scanPy < nextMaskBm.getHeight()) {
                            nextMaskBm.getPixels(lineBuffMask, 0, scanWidth, 0, scanPy, scanWidth, 1);
                        } else {
                            Arrays.fill(lineBuffMask, 0, scanWidth, 0);
                        }
                        scanX = 0;
                    }

                    boolean isMatch = isSimilarColor(lineBuffSrc[scanX], startColor, tolerance);
                    boolean isFilled = lineBuffMask[scanX] != 0;

                    if (isMatch && !isFilled) {
                        if (!scanning) {
                            scanStartX = cx;
                            scanning = true;
                        }
                    } else if (scanning) {
                        stackX[stackSize] = scanStartX;
                        stackStartX[stackSize] = cx - 1;
                        stackY[stackSize++] = downY;
                        if (stackSize >= capacity - 1) {
                            int newCap = capacity * 2;
                            Logger.log("Expand stack: " + capacity + " -> " + newCap);
                            int[] nx = new int[newCap];
                            int[] nsx = new int[newCap];
                            int[] ny = new int[newCap];
                            System.arraycopy(stackX, 0, nx, 0, stackSize);
                            System.arraycopy(stackStartX, 0, nsx, 0, stackSize);
                            System.arraycopy(stackY, 0, ny, 0, stackSize);
                            stackX = nx;
                            stackStartX = nsx;
                            stackY = ny;
                            capacity = newCap;
                        }
                        scanning = false;
                    }
                }
                if (scanning) {
                    stackX[stackSize] = scanStartX;
                    stackStartX[stackSize] = spanRight;
                    stackY[stackSize++] = downY;
                    if (stackSize >= capacity - 1) {
                        int newCap = capacity * 2;
                        Logger.log("Expand stack: " + capacity + " -> " + newCap);
                        int[] nx = new int[newCap];
                        int[] nsx = new int[newCap];
                        int[] ny = new int[newCap];
                        System.arraycopy(stackX, 0, nx, 0, stackSize);
                        System.arraycopy(stackStartX, 0, nsx, 0, stackSize);
                        System.arraycopy(stackY, 0, ny, 0, stackSize);
                        stackX = nx;
                        stackStartX = nsx;
                        stackY = ny;
                        capacity = newCap;
                    }
                }
            }
        }

        return res;
    }

    /**
     * No mode has a commit action.
     */
    @Override
    public void onCommit() {
        switch (this.mode) {
            // No action for any mode
        }
    }

    @Override
    public void onValueChanged(int value, boolean changed) {
        // The value and the changed flag are unused; source must be the task type that matches
        // mode, or the cast throws.
        switch (this.mode) {
            case 2 -> ((ImageExportTask) source).run();
            default -> ((HueBrightnessTask) source).run();
        }
    }
}
