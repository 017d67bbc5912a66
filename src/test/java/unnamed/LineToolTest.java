/*
 * Robolectric tests of the line tool with native graphics, so drawn pixels can be read back. One
 * drag must leave an opaque line only between its ends and undo as a single step. A second test
 * switches to dashed mode through the tool panel and checks that a later line has transparent gaps
 * while the earlier solid line has none.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineToolTest {
    @Test
    public void lineIsAppliedWhereDraggedAsOneUndoStep() {
        Editor ed = new Editor().tool("line");
        ed.drag(60, 200, 260, 200);
        assertNotEquals(0, Color.alpha(ed.pixelAt(160, 200)));
        assertNotEquals(0, Color.alpha(ed.pixelAt(70, 200)));
        // Points 30 px below the line and 20 px before its start stay transparent, so nothing is
        // drawn off the dragged segment.
        assertEquals(0, Color.alpha(ed.pixelAt(160, 230)));
        assertEquals(0, Color.alpha(ed.pixelAt(40, 200)));
        ed.core.undo();
        assertEquals(0, Color.alpha(ed.pixelAt(160, 200)));
    }

    @Test
    public void dashedButtonLeavesGapsAlongTheLine() {
        Editor ed = new Editor().tool("line");
        ed.drag(40, 150, 280, 150);
        ed.tapButton(ed.core.lineTool.toolPanel, ed.core.lineTool.dashedButton);
        assertEquals(1, ed.core.lineTool.mode);
        ed.drag(40, 250, 280, 250);
        // The line at y 150 was drawn before the mode switch, so it must stay solid; only the
        // dashed line at y 250 needs more than three gaps.
        assertEquals(0, gaps(ed, 150));
        assertTrue(gaps(ed, 250) > 3);
    }

    /** Transparent points along the row between the line's ends. */
    static int gaps(Editor ed, int y) {
        int n = 0;
        // Samples every second pixel from x 60 to 260, 101 points, all inside the 40 to 280 span
        // of the lines the test draws.
        for (int x = 60; x <= 260; x += 2) if (Color.alpha(ed.pixelAt(x, y)) == 0) n++;
        return n;
    }
}
