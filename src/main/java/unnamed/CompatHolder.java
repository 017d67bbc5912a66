/*
 * Creates one shared EdgeEffectHelper when the class loads, passing 12 on API level 11 or newer
 * and 11 otherwise.
 */
package unnamed;

import android.os.Build;

public abstract class CompatHolder {
    public static EdgeEffectHelper instance;

    static {
        if (Build.VERSION.SDK_INT >= 11) {
            instance = new EdgeEffectHelper(12);
        } else {
            instance = new EdgeEffectHelper(11);
        }
    }
}
