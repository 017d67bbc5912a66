package unnamed;

/**
 * Integer bounds of the pixels a drawing step touched, and the tile cursor that
 * TiledBitmap.getTileCoordinates fills in. state is -9876 while the bounds are empty; callers set
 * it back to -9876 before a new step. Mode 0 is the dirty-bounds use and mode 1 the tile cursor;
 * both start empty.
 */
public final class DirtyRegion {
    public static final int EMPTY = -9876;

    public final int mode;
    public int state = EMPTY;
    public int left;
    public int top;
    public int right;
    public int bottom;

    // Tile cursor: the tile holding a pixel and the pixel's position inside that tile.
    public int tileX;
    public int tileY;
    public int pixelX;
    public int pixelY;

    public DirtyRegion(int mode) {
        this.mode = mode;
    }

    public DirtyRegion() {
        this(0);
    }

    /**
     * Grows the bounds to hold a circle of the given radius around (x, y), rounded outwards to
     * whole pixels. The first point after a reset sets the bounds.
     */
    public final void addPoint(float x, float y, float radius) {
        int l = (int) Math.floor(x - radius);
        int t = (int) Math.floor(y - radius);
        int r = (int) Math.ceil(x + radius);
        int b = (int) Math.ceil(y + radius);
        if (state == EMPTY) {
            left = l;
            top = t;
            right = r;
            bottom = b;
            state = 0;
            return;
        }
        if (l < left) left = l;
        if (t < top) top = t;
        if (r > right) right = r;
        if (b > bottom) bottom = b;
    }

    /** Clips the bounds to an image of the given size. Empty bounds stay empty. */
    public final void commit(int width, int height) {
        if (state == EMPTY) return;
        if (left < 0) left = 0;
        if (top < 0) top = 0;
        if (right > width) right = width;
        if (bottom > height) bottom = height;
    }

    /** True when the bounds hold at least one pixel of an image of the given size. */
    public final boolean intersects(int width, int height) {
        return state != EMPTY && left < right && top < bottom
                && left < width && top < height && right > 0 && bottom > 0;
    }
}
