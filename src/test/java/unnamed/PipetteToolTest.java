/*
 * Tests the pipette: chosen directly it takes the tapped pixel's colour as the brush colour, and
 * in other tools a long press picks colour only while the long-press setting is on. redStroke lays
 * a red line through (160, 200) and then sets blue, so a blue result means nothing was picked;
 * hold presses one finger there, waits for the tool's long-press thread, and lifts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PipetteToolTest {
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    /** A red horizontal stroke through (160, 200), then the brush colour set to blue. */
    static Editor redStroke() {
        Editor e = new Editor().tool("brush");
        AppSettings.setBrushColor(RED);
        e.drag(40, 200, 280, 200);
        AppSettings.setBrushColor(BLUE);
        return e;
    }

    /**
     * Holds one finger still at (x, y) until the active tool's long-press thread, if it started
     * one, has run out, then lifts it.
     */
    static void hold(Editor e, float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        Tool tool = e.core.activeInstrument;
        e.core.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each tool keeps its long-press work in its own thread field, chosen here by type; any
        // tool not listed is cast to BlurLiquifyTool.
        Thread pending = tool instanceof FillTool ? ((FillTool) tool).touchThread
                : tool instanceof MosaicTool ? ((MosaicTool) tool).renderThread
                : tool instanceof LineTool ? ((LineTool) tool).longPressThread
                : tool instanceof ArrowTool ? ((ArrowTool) tool).longPressThread
                : tool instanceof TextTool ? ((TextTool) tool).longPressThread
                : tool instanceof LassoFillTool ? ((LassoFillTool) tool).longPressThread
                : tool instanceof ColoringBrushTool ? ((ColoringBrushTool) tool).pipetteThread : ((BlurLiquifyTool) tool).thread;
        // A null field means no thread was started; otherwise the join waits up to the long-press
        // delay plus 5 s.
        if (pending != null) pending.join(AppSettings.getLongPressDelay() + 5000);
        ShadowLooper.idleMainLooper();
        // The lift is stamped 1000 ms after the press but sent only once the thread has finished.
        e.core.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pipetteOnRedPixelMakesRedTheCurrentColour() {
        Editor e = redStroke();
        // Selects the pipette through its click listener, as its button would.
        e.core.pipetteTool.getClickListener().onClick(e.core.view);
        assertSame(e.core.pipetteTool, e.core.activeInstrument);
        e.tap(160, 200);
        assertEquals(RED, AppSettings.getBrushColor());
    }

    @Test
    public void longPressOpensThePipetteInOtherToolsOnlyByItsSetting() throws Exception {
        Editor e = redStroke();
        // Each tool waits for the hold on its own task (PipetteOrFillTask, PipetteTask,
        // DelayedPipetteTask, EditorAction, LoadBitmapTask, DispatchTask2), then the lift returns to it.
        for (String name : new String[] { "fill", "lassofill", "line", "arrow", "text", "mosaic", "blur", "liqufy", "coloringbrush" }) {
            // Resetting to blue each round means red can come only from this tool's hold.
            AppSettings.setBrushColor(BLUE);
            Tool tool = e.tool(name).core.activeInstrument;
            hold(e, 160, 200);
            assertEquals(name, RED, AppSettings.getBrushColor());
            // After the lift the same tool must be active again, not the pipette.
            assertSame(name, tool, e.core.activeInstrument);
        }

        AppSettings.setBrushColor(BLUE);
        // With long press off, holding in blur must leave the colour blue and keep blur active.
        AppSettings.setLongPressEnabled(false);
        e.tool("blur");
        hold(e, 160, 200);
        assertEquals(BLUE, AppSettings.getBrushColor());
        assertSame(e.core.blurTool, e.core.activeInstrument);
    }
}
