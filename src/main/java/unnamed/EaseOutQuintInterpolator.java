/*
 * Maps progress t to 1 + (t − 1)^5, e.g. 0→0, 0.5→0.96875, 1→1.
 */
package unnamed;

import android.view.animation.Interpolator;

public final class EaseOutQuintInterpolator implements Interpolator{

    @Override
    public final float getInterpolation(float input){
        return 1.0f + (input -= 1.0F) * (input * input * input * input);
    }
}
