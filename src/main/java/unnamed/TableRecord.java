package unnamed;

/**
 * One entry of a font's table directory: where the table starts in the file.
 */
public final class TableRecord {
    public long offset;
}
