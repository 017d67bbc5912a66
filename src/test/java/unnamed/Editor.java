package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalverio.FP_sDraw.screens.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test support: starts the editor as the launcher does and drives it through CanvasView's touch events. */
final class Editor {
    final MainActivity activity;
    final DrawCore core;

    Editor() {
        AppSettings.prefs = null;
        AppSettings.cache.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        core = activity.core;
        ShadowLooper.idleMainLooper();
    }

    /** Picks a tool by the name the menus use. */
    Editor tool(String name) {
        core.setInstrumentByName(name);
        ShadowLooper.idleMainLooper();
        return this;
    }

    /** A one-finger drag through the given screen points (x0, y0, x1, y1, ...). */
    void drag(float... xy) {
        long t = SystemClock.uptimeMillis();
        core.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            float fx = xy[i - 2], fy = xy[i - 1], tx = xy[i], ty = xy[i + 1];
            for (int s = 1; s <= 10; s++) {
                t += 10;
                core.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
                        fx + (tx - fx) * s / 10, fy + (ty - fy) * s / 10, 0));
            }
        }
        core.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        ShadowLooper.idleMainLooper();
    }

    void tap(float x, float y) {
        drag(x, y, x, y);
    }

    /** The page coordinates under a screen point. */
    int[] toPage(float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = core.viewport.transformEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        return new int[] { (int) e.getX(), (int) e.getY() };
    }

    Page page() {
        return core.project.getCurrentPage();
    }

    /** The active layer's pixel under a screen point. */
    int pixelAt(float x, float y) {
        int[] p = toPage(x, y);
        return page().getActiveLayer().getTiles().getPixelAt(p[0], p[1]);
    }

    /** Opens the main menu as the menu key does and returns its item labelled with the string. */
    View menuItem(int label) {
        activity.showOverlayMenu();
        ShadowLooper.idleMainLooper();
        return clickable(activity.overlayMenu.getWindow().getDecorView(), activity.getString(label));
    }

    /** The view under root that shows the text, or its nearest ancestor that takes clicks. */
    static View clickable(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View v = root;
            while (!v.hasOnClickListeners() && !v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = clickable(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for the editor's drawing thread (a save or export) and runs what it posted back. */
    void finishJob() throws InterruptedException {
        Thread t = core.drawingThread;
        if (t != null) t.join(10000);
        ShadowLooper.idleMainLooper();
    }
}
