/*
 * Applies drawing and pixel operations to a TiledBitmap one tile at a time, and keeps enough state
 * to undo them. Most methods clamp the affected area to the bitmap, turn it into a range of tile
 * indices by floor division, and visit each tile in turn. Before writing a tile they call
 * snapshotTile (flushTiles does the same steps inline), then draw through that tile's canvas with
 * a clip and a shift into tile-local coordinates, and finish with tile.reset(). While recording,
 * the first write to a tile stores a copy, or null for a tile that did not exist, in snapshots
 * keyed by packed tile indices, and the affected area is added to dirtyRect. startRecording
 * empties that state, makeSnapshot builds an image of the dirty area from it, and
 * rollbackRecording hands it back to the tiled bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws onto a {@link TiledBitmap} tile by tile. While recording, the first
 * change to a tile keeps a copy of it so the changes can be rolled back.
 */
public final class CanvasDrawer {
	/** Reusable path for geometry operations. */
    public final Path path = new Path();

    /** Reusable rect for bounds. */
    public final RectF bounds = new RectF();

    /** Map of tile indices to their snapshot bitmaps. */
    public final HashMap<Long, Bitmap> snapshots = new HashMap<>();

    /** Bounds of the area touched since recording started. */
    public final Rect dirtyRect = new Rect();

    /** {@code true} if the canvas is currently recording into a snapshot. */
    public boolean recording = false;

    /** The underlying tiled bitmap storage. */
    public final TiledBitmap tiledBitmap;

    /** Cached copy of the area read by {@link #drawShadowLine}. */
    public Bitmap shadowBitmap = null;
    
    /** Pixels of {@link #shadowBitmap}. */
    public int[] shadowPixels = null;
    
    /** Cached copy of the area read by {@link #drawShadow}. */
    public Bitmap blurBitmap = null;
    
    /** Canvas used to render into [blurBitmap]. */
    public Canvas blurCanvas = null;
    
    /** Source pixel buffer for blur operations. */
    public int[] blurPixels = null;
    
    /** Reusable buffer for tile pixels in {@link #drawShadow}. */
    public int[] rowPixels = null;

    /** Rect for source bitmap bounds. */
    public final RectF srcBounds = new RectF();
    
    /** Rect for destination mapped bounds. */
    public final RectF dstBounds = new RectF();
    
    /** Reusable matrix for tile mapping. */
    public final Matrix tileMatrix = new Matrix();

    /**
     * Creates a specialized view of a [TiledBitmap] that can be drawn to and
     * restored efficiently on a per-tile basis.
     *
     * @param tiledBitmap The backing tiled bitmap
     */
    public CanvasDrawer(TiledBitmap tiledBitmap) {
        new Paint();
        // A null or recycled TiledBitmap is rejected once, here. Later methods that walk the tiles
        // map call checkNotRecycled themselves.
        if (tiledBitmap == null) {
            throw new IllegalArgumentException("tiledBitmap == null");
        }
        if (tiledBitmap.recycled) {
            throw new IllegalStateException("TiledBitmap is recycled");
        }
        this.tiledBitmap = tiledBitmap;
    }
    
    /**
     * Clears every tile that has a bitmap and a canvas, snapshotting it first
     * while recording.
     */
    public final void flushTiles() {
        // Each key in the tiles map packs the tile column into the high 32 bits and the row into
        // the low 32 bits, the same encoding snapshotTile builds.
        tiledBitmap.checkNotRecycled();
        for (Map.Entry<Long, BitmapBuffer> entry : tiledBitmap.tiles.entrySet()) {
            Long key = entry.getKey();
            long index = key;
            BitmapBuffer tile = entry.getValue();
            // Entries without a bitmap or a canvas have nothing to clear, so they are neither
            // snapshotted nor added to the dirty area.
            if (tile.bitmap == null || tile.canvas == null) continue;

            int tileSize = TiledBitmap.TILE_SIZE;
            // Decodes the key. The arithmetic shift restores a signed column and the int cast
            // keeps the low word as the row, so key (1L << 32) | 2 is column 1, row 2.
            int tileX = (int) (index >> 32);
            int tileY = (int) index;
            int rectLeft   = tileX * tileSize;
            int rectTop    = tileY * tileSize;
            int rectRight  = rectLeft + tileSize;
            int rectBottom = rectTop  + tileSize;

            // The whole tile is cleared, so the snapshot is taken inline and the dirty area is the
            // full tile square, even where that square runs past the bitmap edge; makeSnapshot
            // clamps it later.
            if (recording) {
                // Only the first change to a tile since startRecording takes a copy, so a tile
                // cleared twice keeps the copy made before the first clear.
                if (!snapshots.containsKey(key)) {
                    Logger.log("TiledCanvas: ADD TILE Snapshot");
                    Bitmap snapshot = PoolAndProfiler.obtainBitmap();
                    Canvas c = new Canvas(snapshot);
                    c.drawBitmap(tile.bitmap, 0, 0, null);
                    snapshots.put(key, snapshot);
                }
                // The empty check makes the first tile replace the empty rect instead of being
                // merged into it.
                if (dirtyRect.isEmpty()) {
                    dirtyRect.set(rectLeft, rectTop, rectRight, rectBottom);
                } else {
                    dirtyRect.union(rectLeft, rectTop, rectRight, rectBottom);
                }
            }

            // Clear canvas content, but keep bitmap
            tile.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            tile.reset();
        }
    }
    
    /**
     * Erases a rectangular area from the canvas using transparency.
     */
    public final void clearRect(int left, int top, int right, int bottom) {
        // Clamps to the bitmap. A rectangle wholly outside the bitmap, or one with right <= left,
        // becomes empty and returns before any tile is touched.
        left = Math.max(0, left);
        top = Math.max(0, top);
        right = Math.min(tiledBitmap.width, right);
        bottom = Math.min(tiledBitmap.height, bottom);
        if (left >= right || top >= bottom) return;

        int tileSize = TiledBitmap.TILE_SIZE;
        // Floor division into tile indices. Java's / truncates toward zero, so one is subtracted
        // when the remainder is non-zero and the signs differ. With tiles 256 wide, 300 gives tile
        // 1 and -1 gives tile -1 rather than 0. Right and bottom are exclusive, hence the - 1.
        int minTileX = left / tileSize - (left % tileSize != 0 && (left ^ tileSize) < 0 ? 1 : 0);
        int maxTileX = (right - 1) / tileSize - ((right - 1) % tileSize != 0 && ((right - 1) ^ tileSize) < 0 ? 1 : 0);
        int minTileY = top / tileSize - (top % tileSize != 0 && (top ^ tileSize) < 0 ? 1 : 0);
        int maxTileY = (bottom - 1) / tileSize - ((bottom - 1) % tileSize != 0 && ((bottom - 1) ^ tileSize) < 0 ? 1 : 0);

        for (int tileY = minTileY; tileY <= maxTileY; tileY++) {
            for (int tileX = minTileX; tileX <= maxTileX; tileX++) {
                BitmapBuffer tile = tiledBitmap.getTileIfPresent(tileX, tileY);
                // Missing tiles are skipped rather than created, and get no snapshot entry.
                if (tile == null) continue;
                snapshotTile(tile, tileX, tileY, left, top, right, bottom);

                Canvas canvas = tile.canvas;
                int tileLeft = tileX * tileSize;
                int tileTop = tileY * tileSize;

                canvas.save();
                // The clip is in tile-local coordinates, so only the part of the rectangle inside
                // this tile is cleared; without it, drawColor with CLEAR would wipe the whole
                // tile.
                canvas.clipRect(left - tileLeft, top - tileTop, right - tileLeft, bottom - tileTop);
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                canvas.restore();
                tile.reset();
            }
        }
    }
    
    /**
     * Discards all pending history snapshots.
     */
    public final void clearSnapshots() {
        Logger.log("TiledCanvas: CLEAR Snapshots");
        dirtyRect.setEmpty();
        // The pooled copies are returned before the map is cleared, because after clear() they are
        // no longer reachable from here. The recording flag is left unchanged.
        recycleSnapshots();
        snapshots.clear();
    }
    
    /**
     * Blurs the pixels inside a circle. Each pixel is replaced by an
     * alpha-weighted box average whose size shrinks toward the edge of the circle.
     */
    public final void drawShadow(float xCenter, float yCenter, float radius, float shadowRadius) {
        // Non-positive radii do nothing. The square from px, py to pw, ph encloses the circle,
        // clamped to the bitmap; only pixels inside it can change.
        if (radius <= 0 || shadowRadius <= 0) return;

        int px = Math.max(0, (int) Math.floor(xCenter - radius));
        int py = Math.max(0, (int) Math.floor(yCenter - radius));
        int matrixW = tiledBitmap.width;
        int matrixH = tiledBitmap.height;
        int pw = Math.min(matrixW, (int) Math.ceil(xCenter + radius));
        int ph = Math.min(matrixH, (int) Math.ceil(yCenter + radius));

        if (px >= pw || py >= ph) return;

        // Calculate margin and blur region
        int margin = (int) Math.ceil(shadowRadius);
        // The blur source area is the circle's square grown by ceil(shadowRadius) on each side, so
        // the windows of pixels near the circle's edge read real neighbours rather than replicated
        // edges wherever the bitmap allows.
        int left = Math.max(0, px - margin);
        int top = Math.max(0, py - margin);
        int right = Math.min(tiledBitmap.width, pw + margin);
        int bottom = Math.min(tiledBitmap.height, ph + margin);

        int regionW = right - left;
        int regionH = bottom - top;
        if (regionW <= 0 || regionH <= 0) return;

        // Use cached bitmap/canvas for blur source
        Bitmap blurBitmap = this.blurBitmap;
        Canvas blurCanvas = this.blurCanvas;
        // The cached bitmap and its pixel array are replaced only when the region does not fit. A
        // larger cached bitmap is reused after erasing it, and its array was allocated for its
        // full size, so it holds regionW * regionH values.
        if (blurBitmap == null || blurBitmap.getWidth() < regionW || blurBitmap.getHeight() < regionH) {
            this.blurBitmap = Bitmap.createBitmap(regionW, regionH, Bitmap.Config.ARGB_8888);
            this.blurCanvas = new Canvas(this.blurBitmap);
            blurCanvas = this.blurCanvas;
            blurPixels = new int[regionW * regionH];
        } else {
            // Erasing to transparent means pixels that drawTiles does not overwrite read as zero
            // instead of as leftovers from an earlier call.
            blurBitmap.eraseColor(0);
        }
        blurBitmap = this.blurBitmap;

        // Copy region from tiledBitmap to blurBitmap
        tiledBitmap.drawTiles(blurCanvas, -left, -top, null, null);
        // Rows are read with stride regionW, so index (y - top) * regionW + (x - left) addresses
        // canvas pixel (x, y).
        blurBitmap.getPixels(blurPixels, 0, regionW, 0, 0, regionW, regionH);
    
        int tileSize = TiledBitmap.TILE_SIZE;
        // The tile range covers only the circle's square and not the margin, because only pixels
        // inside the circle are written.
        int minTileX = px / tileSize - (px % tileSize != 0 && (px ^ tileSize) < 0 ? 1 : 0);
        int maxTileX = (pw - 1) / tileSize - ((pw - 1) % tileSize != 0 && ((pw - 1) ^ tileSize) < 0 ? 1 : 0);
        int minTileY = py / tileSize - (py % tileSize != 0 && (py ^ tileSize) < 0 ? 1 : 0);
        int maxTileY = (ph - 1) / tileSize - ((ph - 1) % tileSize != 0 && ((ph - 1) ^ tileSize) < 0 ? 1 : 0);

        final float radius2 = radius * radius;
        final float invRadius = 1.0f / radius;
    
        for (int tileY = minTileY; tileY <= maxTileY; tileY++) {
            for (int tileX = minTileX; tileX <= maxTileX; tileX++) {
                BitmapBuffer tile = tiledBitmap.getTileIfPresent(tileX, tileY);
                // The snapshot is taken before a missing tile is created, so it records the tile
                // as absent (a null entry) instead of copying a blank new tile.
                snapshotTile(tile, tileX, tileY, px, py, pw, ph);
                if (tile == null) tile = tiledBitmap.getOrCreateTile(tileX, tileY);
      
                Bitmap tileBitmap = tile.bitmap;
                int tileLeft = tileX * tileSize;
                int tileTop = tileY * tileSize;
    
                // Intersection of the circle's square with this tile, in tile-local coordinates.
                int localPx0 = Math.max(0, px - tileLeft);
                int localPy0 = Math.max(0, py - tileTop);
                int localPx1 = Math.min(tileSize, pw - tileLeft);
                int localPy1 = Math.min(tileSize, ph - tileTop);
    
                if (localPx0 >= localPx1 || localPy0 >= localPy1) continue;
    
                int localW = localPx1 - localPx0;
                int localH = localPy1 - localPy0;
                final int area = localW * localH;
                // rowPixels grows to the largest area seen and is reused across tiles and calls;
                // it is packed with stride localW.
                if (rowPixels == null || rowPixels.length < area) {
                    rowPixels = new int[area];
                }
                int[] pixels = rowPixels;
                tileBitmap.getPixels(pixels, 0, localW, localPx0, localPy0, localW, localH);
    
                boolean modified = false;
                for (int y = 0; y < localH; y++) {
                    int gy = tileTop + localPy0 + y;
                    int row = y * localW;
                    for (int x = 0; x < localW; x++) {
                        int gx = tileLeft + localPx0 + x;
                        float dx = gx - xCenter;
                        float dy = gy - yCenter;
                        float dist2 = dx * dx + dy * dy;
                        // Pixels outside the circle keep the values just read, and these are
                        // written back unchanged.
                        if (dist2 > radius2) continue; // outside the circle

                        // Box size shrinks toward the edge of the circle
                        float dist = (float) Math.sqrt(dist2);
                        // t falls from 1 at the centre to 0 on the circle, so the box half-size
                        // shrinks from shadowRadius to at least 1. With radius 10 and shadowRadius
                        // 4: at the centre it is 4 (a 9 x 9 box), at distance 5 it is 2 (5 x 5),
                        // and at distance 8 the product 0.8 is raised to 1 (3 x 3).
                        float t = 1.0f - (dist * invRadius);
                        int radiusPx = (int) Math.max(1.0f, t * shadowRadius);

                        if (radiusPx > 0) {
                            int blurX0 = gx - radiusPx;
                            int blurY0 = gy - radiusPx;
                            int blurX1 = gx + radiusPx;
                            int blurY1 = gy + radiusPx;

                            int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
                            // count covers every position in the box. Positions outside the copied
                            // region are filled by repeating edge pixels, so each position
                            // contributes exactly once.
                            int count = (blurY1 - blurY0 + 1) * (blurX1 - blurX0 + 1);
                            int sx0 = blurX0 - left;
                            int sx1 = blurX1 - left;
                            // Clamp horizontal range
                            int clampedSx0 = Math.max(0, sx0);
                            int clampedSx1 = Math.min(regionW - 1, sx1);
                            // outLeft and outRight count the box columns that fall left of column
                            // 0 or right of column regionW - 1 of the copy. Each is added as a
                            // repeat of that row's edge pixel.
                            int outLeft = Math.max(0, -sx0);
                            int outRight = Math.max(0, sx1 - (regionW - 1));

                            for (int y2 = blurY0; y2 <= blurY1; y2++) {
                                // Clamp vertical row
                                int yy = Utils.clamp(y2 - top, 0, regionH - 1);
                                int rowOffset = yy * regionW;
                        
                                // Left padding: replicate leftmost pixel
                                if (outLeft > 0) {
                                    // Colour channels are summed weighted by alpha, so a
                                    // transparent pixel adds nothing to the colour and only lowers
                                    // the average alpha.
                                    int p0 = blurPixels[rowOffset];
                                    int a0 = (p0 >>> 24) & 0xFF;
                                    sumA += a0 * outLeft;
                                    sumR += ((p0 >>> 16) & 0xFF) * a0 * outLeft;
                                    sumG += ((p0 >>> 8) & 0xFF) * a0 * outLeft;
                                    sumB += (p0 & 0xFF) * a0 * outLeft;
                                }
                        
                                // Main blur window
                                for (int x2 = clampedSx0; x2 <= clampedSx1; x2++) {
                                    int p = blurPixels[rowOffset + x2];
                                    int a = (p >>> 24) & 0xFF;
                                    sumA += a;
                                    sumR += ((p >>> 16) & 0xFF) * a;
                                    sumG += ((p >>> 8) & 0xFF) * a;
                                    sumB += (p & 0xFF) * a;
                                }
                                // Right padding: replicate rightmost pixel
                                if (outRight > 0) {
                                    int pRight = blurPixels[rowOffset + regionW - 1];
                                    int aR = (pRight >>> 24) & 0xFF;
                                    sumA += aR * outRight;
                                    sumR += ((pRight >>> 16) & 0xFF) * aR * outRight;
                                    sumG += ((pRight >>> 8) & 0xFF) * aR * outRight;
                                    sumB += (pRight & 0xFF) * aR * outRight;
                                }
                            }
                    
                            // Alpha-weighted averaging
                            int a = (sumA + count / 2) / count;
                            int r, g, b;
                            if (sumA > 0) {
                                r = Math.min((sumR + sumA / 2) / sumA, 255);
                                g = Math.min((sumG + sumA / 2) / sumA, 255);
                                b = Math.min((sumB + sumA / 2) / sumA, 255);
                            } else {
                                // A window with no alpha at all becomes fully transparent black.
                                r = g = b = 0;
                            }
                            pixels[row + x] = (a << 24) | (r << 16) | (g << 8) | b;
                            modified = true;
                        }
                    }
                }
                if (modified) {
                    // Only the sub-rectangle read earlier is written back, and only if at least
                    // one of its pixels lay inside the circle.
                    tileBitmap.setPixels(pixels, 0, localW, localPx0, localPy0, localW, localH);
                    tile.reset();
                }
            }
        }
    }
    
    /**
     * Smudges the pixels around the end point of a stroke: each pixel within
     * {@code radius} of the end point takes the colour found back along the
     * stroke direction, shifted less toward the edge of the circle.
     */
    public final void drawShadowLine(float sx, float sy, float ex, float ey, float radius, float strength) {
        // A non-positive radius or strength does nothing. So does a stroke whose vector, scaled by
        // strength, has a squared length under 0.01, that is, is shorter than 0.1 pixel.
        if (radius <= 0 || strength <= 0) return;
    
        // dx, dy is the shift applied at the end point. With strength 0.5, a stroke from (0, 0) to
        // (20, 0) gives a shift of 10 pixels.
        float dx = (ex - sx) * strength;
        float dy = (ey - sy) * strength;
        float lengthSq = dx * dx + dy * dy;
        if (lengthSq < 0.01f) return;
    
        // The written area is the stroke's bounding box grown by radius. For strength up to 1
        // every shifted sample lies within radius of a point between the two ends, so it falls
        // inside this area.
        int left = Math.max(0, (int) Math.floor(Math.min(sx, ex) - radius));
        int top = Math.max(0, (int) Math.floor(Math.min(sy, ey) - radius));
        int right = Math.min(tiledBitmap.width, (int) Math.ceil(Math.max(sx, ex) + radius));
        int bottom = Math.min(tiledBitmap.height, (int) Math.ceil(Math.max(sy, ey) + radius));
        if (left >= right || top >= bottom) return;
    
        // The copied source area adds a further ceil(radius) on each side; samples that land
        // outside the copy are skipped below.
        int margin = (int) Math.ceil(radius);
        int shadowLeft = Math.max(0, left - margin);
        int shadowTop = Math.max(0, top - margin);
        int shadowRight = Math.min(tiledBitmap.width, right + margin);
        int shadowBottom = Math.min(tiledBitmap.height, bottom + margin);
    
        int shadowW = shadowRight - shadowLeft;
        int shadowH = shadowBottom - shadowTop;
        if (shadowW <= 0 || shadowH <= 0) return;
    
        Bitmap shadowBitmap = this.shadowBitmap;
        int[] shadowPixels = this.shadowPixels;
        // The cached copy is reallocated only when it is too small in either direction; otherwise
        // it is erased and reused.
        if (shadowBitmap == null || shadowW > shadowBitmap.getWidth() || shadowH > shadowBitmap.getHeight()) {
            shadowBitmap = Bitmap.createBitmap(shadowW, shadowH, Bitmap.Config.ARGB_8888);
            shadowPixels = new int[shadowW * shadowH];
            this.shadowBitmap = shadowBitmap;
            this.shadowPixels = shadowPixels;
        } else {
            shadowBitmap.eraseColor(0);
            // When a larger cached bitmap is reused, shadowW and shadowH take its full size. This
            // keeps the stride used for shadowPixels equal to the bitmap's width, and the copy
            // then reaches past shadowRight and shadowBottom.
            shadowW = shadowBitmap.getWidth();
            shadowH = shadowBitmap.getHeight();
        }
    
        // A new Canvas wraps the cached bitmap on each call. The tiled bitmap is drawn shifted so
        // that canvas pixel (shadowLeft, shadowTop) lands at (0, 0).
        Canvas shadowCanvas = new Canvas(shadowBitmap);
        tiledBitmap.drawTiles(shadowCanvas, -shadowLeft, -shadowTop, null, null);
        // shadowPixels holds the area as it was before this call, so pixels smudged in one tile
        // are never resampled by a later tile.
        shadowBitmap.getPixels(shadowPixels, 0, shadowW, 0, 0, shadowW, shadowH);
    
        int tileSize = TiledBitmap.TILE_SIZE;
        int minTileX = left / tileSize - (left % tileSize != 0 && (left ^ tileSize) < 0 ? 1 : 0);
        int maxTileX = (right - 1) / tileSize - ((right - 1) % tileSize != 0 && ((right - 1) ^ tileSize) < 0 ? 1 : 0);
        int minTileY = top / tileSize - (top % tileSize != 0 && (top ^ tileSize) < 0 ? 1 : 0);
        int maxTileY = (bottom - 1) / tileSize - ((bottom - 1) % tileSize != 0 && ((bottom - 1) ^ tileSize) < 0 ? 1 : 0);
    
        final float radius2 = radius * radius;

        for (int tileY = minTileY; tileY <= maxTileY; tileY++) {
            for (int tileX = minTileX; tileX <= maxTileX; tileX++) {
                BitmapBuffer tile = tiledBitmap.getTileIfPresent(tileX, tileY);
                // As in drawShadow, the snapshot is taken before a missing tile is created, so it
                // records the tile as absent.
                snapshotTile(tile, tileX, tileY, left, top, right, bottom);
                if (tile == null) tile = tiledBitmap.getOrCreateTile(tileX, tileY);
      
                Bitmap tileBitmap = tile.bitmap;
                int tileLeft = tileX * tileSize;
                int tileTop = tileY * tileSize;
                int localLeft = Math.max(0, left - tileLeft);
                int localTop = Math.max(0, top - tileTop);
                int localRight = Math.min(tileSize, right - tileLeft);
                int localBottom = Math.min(tileSize, bottom - tileTop);
      
                if (localLeft >= localRight || localTop >= localBottom) continue;
      
                int localW = localRight - localLeft;
                int localH = localBottom - localTop;
                // A fresh buffer per tile, packed with stride localW.
                int[] tilePixels = new int[localW * localH];
                tileBitmap.getPixels(tilePixels, 0, localW, localLeft, localTop, localW, localH);
      
                boolean modified = false;
                for (int y = 0; y < localH; y++) {
                    int gy = tileTop + localTop + y;
                    for (int x = 0; x < localW; x++) {
                        float gx = tileLeft + localLeft + x;
                        float pdx = gx - ex;
                        float pdy = gy - ey;
                        float dist2 = pdx * pdx + pdy * pdy;
                        // Only pixels within radius of the end point change. t is 1 at the end
                        // point and falls to 0 on the circle.
                        if (dist2 > radius2) continue;
                        float dist = (float) Math.sqrt(dist2);
                        float t = 1.0f - (dist / radius);
    
                        // Sample position moved back along the stroke
                        float gxFrac = gx - t * dx - shadowLeft;
                        float gyFrac = gy - t * dy - shadowTop;
                        // Samples outside the copied area leave the pixel as it was read.
                        if (gxFrac < 0 || gyFrac < 0 || gxFrac >= shadowW || gyFrac >= shadowH) continue;
    
                        // Bilinear sampling: x0, y0 is the top-left neighbour and fx, fy the
                        // fractions. x1 and y1 are clamped, so the last column and row pair with
                        // themselves.
                        int x0 = (int) gxFrac, y0 = (int) gyFrac;
                        float fx = gxFrac - x0, fy = gyFrac - y0;
                        int x1 = Math.min(x0 + 1, shadowW - 1);
                        int y1 = Math.min(y0 + 1, shadowH - 1);
                    
                        int c00 = shadowPixels[y0 * shadowW + x0];
                        int c10 = shadowPixels[y0 * shadowW + x1];
                        int c01 = shadowPixels[y1 * shadowW + x0];
                        int c11 = shadowPixels[y1 * shadowW + x1];
                    	
                    	int a00 = (c00 >>> 24) & 0xFF;
                        int r00 = (c00 >>> 16) & 0xFF;
                        int g00 = (c00 >>> 8) & 0xFF;
                        int b00 = (c00) & 0xFF;
                    
                        int a10 = (c10 >>> 24) & 0xFF;
                        int r10 = (c10 >>> 16) & 0xFF;
                        int g10 = (c10 >>> 8) & 0xFF;
                        int b10 = (c10) & 0xFF;
                        
                        int a01 = (c01 >>> 24) & 0xFF;
                        int r01 = (c01 >>> 16) & 0xFF;
                        int g01 = (c01 >>> 8) & 0xFF;
                        int b01 = (c01) & 0xFF;
                    
                        int a11 = (c11 >>> 24) & 0xFF;
                        int r11 = (c11 >>> 16) & 0xFF;
                        int g11 = (c11 >>> 8) & 0xFF;
                        int b11 = (c11) & 0xFF;
                        
                        // Colours are premultiplied by alpha before interpolating, so the hidden
                        // RGB of a transparent neighbour does not bleed into the result.
                        float alpha00 = a00 / 255.0f;
                        float premul_r00 = r00 * alpha00;
                        float premul_g00 = g00 * alpha00;
                        float premul_b00 = b00 * alpha00;
                    
                        float alpha10 = a10 / 255.0f;
                        float premul_r10 = r10 * alpha10;
                        float premul_g10 = g10 * alpha10;
                        float premul_b10 = b10 * alpha10;

                        float alpha01 = a01 / 255.0f;
                        float premul_r01 = r01 * alpha01;
                        float premul_g01 = g01 * alpha01;
                        float premul_b01 = b01 * alpha01;
                    
                        float alpha11 = a11 / 255.0f;
                        float premul_r11 = r11 * alpha11;
                        float premul_g11 = g11 * alpha11;
                        float premul_b11 = b11 * alpha11;
                    
                        float knx = 1.0f - fx;
                        float kny = 1.0f - fy;
                        // The four weights sum to 1. For fx = 0.25 and fy = 0.5 they are 0.375,
                        // 0.125, 0.375 and 0.125 for top-left, top-right, bottom-left and
                        // bottom-right.
                        float w00 = knx * kny;
                        float w10 = fx * kny;
                        float w01 = knx * fy;
                        float w11 = fx * fy;
                    
                        // a is the interpolated alpha in 0 to 255, while the premultiplied sums
                        // carry alpha as a 0 to 1 factor, so scaling by 255 / a undoes the
                        // premultiplication. Halfway between opaque white and transparent black, a
                        // and r are both 127.5, giving alpha 128 and red 255.
                        float a = a00 * w00 + a10 * w10 + a01 * w01 + a11 * w11;
                        int alpha = (int) (a + 0.5f);
                        float r = premul_r00 * w00 + premul_r10 * w10 + premul_r01 * w01 + premul_r11 * w11;
                        float g = premul_g00 * w00 + premul_g10 * w10 + premul_g01 * w01 + premul_g11 * w11;
                        float b = premul_b00 * w00 + premul_b10 * w10 + premul_b01 * w01 + premul_b11 * w11;
                        int red, green, blue;
                        // With zero interpolated alpha the pixel becomes fully transparent black.
                        if (a > 0) {
                            float scale = 255.0f / a;
                            red = Math.min((int) (r * scale + 0.5f), 255);
                            green = Math.min((int) (g * scale + 0.5f), 255);
                            blue = Math.min((int) (b * scale + 0.5f), 255);
                        } else {
                            red = green = blue = 0;
                        }
                        int color = alpha << 24 | red << 16 | green << 8 | blue;
                        tilePixels[y * localW + x] = color;
                        modified = true;
                    }
                }
                if (modified) {
                    tileBitmap.setPixels(tilePixels, 0, localW, localLeft, localTop, localW, localH);
                    tile.reset();
                }
            }
        }
    }
    
    /** 
     * Renders a [TiledBitmap] onto this target canvas, tile by tile.
     * @param src The source bitmap to render
     * @param offsetX X offset in this canvas coordinates
     * @param offsetY Y offset in this canvas coordinates
     * @param paint Paint used for drawing, may be null
     */
    public final void drawTiledBitmap(TiledBitmap src, int offsetX, int offsetY, Paint paint) {
        // Each source tile is placed at its own grid position plus the offset. When the offset is
        // not a multiple of TILE_SIZE, it can straddle up to four destination tiles.
        src.checkNotRecycled();
        for (Map.Entry<Long, BitmapBuffer> entry : src.tiles.entrySet()) {
            BitmapBuffer srcTile = entry.getValue();
            if (srcTile.bitmap == null) continue;

            long index = entry.getKey();
            int tileSize = TiledBitmap.TILE_SIZE;
            // With tiles 256 wide and offsetX 10, source column 1 lands at x = 266 and covers
            // destination columns 1 and 2.
            int dstX = (int) (index >> 32) * tileSize + offsetX;
            int dstY = (int) index * tileSize + offsetY;

            Bitmap srcBitmap = srcTile.bitmap;
            // Clamped to the bitmap; source tiles that fall entirely off the canvas are skipped.
            int left = Math.max(0, dstX), top = Math.max(0, dstY);
            int right = Math.min(tiledBitmap.width, dstX + tileSize);
            int bottom = Math.min(tiledBitmap.height, dstY + tileSize);
            if (left >= right || top >= bottom) continue;

            int minTileX = left / tileSize - (left % tileSize != 0 && (left ^ tileSize) < 0 ? 1 : 0);
            int maxTileX = (right - 1) / tileSize - ((right - 1) % tileSize != 0 && ((right - 1) ^ tileSize) < 0 ? 1 : 0);
            int minTileY = top / tileSize - (top % tileSize != 0 && (top ^ tileSize) < 0 ? 1 : 0);
            int maxTileY = (bottom - 1) / tileSize - ((bottom - 1) % tileSize != 0 && ((bottom - 1) ^ tileSize) < 0 ? 1 : 0);

            for (int tileY = minTileY; tileY <= maxTileY; tileY++) {
                for (int tileX = minTileX; tileX <= maxTileX; tileX++) {
                    BitmapBuffer tile = tiledBitmap.getTileIfPresent(tileX, tileY);
                    snapshotTile(tile, tileX, tileY, left, top, right, bottom);
                    if (tile == null) {
                        tile = tiledBitmap.getOrCreateTile(tileX, tileY);
                    }
                    Canvas c = tile.canvas;

                    int tileLeft = tileX * tileSize;
                    int tileTop = tileY * tileSize;

                    c.save();
                    // The clip keeps drawing to the part of the source tile that lies inside the
                    // canvas, in this tile's local coordinates. The bitmap is drawn at its
                    // position relative to the tile origin.
                    c.clipRect(left - tileLeft, top - tileTop, right - tileLeft, bottom - tileTop);
                    c.drawBitmap(srcBitmap, dstX - tileLeft, dstY - tileTop, paint);
                    c.restore();
                    tile.reset();
                }
            }
        }
    }
    
    /**
     * Renders a bitmap with its top-left corner at ({@code x}, {@code y}).
     * @param bitmap Bitmap to render
     * @param x X position
     * @param y Y position
     * @param paint Paint used for drawing, may be null
     */
    public final void drawBitmapNew(Bitmap bitmap, int x, int y, Paint paint) {
        // The rectangle is not clamped to the bitmap. The tile range follows the bitmap's full
        // extent, with floor division, so x = -1 falls in tile -1.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int right = x + width;
        int bottom = y + height;

        int tileSize = TiledBitmap.TILE_SIZE;
        int startTileX = x / tileSize - (x % tileSize != 0 && (x ^ tileSize) < 0 ? 1 : 0);
        int endTileX = (right - 1) / tileSize - ((right - 1) % tileSize != 0 && ((right - 1) ^ tileSize) < 0 ? 1 : 0);
        int startTileY = y / tileSize - (y % tileSize != 0 && (y ^ tileSize) < 0 ? 1 : 0);
        int endTileY = (bottom - 1) / tileSize - ((bottom - 1) % tileSize != 0 && ((bottom - 1) ^ tileSize) < 0 ? 1 : 0);

        for (int tileY = startTileY; tileY <= endTileY; tileY++) {
            for (int tileX = startTileX; tileX <= endTileX; tileX++) {
                BitmapBuffer tile = tiledBitmap.getTileIfPresent(tileX, tileY);
                snapshotTile(tile, tileX, tileY, x, y, right, bottom);
                if (tile == null) {
                    tile = tiledBitmap.getOrCreateTile(tileX, tileY);
                }
                Canvas c = tile.canvas;
                // The whole bitmap is drawn at its tile-local position with no clip; the tile
                // canvas's own bounds limit what is written.
                c.drawBitmap(bitmap, x - tileX * tileSize, y - tileY * tileSize, paint);
                tile.reset();
            }
        }
    }

    /** Renders a bitmap with an affine matrix transformation onto the canvas. */
	public final void drawBitmapMatrix(Bitmap source, Matrix matrix, Paint paint) {
		// A null source or matrix does nothing.
		if (source == null || matrix == null) return;

		// Map source bounds to transformed bounds on canvas
		float width = source.getWidth();
		float height = source.getHeight();
		srcBounds.set(0, 0, width, height);
		// mapRect gives the axis-aligned box around the transformed bitmap, so a rotated bitmap
		// gets a box larger than itself.
		matrix.mapRect(dstBounds, srcBounds);

		// Small padding for anti-aliased edges
		dstBounds.inset(-2.0f, -2.0f);

		// Bounds are clamped in float, then widened outward to whole pixels by floor and ceil.
		float left = Math.max(0, dstBounds.left);
		float top = Math.max(0, dstBounds.top);
		float right = Math.min(tiledBitmap.width, dstBounds.right);
		float bottom = Math.min(tiledBitmap.height, dstBounds.bottom);
		if (left >= right || top >= bottom) return;

		int startX = (int) Math.floor(left);
		int startY = (int) Math.floor(top);
		int endX = (int) Math.ceil(right);
		int endY = (int) Math.ceil(bottom);

		int tileSize = TiledBitmap.TILE_SIZE;
		int startTileX = startX / tileSize - ((startX % tileSize != 0 && (startX ^ tileSize) < 0) ? 1 : 0);
		int endTileX =((endX - 1) / tileSize) - (((endX - 1) % tileSize != 0 && ((endX - 1) ^ tileSize) < 0) ? 1 : 0);
		int startTileY = startY / tileSize - ((startY % tileSize != 0 && (startY ^ tileSize) < 0) ? 1 : 0);
		int endTileY = ((endY - 1) / tileSize) - (((endY - 1) % tileSize != 0 && ((endY - 1) ^ tileSize) < 0) ? 1 : 0);

		for (int tileY = startTileY; tileY <= endTileY; tileY++) {
			for (int tileX = startTileX; tileX <= endTileX; tileX++) {
				BitmapBuffer tile = tiledBitmap.getTileIfPresent(tileX, tileY);
				// The snapshot is given the whole rounded box; snapshotTile intersects it with
				// each tile for the dirty area.
				snapshotTile(tile, tileX, tileY, startX, startY, endX, endY);
				if (tile == null) {
					tile = tiledBitmap.getOrCreateTile(tileX, tileY);
				}
				Canvas c = tile.canvas;

				int tileLeft = tileX * tileSize;
				int tileTop = tileY * tileSize;

				// Set clip to tile boundaries
				c.save();
				c.clipRect(startX - tileLeft, startY - tileTop, endX - tileLeft, endY - tileTop);

				// Clone matrix and adjust for tile position
				tileMatrix.set(matrix);
				tileMatrix.postTranslate(-tileLeft, -tileTop);

				// Draw bitmap with adjusted matrix
				c.drawBitmap(source, tileMatrix, paint);

				c.restore();
				tile.reset();
			}
		}
    }
    
    /**
     * Renders a circle onto the canvas.
     * @param xCenter X-center
     * @param yCenter y-center
     * @param radius Radius in pixels
     * @param paint Paint
     */
	public final void drawCircle(float xCenter, float yCenter, float radius, Paint paint) {
		// half covers the radius, half the stroke width and one more pixel. Radius 10 with stroke
		// 4 gives 13, so the box spans the centre ± 13.
		float half = radius + (2.0f + paint.getStrokeWidth()) / 2f;
		float left = xCenter - half;
		float right = xCenter + half;
		float top = yCenter - half;
		float bottom = yCenter + half;

		// Clip rect to canvas bounds
		if (left < 0) left = 0;
		if (top < 0) top = 0;
		if (right > tiledBitmap.width) right = tiledBitmap.width;
		if (bottom > tiledBitmap.height) bottom = tiledBitmap.height;

		// Tile range calculation
		int startTileX = (int) left / TiledBitmap.TILE_SIZE -
			(((int) left % TiledBitmap.TILE_SIZE != 0) && (((int) left ^ TiledBitmap.TILE_SIZE) < 0) ? 1 : 0);
		int endTileX = (int) right / TiledBitmap.TILE_SIZE -
			(((int) right % TiledBitmap.TILE_SIZE != 0) && (((int) right ^ TiledBitmap.TILE_SIZE) < 0) ? 1 : 0);
		int startTileY = (int) top / TiledBitmap.TILE_SIZE -
			(((int) top % TiledBitmap.TILE_SIZE != 0) && (((int) top ^ TiledBitmap.TILE_SIZE) < 0) ? 1 : 0);
		int endTileY = (int) bottom / TiledBitmap.TILE_SIZE -
			(((int) bottom % TiledBitmap.TILE_SIZE != 0) && (((int) bottom ^ TiledBitmap.TILE_SIZE) < 0) ? 1 : 0);

		for (int tileY = startTileY; tileY <= endTileY; tileY++) {
			for (int tileX = startTileX; tileX <= endTileX; tileX++) {
				BitmapBuffer tile = tiledBitmap.getTileIfPresent(tileX, tileY);
				// The float bounds are truncated to int for the snapshot and dirty area.
				snapshotTile(tile, tileX, tileY, (int) left, (int) top, (int) right, (int) bottom);
				if (tile == null) {
					tile = tiledBitmap.getOrCreateTile(tileX, tileY);
				}
				Canvas c = tile.canvas;
				c.save();

				float offsetX = tileX * TiledBitmap.TILE_SIZE;
				float offsetY = tileY * TiledBitmap.TILE_SIZE;
				// The clip and the circle move into tile-local space by subtracting the tile
				// origin, not by translating the canvas.
				c.clipRect(left - offsetX, top - offsetY, right - offsetX, bottom - offsetY);
				c.drawCircle(xCenter - offsetX, yCenter - offsetY, radius, paint);
				c.restore();
				tile.reset();
			}
		}
    }
    
    /** 
     * Fills a rectangle with a color. With a mask, only the pixels covered by
     * the mask are changed, blended by the mask's alpha.
     */
	public final void fillRect(Rect bounds, TiledBitmap mask, int color) {
		// The rectangle is clamped; an empty or off-canvas rectangle returns before anything is
		// allocated.
		int left = Math.max(0, bounds.left), top = Math.max(0, bounds.top);
		int right = Math.min(tiledBitmap.width, bounds.right);
		int bottom = Math.min(tiledBitmap.height, bounds.bottom);
		if (left >= right || top >= bottom) return;

		// Paint setup
		Paint paint = new Paint();
		// Without a mask, the fill uses SRC mode, so the colour, alpha included, replaces the
		// pixels instead of blending over them; a translucent colour leaves the area translucent.
		if (mask != null) {
			paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		} else {
			paint.setColor(color);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			paint.setStyle(Paint.Style.FILL);
		}
		// In the mask path, colorAlpha picks between erasing (alpha 0) and blending toward the
		// colour.
		int colorAlpha = (color >>> 24) & 0xFF;

		// Tile range
		int tileSize = TiledBitmap.TILE_SIZE;
		int minTileX = left / tileSize - (left % tileSize != 0 && (left ^ tileSize) < 0 ? 1 : 0);
		int maxTileX = (right - 1) / tileSize - ((right - 1) % tileSize != 0 && ((right - 1) ^ tileSize) < 0 ? 1 : 0);
		int minTileY = top / tileSize - (top % tileSize != 0 && (top ^ tileSize) < 0 ? 1 : 0);
		int maxTileY = (bottom - 1) / tileSize - ((bottom - 1) % tileSize != 0 && ((bottom - 1) ^ tileSize) < 0 ? 1 : 0);

		int[] maskRow = null, dstRow = null;

		for (int tileY = minTileY; tileY <= maxTileY; tileY++) {
			for (int tileX = minTileX; tileX <= maxTileX; tileX++) {
				BitmapBuffer maskTile = null;
				if (mask != null) {
					// With a mask, tiles where the mask has no tile or bitmap are skipped before
					// any snapshot, so they are neither created nor recorded. Mask and canvas
					// tiles are matched by the same indices, so the mask shares this tile grid.
					maskTile = mask.getTileIfPresent(tileX, tileY);
					if (maskTile == null || maskTile.bitmap == null) continue;
				}

				// Get destination tile
				BitmapBuffer tile = tiledBitmap.getTileIfPresent(tileX, tileY);
				snapshotTile(tile, tileX, tileY, left, top, right, bottom);
				if (tile == null) {
					tile = tiledBitmap.getOrCreateTile(tileX, tileY);
				}
				Canvas c = tile.canvas;

				int tileLeft = tileX * tileSize;
				int tileTop = tileY * tileSize;
				int localLeft = Math.max(0, left - tileLeft);
				int localTop = Math.max(0, top - tileTop);
				int localRight = Math.min(tileSize, right - tileLeft);
				int localBottom = Math.min(tileSize, bottom - tileTop);
				
				if (localLeft >= localRight || localTop >= localBottom) continue;

				// The clip confines the plain drawPaint to this tile's part of the rectangle. The
				// mask path writes pixel arrays directly and does not use it.
				c.save();
				c.clipRect(localLeft, localTop, localRight, localBottom);

				if (mask != null) {
					// Apply mask logic: Update only pixels defined by the mask
					if (maskRow == null || maskRow.length < tileSize) {
						maskRow = new int[tileSize];
						dstRow = new int[tileSize];
					}
					for (int y = localTop; y < localBottom; y++) {
						maskTile.bitmap.getPixels(maskRow, 0, tileSize, 0, y, tileSize, 1);
						tile.bitmap.getPixels(dstRow, 0, tileSize, 0, y, tileSize, 1);
						boolean dirty = false;

						for (int x = localLeft; x < localRight; x++) {
							int maskA = (maskRow[x] >>> 24) & 0xFF;
							if (maskA == 0) continue; // no selection

							// A transparent colour erases in proportion to the mask. Destination
							// alpha is scaled by (255 - maskA) / 255, so alpha 200 under mask 128
							// becomes 200 * 127 / 255 = 99. RGB is kept unless the alpha reaches
							// zero.
							if (colorAlpha == 0) {
								if (maskA == 255) {
									dstRow[x] = 0;
								} else {
									int dstA = (dstRow[x] >>> 24) & 0xFF;
									int outA = (dstA * (255 - maskA)) / 255;
									if (outA == 0) {
									dstRow[x] = 0;
									} else {
									dstRow[x] = (outA << 24) | (dstRow[x] & 0x00FFFFFF);
									}
								}
							} else {
								// Full mask coverage writes the colour as is. Partial coverage
								// moves every channel, alpha included, from the destination toward
								// the colour by maskA / 255: an empty pixel under mask 128 with an
								// opaque colour gets alpha 255 * 128 / 255 = 128.
								if (maskA == 255) {
									dstRow[x] = color;
								} else {
									// Linear interpolation between destination and source colors
									int dstA = (dstRow[x] >>> 24) & 0xFF;
									int dstR = (dstRow[x] >>> 16) & 0xFF;
									int dstG = (dstRow[x] >>> 8) & 0xFF;
									int dstB = (dstRow[x]) & 0xFF;
									int outA = dstA + ((colorAlpha - dstA) * maskA) / 255;
									int outR = dstR + ((((color >>> 16) & 0xFF) - dstR) * maskA) / 255;
									int outG = dstG + ((((color >>> 8) & 0xFF) - dstG) * maskA) / 255;
									int outB = dstB + (((color & 0xFF) - dstB) * maskA) / 255;
									dstRow[x] = (outA << 24) | (outR << 16) | (outG << 8) | outB;
								}
							}
							dirty = true;
						}

						// A row is written back only if at least one of its pixels was under the
						// mask.
						if (dirty) {
							tile.bitmap.setPixels(dstRow, 0, tileSize, 0, y, tileSize, 1);
						}
					}
				} else {
					// Regular fill (no mask)
					c.drawPaint(paint);
				}

				c.restore();
				tile.reset();
			}
		}
    }
    
    /**
	 * Draws a text block rotated by {@code angle} around the given position.
	 * 
	 * @param shape The text block to draw.
	 * @param xOffset The x position on the canvas.
	 * @param yOffset The y position on the canvas.
	 * @param angle Angle in radians.
	 * @param shadowColor Shadow color; the shadow bounds count only if its alpha is at least 10.
	 * @param scale Scale factor
	 * @param paint Paint copied for drawing
	 */
	public final void drawShadowedShape(TextFitter shape, float xOffset, float yOffset, float angle, int fillColor,
					int strokeColor, int shadowColor, int strokeSize, float scale, Paint paint) {

		// The local bounds combine the layout box (half the width either side of x = 0, from the
		// first baseline to the total height), the glyph bounds and a stroke margin. The shape's
		// own bounds are added only when the shadow is visible.
		final RectF shadowedShapeBounds = new RectF();
		// Shadow bounds count only for a visible enough shadow
		final boolean shadowVisible = Color.alpha(shadowColor) >= 10;
		final RectF absTextBounds = shape.bounds;
		final RectF glyphsBounds = shape.textBounds;
		final boolean isEmptyTextBounds = absTextBounds.isEmpty();
		final boolean isEmptyGlyphsBounds = glyphsBounds.isEmpty();
		// With no lines or a non-positive text size the bounds stay empty, and the method returns
		// without touching a tile.
		if (shape.lines.length == 0 || shape.textSize <= 0) {
			shadowedShapeBounds.setEmpty();
		} else {
			// Get local bounds of shape
			float halfWidth = shape.width/2;
			shadowedShapeBounds.set(-halfWidth, shape.firstBaseline, halfWidth, shape.totalHeight);
			if (!isEmptyGlyphsBounds) {
				shadowedShapeBounds.union(glyphsBounds);
			}

			// Grow by half the stroke width plus one pixel
			float strokePadding = shape.strokeWidth(scale, strokeSize)/2+1;
			shadowedShapeBounds.inset(-strokePadding, -strokePadding);
			if (shadowVisible && !isEmptyTextBounds) {
				shadowedShapeBounds.union(absTextBounds);
			}
		}

		if (shadowedShapeBounds.isEmpty()) return;

		Matrix matrix = new Matrix();
		float degrees = (float) Math.toDegrees(angle);
		// The rotation is about the shape's local origin. The bounds are rotated the same way and
		// then moved to the offset, matching the canvas transform used when drawing.
		matrix.setRotate(degrees);

		RectF rotatedBounds = new RectF();
		matrix.mapRect(rotatedBounds, shadowedShapeBounds);
		rotatedBounds.offset(xOffset, yOffset);

		// Now convert to tile range using TILE_SIZE
		int tileSize = TiledBitmap.TILE_SIZE;
		int left = Math.max(0, (int) Math.floor(rotatedBounds.left));
        int top = Math.max(0, (int) Math.floor(rotatedBounds.top));
        int right = Math.min(tiledBitmap.width, (int) Math.ceil(rotatedBounds.right));
        int bottom = Math.min(tiledBitmap.height, (int) Math.ceil(rotatedBounds.bottom));
		if (left >= right || top >= bottom) return;

		int tileLeft = left / tileSize - ((left % tileSize != 0 && (left ^ tileSize) < 0) ? 1 : 0);
		int tileTop = top / tileSize - ((top % tileSize != 0 && (top ^ tileSize) < 0) ? 1 : 0);
		int tileRight = (right - 1) / tileSize - (((right - 1) % tileSize != 0 && ((right - 1) ^ tileSize) < 0) ? 1 : 0);
		int tileBottom = (bottom - 1) / tileSize - (((bottom - 1) % tileSize != 0 && ((bottom - 1) ^ tileSize) < 0) ? 1 : 0);

		// The paint is copied once per call, so anything shape.draw sets on it stays off the
		// caller's Paint.
		paint = new Paint(paint);

		for (int tileY = tileTop; tileY <= tileBottom; tileY++) {
			for (int tileX = tileLeft; tileX <= tileRight; tileX++) {
				BitmapBuffer tile = tiledBitmap.getTileIfPresent(tileX, tileY);
				snapshotTile(tile, tileX, tileY, left, top, right, bottom);
				if (tile == null) {
					tile = tiledBitmap.getOrCreateTile(tileX, tileY);
				}
				Canvas c = tile.canvas;

				int tileOffsetX = tileX * tileSize;
				int tileOffsetY = tileY * tileSize;

				// restoreToCount runs in finally, so the shared tile canvas returns to its prior
				// state, and reset still runs, even if drawing throws.
				int saveCount = c.save();
				try {
					// Clip to tile
					int clipLeft = Math.max(0, left - tileOffsetX);
					int clipTop = Math.max(0, top - tileOffsetY);
					int clipRight = Math.min(tileSize, right - tileOffsetX);
					int clipBottom = Math.min(tileSize, bottom - tileOffsetY);
					// The clip is set before the transforms, so it stays in tile pixels. The
					// canvas then maps shape coordinates by rotating, moving to the offset and
					// subtracting the tile origin.
					c.clipRect(clipLeft, clipTop, clipRight, clipBottom);
					c.translate(-tileOffsetX, -tileOffsetY);
					c.translate(xOffset, yOffset);
					c.rotate(degrees);

					shape.draw(c, paint, fillColor, strokeColor, shadowColor, strokeSize, scale);
				} finally {
					c.restoreToCount(saveCount);
					tile.reset();
				}
			}
		}
    }
    
    /**
     * Renders a line segment onto the canvas.
     * @param startX X-start
     * @param startY Y-start
     * @param endX X-end
     * @param endY Y-end
     * @param paint Paint
     */
    public final void drawLine(float startX, float startY, float endX, float endY, Paint paint) {
		// The margin is the full stroke width plus 2 on each side, more than the half width a
		// stroke or its caps extend past the end points.
		float width = paint.getStrokeWidth() + 2.0f;
		float left = Math.min(startX, endX) - width;
		float right = Math.max(startX, endX) + width;
		float top = Math.min(startY, endY) - width;
		float bottom = Math.max(startY, endY) + width;

		// Clip to canvas bounds
		if (left < 0) left = 0;
		if (right > tiledBitmap.width) right = tiledBitmap.width;
		if (top < 0) top = 0;
		if (bottom > tiledBitmap.height) bottom = tiledBitmap.height;

		// Tile range
		int startTileX = (int) left / TiledBitmap.TILE_SIZE -
			(((int) left % TiledBitmap.TILE_SIZE != 0) && (((int) left ^ TiledBitmap.TILE_SIZE) < 0) ? 1 : 0);
		int endTileX = ((int) right - 1) / TiledBitmap.TILE_SIZE -
			((((int) right - 1) % TiledBitmap.TILE_SIZE != 0) && ((((int) right - 1) ^ TiledBitmap.TILE_SIZE) < 0) ? 1 : 0);
		int startTileY = (int) top / TiledBitmap.TILE_SIZE -
			(((int) top % TiledBitmap.TILE_SIZE != 0) && (((int) top ^ TiledBitmap.TILE_SIZE) < 0) ? 1 : 0);
		int endTileY = ((int) bottom - 1) / TiledBitmap.TILE_SIZE -
			((((int) bottom - 1) % TiledBitmap.TILE_SIZE != 0) && ((((int) bottom - 1) ^ TiledBitmap.TILE_SIZE) < 0) ? 1 : 0);

		for (int tileY = startTileY; tileY <= endTileY; tileY++) {
			for (int tileX = startTileX; tileX <= endTileX; tileX++) {
				BitmapBuffer tile = tiledBitmap.getTileIfPresent(tileX, tileY);
				// Truncating the float bounds can lose part of a pixel, so the snapshot area adds
				// one pixel on the right and bottom.
				snapshotTile(tile, tileX, tileY, (int) left, (int) top, (int) right + 1, (int) bottom + 1);
				if (tile == null) {
					tile = tiledBitmap.getOrCreateTile(tileX, tileY);
				}
				Canvas c = tile.canvas;

				float offsetX = tileX * TiledBitmap.TILE_SIZE;
				float offsetY = tileY * TiledBitmap.TILE_SIZE;
				c.save();
				c.clipRect(left - offsetX, top - offsetY, right - offsetX, bottom - offsetY);
				c.drawLine(startX - offsetX, startY - offsetY, endX - offsetX, endY - offsetY, paint);
				c.restore();
				tile.reset();
			}
		}
    }
    
    /**
     * Renders an oval onto the canvas.
     * @param oval RectF oval
     * @param paint Paint
     */
    public final void drawOval(RectF oval, Paint paint) {
		// Calculate drawing bounds
		float width2 = paint.getStyle() != Paint.Style.FILL ? paint.getStrokeWidth()/2f : 0;
		// Any style but FILL adds half the stroke width, and 2 more pixels cover anti-aliasing. A
		// stroked oval of width 4 is grown by 4 on each side.
		float off = width2 + 2.0f;
		int left = (int) Math.floor(oval.left - off);
		int top = (int) Math.floor(oval.top - off);
		int right = (int) Math.ceil(oval.right + off);
		int bot = (int) Math.ceil(oval.bottom + off);

		// Clip to tiledBitmap bounds
		left = Math.max(0, left);
		top = Math.max(0, top);
		right = Math.min(tiledBitmap.width, right);
		bot = Math.min(tiledBitmap.height, bot);

		if (left >= right || top >= bot) return;

		// Tile range calculation
		int tileSize = TiledBitmap.TILE_SIZE;
		int startTileX = left / tileSize - (left % tileSize != 0 && (left ^ tileSize) < 0 ? 1 : 0);
		int endTileX = (right - 1) / tileSize - ((right - 1) % tileSize != 0 && ((right - 1) ^ tileSize) < 0 ? 1 : 0);
		int startTileY = top / tileSize - (top % tileSize != 0 && (top ^ tileSize) < 0 ? 1 : 0);
		int endTileY = (bot - 1) / tileSize - ((bot - 1) % tileSize != 0 && ((bot - 1) ^ tileSize) < 0 ? 1 : 0);

		for (int tileY = startTileY; tileY <= endTileY; tileY++) {
			for (int tileX = startTileX; tileX <= endTileX; tileX++) {
				BitmapBuffer tile = tiledBitmap.getTileIfPresent(tileX, tileY);
				snapshotTile(tile, tileX, tileY, left, top, right, bot);
				if (tile == null) {
					tile = tiledBitmap.getOrCreateTile(tileX, tileY);
				}
				Canvas c = tile.canvas;

				int tileLeft = tileX * tileSize;
				int tileTop = tileY * tileSize;

				// Clip to tile
				c.save();
				c.clipRect(Math.max(0, left - tileLeft), Math.max(0, top - tileTop),
					Math.min(tileSize, right - tileLeft), Math.min(tileSize, bot - tileTop));

				// Adjust coordinates to tile-local space
				c.translate(-tileLeft, -tileTop);
				// The canvas is translated by minus the tile origin, so the caller's oval is drawn
				// in canvas coordinates without being changed.
				c.drawOval(oval, paint);
				c.restore();
				tile.reset();
			}
		}
    }
    
    /**
     * Renders a path onto the canvas.
     * @param path Path to render
     * @param paint Paint
     */
    public final void drawPath(Path path, Paint paint) {
		// A null path or paint does nothing. The shared path and bounds fields are overwritten as
		// scratch.
		if (path == null || paint == null) return;

		// Calculate path bounds
		if (paint.getStyle() == Paint.Style.FILL) {
			path.computeBounds(bounds, true);
		} else {
			// Handle stroke width for outlined paths
			this.path.rewind();
			// For stroked paints, the stroke outline from getFillPath gives bounds that include
			// the stroke width. When it returns false, for a hairline, the path's own bounds are
			// used.
			if (paint.getFillPath(path, this.path)) {
				this.path.computeBounds(bounds, true);
			} else {
				path.computeBounds(bounds, true);
			}
		}

		// Expand bounds to handle anti-aliasing
		int left = (int) Math.floor(Math.max(0, bounds.left - 2));
		int top = (int) Math.floor(Math.max(0, bounds.top - 2));
		int right = (int) Math.ceil(Math.min(tiledBitmap.width, bounds.right + 2));
		int bottom = (int) Math.ceil(Math.min(tiledBitmap.height, bounds.bottom + 2));

		if (left >= right || top >= bottom) return;

		// Calculate tile range
		int tileSize = TiledBitmap.TILE_SIZE;
		int startTileX = left / tileSize - (left % tileSize != 0 && (left ^ tileSize) < 0 ? 1 : 0);
		int endTileX = (right - 1) / tileSize - ((right - 1) % tileSize != 0 && ((right - 1) ^ tileSize) < 0 ? 1 : 0);
		int startTileY = top / tileSize - (top % tileSize != 0 && (top ^ tileSize) < 0 ? 1 : 0);
		int endTileY = (bottom - 1) / tileSize - ((bottom - 1) % tileSize != 0 && ((bottom - 1) ^ tileSize) < 0 ? 1 : 0);

		for (int tileY = startTileY; tileY <= endTileY; tileY++) {
			for (int tileX = startTileX; tileX <= endTileX; tileX++) {
				// Base tile coordinates
				int tileLeft = tileX * tileSize;
				int tileTop = tileY * tileSize;

				BitmapBuffer tile = tiledBitmap.getTileIfPresent(tileX, tileY);
				snapshotTile(tile, tileX, tileY, left, top, right, bottom);
				if (tile == null) {
					tile = tiledBitmap.getOrCreateTile(tileX, tileY);
				}
				Canvas c = tile.canvas;
				c.save();

				// Clip and transform for local tile coordinates
				c.clipRect(Math.max(0, left - tileLeft), Math.max(0, top - tileTop),
					Math.min(tileSize, right - tileLeft), Math.min(tileSize, bottom - tileTop));
				c.translate(-tileLeft, -tileTop);
				c.drawPath(path, paint);
				c.restore();
				tile.reset();
			}
		}
    }
    
    /**
     * Renders a rectangle onto the canvas.
     * @param rect Rect to render
     * @param paint Paint
     */
	public final void drawRect(RectF rect, Paint paint) {
		// A null rect or paint does nothing.
		if (rect == null || paint == null) return;

		// Calculate drawing bounds
		float width2 = paint.getStyle() != Paint.Style.FILL ? paint.getStrokeWidth()/2f : 0;
		// As for ovals, non-FILL styles add half the stroke width, and 2 pixels are added for
		// anti-aliasing.
		float off = width2 + 2.0f;
		int left = (int) Math.floor(rect.left - off);
		int top = (int) Math.floor(rect.top - off);
		int right = (int) Math.ceil(rect.right + off);
		int bot = (int) Math.ceil(rect.bottom + off);

		// Clip to tiledBitmap bounds
		int canvasMaxX = tiledBitmap.width;
		int canvasMaxY = tiledBitmap.height;
		left = Math.max(0, left);
		top = Math.max(0, top);
		right = Math.min(canvasMaxX, right);
		bot = Math.min(canvasMaxY, bot);

		if (left >= right || top >= bot) return;

		// Tile range calculation
		int tileSize = TiledBitmap.TILE_SIZE;
		int startTileX = left / tileSize - ((left % tileSize != 0 && (left ^ tileSize) < 0) ? 1 : 0);
		int endTileX = (right - 1) / tileSize - (((right - 1) % tileSize != 0 && ((right - 1) ^ tileSize) < 0) ? 1 : 0);
		int startTileY = top / tileSize - ((top % tileSize != 0 && (top ^ tileSize) < 0) ? 1 : 0);
		int endTileY = (bot - 1) / tileSize - (((bot - 1) % tileSize != 0 && ((bot - 1) ^ tileSize) < 0) ? 1 : 0);

		for (int tileY = startTileY; tileY <= endTileY; tileY++) {
			for (int tileX = startTileX; tileX <= endTileX; tileX++) {
				BitmapBuffer tile = tiledBitmap.getTileIfPresent(tileX, tileY);
				snapshotTile(tile, tileX, tileY, left, top, right, bot);
				if (tile == null) {
					tile = tiledBitmap.getOrCreateTile(tileX, tileY);
				}
				Canvas c = tile.canvas;
				// Base tile coordinates
				int tileLeft = tileX * tileSize;
				int tileTop = tileY * tileSize;

				// Clip to tile
				c.save();
				c.clipRect(Math.max(0, left - tileLeft), Math.max(0, top - tileTop),
					Math.min(tileSize, right - tileLeft), Math.min(tileSize, bot - tileTop));

				// Adjust coordinates to tile-local space
				c.translate(-tileLeft, -tileTop);
				// The rect is given in canvas coordinates; the translate above maps it into this
				// tile.
				c.drawRect(rect, paint);
				c.restore();
				tile.reset();
			}
		}
    }
    
    /**
     * Recycles the cached work bitmaps and, unless recording, discards the snapshots.
     * Note: This view does not own the underlying [tiledBitmap] buffer logic, so this
     * only cleans up local caches.
     */
	public final void recycle() {
		// The cached work bitmaps are recycled and dropped, so the next drawShadow or
		// drawShadowLine allocates new ones. The pixel arrays are kept.
		if (shadowBitmap != null && !shadowBitmap.isRecycled()) shadowBitmap.recycle();
		shadowBitmap = null;
		if (blurBitmap != null && !blurBitmap.isRecycled()) blurBitmap.recycle();
		blurBitmap = null;
		blurCanvas = null;

		// While recording, snapshots are kept so that makeSnapshot and rollbackRecording can still
		// use them.
		if (!recording && !snapshots.isEmpty()) {
			clearSnapshots();
		}
    }
    
    /**
	 * Creates a bitmap of the dirty region, using the snapshotted tiles where present.
	 * @return Bitmap of the dirty rect, tiles combined, or null if nothing is dirty.
	 */
	public final Bitmap makeSnapshot() {
		Logger.log("TiledCanvas: MAKE Snapshot");
		// Returns null when nothing was recorded as changed.
		if (dirtyRect.isEmpty())  return null;

		int tiledBitmapWidth = tiledBitmap.width;
		int tiledBitmapHeight = tiledBitmap.height;

		// Clamp to bitmap bounds
		dirtyRect.left = Math.max(0, dirtyRect.left);
		dirtyRect.top = Math.max(0, dirtyRect.top);
		dirtyRect.right = Math.min(tiledBitmapWidth, dirtyRect.right);
		dirtyRect.bottom = Math.min(tiledBitmapHeight, dirtyRect.bottom);
		if (dirtyRect.isEmpty()) return null;

		// Create bitmap and canvas for the dirty rect
		Bitmap snapshot = Bitmap.createBitmap(dirtyRect.width(), dirtyRect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(snapshot);
		canvas.translate(-dirtyRect.left, -dirtyRect.top);

		// Calculate tile range for dirty rect
		int tileSize = TiledBitmap.TILE_SIZE;

		int startTileX = dirtyRect.left / tileSize - ((dirtyRect.left % tileSize != 0 && (dirtyRect.left ^ tileSize) < 0) ? 1 : 0);
		int endTileX = (dirtyRect.right - 1) / tileSize - (((dirtyRect.right-1) % tileSize != 0 && ((dirtyRect.right-1) ^ tileSize) < 0) ? 1 : 0);
		int startTileY = dirtyRect.top / tileSize - ((dirtyRect.top % tileSize != 0 && (dirtyRect.top ^ tileSize) < 0) ? 1 : 0);
		int endTileY = (dirtyRect.bottom - 1) / tileSize - (((dirtyRect.bottom-1) % tileSize != 0 && ((dirtyRect.bottom-1) ^ tileSize) < 0) ? 1 : 0);

		for (int tileY = startTileY; tileY <= endTileY; tileY++) {
			for (int tileX = startTileX; tileX <= endTileX; tileX++) {
				// Uses the same key packing as snapshotTile: the column in the high word, the row
				// masked into the low word so a negative row does not fill the high bits.
				long index = ((long) tileX << 32) | (tileY & 0xFFFFFFFFL);
				int tileLeft = tileX * tileSize;
				int tileTop = tileY * tileSize;

				Long key = index;
				// containsKey, rather than get, separates a tile recorded as absent from a tile
				// never touched while recording. An absent tile is stored as null and left
				// transparent here.
				if (snapshots.containsKey(key)) {
					// Tile as it was when first changed while recording.
					Bitmap bitmap = snapshots.get(index);
					if (bitmap == null) continue;
					canvas.drawBitmap(bitmap, tileLeft, tileTop, null);
				} else {
					// Tile not changed while recording.
					BitmapBuffer tile = tiledBitmap.getTileIfPresent(tileX, tileY);
					if (tile != null && tile.bitmap != null) {
						canvas.drawBitmap(tile.bitmap, tileLeft, tileTop, null);
					}
				}
			}
		}
		// The returned bitmap is a new allocation owned by the caller; it does not come from the
		// pool.
		return snapshot;
    }
    
    /**
	 * Blends every channel of all tiles toward its inverse.
	 * @param percent Blend amount; non-positive values do nothing, values above 1 count as 1
	 */
	public final void adjustBrightness(final float percent) {
		if (percent <= 0) return;
		final float normalizedPercent = Math.min(percent, 1.0f);

		int tileSize = TiledBitmap.TILE_SIZE;
		int bufferSize = tileSize * tileSize;
		// One buffer serves the whole call, sized for a full tile, so each tile bitmap must hold
		// no more than TILE_SIZE * TILE_SIZE pixels.
		int[] buffer = new int[bufferSize];

		tiledBitmap.checkNotRecycled();
		for (Map.Entry<Long, BitmapBuffer> entry : tiledBitmap.tiles.entrySet()) {
			long index = entry.getKey();
			BitmapBuffer tile = entry.getValue();
			Bitmap bitmap = tile.bitmap;
			if (bitmap == null) continue;

			int tileX = (int) (index >> 32);
			int tileY = (int) index;
			int tileLeft = tileX * TiledBitmap.TILE_SIZE;
			int tileTop = tileY * TiledBitmap.TILE_SIZE;
			int tileRight = tileLeft + TiledBitmap.TILE_SIZE;
			int tileBottom = tileTop + TiledBitmap.TILE_SIZE;
			// The whole tile square is passed as the affected area, even where it extends past the
			// bitmap edge.
			snapshotTile(tile, tileX, tileY, tileLeft, tileTop, tileRight, tileBottom);

			int w = bitmap.getWidth(), h = bitmap.getHeight();
			int size = w * h;
			bitmap.getPixels(buffer, 0, w, 0, 0, w, h);

			for (int i = 0; i < size; ++i) {
				int pixel = buffer[i];
				int A = (pixel >>> 24) & 0xFF;
				int R = (pixel >>> 16) & 0xFF;
				int G = (pixel >>> 8) & 0xFF;
				int B = pixel & 0xFF;

				// Interpolate between the original value and 255 - value
				int value = (int) ((255 - R * 2) * normalizedPercent + R);
				R = value < 0 ? 0 : Math.min(value, 255);
				value = (int) ((255 - G * 2) * normalizedPercent + G);
				G = value < 0 ? 0 : Math.min(value, 255);
				value = (int) ((255 - B * 2) * normalizedPercent + B);
				B = value < 0 ? 0 : Math.min(value, 255);

				buffer[i] = (A << 24) | (R << 16) | (G << 8) | B;
			}

			bitmap.setPixels(buffer, 0, w, 0, 0, w, h);
			tile.reset();
		}
    }
    
    /**
     * Indicates whether the canvas has any pending changes.
     * @return {@code true} if there are modifications since recording started
     */
    public final boolean isDirty() {
		// dirtyRect grows only while recording, through snapshotTile or flushTiles, and is emptied
		// by startRecording and clearSnapshots. This therefore reports changes made since the last
		// start.
		return !dirtyRect.isEmpty();
    }
    
    /**
	 * Creates a snapshot of a tile if recording is enabled and updates the dirty rectangle.
	 * @param tile BitmapBuffer to snapshot
	 * @param tileX Tile X index
	 * @param tileY Tile Y index
	 * @param left Left edge of affected area
	 * @param top Top edge of affected area
	 * @param right Right edge of affected area
	 * @param bottom Bottom edge of affected area
	 */
	public final void snapshotTile(BitmapBuffer tile, int tileX, int tileY, int left, int top, int right, int bottom) {
		// Outside recording nothing is copied and the dirty area does not grow.
		if (!recording) return;
		// The key packs tileX into the high 32 bits and tileY, masked against sign extension, into
		// the low 32, so tiles (-1, 2) and (2, -1) get distinct keys.
		long index = (((long) tileX) << 32) | (tileY & 0xFFFFFFFFL);

		// Snapshot tile if not already snapshotted
		Long key = index;
		// Only the first call per tile since startRecording stores an entry, so it keeps the tile
		// as it was before recording. A missing tile or bitmap is stored as null, which still
		// counts as recorded.
		if (!snapshots.containsKey(key)) {
			if (tile == null || tile.bitmap == null) {
				Logger.log("TiledCanvas: Snapshot NULL [" + tileX + "," + tileY + "]");
				snapshots.put(index, null);
			} else {
				Logger.log("TiledCanvas: Snapshot TILE [" + tileX + "," + tileY + "]");
				// A copy using pool.
				Bitmap snapshot = PoolAndProfiler.obtainBitmap();
				Canvas canvas = new Canvas(snapshot);
				canvas.drawBitmap(tile.bitmap, 0, 0, null);
				snapshots.put(index, snapshot);
			}
		}

		// Update dirty rect
		int tileLeft = tileX * TiledBitmap.TILE_SIZE;
		int tileTop = tileY * TiledBitmap.TILE_SIZE;
		int tileRight = tileLeft + TiledBitmap.TILE_SIZE;
		int tileBottom = tileTop + TiledBitmap.TILE_SIZE;
		// The dirty area grows by the affected rectangle intersected with this tile, not by the
		// whole tile, so a small stroke only dirties its own box.
		int clipLeft = Math.max(tileLeft, left);
		int clipTop = Math.max(tileTop, top);
		int clipRight = Math.min(tileRight, right);
		int clipBottom = Math.min(tileBottom, bottom);

		if (clipLeft < clipRight && clipTop < clipBottom) {
			dirtyRect.union(clipLeft, clipTop, clipRight, clipBottom);
		}
	}
    
    /**
     * Returns all bitmaps currently held in the history snapshots to the pool.
     */
    public final void recycleSnapshots() {
        // Null entries for absent tiles are skipped. The map is not cleared here; both callers in
        // this class clear it right after.
        for (Bitmap bitmap : snapshots.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
				PoolAndProfiler.returnToPool(bitmap);
            }
        }
    }
    
    /**
     * Cancels the current recording and reverts all changes to the state when recording started.
     */
    public final void rollbackRecording() {
        // Recording stops first, so nothing done during the restore is recorded. Each entry,
        // including the null entries for absent tiles, is handed to replaceTile while the
        // tiledBitmap monitor is held, and then the snapshots and dirty area are emptied.
        stopRecording();
        Logger.log("TiledCanvas: ROLLBACK Recording");
		synchronized (tiledBitmap) {
			for (Map.Entry<Long, Bitmap> entry : snapshots.entrySet()) {
				tiledBitmap.replaceTile(entry.getKey(), entry.getValue());
			}
			clearSnapshots();
		}
    }
    
    /**
	 * Adjusts the hue of all tiles.
	 * @param angle Hue rotation in degrees, wrapped into 0 to 360
	 * @param luminanceMode Mode passed on to the hue shift
     */
	public final void adjustHue(float angle, int luminanceMode) {
		// Java's % keeps the sign, so -30 stays -30 and is shifted to 330, while 720 becomes 0.
		float rotation = angle % 360f;
		if (rotation < 0) {
			rotation += 360f;
		}
		// Work is skipped only when the rotation is zero and luminanceMode is 0; a non-zero mode
		// still runs with no rotation.
		if (rotation == 0 && luminanceMode == 0) {
			return;
		}
		int tileSize = TiledBitmap.TILE_SIZE;
		int bufferSize = tileSize * tileSize;
		int[] buffer = new int[bufferSize];
		// tmp is a three-float scratch array passed to Utils.shiftHue for every tile; the pixel
		// buffer is sized for one full tile.
		float[] tmp = new float[3];

		tiledBitmap.checkNotRecycled();
		for (Map.Entry<Long, BitmapBuffer> entry : tiledBitmap.tiles.entrySet()) {
			long index = entry.getKey();
			BitmapBuffer tile = entry.getValue();
			Bitmap bitmap = tile.bitmap;
			if (bitmap == null) continue;

			int tileX = (int) (index >> 32);
			int tileY = (int) index;

			int tileLeft = tileX * TiledBitmap.TILE_SIZE;
			int tileTop = tileY * TiledBitmap.TILE_SIZE;
			int tileRight = tileLeft + TiledBitmap.TILE_SIZE;
			int tileBottom = tileTop + TiledBitmap.TILE_SIZE;
			
			// The whole tile square is recorded, since every pixel of the tile is rewritten.
			snapshotTile(tile, tileX, tileY, tileLeft, tileTop, tileRight, tileBottom);

			int w = bitmap.getWidth(), h = bitmap.getHeight();

			// Read pixels from bitmap
			bitmap.getPixels(buffer, 0, w, 0, 0, w, h);

			Utils.shiftHue(buffer, w * h, rotation, luminanceMode, tmp);

			// Write modified pixels back to the tile bitmap
			bitmap.setPixels(buffer, 0, w, 0, 0, w, h);
			tile.reset();
		}
    }
    
    /**
     * Begins recording drawing operations into snapshots.
     */
    public final void startRecording() {
        Logger.log("TiledCanvas: START Recording");
        // Starting drops the snapshots and dirty area of any earlier recording and returns their
        // bitmaps to the pool, so calling start again without a rollback discards that data.
        recording = true;
        dirtyRect.setEmpty();
        recycleSnapshots();
        snapshots.clear();
    }

    /**
     * Stops recording drawing operations; the snapshots are kept.
     */
    public final void stopRecording() {
        Logger.log("TiledCanvas: STOP Recording");
        // Snapshots and dirtyRect are kept, so makeSnapshot and rollbackRecording can still use
        // them after stopping.
        recording = false;
    }
}
