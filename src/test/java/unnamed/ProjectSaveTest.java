/*
 * Saves a drawn stroke as a project and checks what ends up on disk, in the editor's state and in
 * the preferences. Each test draws with Editor.drag and starts a save from the main menu item,
 * from its long-press popup or through MainMenuDialog.saveProject. It then waits for the
 * background job with finishJob and lists the zip files of the projects or rescue folder through
 * zips. A project is opened again through onActivityResult with a path extra, through a second
 * MainActivity or through Project.load, and its pixels are compared with the stroke. The failure
 * cases put a plain file where the projects folder should be, so the write fails, and then check
 * that the id, name, dateSaved and editCount stay as they were.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectSaveTest {

    /**
     * Lists the files that ExtensionFilter(0) accepts and sorts them by path, so indexes stay
     * stable between calls and two listings can be compared as lists. dir must exist as a folder:
     * listFiles returns null otherwise, and the sort then throws.
     */
    private static File[] zips(File dir) {
        File[] files = dir.listFiles(new ExtensionFilter(0));
        Arrays.sort(files);
        return files;
    }

    @Test
    public void saveFromMenuWritesProjectThatOpensBackWithSamePixels() throws Exception {
        Editor e = new Editor();
        e.drag(100, 150, 200, 250);
        Page page = e.page();
        // Snapshot of the drawn layer taken before the save; it is the reference for the reopened
        // project at the end.
        Bitmap drawn = page.getActiveLayer().getTiles().exportBitmap(null);
        assertNotEquals(0, e.pixelAt(150, 200));
        assertTrue(e.core.project.editCount > 0);
        // No dialog is showing yet, so the alert dialog checked after the save must come from the
        // save itself.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Editor.click(e.menuItem(R.string.menuSaveProject));
        // The save runs as a background job; finishJob waits for it before anything on disk is
        // checked.
        e.finishJob();

        File[] saved = zips(Project.getProjectsDir(e.activity));
        assertEquals(1, saved.length);
        // A finished save resets editCount to zero and clears drawingThread, so the editor is free
        // to draw again.
        assertEquals(0, e.core.project.editCount);
        assertNull(e.core.drawingThread);
        // The unpaid app shows the buy reminder after the save, then waits its days.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Utils.getDaysToBuyReminder() > 0);

        // Opened again as the project browser hands it back.
        String id = e.core.project.getId();
        // Blanking the canvas first proves that the pixels checked later come from the file and
        // not from memory.
        e.core.newProject(true);
        assertEquals(0, e.pixelAt(150, 200));
        // Same request code and "path" extra as the result the project browser returns.
        e.activity.onActivityResult(MainMenuDialog.openProjectRequestCode, Activity.RESULT_OK,
                new Intent().putExtra("path", saved[0].getAbsolutePath()));
        e.finishJob();
        Page back = e.page();
        // Opening the file restores the saved id, not a new one.
        assertEquals(id, e.core.project.getId());
        assertEquals(page.getWidth(), back.getWidth());
        assertEquals(page.getHeight(), back.getHeight());
        TiledBitmap b = back.getActiveLayer().getTiles();
        // Samples every second pixel on both axes, a quarter of the page; the message gives the
        // x,y of the first mismatch.
        for (int y = 0; y < page.getHeight(); y += 2)
            for (int x = 0; x < page.getWidth(); x += 2)
                assertEquals(x + "," + y, drawn.getPixel(x, y), b.getPixelAt(x, y));
    }

    @Test
    public void autoOpenRowOpensTheSavedProjectOnTheNextStart() throws Exception {
        Editor e = new Editor();
        // Switches on the auto-open row before drawing, so the save stores the project as the one
        // to open next.
        e.setting(R.string.settingsAutoOpenLastProject);
        e.drag(100, 150, 200, 250);
        Editor.click(e.menuItem(R.string.menuSaveProject));
        e.finishJob();
        String id = e.core.project.getId();
        // The preferences are written off the test thread, so this polls until both keys show the
        // save.
        LayersUi.waitFor(() -> AppSettings.prefs.getBoolean("AutoOpenLastProject", false)
                && id.equals(AppSettings.prefs.getString("LastOpenedProjectId", "")));
        assertTrue(AppSettings.prefs.getBoolean("AutoOpenLastProject", false));
        assertEquals(id, AppSettings.prefs.getString("LastOpenedProjectId", ""));

        // A second MainActivity built from scratch stands for the next start; it loads the last
        // project in the background, hence the wait below.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        LayersUi.waitFor(() -> e.core.project.getId().equals(next.core.project.getId()));
        assertEquals(e.core.project.getId(), next.core.project.getId());
        // Page coordinates of screen point 150,200, needed to read the second activity's tiles
        // directly.
        int[] p = e.toPage(150, 200);
        assertNotEquals(0, e.pixelAt(150, 200));
        assertEquals(e.pixelAt(150, 200), next.core.project.getCurrentPage().getActiveLayer().getTiles().getPixelAt(p[0], p[1]));
    }

    @Test
    public void saveAsCopyKeepsTheOriginalFileAndGivesANewId() throws Exception {
        Editor e = new Editor();
        e.drag(100, 150, 200, 250);
        // A first plain save, so the copy has an original file beside it.
        MainMenuDialog.saveProject(e.core);
        e.finishJob();
        String id = e.core.project.getId();

        // A long press on the save item opens the popup that offers save as copy.
        e.menuItem(R.string.menuSaveProject).performLongClick();
        Editor.click(e.popupItem(R.string.save_as_copy));
        e.finishJob();

        File[] saved = zips(Project.getProjectsDir(e.activity));
        // Two zips: the original stays and the copy is written next to it under a new id.
        assertEquals(2, saved.length);
        assertNotEquals(id, e.core.project.getId());
        // The copy's name is the copyya string, a space, then the old name.
        assertTrue(e.core.project.getName2().startsWith(e.activity.getString(R.string.copyya) + " "));
        Project first = new Project(), second = new Project();
        // Loading both files shows that the ids differ on disk as well as in memory.
        first.load(saved[0]);
        second.load(saved[1]);
        assertNotEquals(first.getId(), second.getId());
    }

    @Test
    public void failedSaveAsCopyKeepsTheProjectsIdAndName() throws Exception {
        Editor e = new Editor();
        e.drag(100, 150, 200, 250);
        MainMenuDialog.saveProject(e.core);
        e.finishJob();
        String id = e.core.project.getId(), name = e.core.project.getName2();
        long dateSaved = e.core.project.dateSaved;
        File projects = Project.getProjectsDir(e.activity);
        // Moves the real folder away and puts an empty file at its path, so writing the copy must
        // fail.
        assertTrue(projects.renameTo(new File(projects.getPath() + ".old")));
        assertTrue(projects.createNewFile());

        e.menuItem(R.string.menuSaveProject).performLongClick();
        Editor.click(e.popupItem(R.string.save_as_copy));
        e.finishJob();

        // A failed copy rolls back to the project's id, name and save time.
        assertEquals(id, e.core.project.getId());
        assertEquals(name, e.core.project.getName2());
        assertEquals(dateSaved, e.core.project.dateSaved);
    }

    @Test
    public void autosaveRunLeavesRescueVersionsUpToTheLimit() throws Exception {
        Editor e = new Editor();
        // viewHelper is the AutoSaveManager that the activity scheduled in onStart.
        AutoSaveManager autoSave = e.core.viewHelper;
        assertNotNull("onStart schedules the autosave", autoSave.scheduledTask);
        // Keeps at most two rescue versions, so three runs must drop the oldest one.
        AppSettings.setAutosaveCount(2);
        e.drag(100, 150, 200, 250);
        File rescue = Project.getRescueDir(e.activity);

        // Setting lastSaveTime to 0 and lastModified to now makes each run due; run() executes on
        // the test thread, so each version is written before the sleep.
        for (int i = 0; i < 3; i++) {
            autoSave.lastSaveTime = 0;
            e.core.project.lastModified = System.currentTimeMillis();
            new LoadBitmapTask(autoSave, 2).run();
            Thread.sleep(1100); // names carry the time in seconds
        }

        // The rescue folder gets a .nomedia file beside its versions.
        assertTrue(new File(rescue, ".nomedia").isFile());
        File[] versions = zips(rescue);
        assertEquals(2, versions.length);
        Project loaded = new Project();
        // Loads the second version in sorted order and checks that it holds the current id and the
        // stroke.
        loaded.load(versions[1], e.activity, null);
        assertEquals(e.core.project.getId(), loaded.getId());
        int[] p = e.toPage(150, 200);
        assertEquals(e.pixelAt(150, 200), loaded.getCurrentPage().getActiveLayer().getTiles().getPixelAt(p[0], p[1]));
        // An autosave is no save: the unsaved edits still count.
        assertTrue(e.core.project.editCount > 0);

        // Nothing changed since the last autosave, or its 10 minutes not passed (the number kept
        // sets no time): no new version.
        autoSave.lastSaveTime = System.currentTimeMillis() - 60L * 60000L;
        // lastModified earlier than the last autosave means nothing changed since then.
        e.core.project.lastModified = autoSave.lastSaveTime - 1;
        new LoadBitmapTask(autoSave, 2).run();
        e.core.project.lastModified = System.currentTimeMillis();
        // Changed, but only five minutes since the last autosave.
        autoSave.lastSaveTime = e.core.project.lastModified - 5L * 60000L;
        new LoadBitmapTask(autoSave, 2).run();
        // Neither run added or replaced a version: the sorted listing is unchanged.
        assertEquals(Arrays.asList(versions), Arrays.asList(zips(rescue)));

        // The switch off: onStart schedules nothing, and no run writes a version.
        e.activity.onStop();
        AppSettings.setAutoSave(false);
        e.activity.onStart();
        assertNull(autoSave.scheduledTask);
        autoSave.lastSaveTime = 0;
        // With lastSaveTime at 0 this run would be due if autosave were on.
        new LoadBitmapTask(autoSave, 2).run();
        e.core.newProject(true);
        // Waits for an empty task submitted to the autosave executor before the final listing.
        autoSave.getExecutor().submit(() -> { }).get();
        assertEquals(Arrays.asList(versions), Arrays.asList(zips(rescue)));
    }

    @Test
    public void failedSaveKeepsTheEditsUnsavedAndFreesTheEditor() throws Exception {
        Editor e = new Editor();
        e.drag(100, 150, 200, 250);
        File projects = Project.getProjectsDir(e.activity);
        // delete only succeeds on an empty folder; a plain file is then created at the same path.
        assertTrue(projects.delete());
        assertTrue(projects.createNewFile()); // a file where the folder should be
        int edits = e.core.project.editCount;
        long dateSaved = e.core.project.dateSaved;

        MainMenuDialog.saveProject(e.core);
        e.finishJob();

        // The failed save leaves the edit count and save time as they were, yet still frees the
        // editor.
        assertEquals(edits, e.core.project.editCount);
        assertEquals(dateSaved, e.core.project.dateSaved);
        assertNull(e.core.drawingThread);
        // The toast's text is read from the first TextView inside its view.
        String shown = Editor.find(ShadowToast.getLatestToast().getView(), TextView.class).getText().toString();
        assertTrue(shown, shown.startsWith(e.activity.getString(R.string.error_saving_saving)));
    }
}
