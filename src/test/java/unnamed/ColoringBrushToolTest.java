/*
 * Tests the coloring brush, which recolours pixels already painted on the active layer. The tests
 * first paint a line with the ordinary brush and then recolour it with red strokes. One test
 * checks that a stylus changes the colour but keeps the alpha of painted pixels, leaves empty
 * pixels empty, and is undone, and that finger drags pan in stylus-only mode. Another checks that
 * the preset and opacity chosen in the tool's menu and slider change the result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColoringBrushToolTest {

    /** A stylus stroke from (x0, y0) to (x1, y1). */
    private static void stylus(Editor ed, float x0, float y0, float x1, float y1) {
        // The events carry the stylus tool type, so in stylus-only mode they paint rather than
        // pan.
        int pen = MotionEvent.TOOL_TYPE_STYLUS;
        long t = SystemClock.uptimeMillis();
        ed.touch(t, MotionEvent.ACTION_DOWN, pen, x0, y0);
        // Ten moves, evenly spaced along the line and 10 ms apart, followed by the up event at
        // +110 ms.
        for (int s = 1; s <= 10; s++) {
            ed.touch(t + 10 * s, MotionEvent.ACTION_MOVE, pen, x0 + (x1 - x0) * s / 10, y0 + (y1 - y0) * s / 10);
        }
        ed.touch(t + 110, MotionEvent.ACTION_UP, pen, x1, y1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stylusColorsOnlyPaintedPixelsFingersPanAndUndoRestores() {
        Editor ed = new Editor().tool("brush");
        ed.drag(60, 200, 260, 200);
        int painted = ed.pixelAt(160, 200);
        // The point at x=80 is on the painted line but away from the vertical recolour stroke at
        // x=160.
        int aside = ed.pixelAt(80, 200);
        AppSettings.setBrushColor(Color.RED);
        // In stylus-only mode, pen events paint and finger events pan.
        AppSettings.setUseOnlySPen(true);
        ed.tool("coloringbrush");

        stylus(ed, 160, 120, 160, 280);
        int colored = ed.pixelAt(160, 200);
        // A red channel above 200 with the alpha unchanged means the colour was replaced while the
        // coverage was kept; (160, 140) was empty and stays 0 even though the stroke crossed it.
        assertTrue(Integer.toHexString(colored), Color.red(colored) > 200 && Color.alpha(colored) == Color.alpha(painted));
        assertEquals(0, ed.pixelAt(160, 140));
        assertEquals(aside, ed.pixelAt(80, 200));

        ed.core.undo();
        ShadowLooper.idleMainLooper();
        assertEquals(painted, ed.pixelAt(160, 200));

        // The finger drag leaves the pixel at that page position unchanged, the screen point now
        // maps to another page y, and the coloring brush stays active.
        int[] page = ed.toPage(160, 200);
        ed.drag(160, 120, 160, 280);
        assertEquals(painted, ed.page().getActiveLayer().getTiles().getPixelAt(page[0], page[1]));
        assertNotEquals(page[1], ed.toPage(160, 200)[1]);
        assertTrue(ed.core.activeInstrument == ed.core.coloringBrushTool);
    }

    @Test
    public void drawsWithThePresetPickedInItsMenuAndSetByItsSlider() {
        Editor ed = new Editor().tool("brush");
        ed.drag(60, 200, 260, 200);
        AppSettings.setBrushColor(Color.RED);
        ed.tool("coloringbrush");
        ColoringBrushTool coloring = ed.core.coloringBrushTool;
        // Builds the tool's preset menu directly; passing its second child to canHandle picks that
        // preset.
        ToolPresetMenu menu = new ToolPresetMenu(coloring, ed.core, ed.activity.tipsState, ed.core.view, false, true, 1);
        menu.canHandle((BrushTip) menu.getChildren().get(1));
        coloring.createView(0, ed.activity);
        // The saver stores a very low opacity of 5, so the red barely mixes in and the red channel
        // stays below 128.
        coloring.opacitySlider.saver.onEvent(5);

        ed.drag(160, 120, 160, 280);
        int colored = ed.pixelAt(160, 200);
        assertTrue(Integer.toHexString(colored), Color.red(colored) < 128);
    }
}
