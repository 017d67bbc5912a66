/*
 * Holds a font family's name and its style variants, and toString prints both as one readable
 * string.
 */
package unnamed;

import java.util.ArrayList;

/// Семейство шрифтов
public final class FontFamily {
    // Варианты стилей шрифта
    public final ArrayList<FontVariant> variants = new ArrayList<>();
    // Имя
    public String name;

    @Override
    public final String toString() {
        return "FontFamily{name='" + this.name + "', variants=" + this.variants + "}";
    }
}
