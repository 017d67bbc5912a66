/*
 * Animated press state for a ShapeIconView. Each value change invalidates the host so it redraws,
 * over a 300 ms duration, with a white antialiased paint.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public final class OverlayWidget extends SmoothValueAnimator {
    public final ShapeIconView host;
    public boolean pressed = false;
    public final Paint paint;
    public final RectF bounds;
    public Path path;
    public float radius;

    public OverlayWidget(final ShapeIconView owner) {
        this.path = null;
        this.radius = 0.0F;
        host = owner;
        this.paint = new Paint();
        this.bounds = new RectF();
        int argb = Color.argb(255, 255, 255, 255);
        paint.setColor( argb );
        paint.setAntiAlias(true);
        setDuration(300);
        boost = true;
    }

    @Override
    public final void onValueChanged() {
        host.invalidate();
    }

    @Override
    public final void animateTo(boolean target) {
        // Asking for the state already set does nothing, so super.animateTo is called only when
        // the pressed state actually changes.
        if (this.pressed == target) {
            return;
        }
        this.pressed = target;
        super.animateTo(target);
    }

}
