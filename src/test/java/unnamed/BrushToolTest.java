/*
 * Drives the brush with synthetic touch events on the editor canvas. The tests cover where a
 * stroke lands and its undo, the opacity slider's effect on the next stroke, and the smoothing
 * setting's effect on a stabilised stroke. A further test checks that a second finger drops the
 * stroke and pans the view. Each test starts a fresh Editor, which resets settings, so the brush
 * preset begins at its defaults.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zalverio.FP_sDraw.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushToolTest {

    @Test
    public void strokeDrawsWhereItWentAndUndoRestoresIt() {
        Editor ed = new Editor().tool("brush");
        // A horizontal stroke at y=200 from x=60 to x=260 paints its midpoint, while a point 50
        // pixels above and one 30 pixels before its start stay empty.
        ed.drag(60, 200, 260, 200);
        assertTrue(Color.alpha(ed.pixelAt(160, 200)) > 0);
        assertEquals(0, ed.pixelAt(160, 150));
        assertEquals(0, ed.pixelAt(30, 200));

        // Undo can finish through posted work, so the looper is idled before the pixel is read.
        ed.core.undo();
        ShadowLooper.idleMainLooper();
        assertEquals(0, ed.pixelAt(160, 200));
    }

    @Test
    public void opacitySliderSetsTheNextStrokesAlpha() {
        Editor ed = new Editor().tool("brush");
        // createView builds the tool's panel so opacitySlider exists; calling its saver with 60
        // stores the value as a slider move would.
        ed.core.penTool.createView(0, ed.activity);
        ed.core.penTool.opacitySlider.saver.onEvent(60);
        ed.drag(60, 200, 260, 200);
        int alpha = Color.alpha(ed.pixelAt(160, 200));
        assertTrue("alpha " + alpha, alpha > 0 && alpha < 255);
    }

    @Test
    public void smoothingRowChangesTheStrokeOfAStabilisedTip() {
        Editor ed = new Editor().tool("brush");
        assertTrue(AppSettings.getBrushPreset().stabilization);
        ed.drag(60, 150, 200, 150, 200, 300);
        int[] smoothed = ed.pixels();
        // Undo clears the first stroke before smoothing is toggled through Settings, so the second
        // stroke over the same two-segment path is compared alone.
        ed.core.undo();
        ed.setting(R.string.settingsSmoothing);
        ed.drag(60, 150, 200, 150, 200, 300);
        assertFalse(Arrays.equals(smoothed, ed.pixels()));
    }

    @Test
    public void secondFingerDropsTheStrokeAndPans() {
        Editor ed = new Editor().tool("brush");
        int[] before = ed.toPage(160, 200);
        int finger = MotionEvent.TOOL_TYPE_FINGER;
        long t = SystemClock.uptimeMillis();
        ed.touch(t, MotionEvent.ACTION_DOWN, finger, 60, 200);
        ed.touch(t + 10, MotionEvent.ACTION_MOVE, finger, 160, 200);
        // POINTER_DOWN with index 1 shifted into the action adds pointer 1 at (160, 300) while
        // pointer 0 stays at (160, 200).
        ed.touch(t + 20, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), finger, 160, 200, 160, 300);
        // Both fingers move right 10 pixels per step for 5 steps and end at x=210; this two-finger
        // move pans the view.
        for (int s = 1; s <= 5; s++) {
            ed.touch(t + 20 + 10 * s, MotionEvent.ACTION_MOVE, finger, 160 + 10 * s, 200, 160 + 10 * s, 300);
        }
        ed.touch(t + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), finger, 210, 200, 210, 300);
        ed.touch(t + 110, MotionEvent.ACTION_UP, finger, 210, 200);
        ShadowLooper.idleMainLooper();

        // The page point that was under (160, 200) stays empty and no undo action was recorded, so
        // the partial stroke was dropped; the same screen point now maps to another page x, and
        // the brush stays active.
        assertEquals(0, ed.page().getActiveLayer().getTiles().getPixelAt(before[0], before[1]));
        assertEquals(0, ed.page().actions.size());
        assertNotEquals(before[0], ed.toPage(160, 200)[0]);
        assertTrue(ed.core.activeInstrument == ed.core.penTool);
    }
}
