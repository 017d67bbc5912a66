/*
 * A value animator that redraws its preview view on every animation step. Each instance is set up
 * the same way: boost is on, the duration is 300, and an antialiased paint is created. Both modes
 * set it up identically, and every value change simply invalidates the view.
 */
package unnamed;

import android.graphics.Paint;
import android.view.View;

public final class RepaintTask extends SmoothValueAnimator {

    public final PreviewView view;
    public final Paint paint;
    /**
     * started begins as false and is not changed within this class.
     */
    public boolean started;
    public final int mode;

    public RepaintTask(PreviewView view, int id) {
        mode = id;
        switch(mode) {
            case 1:
                this.view = view;
                this.started = false;
                boost = true;
                setDuration(300);
                paint = new Paint();
                paint.setAntiAlias(true);
                break;
            default:
                this.view = view;
                this.started = false;
                boost = true;
                setDuration(300);
                paint = new Paint();
                paint.setAntiAlias(true);
        }
    }
    @Override
    public final void onValueChanged() {
        View view = this.view;
        // Every mode calls invalidate, so mode does not change the result here.
        switch(mode) {
            case 0:
                view.invalidate();
                break;
            default:
                view.invalidate();
                break;
        }
    }
}
