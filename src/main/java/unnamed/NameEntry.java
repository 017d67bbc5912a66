package unnamed;

/**
 * One decoded string of a font's name table, with the platform and language it was stored for.
 */
public final class NameEntry {
    public final int platformId;
    public final int languageId;
    public final String value;

    public NameEntry(int platformId, int languageId, String value) {
        this.platformId = platformId;
        this.languageId = languageId;
        this.value = value;
    }
}
