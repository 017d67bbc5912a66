/*
 * Checks the mosaic tool with native graphics: a black brush stroke is drawn, then a mosaic stroke
 * along row 196 must leave each square cell of mosaicSize in that band either unchanged or filled
 * with its own pre-stroke centre pixel. Pixels outside the band must not change, more than three
 * cells must change, and one undo must restore the exact earlier pixels.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosaicToolTest {

    @Test
    public void strokeTurnsTheCellsUnderItIntoSquaresOfTheirCentreColourAndUndoesInOneStep() {
        Editor e = new Editor().tool("brush");
        AppSettings.setBrushColor(0xff000000);
        e.drag(20, 200, 300, 200);
        int w = e.page().getWidth(), h = e.page().getHeight();
        int[] before = e.pixels();

        e.tool("mosaic").drag(100, 196, 220, 196);
        int[] after = e.pixels();
        int size = (Integer) AppSettings.get(AppSettings.mosaicSize());
        int[] a = e.toPage(100, 196), b = e.toPage(220, 196);
        // Rounds the stroke's page y down to a cell boundary; with size 16 and page y 200, top is
        // 192.
        int top = a[1] / size * size, mosaicCells = 0;
        // Cells on the stroke's row are left alone or take their centre colour; the rest stays.
        for (int left = 0; left < w; left += size) {
            // Cells count as on the stroke from the one holding its start through the last whose
            // left edge is at or before its end x.
            boolean onStroke = left >= a[0] / size * size && left <= b[0];
            int centre = before[(top + size / 2) * w + left + size / 2];
            boolean untouched = true, uniform = true;
            for (int y = top; y < top + size; y++) {
                // Stopping at w clips the last cell when the page width is not a multiple of size.
                for (int x = left; x < left + size && x < w; x++) {
                    untouched &= after[y * w + x] == before[y * w + x];
                    uniform &= after[y * w + x] == centre;
                }
            }
            assertTrue(onStroke ? untouched || uniform : untouched);
            if (!untouched) mosaicCells++;
        }
        assertTrue(mosaicCells > 3);
        for (int i = 0; i < w * h; i++) {
            // Rows outside the band of the stroke's cells must be identical before and after.
            if (i / w < top || i / w >= top + size) assertEquals(before[i], after[i]);
        }

        e.core.undo();
        assertArrayEquals(before, e.pixels());
    }
}
