/*
 * Chooses the shared EdgeEffectHelper once, at class load, by API level: EdgeEffectHelperApi11
 * from API 11, otherwise EdgeEffectHelper(7).
 */
package unnamed;

import android.os.Build;

public abstract class ImplHolder {
    public static EdgeEffectHelper impl;
    static  {
        if (Build.VERSION.SDK_INT >= 11) {
            ImplHolder.impl = new EdgeEffectHelperApi11();
        }
        else {
            ImplHolder.impl = new EdgeEffectHelper(7);
        }
    }
}
