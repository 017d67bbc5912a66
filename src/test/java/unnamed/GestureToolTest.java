/*
 * Checks that holding volume-down swaps the active instrument to the gesture tool, where a
 * leftward swipe undoes the last stroke and a rightward one redoes it, and that releasing the key
 * brings back the pen; each step is judged by the alpha of a pixel on the first stroke.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GestureToolTest {
    @Test
    public void heldVolumeDownShowsTheCrossMenuWhoseSwipesUndoAndRedo() {
        Editor ed = new Editor();
        ed.drag(60, 100, 260, 100);
        assertNotEquals(0, Color.alpha(ed.pixelAt(160, 100)));

        ed.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertSame(ed.core.gestureTool, ed.core.activeInstrument);
        ed.drag(160, 250, 60, 250);
        assertEquals(0, Color.alpha(ed.pixelAt(160, 100)));
        ed.drag(160, 250, 260, 250);
        assertNotEquals(0, Color.alpha(ed.pixelAt(160, 100)));
        // a swipe draws nothing
        assertEquals(0, Color.alpha(ed.pixelAt(100, 250)));

        ed.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertSame(ed.core.penTool, ed.core.activeInstrument);
    }
}
