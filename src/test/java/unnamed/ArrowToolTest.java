/*
 * Draws one arrow with a horizontal drag and checks its pixels: paint along the shaft, none 30 px
 * below it, a head wider than the shaft at the start of the drag and none as wide at the end, then
 * undo clears the shaft.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrowToolTest {
    @Test
    public void arrowIsAppliedWithItsHeadWhereTheDragStarted() {
        Editor ed = new Editor().tool("arrow");
        ed.drag(60, 200, 260, 200);
        // the shaft
        assertNotEquals(0, Color.alpha(ed.pixelAt(160, 200)));
        assertEquals(0, Color.alpha(ed.pixelAt(160, 230)));
        // the head is wider than the shaft, at the start of the drag only
        assertNotEquals(0, Color.alpha(ed.pixelAt(72, 194)));
        assertNotEquals(0, Color.alpha(ed.pixelAt(72, 205)));
        assertEquals(0, Color.alpha(ed.pixelAt(248, 194)));
        assertEquals(0, Color.alpha(ed.pixelAt(248, 205)));
        ed.core.undo();
        assertEquals(0, Color.alpha(ed.pixelAt(160, 200)));
    }
}
