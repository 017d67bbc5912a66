/*
 * Contract for a labelled option with count, default, reset and setter.
 */
package unnamed;

public interface OptionProvider {
    public int getCount();

    public int getIndex(boolean z);

    public String getLabel();

    public int getDefaultValue();

    public void reset();

    public void setValue(int i, boolean z);
}
