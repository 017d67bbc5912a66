/*
 * Subclass of EdgeEffectHelper built with the value 13 whose priority for the given layout
 * attributes comes straight from FontNameParser.getOverScroll.
 */
package unnamed;

public class ApiLevel13Handler extends EdgeEffectHelper {
    public ApiLevel13Handler() {
        super(13);
    }

    @Override
    public final int getPriority(LayoutAttrs attrs) {
        return FontNameParser.getOverScroll(attrs);
    }
}
