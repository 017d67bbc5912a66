package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorStartTest {

    /** The labels of the bottom bar's buttons in order: pinned ones first, then the row, "+" untagged. */
    static ArrayList<Object> barLabels(Editor ed) {
        ArrayList<Object> labels = new ArrayList<>();
        for (ViewGroup g : new ViewGroup[] { ed.activity.bottomBar.header, ed.activity.bottomBar.buttons }) {
            for (int i = 0; i < g.getChildCount(); i++) labels.add(g.getChildAt(i).getTag());
        }
        return labels;
    }

    /** Turns the menu strip (bottom bar) on as its settings row does and resumes the editor. */
    static void showBottomBar(Editor ed) {
        AppSettings.save(Boolean.TRUE, AppSettings.getMenuStripKey(), false);
        ed.activity.onResume();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void strokeWithTheDefaultToolDrawsOnTheLayerOverTheWhitePage() {
        Editor ed = new Editor();
        assertEquals("brush", ed.core.activeInstrument.getName());
        assertEquals(0, ed.pixelAt(160, 200));

        ed.drag(60, 200, 260, 200);

        assertTrue(Color.alpha(ed.pixelAt(160, 200)) > 0);
        Bitmap screen = Bitmap.createBitmap(ed.core.view.getWidth(), ed.core.view.getHeight(), Bitmap.Config.ARGB_8888);
        ed.core.view.draw(new Canvas(screen));
        // The page fills the view, and its colour shows where the layer is empty.
        assertEquals(Color.WHITE, screen.getPixel(160, 100));
        assertNotEquals(Color.WHITE, screen.getPixel(160, 200));
    }

    @Test
    public void bottomBarFollowsTheMenuStripSettingAndItsMenuButtonOpensTheMainMenu() {
        Editor ed = new Editor();
        // Fresh settings: the palette strip is on, the menu strip is off.
        assertNotNull(ed.activity.bottomPalette);
        assertNull(ed.activity.bottomBar);

        showBottomBar(ed);

        ArrayList<Object> labels = barLabels(ed);
        assertEquals("menu", labels.get(0));
        assertTrue(labels.toString(), labels.contains("undo") && labels.contains("redo") && labels.contains("eraser"));
        assertTrue(labels.toString(), !labels.contains("save") && !labels.contains("clear"));
        assertNull(labels.get(labels.size() - 1));

        View menu = ed.activity.bottomBar.header.getChildAt(0);
        menu.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ed.activity.overlayMenu != null && ed.activity.overlayMenu.isShowing());
    }
}
