/*
 * Supplies the animation framework's frame delay in milliseconds.
 */
package unnamed;

import android.animation.ValueAnimator;

public class FrameDelayTimer extends ApiLevel13Handler {
    @Override
    public final long getDelay() {
        return ValueAnimator.getFrameDelay();
    }
}
