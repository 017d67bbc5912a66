/*
 * Tests two-finger gestures on the canvas view: pan and pinch must change the viewport's scale and
 * offset without drawing on the page or adding history, and the rotation lock label decides
 * whether twisting fingers rotate the view. twoFingers builds a gesture of a down, a second
 * pointer down, ten interpolated moves and two ups, each made by send as a finger MotionEvent;
 * pixels samples the active layer on a 4 px grid for comparing before and after. After each test
 * the editor waits for pending settings writes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
public class PanScaleToolTest {
    @After
    public void settle() throws Exception {
        Editor.awaitSettingsWrites();
    }

    @Test
    public void twoFingersPanAndZoomTheViewAndLeaveThePageAlone() {
        Editor ed = new Editor();
        ed.drag(60, 200, 260, 200);
        int[] pixels = pixels(ed);
        int steps = ed.page().actions.size();
        int[] underFingers = ed.toPage(160, 200);

        // fingers 80 px apart around (160, 200) end 160 px apart around (180, 230)
        twoFingers(ed, 160, 200, 40, 0, 180, 230, 80, 0);

        PanScaleTool viewport = ed.core.viewport;
        // The fingers' spacing grows from 80 px to 160 px, so the scale doubles to 2.
        assertEquals(2f, viewport.scale, 0.01f);
        int[] nowUnderFingers = ed.toPage(180, 230);
        // The page point first under the gesture centre (160, 200) must end under the new centre
        // (180, 230), within 1 px.
        assertEquals(underFingers[0], nowUnderFingers[0], 1);
        assertEquals(underFingers[1], nowUnderFingers[1], 1);
        assertArrayEquals(pixels, pixels(ed));
        assertEquals(steps, ed.page().actions.size());
        // The gesture adds no history step and leaves the pen as the active tool.
        assertSame(ed.core.penTool, ed.core.activeInstrument);
    }

    @Test
    public void rotationLockButtonStopsTwistingFingersFromTurningTheView() {
        Editor ed = new Editor().tool("scale");
        PanScaleTool viewport = ed.core.viewport;
        ed.frame();
        // A frame is drawn before labelBounds is read, and the click on its centre toggles the
        // zoom option.
        ed.click(viewport.labelBounds.centerX(), viewport.labelBounds.centerY());
        assertFalse(AppSettings.isZoomOptionEnabled());
        // fingers turn by 30 degrees
        twoFingers(ed, 160, 200, 50, 0, 160, 200, 43.3f, 25);
        assertEquals(0f, viewport.rotationAnimator.value, 0.001f);

        ed.click(viewport.labelBounds.centerX(), viewport.labelBounds.centerY());
        assertTrue(AppSettings.isZoomOptionEnabled());
        twoFingers(ed, 160, 200, 50, 0, 160, 200, 43.3f, 25);
        // The half-spread moves from (50, 0) to (43.3, 25), about 50 px long at atan2(25, 43.3),
        // near 30 degrees, so only the angle changes.
        assertEquals(30, Math.toDegrees(viewport.rotationAnimator.value), 0.5);
    }

    /**
     * Two fingers go down at (cx0 -+ dx0, cy0 -+ dy0) and move in ten steps to (cx1 -+ dx1, cy1 -+ dy1)
     * before they lift.
     */
    static void twoFingers(Editor ed, float cx0, float cy0, float dx0, float dy0, float cx1, float cy1, float dx1, float dy1) {
        long t = SystemClock.uptimeMillis();
        send(ed, t, MotionEvent.ACTION_DOWN, 1, cx0 - dx0, cy0 - dy0, 0, 0);
        // Pointer index 1 in the action's index bits marks the second finger as the one going
        // down.
        send(ed, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx0 - dx0, cy0 - dy0, cx0 + dx0, cy0 + dy0);
        float cx = cx0, cy = cy0, dx = dx0, dy = dy0;
        for (int s = 1; s <= 10; s++) {
            cx = cx0 + (cx1 - cx0) * s / 10;
            cy = cy0 + (cy1 - cy0) * s / 10;
            dx = dx0 + (dx1 - dx0) * s / 10;
            // Each step moves centre and half-spread linearly; in the pan test step 5 gives centre
            // (170, 215) and half-spread 60.
            dy = dy0 + (dy1 - dy0) * s / 10;
            send(ed, t, MotionEvent.ACTION_MOVE, 2, cx - dx, cy - dy, cx + dx, cy + dy);
        }
        send(ed, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx - dx, cy - dy, cx + dx, cy + dy);
        // The second finger lifts first, then ACTION_UP carries only the first finger at its last
        // position.
        send(ed, t, MotionEvent.ACTION_UP, 1, cx - dx, cy - dy, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    static void send(Editor ed, long down, int action, int count, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        float[] xy = { x0, y0, x1, y1 };
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer i reads xy[2i] and xy[2i+1], so a one-pointer event uses only x0 and y0.
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Every event shares the gesture's down time and uses the current time as event time, with
        // pressure 1 and unit precision.
        ed.core.view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Every fourth pixel of the active layer. */
    static int[] pixels(Editor ed) {
        Page page = ed.page();
        // Sized for one entry per sampled point with room to spare; unused tail entries stay 0 in
        // every sample, so equal pages compare equal.
        int[] out = new int[(page.getWidth() / 4 + 1) * (page.getHeight() / 4 + 1)];
        int i = 0;
        for (int y = 0; y < page.getHeight(); y += 4)
            for (int x = 0; x < page.getWidth(); x += 4)
                out[i++] = page.getActiveLayer().getTiles().getPixelAt(x, y);
        return out;
    }
}
