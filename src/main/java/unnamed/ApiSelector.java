/*
 * Picks one EdgeEffectHelper implementation once, when the class loads, by testing the device SDK
 * level against thresholds from 17 downwards; levels below 9 get a base EdgeEffectHelper built
 * with 13.
 */
package unnamed;

import android.os.Build;

public abstract class ApiSelector {
    public static EdgeEffectHelper impl;

    static {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 17) {
            impl = new CompatApi17();
        } else if (sdk >= 16) {
            impl = new ViewCompatApi16Impl();
        } else if (sdk >= 14) {
            impl = new AccessibilityViewImpl();
        } else if (sdk >= 11) {
            impl = new FrameDelayTimer(); // honeycomb
        } else if (sdk >= 9) {
            impl = new ApiLevel13Handler();
        } else {
            impl = new EdgeEffectHelper(13);
        }
    }
}
