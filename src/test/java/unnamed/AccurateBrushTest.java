/*
 * Tests of the accurate brush, whose cursor is moved by a finger and which draws only while its
 * on-screen button is held. holdButtonAndDrag sends a two-finger gesture: the first finger stays
 * on the button, the second drags in ten even steps and lifts before the first. The tests check
 * that a plain drag moves the cursor by the drag times alpha without painting, that the held
 * gesture paints at the cursor and not under the finger, that undo removes it, and that choosing
 * the eraser on the tool's panel makes the same gesture erase.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccurateBrushTest {

    /** Holds the accurate button with one finger while a second finger drags from (x0, y) to (x1, y). */
    private static void holdButtonAndDrag(Editor ed, float x0, float x1, float y) {
        RectF button = ed.core.accurateBrush.bounds;
        float bx = button.centerX(), by = button.centerY();
        int finger = MotionEvent.TOOL_TYPE_FINGER;
        // Pointer index 1 shifted into the action bits marks the second finger's down and up
        // events.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        long t = SystemClock.uptimeMillis();
        ed.touch(t, MotionEvent.ACTION_DOWN, finger, bx, by);
        ed.touch(t + 10, MotionEvent.ACTION_POINTER_DOWN | second, finger, bx, by, x0, y);
        // Ten moves, 20 ms apart, each adding a tenth of the distance: with x0 100 and x1 200, s =
        // 5 puts the finger at 150.
        for (int s = 1; s <= 10; s++) {
            ed.touch(t + 10 + 20 * s, MotionEvent.ACTION_MOVE, finger, bx, by, x0 + (x1 - x0) * s / 10, y);
        }
        // The button is held longer than a tap (the tool times taps by the wall clock).
        try {
            Thread.sleep(ViewConfiguration.getTapTimeout() + 50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The second finger lifts before the first, so the button is still held when the stroke
        // ends.
        ed.touch(t + 220, MotionEvent.ACTION_POINTER_UP | second, finger, bx, by, x1, y);
        ed.touch(t + 230, MotionEvent.ACTION_UP, finger, bx, by);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fingerMovesTheCursorAndTheButtonDrawsThereWithTheBrush() {
        Editor ed = new Editor().tool("accurate");
        AccurateBrush accurate = ed.core.accurateBrush;
        accurate.getItems();
        float startX = accurate.offset.x, startY = accurate.offset.y;

        ed.drag(100, 300, 150, 300);
        // The cursor moves by the finger's distance times alpha: a 50 px drag moves it 50 * alpha
        // to the right and leaves y unchanged.
        assertEquals(startX + 50 * accurate.alpha, accurate.offset.x, 0.5f);
        assertEquals(startY, accurate.offset.y, 0.5f);
        // Moving the cursor alone adds no history step and paints nothing under the finger.
        assertEquals(0, ed.page().actions.size());
        assertEquals(0, ed.pixelAt(125, 300));

        float cx = accurate.offset.x, cy = accurate.offset.y;
        holdButtonAndDrag(ed, 100, 200, 300);
        // Paint appears 30 px right of the cursor on its row, not at (150, 300) under the second
        // finger, and not 40 px below the cursor.
        assertTrue(Color.alpha(ed.pixelAt(cx + 30, cy)) > 0);
        assertEquals(0, ed.pixelAt(150, 300));
        assertEquals(0, ed.pixelAt(cx + 30, cy + 40));

        ed.core.undo();
        ShadowLooper.idleMainLooper();
        assertEquals(0, ed.pixelAt(cx + 30, cy));
    }

    @Test
    public void panelButtonMakesTheAccurateButtonErase() {
        Editor ed = new Editor().tool("brush");
        // A brush line on row 216 gives the eraser something to remove under the cursor.
        ed.drag(60, 216, 260, 216);
        ed.tool("accurate");
        AccurateBrush accurate = ed.core.accurateBrush;
        accurate.getItems();
        int painted = ed.pixelAt(accurate.offset.x + 30, accurate.offset.y);
        assertTrue(Color.alpha(painted) > 0);

        // Taps the panel button whose id equals the eraser's order, which makes the eraser the
        // tool's delegate.
        for (BitmapJob b : accurate.renderer.buttons) {
            if (b.id == ed.core.eraserTool.getOrder()) ed.tapButton(accurate.renderer, b);
        }
        assertTrue(accurate.delegate == ed.core.eraserTool);
        float cx = accurate.offset.x, cy = accurate.offset.y;
        holdButtonAndDrag(ed, 100, 200, 300);
        // Lower alpha at the same point shows the gesture erased part of the line.
        assertTrue(Color.alpha(ed.pixelAt(cx + 30, cy)) < Color.alpha(painted));
    }
}
