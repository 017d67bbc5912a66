/*
 * Wraps a single AccessibilityHelper in a final field.
 */
package unnamed;

public final class ValueHolder {

    public final AccessibilityHelper value;

    public ValueHolder(AccessibilityHelper value) {
        this.value = value;
    }
}
