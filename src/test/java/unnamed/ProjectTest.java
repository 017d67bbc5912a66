/*
 * Exercises Project without the editor: it saves a two-layer project to a zip, loads it back,
 * finds it in the project list and undoes and redoes a page edit. twoLayerProject builds the
 * fixture, and fill draws solid blocks into a layer's tiles through CanvasDrawer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectTest {

    /** A 40x30 project: an opaque red bottom layer and a top layer with a blue block at 10,5-20,10. */
    private static Project twoLayerProject() {
        // A 40 by 30 page that starts with one layer, which becomes the bottom one.
        Project project = new Project(null, 40, 30);
        Page page = project.getCurrentPage();
        Layer bottom = page.layers.get(0);
        bottom.name = "Bottom";
        fill(bottom, 0, 0, 40, 30, Color.RED);
        // A new Layer only counts once it is added to page.layers; the order of the list is the
        // bottom-to-top order that the load test checks.
        Layer top = new Layer(page);
        top.name = "Top";
        page.layers.add(top);
        fill(top, 10, 5, 20, 10, Color.BLUE);
        return project;
    }

    private static void fill(Layer layer, int left, int top, int right, int bottom, int color) {
        // The block is right-left wide and bottom-top high; for the top layer, 10,5,20,10 gives a
        // 10x5 block covering x 10..19 and y 5..9, so 15,7 is blue and 0,0 stays transparent.
        Bitmap block = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
        block.eraseColor(color);
        new CanvasDrawer(layer.getTiles()).drawBitmapNew(block, left, top, null);
    }

    @Test
    public void savedProjectLoadsBackAndIsListed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Project project = twoLayerProject();
        File dir = Project.getProjectsDir(context);
        // save returns the file it wrote, which the listing below must point back to.
        File zip = project.save(dir, "two_layers.zip", context, null, true, null);

        Project loaded = new Project();
        loaded.load(zip, context, null);
        Page page = loaded.getCurrentPage();
        assertEquals(40, page.getWidth());
        assertEquals(2, page.layers.size());
        assertEquals("Bottom", page.layers.get(0).name);
        assertEquals("Top", page.layers.get(1).name);
        assertEquals(Color.RED, page.layers.get(0).getTiles().getPixelAt(0, 0));
        assertEquals(Color.BLUE, page.layers.get(1).getTiles().getPixelAt(15, 7));
        assertEquals(Color.TRANSPARENT, page.layers.get(1).getTiles().getPixelAt(0, 0));

        Project listed = null;
        // The list groups files by project; a match is made on the id of each group's newest
        // version.
        for (ProjectVersions versions : Project.loadProjectList(context, dir, null)) {
            if (project.getId().equals(versions.getNewestVersion().getId())) listed = versions.getNewestVersion();
        }
        assertNotNull(listed);
        assertEquals(zip, listed.file);
    }

    @Test
    public void editIsUndoneAndRedone() {
        Project project = twoLayerProject();
        Page page = project.getCurrentPage();
        Layer top = page.layers.get(1);
        CanvasDrawer drawer = new CanvasDrawer(top.getTiles());
        // Only drawing between startRecording and stopRecording ends up in the snapshot that
        // becomes the history step.
        drawer.startRecording();
        Bitmap green = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        // The 12x12 green block covers x,y 0..11, so it overlaps the blue block's corner at 11,6
        // but not 15,7.
        drawer.drawBitmapNew(green, 0, 0, null);
        drawer.stopRecording();
        assertTrue(page.addHistoryStep(drawer.makeSnapshot(), drawer.dirtyRect, top.getLayerId()));
        // The snapshots are released once the step owns its data.
        drawer.clearSnapshots();

        assertNotNull(page.undo());
        assertEquals(Color.TRANSPARENT, top.getTiles().getPixelAt(0, 0));
        // Undo brings back both the transparent corner and the blue pixel that green covered.
        assertEquals(Color.BLUE, top.getTiles().getPixelAt(11, 6));
        // The page had a single step, so a second undo returns null.
        assertNull(page.undo());

        assertNotNull(page.redo());
        assertEquals(Color.GREEN, top.getTiles().getPixelAt(0, 0));
        assertEquals(Color.GREEN, top.getTiles().getPixelAt(11, 6));
        // 15,7 lies outside the green block and keeps its blue.
        assertEquals(Color.BLUE, top.getTiles().getPixelAt(15, 7));
        assertNull(page.redo());
    }
}
