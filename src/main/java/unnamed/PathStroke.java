/*
 * Animator holding a path, its anti-aliased paint and the last width for a preview view; it runs
 * for 300 ms with boost set, and every value change invalidates the view so it redraws.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Path;

/** Animator holding a path and paint; every change redraws the preview view. */
public final class PathStroke extends SmoothValueAnimator {
    public final PreviewView view;
    public boolean active = false;
    public Path path = null;
    public float lastWidth = 0;
    public final Paint paint;

    public PathStroke(final PreviewView view) {
        super();
        this.view = view;
        this.boost = true;
        setDuration(300);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    public void onValueChanged() {
        view.invalidate();
    }
}
