/*
 * Wraps one value so that equality and hash code follow the wrapped value, with a null value equal
 * only to another null value and hashing to 0. The static impl field is chosen once, when the
 * class loads, by API level: 16 and up, 14 to 15, or older.
 */
package unnamed;

import android.os.Build;

public final class ValueWrapper {

    public static EdgeEffectHelper impl;
    public final Object value;
    
    static {
        if (Build.VERSION.SDK_INT >= 16) {
            ValueWrapper.impl = new ViewCompatDefaultImpl();
        }
        else if (Build.VERSION.SDK_INT >= 14) {
            ValueWrapper.impl = new NodeInfoCompatImpl();
        }
        else {
            // Devices below API 14 get EdgeEffectHelper constructed with 1.
            ValueWrapper.impl = new EdgeEffectHelper(1);
        }
    }
    
    public ValueWrapper(final Object value) {
        this.value = value;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (ValueWrapper.class != o.getClass()) { // only exact classes are allowed, subclasses are not
            return false;
        }
        final Object object = ((ValueWrapper)o).value;
        // Two wrappers of null are equal; a null value never equals a non-null one.
        if (this.value == null) {
            if (object != null) {
                return false;
            }
        }
        else if (!this.value.equals(object)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        final Object value = this.value;
        int n = 0;
        // A null value hashes to 0, which keeps it consistent with equals treating two nulls as
        // equal.
        if (value != null) {
            n = this.value.hashCode();
        }
        return n;
    }
}
