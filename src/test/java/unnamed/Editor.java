package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Test support: starts the editor as the launcher does and drives it through CanvasView's touch events. */
final class Editor {
    final MainActivity activity;
    final DrawCore core;
    /** The editor started last; its autosave schedule stops when the next starts, so no stale save overlaps. */
    private static Editor last;

    Editor() {
        if (last != null) last.core.viewHelper.executor.shutdownNow();
        // Drops the writes a former test left pending, so that they cannot land in this one's settings.
        AppSettings.reset();
        AppSettings.prefs = null;
        AppSettings.cache.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        core = activity.core;
        last = this;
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

    /** Opens Settings from the main menu, clicks the row labelled with the string and goes back to the editor. */
    void setting(int label) {
        click(menuItem(R.string.menuSettings));
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        click(clickable(screen.settingsContainer, screen.getString(label)));
        activity.onResume();
        ShadowLooper.idleMainLooper();
    }

    /** The row of the popup menu shown last (a long-press menu) labelled with the string. */
    View popupItem(int label) {
        return clickable(Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), activity.getString(label));
    }

    /** The first view of the type under root (depth first). */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks as a finger does: the menus' rows run their click after the ripple (100 ms). */
    static void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    }

    /** Waits (10 s at most) for a worker thread to start an activity, running what it posts to the UI thread. */
    ShadowActivity.IntentForResult awaitStartedActivity() throws InterruptedException {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        for (int i = 0; i < 500 && shadow.peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return shadow.getNextStartedActivityForResult();
    }

    /** Waits for the editor's drawing thread (a save or export) and runs what it posted back. */
    void finishJob() throws InterruptedException {
        Thread t = core.drawingThread;
        if (t != null) t.join(10000);
        ShadowLooper.idleMainLooper();
    }

    /** Draws one frame of the editor, as the screen would, so floating panels take their places. */
    void frame() {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(core.view.getWidth(), core.view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        core.view.draw(new android.graphics.Canvas(b));
        b.recycle();
    }

    /** A quick tap (no moves), shorter than the platform's tap timeout. */
    void click(float x, float y) {
        long t = SystemClock.uptimeMillis();
        core.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        core.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Taps a button of a tool's floating panel where the panel shows it. */
    void tapButton(OverlayRenderer panel, BitmapJob button) {
        frame();
        float x = panel.animX + panel.buttonWidth() / 2;
        for (BitmapJob b : panel.buttons) {
            if (b == button) break;
            if (b.keepAlive) x += panel.buttonWidth();
        }
        click(x, panel.animY + OverlayRenderer.buttonHeight() / 2);
    }

    /** Sends one event of n pointers (ids 0..n-1) of one tool type at (x0, y0, x1, y1, ...). */
    void touch(long t, int action, int toolType, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = toolType;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        core.view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** All pixels of the active layer, row by row (page width per row). */
    int[] pixels() {
        android.graphics.Bitmap b = page().getActiveLayer().getTiles().exportBitmap(null);
        int[] out = new int[b.getWidth() * b.getHeight()];
        b.getPixels(out, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        b.recycle();
        return out;
    }

    /** The view under root whose content description is the text (a toolbar's icon button), or null. */
    static View described(View root, String text) {
        if (text.equals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = described(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Waits until the settings writes scheduled so far are stored (they are written late), so none lands in the next
     * test: the writer's one thread runs them in order, so a write scheduled after them ends after them.
     */
    static void awaitSettingsWrites() throws Exception {
        Field writer = AppSettings.class.getDeclaredField("writer");
        writer.setAccessible(true);
        ((ScheduledExecutorService) writer.get(null)).schedule(() -> { }, AppSettings.WRITE_DELAY_MS, TimeUnit.MILLISECONDS)
                .get(10, TimeUnit.SECONDS);
    }
}
