/*
 * Stores an image of width by height pixels as a sparse grid of square tile bitmaps in a
 * concurrent map keyed by packed (column, row) longs. Fully transparent regions have no entry and
 * read as transparent. Tiles come from a source bitmap, from getOrCreateTile on demand, or from
 * replaceTile, which also drops the cached thumbnail. Reads (pixel lookup, content bounds,
 * thumbnail, region copy, full export) and draws (offset draw, matrix draw with reduced copies)
 * divide image coordinates by TILE_SIZE to find tiles and skip absent ones. Most operations call
 * checkNotRecycled first, so they throw IllegalStateException once recycle has returned the tile
 * bitmaps to the pool and emptied the map.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TiledBitmap {

    /**
     * Tile size: 256x256 for <API 26, 512x512 otherwise.
     */
    public static final int TILE_SIZE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? 512 : 256;

    /**
     * Image size in pixels, fixed at construction; the read and draw paths clip to it, while tile
     * bitmaps along the right and bottom edges may extend past it.
     */
    public final int width;
    public final int height;

    /**
     * Map of (tileX, tileY) -> BitmapBuffer
     */
    public final ConcurrentHashMap<Long, BitmapBuffer> tiles = new ConcurrentHashMap<>();

    /**
     * Recycled flag
     */
    public volatile boolean recycled = false;

    //cached thumbnail and the arguments it was made with; cleared by replaceTile and recycle
    public Bitmap cachedBitmap = null;
    /**
     * Only meaningful while cachedBitmap is non-null; a cached thumbnail is reused only when both
     * the size and the filter flag match the request.
     */
    public int cachedSize = 0;
    public boolean cachedFilter = true;

    //scratch objects reused by drawTransformed
    public final Matrix matrix = new Matrix();
    /**
     * Reused by every drawTransformed call to avoid per-frame allocation, so two such calls on one
     * instance at the same time would overwrite each other's values.
     */
    public final RectF viewBounds = new RectF();
    public final RectF mappedBounds = new RectF();
    public final RectF tileRect = new RectF();
    public final RectF mappedTileRect = new RectF();
    public final float[] matrixValues = new float[9];
    /**
     * Used only as the outline paint in preview mode; drawTransformed sets its style, stroke width
     * and color on each preview call.
     */
    public final Paint paint = new Paint();

    /**
     * Splits the source into tiles and stores only those holding at least one pixel with nonzero
     * alpha, so a mostly empty source yields few map entries.
     */
    public TiledBitmap(Bitmap source) {
        if (source == null) {
            throw new IllegalArgumentException("source bitmap == null");
        }

        this.width = source.getWidth();
        this.height = source.getHeight();
        final int tileSize = TILE_SIZE;

        // Ceiling division, so a partial edge tile is counted: width 1000 with 512 tiles gives
        // (1000 + 511) / 512 = 2 columns, the second covering x 512 to 999 (tileWidth 488).
        final int tilesX = (this.width + tileSize - 1) / tileSize;
        final int tilesY = (this.height + tileSize - 1) / tileSize;

        // One row is at most tileSize pixels wide, because tileWidth is clipped to the image and
        // never exceeds tileSize, so this buffer is reused for every row of every tile.
        final int[] row = new int[tileSize];

        for (int tyIndex = 0; tyIndex < tilesY; tyIndex++) {
            for (int txIndex = 0; txIndex < tilesX; txIndex++) {
                int left = txIndex * tileSize;
                int top = tyIndex * tileSize;
                int right = Math.min(left + tileSize, this.width);
                int bottom = Math.min(top + tileSize, this.height);
                int tileWidth = right - left;
                int tileHeight = bottom - top;

                // check if tile has ANY non-transparent pixels
                boolean hasContent = false;

                // Reads one row at a time and stops at the first pixel with nonzero alpha, so a
                // tile with content near its top costs only a few row reads.
                for (int y = 0; y < tileHeight && !hasContent; y++) {
                    source.getPixels(row, 0, tileWidth, left, top + y, tileWidth, 1);

                    for (int x = 0; x < tileWidth; x++) {
                        if (Color.alpha(row[x]) != 0) {
                            hasContent = true;
                            break;
                        }
                    }
                }

                if (!hasContent) {
                    continue;
                }

                // Drawing the source at (-left, -top) shifts the tile's region to the tile
                // bitmap's origin, so the tile holds image pixels left..right and top..bottom.
                Bitmap tileBitmap = PoolAndProfiler.obtainBitmap();
                Canvas tileCanvas = new Canvas(tileBitmap);
                tileCanvas.drawBitmap(source, -left, -top, null);

                long key = packTileKey(txIndex, tyIndex);

                BitmapBuffer buf = new BitmapBuffer(this, tileBitmap, tileCanvas);
                tiles.put(key, buf);
            }
        }
    }

    /**
     * Starts with no tiles; painting code creates them through getOrCreateTile as regions are
     * touched.
     */
    public TiledBitmap(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Bytes needed by ARGB_8888 tiles covering {@code width} x {@code height},
     * or {@code Long.MAX_VALUE} if that overflows.
     */
    public static long estimateMemoryBytes(int width, int height) {
        // Non-positive width or height yields 0 bytes.
        long bytes = 0L;

        if (width > 0 && height > 0) {
            long tileSize = TILE_SIZE;
            // Evaluates to 0 here, so the tile counts below are plain ceiling divisions: width
            // 1000 and height 600 with 512 tiles give 2 columns times 2 rows = 4 tiles.
            long offset = (0L % tileSize + tileSize) % tileSize;
            long tilesX = (width + offset + tileSize - 1L) / tileSize;
            long tileCount = (offset + height + tileSize - 1L) / tileSize * tilesX;
            // One ARGB_8888 tile at 512 is 512 * 512 * 4 = 1,048,576 bytes, so the 4 tiles above
            // need 4,194,304 bytes.
            long bytesPerTile = TILE_SIZE * TILE_SIZE * 4L;

            // Compares against MAX_VALUE / bytesPerTile before multiplying, so the product is
            // never computed when it would wrap around.
            if (tileCount > Long.MAX_VALUE / bytesPerTile) {
                return Long.MAX_VALUE;
            }

            bytes = tileCount * bytesPerTile;
        }

        return bytes;
    }

    //tile x in the high 32 bits, tile y in the low 32 bits
    public static long packTileKey(int txIndex, int tyIndex) {
        // Masking keeps a negative y from filling the high half: (1, -1) gives 0x1_FFFFFFFF, and
        // decoding with key >> 32 and (int) key returns 1 and -1.
        return (tyIndex & 0xFFFFFFFFL) | ((long) txIndex << 32);
    }

    /**
     * Returns the tile at (txIndex, tyIndex) for painting operations.
     * Creates it (transparent) if it doesn't exist.
     */
    public BitmapBuffer getOrCreateTile(int txIndex, int tyIndex) {
        checkNotRecycled();
        final long key = packTileKey(txIndex, tyIndex);

        // An existing tile is returned unchanged, keeping its pixels; only a missing key allocates
        // a new pooled bitmap.
        if (tiles.containsKey(key)) {
            return tiles.get(key);
        }

        final Bitmap bitmap = PoolAndProfiler.obtainBitmap();
        final Canvas canvas = new Canvas(bitmap);
        final BitmapBuffer buf = new BitmapBuffer(this, bitmap, canvas);

        tiles.put(key, buf);

        return buf;
    }

    // ---------- Recycle ----------

    public void checkNotRecycled() {
        // Called at the start of nearly every operation, turning use after recycle into an
        // IllegalStateException instead of a draw or read on pooled bitmaps.
        if (recycled) {
            throw new IllegalStateException("TiledBitmap is recycled");
        }
    }

    public void recycle() {
        if (recycled) {
            return;
        }

        // Set before the tiles are released, so a concurrent exportBitmap sees it in its final
        // check and discards its result.
        recycled = true;
        // The thumbnail reference is only dropped here, not recycled as replaceTile does, so a
        // caller still holding it can keep using it.
        cachedBitmap = null;
        cachedSize = 0;

        // Each tile releases its extra bitmaps, hands its main bitmap back to the pool, and loses
        // its references so the buffer cannot draw into the pooled bitmap afterwards.
        for (BitmapBuffer buffer : tiles.values()) {
            if (null != buffer) {
                buffer.recycleBitmaps();

                PoolAndProfiler.returnToPool(buffer.bitmap);

                buffer.bitmap = null;
                buffer.canvas = null;
            }
        }

        // Emptying the map makes later iteration by addMemoryStats or other holders see no tiles.
        tiles.clear();
    }

    /**
     * Keeps every tile allocated but erases it to transparent, so the tile layout and pooled
     * bitmaps survive for further painting.
     */
    public void clearPixels() {
        checkNotRecycled();

        for (BitmapBuffer buffer : tiles.values()) {
            if (null != buffer.bitmap) {
                buffer.bitmap.eraseColor(Color.TRANSPARENT);
                buffer.reset();
            }
        }
    }

    /**
     * True when there are no tiles or every tile pixel has alpha 0; returns false at the first
     * visible pixel, so cost depends on where content starts.
     */
    public boolean isBlank() {
        checkNotRecycled();

        for (BitmapBuffer buf : tiles.values()) {
            if (buf.bitmap == null) {
                continue;
            }

            int w = buf.bitmap.getWidth();
            int h = buf.bitmap.getHeight();
            // Sized per tile from its own bitmap width, so tiles of any width are scanned whole.
            int[] pixels = new int[w];

            for (int y = 0; y < h; y++) {
                buf.bitmap.getPixels(pixels, 0, w, 0, y, w, 1);

                for (int x = 0; x < w; x++) {
                    if (Color.alpha(pixels[x]) != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns the color at image coordinates (x, y), or transparent outside
     * the image or where no tile exists.
     */
    public int getPixelAt(int x, int y) {
        checkNotRecycled();

        // Outside the image the answer is transparent without a lookup, even if a tile bitmap
        // extends past the edge.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return Color.TRANSPARENT;
        }

        // Example with 512 tiles: x = 700 gives tile column 1 and localX 700 % 512 = 188.
        int txIndex = (int) Math.floor((double) x / TILE_SIZE);
        int tyIndex = (int) Math.floor((double) y / TILE_SIZE);
        int localX = x % TILE_SIZE;

        if (localX < 0) {
            localX += TILE_SIZE;
        }

        int localY = y % TILE_SIZE;

        if (localY < 0) {
            localY += TILE_SIZE;
        }

        long key = packTileKey(txIndex, tyIndex);
        // A missing tile means that region was never painted or was all transparent, so it reads
        // as transparent.
        BitmapBuffer buf = tiles.get(key);

        if (null == buf || null == buf.bitmap) {
            return Color.TRANSPARENT;
        }

        return buf.bitmap.getPixel(localX, localY);
    }

    //bounding box of actual content, ignoring transparent margins
    public Rect getContentBounds() {
        // Returns an exclusive right and bottom, unlike createContentThumbnail's inclusive bounds;
        // a single visible pixel at (5, 7) gives Rect(5, 7, 6, 8).
        checkNotRecycled();

        int tileSize = TILE_SIZE;

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        int[] rowBuf = new int[tileSize];

        for (Map.Entry<Long, BitmapBuffer> entry : tiles.entrySet()) {
            BitmapBuffer buf = entry.getValue();

            if (null == buf.bitmap) {
                continue;
            }

            // Reverses packTileKey: the arithmetic shift restores a signed column and the cast to
            // int keeps the low 32 bits as a signed row.
            int txIndex = (int) (entry.getKey() >> 32);
            int tyIndex = (int) (long) entry.getKey();
            int w = buf.bitmap.getWidth();
            int h = buf.bitmap.getHeight();
            int tileOriginX = txIndex * tileSize;
            int tileOriginY = tyIndex * tileSize;

            for (int y = 0; y < h; y++) {
                buf.bitmap.getPixels(rowBuf, 0, w, 0, y, w, 1);

                for (int x = 0; x < w; x++) {
                    // The unsigned shift isolates the alpha byte, so any pixel with nonzero alpha
                    // counts as content regardless of color.
                    if ((rowBuf[x] >>> 24) != 0) {
                        int imageX = tileOriginX + x;
                        int imageY = tileOriginY + y;

                        if (imageX < minX) {
                            minX = imageX;
                        }

                        if (imageY < minY) {
                            minY = imageY;
                        }

                        if (imageX + 1 > maxX) {
                            maxX = imageX + 1;
                        }

                        if (imageY + 1 > maxY) {
                            maxY = imageY + 1;
                        }
                    }
                }
            }
        }

        // No visible pixel in any tile leaves minX untouched, and (-1, -1, -1, -1) signals empty
        // content.
        if (minX == Integer.MAX_VALUE) {
            return new Rect(-1, -1, -1, -1);
        }

        return new Rect(minX, minY, maxX, maxY);
    }

    /**
     * thumbnail of the non-transparent content, scaled to fit into
     * {@code targetSize} while preserving aspect ratio
     */
    public Bitmap createContentThumbnail(int targetSize, boolean filter) {
        checkNotRecycled();

        // The cache is consulted before the argument checks, so a repeated call with the same size
        // and filter returns the same bitmap object.
        if (null != cachedBitmap
                && cachedSize == targetSize
                && cachedFilter == filter) {
            return cachedBitmap;
        }

        // Non-positive sizes, no tiles and no visible pixels each return a fresh 1x1 bitmap that
        // is not cached.
        if (targetSize <= 0) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        checkNotRecycled();

        if (tiles.isEmpty()) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        final int tileSize = TILE_SIZE;

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        // tilePixels holds a whole tile, so one getPixels call reads it. Tile bitmaps must not
        // exceed tileSize x tileSize pixels.
        int[] tilePixels = new int[tileSize * tileSize];

        // First pass finds the inclusive bounding box of visible pixels across all tiles; the
        // second pass draws them.
        for (Map.Entry<Long, BitmapBuffer> entry : tiles.entrySet()) {
            Bitmap tileBmp = entry.getValue().bitmap;

            if (null == tileBmp) {
                continue;
            }

            int w = tileBmp.getWidth();
            int h = tileBmp.getHeight();

            // Reads the whole tile at once with stride w, so pixel (x, y) sits at index y * w + x.
            tileBmp.getPixels(tilePixels, 0, w, 0, 0, w, h);

            int top = -1;

            // Scans rows downward for the first visible pixel; a tile with none is skipped before
            // the other three edges are searched.
            for (int y = 0; y < h; y++) {
                int rowStart = y * w;

                for (int x = 0; x < w; x++) {
                    if ((tilePixels[rowStart + x] & 0xFF000000) != 0) {
                        top = y;
                        break;
                    }
                }

                if (top != -1) {
                    break;
                }
            }

            if (top == -1) {
                continue;
            }

            int bottom = -1;

            // Scans upward and stops at top, which is known to hold a visible pixel, so bottom is
            // always found once top is.
            for (int y = h - 1; y >= top; y--) {
                int rowStart = y * w;

                for (int x = 0; x < w; x++) {
                    if ((tilePixels[rowStart + x] & 0xFF000000) != 0) {
                        bottom = y;
                        break;
                    }
                }

                if (bottom != -1) {
                    break;
                }
            }

            int left = -1;

            // Column scans only cover rows top..bottom, since rows outside that band hold no
            // visible pixels.
            for (int x = 0; x < w; x++) {
                for (int y = top; y <= bottom; y++) {
                    if ((tilePixels[y * w + x] & 0xFF000000) != 0) {
                        left = x;
                        break;
                    }
                }

                if (left != -1) {
                    break;
                }
            }

            int right = -1;

            for (int x = w - 1; x >= left; x--) {
                for (int y = top; y <= bottom; y++) {
                    if ((tilePixels[y * w + x] & 0xFF000000) != 0) {
                        right = x;
                        break;
                    }
                }

                if (right != -1) {
                    break;
                }
            }

            long key = entry.getKey();
            int txIndex = (int) (key >> 32);
            int tyIndex = (int) (key & 0xFFFFFFFFL);
            // Converts the tile's inclusive edges to image coordinates; tile column 1 with left 10
            // at 512 gives cMinX 522.
            int cMinX = txIndex * tileSize + left;
            int cMaxX = txIndex * tileSize + right;
            int cMinY = tyIndex * tileSize + top;
            int cMaxY = tyIndex * tileSize + bottom;

            if (cMinX < minX) {
                minX = cMinX;
            }

            if (cMaxX > maxX) {
                maxX = cMaxX;
            }

            if (cMinY < minY) {
                minY = cMinY;
            }

            if (cMaxY > maxY) {
                maxY = cMaxY;
            }
        }

        if (minX == Integer.MAX_VALUE) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        // The +1 turns inclusive bounds into a size: minX 10 and maxX 109 give width 100.
        int contentWidth = maxX - minX + 1;
        int contentHeight = maxY - minY + 1;

        // The smaller ratio makes the longer side fit: content 100x50 with targetSize 64 gives
        // scale min(0.64, 1.28) = 0.64 and a 64x32 output.
        float scale = Math.min(
                (float) targetSize / contentWidth,
                (float) targetSize / contentHeight);

        int outWidth = Math.max(1, Math.round(contentWidth * scale));
        int outHeight = Math.max(1, Math.round(contentHeight * scale));

        Bitmap target = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas targetCanvas = new Canvas(target);

        // Scale applied before translate means an image point p lands at (p - min) * scale, so the
        // content's top-left corner maps to (0, 0).
        targetCanvas.scale(scale, scale);
        targetCanvas.translate(-minX, -minY);

        // Antialiasing and dithering are off; only the caller's filter flag decides whether scaled
        // tile pixels are smoothed.
        Paint exportPaint = new Paint();
        exportPaint.setAntiAlias(false);
        exportPaint.setDither(false);
        exportPaint.setFilterBitmap(filter);

        // Every tile is drawn at its image position; the canvas transform and bitmap bounds crop
        // away parts outside the content box.
        for (Map.Entry<Long, BitmapBuffer> entry : tiles.entrySet()) {
            Bitmap tileBmp = entry.getValue().bitmap;

            if (null == tileBmp) {
                continue;
            }

            long key = entry.getKey();
            int txIndex = (int) (key >> 32);
            int tyIndex = (int) (key & 0xFFFFFFFFL);
            float x = txIndex * tileSize;
            float y = tyIndex * tileSize;

            targetCanvas.drawBitmap(tileBmp, x, y, exportPaint);
        }

        // The result is remembered so the same request returns it until replaceTile or recycle
        // clears it.
        cachedBitmap = target;
        cachedSize = targetSize;
        cachedFilter = filter;

        return target;
    }

    //draws all tiles onto the provided canvas
    public void drawTiles(Canvas canvas, int rectLeft, int rectTop, Paint paint, AtomicBoolean running) {
        // Checked before any work and again before each tile, so a cleared flag stops drawing with
        // a CancellationException part-way through.
        if (null != running && !running.get()) {
            throw new CancellationException();
        }

        checkNotRecycled();

        final int canvasWidth = canvas.getWidth();
        final int canvasHeight = canvas.getHeight();
        // rectLeft and rectTop place the image's origin on the canvas; the visible span is the
        // image rectangle clipped to the canvas.
        final int effectiveRight = rectLeft + width;
        final int effectiveBottom = rectTop + height;
        final int left = Math.max(0, rectLeft);
        final int top = Math.max(0, rectTop);
        final int right = Math.min(canvasWidth, effectiveRight);
        final int bottom = Math.min(canvasHeight, effectiveBottom);

        // Nothing to draw when the image lies entirely off the canvas.
        if (left >= right || top >= bottom) {
            return;
        }

        final int tileSize = TILE_SIZE;

        // Tile indices are relative to the image origin: rectLeft -100 on an 800-wide canvas gives
        // columns floor(100 / 512) = 0 through floor(899 / 512) = 1.
        int localMinTx = (int) Math.floor((double) (left - rectLeft) / tileSize);
        int localMaxTx = (int) Math.floor((double) (right - rectLeft - 1) / tileSize);

        int localMinTy = (int) Math.floor((double) (top - rectTop) / tileSize);
        int localMaxTy = (int) Math.floor((double) (bottom - rectTop - 1) / tileSize);

        // The outer variable tyIndex walks tile rows and the inner txIndex walks tile columns.
        // Calls below pass them as (column, row), which matches packTileKey's (x, y) order.
        for (int tyIndex = localMinTy; tyIndex <= localMaxTy; tyIndex++) {
            for (int txIndex = localMinTx; txIndex <= localMaxTx; txIndex++) {
                if (null != running && !running.get()) {
                    throw new CancellationException();
                }

                BitmapBuffer buf = getTileIfPresent(txIndex, tyIndex);

                if (null != buf && null != buf.bitmap) {
                    // Drawing a tile clears its needsRedraw flag, the same flag drawTransformed
                    // uses to choose the outline color.
                    buf.needsRedraw = false;

                    // Tiles are drawn whole at their offset positions; the canvas bounds crop
                    // anything beyond the visible span.
                    float tx = rectLeft + txIndex * tileSize;
                    float ty = rectTop + tyIndex * tileSize;

                    canvas.drawBitmap(buf.bitmap, tx, ty, paint);
                }
            }
        }
    }

    public BitmapBuffer getTileIfPresent(int txIndex, int tyIndex) {
        checkNotRecycled();
        // The key is boxed to Long because the map is keyed by Long objects.
        final Long key = packTileKey(txIndex, tyIndex);
        return tiles.get(key);
    }

    /**
     * Writes into the caller's DirtyRegion instead of returning a new object, so the caller can
     * reuse one instance across calls.
     */
    public void getTileCoordinates(int imgX, int imgY, DirtyRegion out) {
        checkNotRecycled();

        final int tileSize = TILE_SIZE;

        // Example: imgX = -10 with 512 tiles gives tileX = -1 and pixelX = 502, because % keeps
        // the sign of imgX.
        out.tileX = (int) Math.floor((double) imgX / tileSize);
        out.tileY = (int) Math.floor((double) imgY / tileSize);

        int pixelX = imgX % tileSize;

        if (pixelX < 0) {
            pixelX += tileSize;
        }

        out.pixelX = pixelX;

        int pixelY = imgY % tileSize;

        if (pixelY < 0) {
            pixelY += tileSize;
        }

        out.pixelY = pixelY;
    }

    /**
     * Synchronized so two replacements cannot interleave, and the thumbnail is recycled first
     * because any tile change makes it stale; callers must not use a thumbnail obtained earlier.
     */
    public synchronized void replaceTile(long key, Bitmap tileBitmap) {
        checkNotRecycled();

        BitmapBuffer buf = tiles.get(key);

        if (null != cachedBitmap && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
        }

        cachedBitmap = null;
        cachedSize = 0;

        // A null bitmap removes the tile, so the region reads as transparent again, and its bitmap
        // goes back to the pool.
        if (null == tileBitmap) {
            tiles.remove(key);

            if (null != buf) {
                buf.recycleBitmaps();

                PoolAndProfiler.returnToPool(buf.bitmap);

                buf.bitmap = null;
                buf.canvas = null;
            }
        } else if (null != buf && null != buf.bitmap) {
            // Erasing before drawing makes transparent pixels in the new bitmap replace old
            // content instead of blending over it.
            buf.bitmap.eraseColor(Color.TRANSPARENT);
            buf.canvas.drawBitmap(tileBitmap, 0f, 0f, null);
            buf.reset();
        } else {
            // A non-null bitmap requires the key to already map to a live tile; replaceTile never
            // creates tiles.
            throw new IllegalStateException("Recorded tile is missing");
        }
    }

    //composite all tiles into a single full-size ARGB_8888 bitmap
    public Bitmap exportBitmap(AtomicBoolean running) {
        // Same cancellation scheme as drawTiles, plus the partly built result is recycled before
        // throwing so it is not left allocated.
        if (null != running && !running.get()) {
            throw new CancellationException();
        }

        checkNotRecycled();

        // The result has the full image size, and pixels with no tile stay transparent.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        final int tileSize = TILE_SIZE;

        for (Map.Entry<Long, BitmapBuffer> entry : tiles.entrySet()) {
            if (null != running && !running.get()) {
                result.recycle();

                throw new CancellationException();
            }

            long key = entry.getKey();
            BitmapBuffer buf = entry.getValue();

            if (null == buf || buf.bitmap == null) {
                continue;
            }

            // The cast binds before the multiplication, so the signed column is scaled; (int) key
            // keeps the signed row.
            int left = (int) (key >> 32) * tileSize;
            int top = (int) key * tileSize;

            // Clips to the image so tile pixels beyond width or height are not copied.
            int drawLeft = Math.max(0, left);
            int drawTop = Math.max(0, top);
            int drawRight = Math.min(width, left + tileSize);
            int drawBottom = Math.min(height, top + tileSize);

            if (drawLeft >= drawRight || drawTop >= drawBottom) {
                continue;
            }

            // Save and restore keep each tile's clip from affecting the next tile.
            canvas.save();
            canvas.clipRect(drawLeft, drawTop, drawRight, drawBottom);
            canvas.drawBitmap(buf.bitmap, left, top, null);
            canvas.restore();
        }

        // A final check catches a cancel or recycle that happened while the last tiles were drawn.
        if (null != running && !running.get()) {
            result.recycle();

            throw new CancellationException();
        }

        if (recycled) {
            result.recycle();

            throw new IllegalStateException("TiledBitmap recycled during export");
        }

        return result;
    }

    /**
     * Draws the visible tiles through {@code mat} into the canvas, using
     * downscaled tile copies at small scales. With {@code preview} each
     * drawn tile is also outlined.
     */
    public void drawTransformed(Canvas canvas, Matrix mat, Paint bitmapPaint, boolean preview) {
        // Draws with an arbitrary view matrix; a non-invertible matrix skips drawing entirely,
        // because visible tiles are found by mapping the canvas rectangle back through the
        // inverse.
        checkNotRecycled();

        final int canvasWidth = canvas.getWidth();
        final int canvasHeight = canvas.getHeight();

        //work in view space: tiles are transformed into it via mat and clipped to the canvas
        viewBounds.set(0, 0, canvasWidth, canvasHeight);

        //invert mat: view -> tile space, decide which tiles are visible
        if (mat.invert(matrix)) {
            mappedBounds.set(viewBounds);
            matrix.mapRect(mappedBounds);

            // The mapped canvas rectangle is clamped to the image, so only tiles inside the image
            // range are visited.
            float visLeft = Math.max(0f, mappedBounds.left);
            float visTop = Math.max(0f, mappedBounds.top);
            float visRight = Math.min(width, mappedBounds.right);
            float visBottom = Math.min(height, mappedBounds.bottom);

            if (visLeft >= visRight || visTop >= visBottom) {
                return;
            }

            final int tileSize = TILE_SIZE;

            //inclusive tile range whose pixels intersect the visible region;
            //subtract a small epsilon so a right/bottom edge lying exactly on a
            //tile boundary does not pull in the next tile
            int minTx = (int) Math.floor((visLeft + 0f) / tileSize);
            // Example: visRight 1024 with 512 tiles gives floor(1023.99 / 512) = 1, so tile column
            // 2 is not visited.
            int maxTx = (int) Math.floor(((visRight - 0.01f) + 0f) / tileSize);
            int minTy = (int) Math.floor((visTop + 0f) / tileSize);
            int maxTy = (int) Math.floor(((visBottom - 0.01f) + 0f) / tileSize);

            //effective screen scale of mat
            float[] mv = matrixValues;
            mat.getValues(mv);

            // With no skew the scale is |scaleX|; otherwise it is the length of the first matrix
            // row (scaleX, skewX), which for a rotation of scale s is s.
            float screenScale = (mv[1] == 0f && mv[3] == 0f)
                    ? Math.abs(mv[0])
                    : (float) Math.sqrt(mv[1] * mv[1] + mv[0] * mv[0]);

            //when preview outline is requested we use a dedicated stroke paint,
            //otherwise the caller's bitmapPaint is forwarded to drawBitmap.
            //stroke width is measured in canvas coords, so compensate for
            //canvas scale to get 1 screen pixel.
            Paint outlinePaint = paint;

            if (preview) {
                outlinePaint.setStyle(Paint.Style.STROKE);
                // Stroke width is divided by the scale so the outline stays one screen pixel wide:
                // at scale 0.5 it is 2 canvas units.
                outlinePaint.setStrokeWidth(screenScale != 0f ? 1f / screenScale : 1f);
                outlinePaint.setAntiAlias(false);
            }

            //tiles are placed in tile space; concat(mat) maps them to view once
            int saved = canvas.save();

            // After concat, tiles are drawn at image coordinates and the canvas maps them to view
            // space.
            canvas.concat(mat);
            for (int tyIndex = minTy; tyIndex <= maxTy; tyIndex++) {
                for (int txIndex = minTx; txIndex <= maxTx; txIndex++) {
                    BitmapBuffer buf = getTileIfPresent(txIndex, tyIndex);

                    if (null == buf || null == buf.bitmap) {
                        continue;
                    }

                    float tx = txIndex * tileSize;
                    float ty = tyIndex * tileSize;
                    float tileRight = tx + buf.bitmap.getWidth();
                    float tileBottom = ty + buf.bitmap.getHeight();
                    tileRect.set(tx, ty, tileRight, tileBottom);

                    // Each tile's on-screen rectangle is tested against the canvas so tiles inside
                    // the visible range but off-screen after rotation or skew are skipped.
                    mat.mapRect(mappedTileRect, tileRect);

                    if (!RectF.intersects(mappedTileRect, viewBounds)) {
                        continue;
                    }

                    Bitmap src = buf.bitmap;
                    int srcWidth = src.getWidth();
                    int srcHeight = src.getHeight();
                    Bitmap srcToDraw = src;

                    // At scale 0.25 or below a quarter-size copy is drawn, at up to 0.5 a
                    // half-size one; a 512 tile at scale 0.3 uses a 256x256 copy. Each copy is
                    // made once per tile and kept on the buffer.
                    if (screenScale <= 0.25f) {
                        if (null == buf.scratchMask) {
                            int quarterWidth = Math.max(1, srcWidth / 4);
                            int quarterHeight = Math.max(1, srcHeight / 4);

                            // Made without filtering, so the copy takes sampled pixels rather than
                            // averages.
                            buf.scratchMask = Bitmap.createScaledBitmap(buf.bitmap, quarterWidth, quarterHeight, false);
                        }

                        srcToDraw = buf.scratchMask;
                    } else if (screenScale <= 0.5f) {
                        if (null == buf.scratchBitmap) {
                            int halfWidth = Math.max(1, srcWidth / 2);
                            int halfHeight = Math.max(1, srcHeight / 2);

                            buf.scratchBitmap = Bitmap.createScaledBitmap(buf.bitmap, halfWidth, halfHeight, false);
                        }

                        srcToDraw = buf.scratchBitmap;
                    }

                    if (srcToDraw == src) {
                        canvas.drawBitmap(srcToDraw, tx, ty, bitmapPaint);
                    } else {
                        // Drawing into tileRect stretches the reduced copy back over the full
                        // tile area, so it lines up with the full-size path.
                        canvas.drawBitmap(srcToDraw, null, tileRect, bitmapPaint);
                    }

                    // Yellow marks tiles still flagged needsRedraw when drawn, magenta tiles
                    // already drawn since their last flag.
                    if (preview) {
                        if (buf.needsRedraw) {
                            outlinePaint.setColor(Color.YELLOW);
                        } else {
                            outlinePaint.setColor(Color.MAGENTA);
                        }

                        canvas.drawRect(tileRect, outlinePaint);
                    }

                    // Cleared after the draw, so the next preview frame outlines this tile in
                    // magenta unless something flags it again.
                    buf.needsRedraw = false;
                }
            }

            // Restores to the saved count, removing the concat so the caller's canvas matrix is
            // unchanged.
            canvas.restoreToCount(saved);
        }
    }

    public Bitmap copyRegion(int leftX, int topY, int copyWidth, int copyHeight) {
        checkNotRecycled();

        // The requested rectangle is clipped to the image; the result starts at the clipped
        // corner, so leftX -50 with copyWidth 200 yields a 150-pixel-wide bitmap starting at image
        // x 0.
        final int right = leftX + copyWidth;
        final int bottom = topY + copyHeight;
        final int dirtyXStart = Math.max(0, leftX);
        final int dirtyYStart = Math.max(0, topY);
        final int dirtyXEnd = Math.min(width, right);
        final int dirtyYEnd = Math.min(height, bottom);

        // An empty intersection returns a 1x1 transparent bitmap instead of throwing.
        if (dirtyXStart >= dirtyXEnd || dirtyYStart >= dirtyYEnd) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); //fallback
        }

        Bitmap result = Bitmap.createBitmap(dirtyXEnd - dirtyXStart, dirtyYEnd - dirtyYStart, Bitmap.Config.ARGB_8888);
        Canvas copyCanvas = new Canvas(result);
        final int tileSize = TILE_SIZE;

        final int minTx = (int) Math.floor((double) dirtyXStart / tileSize);
        final int maxTx = (int) Math.floor((double) (dirtyXEnd - 1) / tileSize);
        final int minTy = (int) Math.floor((double) dirtyYStart / tileSize);
        final int maxTy = (int) Math.floor((double) (dirtyYEnd - 1) / tileSize);

        for (int tyIndex = minTy; tyIndex <= maxTy; tyIndex++) {
            for (int txIndex = minTx; txIndex <= maxTx; txIndex++) {
                long key = packTileKey(txIndex, tyIndex);
                BitmapBuffer buf = tiles.get(key);

                if (buf == null || buf.bitmap == null) {
                    continue;
                }

                int leftTile = txIndex * tileSize;
                int topTile = tyIndex * tileSize;
                // Overlap of this tile with the copied region, in image coordinates, shifted below
                // into result coordinates by subtracting the region start.
                int overlapXstart = Math.max(dirtyXStart, leftTile);
                int overlapYstart = Math.max(dirtyYStart, topTile);
                int overlapXend = Math.min(dirtyXEnd, leftTile + tileSize);
                int overlapYend = Math.min(dirtyYEnd, topTile + tileSize);

                if (overlapXstart >= overlapXend || overlapYstart >= overlapYend) {
                    continue;
                }

                copyCanvas.save();
                copyCanvas.clipRect(
                        overlapXstart - dirtyXStart,
                        overlapYstart - dirtyYStart,
                        overlapXend - dirtyXStart,
                        overlapYend - dirtyYStart);

                // The tile is drawn at its own origin relative to the region, and the clip keeps
                // only the overlapping pixels.
                copyCanvas.drawBitmap(buf.bitmap, leftTile - dirtyXStart, topTile - dirtyYStart, null);
                copyCanvas.restore();
            }
        }
        return result;
    }

    /**
     * Adds the bytes held by this layer to the budget: the tile bitmaps to
     * {@code bitmapBytes} when {@code isImage} is true, otherwise to
     * {@code cacheBytes}; the downscaled tile copies to {@code tempBytes};
     * the cached thumbnail to {@code bufferBytes}.
     */
    public void addMemoryStats(MemoryBudget budget, boolean isImage) {
        if (recycled) {
            return;
        }

        // Each tile's main bitmap is counted as image or cache bytes by isImage, and both of its
        // reduced copies as temporary bytes.
        for (BitmapBuffer buf : tiles.values()) {
            if (null == buf) {
                continue;
            }

            long bytes = Utils.getBitmapBytes(buf.bitmap);

            if (isImage) {
                budget.bitmapBytes += bytes;
            } else {
                budget.cacheBytes += bytes;
            }

            budget.tempBytes += Utils.getBitmapBytes(buf.scratchBitmap);
            budget.tempBytes += Utils.getBitmapBytes(buf.scratchMask);
        }

        // The cached thumbnail is counted once per layer, not per tile.
        budget.bufferBytes += Utils.getBitmapBytes(cachedBitmap);
    }
}
