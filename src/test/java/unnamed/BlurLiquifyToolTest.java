/*
 * Tests of the blur and liquify tools on a black brush line: each stroke must change pixels only
 * near its own path, undo must restore every pixel in one step, and a cancelled blur stroke must
 * change nothing. compare walks the page pixels row by row, asserts every pixel outside the
 * stroke's box grown by reach is unchanged, and counts pixels that were transparent and became
 * partly or fully opaque; blur should make only partly opaque ones, liquify fully opaque ones.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurLiquifyToolTest {

    /**
     * Counts the pixels that went from transparent to partly and to fully opaque, and checks that
     * nothing changed farther than reach from the stroke's box (page points p and q).
     */
    static int[] compare(Editor e, int[] before, int[] after, int[] p, int[] q, int reach) {
        int w = e.page().getWidth();
        int[] counts = new int[2];
        for (int i = 0; i < before.length; i++) {
            // Pixels are in row-major order, so index i sits at column i % w and row i / w.
            int x = i % w, y = i / w;
            boolean near = x >= Math.min(p[0], q[0]) - reach && x <= Math.max(p[0], q[0]) + reach
                    && y >= Math.min(p[1], q[1]) - reach && y <= Math.max(p[1], q[1]) + reach;
            if (!near) assertEquals(before[i], after[i]);
            // counts[1] holds pixels that went from transparent to fully opaque, counts[0] those
            // that became partly opaque.
            if (before[i] >>> 24 == 0 && after[i] >>> 24 == 255) counts[1]++;
            else if (before[i] >>> 24 == 0 && after[i] >>> 24 != 0) counts[0]++;
        }
        return counts;
    }

    @Test
    public void blurSoftensTheEdgesUnderTheStrokeOnlyAndUndoesInOneStep() {
        Editor e = new Editor().tool("brush");
        AppSettings.setBrushColor(0xff000000);
        e.drag(20, 200, 300, 200);
        int[] before = e.pixels();

        e.tool("blur").drag(160, 120, 160, 280);
        // Reach is half the brush plus 2 px of slack around the stroke's box.
        int[] counts = compare(e, before, e.pixels(), e.toPage(160, 120), e.toPage(160, 280), e.core.blurTool.brushSize / 2 + 2);
        assertTrue(counts[0] > 20);
        // Blur only softens edges, so no transparent pixel becomes fully opaque.
        assertEquals(0, counts[1]);

        e.core.undo();
        assertArrayEquals(before, e.pixels());
    }

    @Test
    public void liquifyPushesPixelsAlongTheStrokeOnlyAndUndoesInOneStep() {
        Editor e = new Editor().tool("brush");
        AppSettings.setBrushColor(0xff000000);
        e.drag(160, 40, 160, 360);
        int[] before = e.pixels();
        int w = e.page().getWidth();
        // A point 12 px right of the vertical line, on the stroke's row, starts transparent.
        int[] right = e.toPage(172, 194);
        assertEquals(0, before[right[1] * w + right[0]]);

        // The liquify tool is selected by the name "liqufy".
        e.tool("liqufy").drag(100, 200, 260, 200);
        int[] after = e.pixels();
        int[] counts = compare(e, before, after, e.toPage(100, 200), e.toPage(260, 200), e.core.liquifyTool.brushSize / 2 + 2);
        assertTrue(counts[1] > 20);
        // The rightward stroke pushed the black line onto that point.
        assertEquals(0xff000000, after[right[1] * w + right[0]]);

        e.core.undo();
        assertArrayEquals(before, e.pixels());
    }

    @Test
    public void aCancelledBlurStrokeLeavesThePictureAsItWas() {
        Editor e = new Editor().tool("brush");
        AppSettings.setBrushColor(0xff000000);
        e.drag(20, 200, 300, 200);
        int[] before = e.pixels();

        e.tool("blur");
        long t = SystemClock.uptimeMillis();
        // Raw events with no tool type end in ACTION_CANCEL instead of ACTION_UP.
        e.core.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 120, 0));
        for (int y = 136; y <= 280; y += 16) {
            e.core.view.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, 160, y, 0));
        }
        e.core.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 160, 280, 0));
        ShadowLooper.idleMainLooper();
        // After the cancel the page matches the pixels from before the stroke.
        assertArrayEquals(before, e.pixels());
    }
}
