/*
 * Plain holder for a label plus a width and height.
 */
package unnamed;

public final class FileInfo {
   public String label;
   public int height;
   public int width;
}
