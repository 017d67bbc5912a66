/*
 * Checks the figures tool: a drag places a shape in the dragged box, a second drag from inside it
 * moves it, and the action bar's third button applies it to the layer. Placement is verified by
 * sampling page pixels in screen boxes and comparing them as text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FigureToolTest {
    @After
    public void settle() throws Exception {
        Editor.awaitSettingsWrites();
    }

    @Test
    public void eachFigureIsAppliedAsAnOutlineInsideTheDraggedBox() {
        Editor ed = new Editor().tool("figures");
        FigureTool tool = ed.core.shapeTool;
        Set<String> looks = new HashSet<>();
        // Each of the four shapes goes into the box 60..160 by 150..230 and is then undone, so
        // every pass starts from an empty layer.
        for (BitmapJob shape : new BitmapJob[] { tool.rectButton, tool.ovalButton, tool.triangleButton, tool.squircleButton }) {
            ed.tapButton(tool.toolbar, shape);
            ed.drag(60, 150, 160, 230);
            apply(ed);
            String look = inked(ed, 50, 140, 170, 240);
            assertTrue(look.length() > 0);
            looks.add(look);
            // The four 8 px strips just outside the box, such as x 50..58, must stay empty; the
            // shape type is the failure message.
            assertEquals("" + tool.shapeType, "", inked(ed, 50, 140, 58, 240) + inked(ed, 162, 140, 170, 240)
                    + inked(ed, 50, 140, 170, 148) + inked(ed, 50, 232, 170, 240));
            // outline: the middle stays empty
            assertEquals(0, Color.alpha(ed.pixelAt(110, 190)));
            ed.core.undo();
            assertEquals("", inked(ed, 50, 140, 170, 240));
        }
        // Four distinct ink patterns show that each shape paints differently.
        assertEquals(4, looks.size());
    }

    @Test
    public void lineWidthSliderAtZeroFillsTheFigure() {
        Editor ed = new Editor().tool("figures");
        FigureTool tool = ed.core.shapeTool;
        ed.tapButton(tool.toolbar, tool.rectButton);
        ed.drag(60, 150, 160, 230);
        ed.frame();
        OverlayRenderer bar = tool.actionBar;
        // the line width slider is the second slider row, under the buttons
        float rowY = bar.animY + OverlayRenderer.buttonHeight() + OverlayRenderer.rowHeight() * 1.5f;
        float x = bar.animX + bar.contentWidth() * 0.6f;
        // A 300 px leftward drag from 60% of the width pushes the slider to its low end, which
        // must be 0.
        ed.drag(x, rowY, x - 300, rowY);
        assertEquals(0, AppSettings.getFigureLineWidth());
        apply(ed);
        assertNotEquals(0, Color.alpha(ed.pixelAt(110, 190)));
        // y 240 is 10 px below the box, so the fill stays inside it.
        assertEquals(0, Color.alpha(ed.pixelAt(110, 240)));
    }

    @Test
    public void draggingTheFigureMovesIt() {
        Editor ed = new Editor().tool("figures");
        FigureTool tool = ed.core.shapeTool;
        ed.tapButton(tool.toolbar, tool.rectButton);
        ed.drag(60, 150, 160, 230);
        // Starting at the figure's middle, the drag shifts it 80 px each way, to 140..240 by
        // 230..310.
        ed.drag(110, 190, 190, 270);
        apply(ed);
        assertEquals("", inked(ed, 50, 140, 138, 228));
        // x 142 lies on the moved rectangle's left edge.
        assertNotEquals(0, Color.alpha(ed.pixelAt(142, 270)));
    }

    static void apply(Editor ed) {
        OverlayRenderer bar = ed.core.shapeTool.actionBar;
        ed.tapButton(bar, bar.buttons.get(2));
    }

    /** The inked page points of a screen box, as text. */
    static String inked(Editor ed, int x0, int y0, int x1, int y1) {
        StringBuilder sb = new StringBuilder();
        for (int y = y0; y <= y1; y += 2)
            for (int x = x0; x <= x1; x += 2)
                if (Color.alpha(ed.pixelAt(x, y)) != 0) sb.append(x).append(',').append(y).append(' ');
        return sb.toString();
    }
}
