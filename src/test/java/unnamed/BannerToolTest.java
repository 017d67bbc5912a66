/*
 * Tests of the banner tool: drags and taps with it paint nothing, add no history step, do not pan
 * and leave the active instrument at the first in the list, and its hint bubble finishes a full
 * draw in a window only 100 px tall.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerToolTest {
    @Test
    public void bannerIgnoresDrawingTouches() {
        Editor ed = new Editor().tool("banner");
        // Saved so the check below shows the drag did not pan the view.
        float offsetX = ed.core.viewport.offsetX;
        ed.drag(60, 200, 260, 200);
        ed.tap(160, 300);
        assertEquals(0, Color.alpha(ed.pixelAt(160, 200)));
        assertEquals(0, Color.alpha(ed.pixelAt(160, 300)));
        assertEquals(0, ed.page().actions.size());
        assertEquals(offsetX, ed.core.viewport.offsetX, 0f);
        assertSame(ed.core.instruments.get(0), ed.core.activeInstrument);
    }

    @Test
    public void bannerIsDrawnInAShortWindow() throws Exception {
        Editor ed = new Editor().tool("banner");
        // A 320x100 layout is the short window.
        ed.core.view.layout(0, 0, 320, 100);
        ed.frame();
        HintBubble hint = ((BannerTool) ed.core.activeInstrument).bannerView;
        // Jumping the animation to its target makes the draw paint the bubble fully shown.
        hint.animProgress = hint.animTarget;
        // The draw runs on a daemon thread joined for at most 10 s, so a draw that never returns
        // fails the test instead of hanging it.
        Thread draw = new Thread(() -> hint.draw(new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888))));
        draw.setDaemon(true);
        draw.start();
        draw.join(10000);
        assertFalse(draw.isAlive());
    }
}
