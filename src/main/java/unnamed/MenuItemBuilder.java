/*
 * One popup entry: a fixed title plus an icon, action and help text set after construction.
 */
package unnamed;

public final class MenuItemBuilder {
    public final CharSequence title;
    public Runnable action;
    public int iconRes;
    public String helpText;

    public MenuItemBuilder(CharSequence title) {
        this.title = title;
    }
}
