/*
 * Mutable record of a font's family, subfamily, full name, weight and italic flag; weight defaults
 * to 400 and italic to false until set.
 */
package unnamed;

public final class ParsedFontInfo {
    public String familyName;
    public String subfamily;
    public String fullName;
    public int weight = 400;
    public boolean italic = false;

    @Override
    public final String toString() {
        return "ParsedFontInfo{" +
                "familyName='" + familyName + '\'' +
                ", subfamily='" + subfamily + '\'' +
                ", fullName='" + fullName + '\'' +
                ", weight=" + weight +
                ", italic=" + italic +
                '}';
    }
}
