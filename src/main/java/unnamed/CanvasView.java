/*
 * A View that forwards drawing, touch, hover, generic motion and size changes to a DrawCore. Each
 * forwarding call catches exceptions, and most also catch OutOfMemoryError. Errors are logged
 * instead of crashing the UI thread. One constructor adopts an existing core and rebinds it to
 * this view and activity; the other creates a new core.
 */
package unnamed;

import android.graphics.Canvas;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.zalverio.FP_sDraw.screens.MainActivity;

/**
 * This is a View,
 * but it is actually a window for DrawCore.
 */

public final class CanvasView extends View {

    public final DrawCore core;

    public DrawCore getCore() {
        return core;
    }

    /**
     * Rebinds an existing core: its view and activity are replaced before bindView runs.
     */
    public CanvasView(MainActivity activity, DrawCore core) {
        super(activity);
        this.core = core;
        this.core.view = this;
        this.core.activity = activity;
        this.core.bindView(this);
    }

    public CanvasView(MainActivity activity) {
        super(activity);
        this.core = new DrawCore(activity, this);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        try {
            core.draw(canvas);
        } catch (Exception e){
            Logger.error(e);
        } catch (OutOfMemoryError e) {
            Project project = core.project;
            if (project != null) {
                project.refreshPages();
            } else {
                System.gc();
            }
            Logger.error(e);
        }

    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        try {
            core.dispatchTouch(event);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
            return false;
        }

        return true;
    }

    @Override
    public final boolean onHoverEvent(MotionEvent event) {
        try {
            int action = Utils.getActionMasked(event);
            // A finger hover reported at exactly (0, 0) is treated as a phantom event. It is
            // consumed without reaching the core. The SDK check keeps the tool-type query off
            // older platform versions.
            if ((action == MotionEvent.ACTION_HOVER_ENTER
                    || action == MotionEvent.ACTION_HOVER_MOVE
                    || action == MotionEvent.ACTION_HOVER_EXIT)
                    && event.getX() == 0f
                    && event.getY() == 0f
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    && event.getPointerCount() > 0
                    && MotionEventTools.getFirstToolType(event) == MotionEvent.TOOL_TYPE_FINGER) {
                Logger.log("Filtered phantom hover event.");
                return true;
            }
            core.dispatchTouch(event);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
            return false;
        }

        return true;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        try {
            core.onSizeChanged(w, h);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
        }
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent event) {
        try {
            core.dispatchTouch(event);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
            return false;
        }

        return true;
    }

}
