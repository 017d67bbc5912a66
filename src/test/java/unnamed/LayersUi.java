package unnamed;

import static org.junit.Assert.assertNotNull;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Test support for the layers popup, its dialogs and menus. */
final class LayersUi {
    private LayersUi() {
    }

    /** Starts the editor on a device that reports plenty of free memory, as a phone does. */
    static Editor editor() {
        Editor ed = new Editor();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 4L << 30;
        info.availMem = 2L << 30;
        info.threshold = 200L << 20;
        Shadows.shadowOf((ActivityManager) ed.activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        return ed;
    }

    /** Opens the layers popup as a user does: the quick-action circle, then its layers circle. */
    static ListView openLayers(Editor ed) {
        Document2 buttons = ed.core.gridTool;
        ed.tap(buttons.first.x, buttons.first.y);
        ed.tap(buttons.menuAnchor.x, buttons.menuAnchor.y);
        ListView list = find(ed.activity.rootFrame, ListView.class);
        assertNotNull("layers popup", list);
        return list;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void all(View v, Class<? extends View> type, java.util.List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) all(g.getChildAt(i), type, out);
        }
    }

    static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = withText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The innermost view with a click listener that shows the text. */
    static View clickable(View v, String text) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = clickable(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return v.hasOnClickListeners() && withText(v, text) != null ? v : null;
    }

    /** Clicks the button showing a string; menu rows click after their 100 ms ripple. */
    static void click(View root, int stringRes) {
        String text = RuntimeEnvironment.getApplication().getString(stringRes);
        View v = clickable(root, text);
        assertNotNull(text, v);
        v.performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** The view with this tooltip (content description). */
    static View byTooltip(View root, int stringRes) {
        String text = RuntimeEnvironment.getApplication().getString(stringRes);
        java.util.ArrayList<View> views = new java.util.ArrayList<>();
        all(root, View.class, views);
        for (View v : views) if (text.equals(String.valueOf(v.getContentDescription()))) return v;
        throw new AssertionError("no view with tooltip " + text);
    }

    /** Long-presses a row of the layers list (row 0 is the top layer), then picks a menu item. */
    static void layerMenu(ListView list, int row, int itemRes) {
        ShadowLooper.idleMainLooper();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getAdapter().getItemId(row));
        ShadowLooper.idleMainLooper();
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(menu.getContentView(), itemRes);
        // A delete waits on a thread while an autosave is being written.
        final DrawCore core = ((LayerListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).popup.core;
        try {
            waitFor(new java.util.function.BooleanSupplier() {
                public boolean getAsBoolean() {
                    return core.drawingThread == null;
                }
            });
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static boolean menuHas(ListView list, int row, int itemRes) {
        ShadowLooper.idleMainLooper();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getAdapter().getItemId(row));
        ShadowLooper.idleMainLooper();
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        boolean has = withText(menu.getContentView(), RuntimeEnvironment.getApplication().getString(itemRes)) != null;
        menu.dismiss();
        return has;
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Runs the main thread until a background job has done what the condition waits for. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }
}
