/*
 * Holds an index, starting at -1, and an active flag, starting false.
 */
package unnamed;

public final class Selection {
    public int index = -1;
    public boolean active = false;
}
