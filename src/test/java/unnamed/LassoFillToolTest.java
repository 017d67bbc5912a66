/*
 * Tests the lasso-fill tool: a dragged closed outline is filled with the brush colour as a single
 * undo step, a tap adds no action, and with opacity 0 the outline cuts a hole into earlier fill.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LassoFillToolTest {
    private static final int RED = 0xffff0000;

    @Test
    public void lassoFillsItsOutlineAndUndoesInOneStep() {
        Editor e = new Editor().tool("lassofill");
        AppSettings.setBrushColor(RED);
        // A closed triangle (100,120), (220,120), (160,280). At y 250 its edges sit near x 149 and
        // 171, so 160 is inside and 110 is outside, and y 100 lies above it.
        e.drag(100, 120, 220, 120, 160, 280, 100, 120);
        assertEquals(RED, e.pixelAt(160, 150));
        assertEquals(RED, e.pixelAt(160, 250));
        assertEquals(0, e.pixelAt(110, 250));
        assertEquals(0, e.pixelAt(160, 100));

        e.core.undo();
        assertEquals(0, e.pixelAt(160, 150));
    }

    @Test
    public void tapDrawsNothingAndTransparentColourCutsTheOutlineOut() {
        Editor e = new Editor().tool("lassofill");
        AppSettings.setBrushColor(RED);
        e.drag(60, 100, 260, 100, 260, 300, 60, 300);
        int steps = e.page().actions.size();
        e.tap(160, 200);
        assertEquals(steps, e.page().actions.size());

        // With opacity 0, the inner square from 120 to 200 is cleared while the outer fill at x 80
        // stays red.
        AppSettings.setOpacity(0);
        e.drag(120, 160, 200, 160, 200, 240, 120, 240);
        assertEquals(0, e.pixelAt(160, 200));
        assertEquals(RED, e.pixelAt(80, 200));
    }
}
