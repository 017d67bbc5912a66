package unnamed;

/**
 * One record of a font's name table. offset is relative to the table's string storage.
 */
public final class NameRecord {
    public int platformId;
    public int languageId;
    public int nameId;
    public int length;
    public int offset;
}
