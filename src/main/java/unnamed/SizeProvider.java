/*
 * Supplies an int size; BrushSizeSetting returns the clamped brush size.
 */
package unnamed;

public interface SizeProvider {
    int getSize();
}
