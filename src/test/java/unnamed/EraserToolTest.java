/*
 * Draws a brush line, erases across it with a vertical stroke at x 160, checks that the crossed
 * pixel loses alpha while the pixel at x 80 is unchanged, and that one undo restores the crossed
 * pixel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserToolTest {

    @Test
    public void erasesOnlyWhereItWentAndUndoRestores() {
        Editor ed = new Editor().tool("brush");
        ed.drag(60, 200, 260, 200);
        int painted = ed.pixelAt(160, 200);
        int aside = ed.pixelAt(80, 200);
        assertTrue(Color.alpha(painted) > 0);

        ed.tool("eraser").drag(160, 120, 160, 280);
        assertTrue(ed.core.activeInstrument instanceof EraserTool);
        assertTrue(Color.alpha(ed.pixelAt(160, 200)) < Color.alpha(painted));
        assertEquals(aside, ed.pixelAt(80, 200));

        // The idle lets work posted by undo reach the layer before the pixel is read.
        ed.core.undo();
        ShadowLooper.idleMainLooper();
        assertEquals(painted, ed.pixelAt(160, 200));
    }
}
