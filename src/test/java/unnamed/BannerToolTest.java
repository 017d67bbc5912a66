package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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
        float offsetX = ed.core.viewport.offsetX;
        ed.drag(60, 200, 260, 200);
        ed.tap(160, 300);
        assertEquals(0, Color.alpha(ed.pixelAt(160, 200)));
        assertEquals(0, Color.alpha(ed.pixelAt(160, 300)));
        assertEquals(0, ed.page().actions.size());
        assertEquals(offsetX, ed.core.viewport.offsetX, 0f);
        assertSame(ed.core.instruments.get(0), ed.core.activeInstrument);
    }
}
