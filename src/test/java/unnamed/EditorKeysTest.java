/*
 * Drives the editor through hardware keys and synthetic stylus strokes and checks the active tool,
 * the overlay menu, the page and whether the activity finishes. Each test builds a fresh Editor.
 * The helpers send input straight to the activity or the drawing view and then idle the main
 * looper, so work the handlers post has run before the assertions. Real sleeps past the platform's
 * long-press and multi-press timeouts meet the timing rules.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.zalverio.FP_sDraw.screens.MainActivity;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorKeysTest {

    /**
     * Uses the bare KeyEvent constructor, so down time, event time and repeat count are all zero;
     * the idle afterwards runs anything the activity posted for the key.
     */
    static void key(MainActivity activity, int action, int code) {
        activity.dispatchKeyEvent(new KeyEvent(action, code));
        ShadowLooper.idleMainLooper();
    }

    /**
     * A dismissed menu still held in the field reads as false.
     */
    static boolean menuShown(MainActivity activity) {
        return activity.overlayMenu != null && activity.overlayMenu.isShowing();
    }

    /** Opaque pixels of the active layer in the page rectangle 40..280 x 150..250. */
    static int painted(Editor ed) {
        int n = 0;
        // Samples every second pixel both ways, 120 columns by 50 rows, so at most 6000 samples;
        // any alpha above 0 counts.
        for (int x = 40; x < 280; x += 2) for (int y = 150; y < 250; y += 2) if (Color.alpha(ed.page().getActiveLayer().getTiles().getPixelAt(x, y)) > 0) n++;
        return n;
    }

    /** A stylus drag from (60, y) to (260, y) of the given tool type and button state. */
    static void stylusDrag(Editor ed, float y, int toolType, int buttons) {
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        props[0].toolType = toolType;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].pressure = 1;
        coords[0].y = y;
        long t = SystemClock.uptimeMillis();
        // Twenty-one events 10 ms apart step x from 60 to 260 in 10 px steps: index 0 is the down,
        // 20 the up, the rest are moves.
        for (int i = 0; i <= 20; i++) {
            coords[0].x = 60 + 10 * i;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 20 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            ed.core.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, 1, props, coords, 0, buttons, 1, 1, 0, 0, 0x4002, 0));
            // At x 160 the eraser must already be active, so the switch happens during the stroke
            // and not only at its end.
            if (i == 10) assertEquals("eraser", ed.core.activeInstrument.getName());
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuKeyOpensTheMenuAndHeldOpensSettings() throws Exception {
        Editor ed = new Editor();
        key(ed.activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        key(ed.activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        assertTrue(menuShown(ed.activity));
        ed.activity.overlayMenu.dismiss();
        // The field is cleared because the long-press check below asserts it stays null, which
        // this old menu would break.
        ed.activity.overlayMenu = null;

        key(ed.activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        Thread.sleep(ViewConfiguration.getLongPressTimeout() + 100);
        // A down event with repeat count 1 is the auto-repeat sent for a held key; coming after
        // the long-press timeout, it makes the press count as held.
        ed.activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 1));
        key(ed.activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        Intent started = Shadows.shadowOf(ed.activity).getNextStartedActivity();
        assertEquals(SettingsScreen.class.getName(), started.getComponent().getClassName());
        assertNull(ed.activity.overlayMenu);
        // The canvas is saved first, as a rescue version.
        ed.core.viewHelper.getExecutor().submit(() -> { }).get();
        assertEquals(1, Project.getRescueDir(ed.activity).listFiles(new ExtensionFilter(0)).length);
    }

    @Test
    public void oneVolumeKeySwitchesTheToolWhileHeldAndBothOpenTheMenu() {
        Editor ed = new Editor();
        key(ed.activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("eraser", ed.core.activeInstrument.getName());
        key(ed.activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("brush", ed.core.activeInstrument.getName());
        assertFalse(menuShown(ed.activity));

        key(ed.activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // A second volume key pressed while the first is held makes the pair open the menu
        // instead.
        key(ed.activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(ed.activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(menuShown(ed.activity));
        key(ed.activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("brush", ed.core.activeInstrument.getName());
    }

    @Test
    public void backUndoesOnceAndTwiceQuicklyExits() throws Exception {
        Editor ed = new Editor();
        ed.drag(60, 200, 260, 200);
        key(ed.activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(ed.activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // A single back press acts only after the multi-press window has passed, hence the sleep
        // and idle; finishJob then waits for the undo to reach the page.
        Thread.sleep(ViewConfiguration.getMultiPressTimeout() + 200);
        ShadowLooper.idleMainLooper();
        ed.finishJob();
        assertEquals(0, ed.pixelAt(160, 200));
        assertFalse(ed.activity.isFinishing());

        key(ed.activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        Thread.sleep(50);
        // A second press 50 ms later, inside the window, finishes the activity instead of undoing.
        key(ed.activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(ed.activity.isFinishing());

        // With back-key undo off, one press exits.
        Editor plain = new Editor();
        // Written after the editor is built, so the handler must read the setting when the key
        // arrives.
        AppSettings.save(Boolean.FALSE, new Object[] { 1, Boolean.TRUE, "backKeyUndo" }, false);
        key(plain.activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(plain.activity.isFinishing());
    }

    @Test
    public void stylusEraserTipOrButtonErasesWhilePressed() {
        Editor ed = new Editor();
        ed.drag(60, 200, 260, 200);
        int drawn = painted(ed);

        // Eraser tool type with no buttons erases along the line at y 200.
        stylusDrag(ed, 200, MotionEvent.TOOL_TYPE_ERASER, 0);
        assertTrue(painted(ed) < drawn);
        // The next stroke without the eraser goes back to the brush.
        ed.drag(60, 230, 260, 230);
        assertEquals("brush", ed.core.activeInstrument.getName());

        int before = painted(ed);
        // A normal stylus tip with its primary button held also erases, here over the line at y
        // 230.
        stylusDrag(ed, 230, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.BUTTON_STYLUS_PRIMARY);
        assertTrue(painted(ed) < before);
    }
}
