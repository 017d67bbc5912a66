/*
 * Exercises the fill tool: a tap floods the enclosed area on a background thread, an outline
 * traced with the tool fills its polygon at once, and colour tolerance decides which neighbours
 * the flood takes. Shapes are first drawn with the brush or lasso fill, then single page pixels
 * and the page's action list are checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FillToolTest {
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    /** A black square outline from (80,100) to (240,300), its strokes overshooting the corners. */
    static Editor square() {
        Editor e = new Editor().tool("brush");
        AppSettings.setBrushColor(0xff000000);
        e.drag(20, 100, 300, 100);
        e.drag(240, 40, 240, 360);
        e.drag(300, 300, 20, 300);
        e.drag(80, 360, 80, 40);
        return e;
    }

    /** Taps with the fill tool and waits for the flood fill thread and its follow-up. */
    static void fillTap(Editor e, float x, float y) throws InterruptedException {
        e.tool("fill").tap(x, y);
        Thread t = e.core.fillTool.fillThread;
        // The join is capped at 10 s and skipped when no thread was started; the idle then runs
        // the posted follow-up.
        if (t != null) t.join(10000);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tapInsideClosedShapeFillsJustItsInsideAndUndoesInOneStep() throws Exception {
        Editor e = square();
        AppSettings.setBrushColor(RED);
        fillTap(e, 160, 200);
        assertEquals(RED, e.pixelAt(160, 200));
        assertEquals(RED, e.pixelAt(100, 120));
        // x 240 is on the black right side, where the flood must stop; x 40 and y 330 lie outside.
        assertEquals(0xff000000, e.pixelAt(240, 200));
        assertEquals(0, e.pixelAt(40, 200));
        assertEquals(0, e.pixelAt(160, 330));
        assertNull(e.core.fillTool.fillThread);
        assertNull(e.core.fillTool.progressDialog);

        // One undo removes the whole fill but keeps the outline.
        e.core.undo();
        assertEquals(0, e.pixelAt(160, 200));
        assertEquals(0xff000000, e.pixelAt(240, 200));
    }

    @Test
    public void stopButtonCancelsTheRunningFloodWithoutChangingThePage() throws Exception {
        Editor e = square();
        AppSettings.setBrushColor(RED);
        e.tool("fill");
        FillTool fill = e.core.fillTool;
        int steps = e.page().actions.size();
        Thread t;
        // The fill thread posts its progress to the main queue; holding the queue's lock stops it
        // there, after it has started and before it floods.
        Object queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            e.tap(160, 200);
            t = fill.fillThread;
            // Polls up to 500 times 10 ms, 5 s, until the thread blocks on the held lock.
            for (int i = 0; i < 500 && t.getState() != Thread.State.BLOCKED; i++) Thread.sleep(10);
            // Clicked while the lock is still held, so the cancel comes before any flooding.
            fill.progressDialog.actionButton.performClick();
        }
        t.join(10000);
        ShadowLooper.idleMainLooper();
        assertEquals(0, e.pixelAt(160, 200));
        // An unchanged action count shows the cancelled fill added no step.
        assertEquals(steps, e.page().actions.size());
        assertNull(fill.fillThread);
    }

    @Test
    public void outlineOfMoreThanFivePointsFillsThePolygonAndTapOnFillColourStartsNothing() throws Exception {
        Editor e = new Editor().tool("fill");
        AppSettings.setBrushColor(BLUE);
        // Traced with the fill tool, the outline fills at once, without a thread.
        e.drag(100, 120, 220, 120, 220, 280, 100, 280);
        assertNull(e.core.fillTool.fillThread);
        assertEquals(BLUE, e.pixelAt(160, 200));
        assertEquals(0, e.pixelAt(60, 200));
        int steps = e.page().actions.size();

        // A tap on a pixel already in the fill colour starts no thread and adds no step.
        e.tap(160, 200);
        assertNull(e.core.fillTool.fillThread);
        assertEquals(steps, e.page().actions.size());
        assertEquals(-1, e.page().historyIndex);
    }

    @Test
    public void floodTakesColoursWithinTheToleranceOnly() throws Exception {
        Editor e = new Editor().tool("lassofill");
        AppSettings.setBrushColor(RED);
        // Three lasso fills: red over 60..260 by 100..300, red 0xf0 on its right half, red 0x80 on
        // the strip 250..300.
        e.drag(60, 100, 260, 100, 260, 300, 60, 300);
        AppSettings.setBrushColor(0xfff00000);
        e.drag(160, 100, 260, 100, 260, 300, 160, 300);
        AppSettings.setBrushColor(0xff800000);
        e.drag(60, 250, 260, 250, 260, 300, 60, 300);

        AppSettings.setBrushColor(BLUE);
        // Red channels 255 and 240 differ by 15 and are both taken; 128 differs from 255 by 127
        // and is left.
        fillTap(e, 100, 150);
        assertEquals(BLUE, e.pixelAt(100, 150));
        assertEquals(BLUE, e.pixelAt(220, 150));
        assertEquals(0xff800000, e.pixelAt(160, 280));
        assertEquals(0, e.pixelAt(30, 150));
    }
}
