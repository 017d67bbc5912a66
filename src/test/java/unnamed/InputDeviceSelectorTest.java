/*
 * Tests the on-screen input-device menu. Its stylus-for-UI item turns on both stylus-only
 * settings, and then finger drags neither draw nor pan while stylus drags still draw. Its
 * stylus-only item lets a finger pan the view without drawing, and its any-device item lets the
 * finger draw again. Stylus input is built here as MotionEvents with the stylus tool type and sent
 * straight to the core view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InputDeviceSelectorTest {
    @After
    public void settle() throws Exception {
        // Waits for queued settings writes after each test, so one test's saved choices do not
        // land in the next one.
        Editor.awaitSettingsWrites();
    }

    @Test
    public void strictModeIgnoresFingerTouchesButTheStylusDraws() {
        Editor ed = new Editor();
        // The stylus setting is switched on before the tap, and tapping the stylus-for-UI item
        // must leave both flags on.
        AppSettings.setUseOnlySPen(true);
        OnScreenInputDeviceSelectorMenu selector = ed.core.inputDeviceMenu;
        ed.tapButton(selector.menu, selector.spenUiItem);
        assertTrue(AppSettings.useOnlySPen());
        assertTrue(AppSettings.useOnlySPenInUi());

        float offsetX = ed.core.viewport.offsetX;
        ed.drag(60, 200, 260, 200);
        assertEquals(0, Color.alpha(ed.pixelAt(160, 200)));
        // The offset is unchanged, so the finger drag was neither drawn nor taken as a pan.
        assertEquals(offsetX, ed.core.viewport.offsetX, 0f);

        stylusDrag(ed, 60, 300, 260, 300);
        assertNotEquals(0, Color.alpha(ed.pixelAt(160, 300)));
    }

    @Test
    public void nonStrictModeLetsTheFingerPanButNotDraw() {
        Editor ed = new Editor();
        AppSettings.setUseOnlySPen(true);
        OnScreenInputDeviceSelectorMenu selector = ed.core.inputDeviceMenu;
        ed.tapButton(selector.menu, selector.spenOnlyItem);
        assertTrue(AppSettings.useOnlySPen());
        assertFalse(AppSettings.useOnlySPenInUi());

        float offsetX = ed.core.viewport.offsetX;
        ed.drag(60, 200, 160, 200);
        // A 100 px finger drag pans the viewport by 100, within half a pixel, and adds no undo
        // action.
        assertEquals(offsetX + 100, ed.core.viewport.offsetX, 0.5f);
        assertEquals(0, ed.page().actions.size());

        ed.tapButton(selector.menu, selector.anyDeviceItem);
        assertFalse(AppSettings.useOnlySPen());
        ed.drag(60, 300, 260, 300);
        assertNotEquals(0, Color.alpha(ed.pixelAt(160, 300)));
    }

    /**
     * Sends down, ten evenly spaced moves 10 ms apart, then up at t + 110. For example, from x 60
     * to 260 the fifth move lands at 60 + 200 × 5 / 10 = 160. The main looper is then idled so any
     * work the view posted runs before the asserts.
     */
    static void stylusDrag(Editor ed, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        ed.core.view.dispatchTouchEvent(stylus(t, t, MotionEvent.ACTION_DOWN, x0, y0));
        for (int s = 1; s <= 10; s++)
            ed.core.view.dispatchTouchEvent(stylus(t, t + 10 * s, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * s / 10, y0 + (y1 - y0) * s / 10));
        ed.core.view.dispatchTouchEvent(stylus(t, t + 110, MotionEvent.ACTION_UP, x1, y1));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds a single-pointer event whose only stylus mark is the pointer tool type. Pressure is
     * 1, and the trailing obtain arguments set meta state, button state, device id, edge flags,
     * source and flags to 0, with x and y precision 1.
     */
    static MotionEvent stylus(long down, long time, int action, float x, float y) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        c.pressure = 1;
        return MotionEvent.obtain(down, time, action, 1, new MotionEvent.PointerProperties[] { p },
                new MotionEvent.PointerCoords[] { c }, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
