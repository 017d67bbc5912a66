/*
 * Robolectric tests that drive the project browser activity from start to finish. Each test saves
 * small projects into the real projects and rescue folders, builds the activity and waits for its
 * list loaders. It then works the tabs, long-press menus, overflow items and document pickers, and
 * checks the folders, lists and result intents. Helpers find views by class and text, click
 * through the nearest ancestor with a listener, and poll the main looper in short rounds, up to
 * 300, while background threads run. Export and import use content Uris whose streams are
 * registered on the shadow content resolver, so the browser writes to and reads from memory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.GenerateSpeedpaintActivity;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The project browser (OpenProjectActivity) driven through its tabs, menus, tiles and activity results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectBrowserTest {
    // Set before each test: the test instance is made before Robolectric sets up that test's application.
    Context context;
    /**
     * The saved-projects folder: save() writes here, the first tab lists it, and names() reads it
     * back.
     */
    File projects;
    /**
     * The folder behind the autosave tab; its file count is the number shown in that tab's label.
     */
    File rescue;

    @Before
    public void folders() {
        // Both folders are resolved from this application, so the files the tests write are the
        // ones the activity lists.
        context = RuntimeEnvironment.getApplication();
        projects = Project.getProjectsDir(context);
        rescue = Project.getRescueDir(context);
    }

    // ---------------------------------------------------------------- helpers

    static View find(View root, Class<?> type, String text) {
        // Depth-first search in which the root matches when it is an instance of type and, if text
        // is non-null, its text equals text exactly. Because a text match casts to TextView, a
        // non-null text only works with TextView types.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are searched in order, so when several views match, the first one in
                // that order is returned.
                View found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets worker threads run a little and the main looper catch up. */
    static void pump() {
        try {
            // Real sleep gives worker threads time to run, because idling the paused main looper
            // does not advance them. The 50 ms of looper time then handles whatever those workers
            // posted back.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Clicks the clickable view that shows the text, then runs its delayed (ripple) click. */
    static void click(View root, String text) {
        View view = find(root, TextView.class, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static View popup() {
        // Reads the most recently shown popup window, so it only makes sense after a long press or
        // the overflow button has opened one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The newest dialog showing the text, waiting for it while workers run. */
    static View dialogWith(String text) {
        // Up to 300 rounds, which is about 3 seconds of real sleep and 15 seconds of looper time.
        // Only the latest dialog is checked, so an older dialog that still shows the text does not
        // count.
        for (int i = 0; i < 300; i++) {
            if (ShadowDialog.getLatestDialog() != null) {
                View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
                // The decor view is returned rather than the text view, so callers can find
                // buttons and fields elsewhere in the same dialog.
                if (find(root, TextView.class, text) != null) return root;
            }
            pump();
        }
        throw new AssertionError("no dialog shows " + text);
    }

    File save(File dir, String name) throws Exception {
        // An empty 20 by 20 project. The saved file is named name.zip and is returned so tests can
        // delete or compare it.
        Project project = new Project(null, 20, 20);
        project.name = name;
        return project.save(dir, name + ".zip", context, null, true, null);
    }

    static OpenProjectActivity loaded(OpenProjectActivity activity) {
        // Each page loads its list on a worker thread. Waiting for both keeps the asserts from
        // seeing an empty or half-built adapter.
        reload(activity.projectsFragment);
        reload(activity.rescueFragment);
        return activity;
    }

    static OpenProjectActivity open() {
        // setup() takes the activity through create, start and resume, which lets the page
        // fragments begin loading.
        return loaded(Robolectric.buildActivity(OpenProjectActivity.class).setup().get());
    }

    /** Waits for the page's list loader and the list it posts. */
    static void reload(ProjectListFragment page) {
        // The first loop can end as soon as loaderThread is cleared, which may be before the
        // posted list reaches the adapter. The five extra rounds give that post time to be
        // handled.
        for (int i = 0; i < 300 && page.loaderThread != null; i++) pump();
        for (int i = 0; i < 5; i++) pump();
    }

    static ArrayList<String> names(File dir) {
        ArrayList<String> list = new ArrayList<>();
        // File.list() returns null for a missing folder, which yields an empty list here. Sorting
        // makes comparisons independent of filesystem order.
        String[] files = dir.list();
        if (files != null) list.addAll(Arrays.asList(files));
        Collections.sort(list);
        return list;
    }

    static void waitFor(File dir, int count) {
        // Stops as soon as the count matches. After 300 rounds it returns anyway and leaves the
        // failure to the caller's asserts.
        for (int i = 0; i < 300 && names(dir).size() != count; i++) pump();
    }

    /** The project names the saved page lists, in order. */
    static ArrayList<String> listed(OpenProjectActivity activity) {
        ArrayList<String> list = new ArrayList<>();
        // These are display names from each project's newest version, in the fragment's own order,
        // not file names.
        for (ProjectVersions versions : activity.projectsFragment.projects) list.add(versions.getNewestVersion().getName2());
        return list;
    }

    /** Long-presses the item at position on the saved page and picks the menu item. */
    static void projectMenu(OpenProjectActivity activity, int position, String item) {
        AbsListView list = activity.projectsFragment.listView;
        // Positions 0 and 1 on the saved page are tiles, so the first project is at 2. The row is
        // built from the adapter and passed to the listener with id 0.
        View row = list.getAdapter().getView(position, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
        click(popup(), item);
    }

    static void openOverflow(OpenProjectActivity activity) {
        // Depends on the layout: the header is the first child of the view two levels above the
        // tab pager.
        ScreenHeader header = (ScreenHeader) ((ViewGroup) activity.tabs.getParent().getParent()).getChildAt(0);
        header.moreButton.performClick();
        // Idling lets the popup open before popup() reads it.
        ShadowLooper.idleMainLooper();
    }

    static void overflow(OpenProjectActivity activity, String item) {
        openOverflow(activity);
        click(popup(), item);
    }

    static ShadowActivity.IntentForResult nextPicker(Activity activity) {
        ShadowActivity.IntentForResult picker = null;
        // getNextStartedActivityForResult removes what it returns, so each call here takes the
        // next picker and a consumed intent is not seen twice.
        for (int i = 0; i < 300 && (picker = shadowOf(activity).getNextStartedActivityForResult()) == null; i++) pump();
        assertNotNull(picker);
        return picker;
    }

    /** Answers the export picker with a content Uri and returns what the browser wrote to it. */
    byte[] exportTo(OpenProjectActivity activity, String uri) {
        ShadowActivity.IntentForResult picker = nextPicker(activity);
        // Checks that the picker was started with the export request code.
        assertEquals(344, picker.requestCode);
        Uri destination = Uri.parse(uri);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream has to be registered before the result is delivered, because the browser
        // opens the destination while it handles that result.
        shadowOf(context.getContentResolver()).registerOutputStream(destination, bytes);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(destination));
        // Waits for the first bytes, then pumps five more times so the rest of the copy can land
        // before the array is taken.
        for (int i = 0; i < 300 && bytes.size() == 0; i++) pump();
        for (int i = 0; i < 5; i++) pump();
        return bytes.toByteArray();
    }

    /** Picks the overflow import item and answers its picker with a content Uri holding the bytes. */
    void importFrom(OpenProjectActivity activity, String item, int requestCode, String uri, byte[] bytes) {
        overflow(activity, item);
        ShadowActivity.IntentForResult picker = nextPicker(activity);
        assertEquals(requestCode, picker.requestCode);
        Uri source = Uri.parse(uri);
        // Registered before the result, for the same reason as in export: the browser opens the
        // source Uri while it handles the result.
        shadowOf(context.getContentResolver()).registerInputStream(source, new ByteArrayInputStream(bytes));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(source));
    }

    static void history(Project project, int steps) {
        // Each round draws a 2 by 2 red dot at (i, i) on the first layer of the current page. With
        // 11 steps the dots run diagonally from (0,0) to (10,10), and each one becomes a separate
        // history step.
        Page page = project.getCurrentPage();
        Layer layer = page.layers.get(0);
        for (int i = 0; i < steps; i++) {
            CanvasDrawer drawer = new CanvasDrawer(layer.getTiles());
            drawer.startRecording();
            Bitmap dot = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            dot.eraseColor(Color.RED);
            drawer.drawBitmapNew(dot, i, i, null);
            drawer.stopRecording();
            // The snapshot, dirty rectangle and layer id make up one history step. Clearing
            // afterwards means the next round records only its own dot.
            page.addHistoryStep(drawer.makeSnapshot(), drawer.dirtyRect, layer.getLayerId());
            drawer.clearSnapshots();
        }
    }

    static ShadowActivity.IntentForResult openFromMenu(Editor editor) {
        // The menu is shown and the looper idled so the window exists before its decor view is
        // searched for the open-project item.
        editor.activity.showOverlayMenu();
        ShadowLooper.idleMainLooper();
        click(editor.activity.overlayMenu.getWindow().getDecorView(), editor.activity.getString(R.string.menuOpenProject));
        // Returns null if the click started nothing; callers assert on the result.
        return shadowOf(editor.activity).getNextStartedActivityForResult();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void menuOpenStartsTheBrowser() {
        ShadowActivity.IntentForResult started = openFromMenu(new Editor());
        assertNotNull(started);
        assertEquals(OpenProjectActivity.class.getName(), started.intent.getComponent().getClassName());
        // Checks the request code the editor uses when it starts the browser.
        assertEquals(286, started.requestCode);
    }

    @Test
    public void tabsListAndCountSavedProjectsAndAutosaves() throws Exception {
        save(projects, "Alpha");
        save(projects, "Beta");
        save(rescue, "Rescued");
        OpenProjectActivity activity = open();

        // two tiles (new project, gallery), then both projects
        assertEquals(4, activity.projectsFragment.listView.getAdapter().getCount());
        // Only the set of names is tested here, not the order the page lists them in.
        assertEquals(Arrays.asList("Alpha", "Beta"), sorted(listed(activity)));
        // Each tab label appends its page's project count in parentheses.
        assertEquals(activity.getString(R.string.openSave) + " (2)", activity.saveTabLabel.textView.getText().toString());
        assertEquals(activity.getString(R.string.openAutosave) + " (1)", activity.autosaveTabLabel.textView.getText().toString());
        // the autosave page is a plain list without tiles
        assertEquals(1, activity.rescueFragment.listView.getAdapter().getCount());

        // The label text includes the count, so the click depends on the rescue folder holding
        // exactly one file.
        click(activity.getWindow().getDecorView(), activity.getString(R.string.openAutosave) + " (1)");
        assertEquals(1, activity.tabs.getCurrentItem());
        // The selected tab is filled with the accent color and the other tab with the divider
        // color.
        assertEquals(MainMenuDialog.accentFillColor, activity.autosaveTabLabel.getBackgroundColor());
        assertEquals(MainMenuDialog.dividerColor, activity.saveTabLabel.getBackgroundColor());
    }

    static ArrayList<String> sorted(ArrayList<String> list) {
        // Sorts in place and returns the same list, so the caller's list is reordered too.
        Collections.sort(list);
        return list;
    }

    @Test
    public void choosingAProjectReturnsItsPathAndTheEditorOpensIt() throws Exception {
        save(projects, "Alpha");
        File beta = save(projects, "Beta");
        Editor editor = new Editor();
        ShadowActivity.IntentForResult started = openFromMenu(editor);
        // The browser is built from the exact intent the editor sent, so the result goes back
        // through the same request.
        OpenProjectActivity activity = loaded(Robolectric.buildActivity(OpenProjectActivity.class, started.intent).setup().get());

        AbsListView list = activity.projectsFragment.listView;
        // Adds the two tiles to Beta's index in the listed names to get its adapter position.
        int position = 2 + listed(activity).indexOf("Beta");
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // Choosing a project finishes the browser at once with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(beta.getAbsolutePath(), result.getStringExtra("path"));

        // Hands the browser's result to the editor through the intent it started. The editor then
        // loads Beta, and the loop waits for that to finish.
        shadowOf(editor.activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        for (int i = 0; i < 300 && (editor.core.project == null || !"Beta".equals(editor.core.project.name)); i++) pump();
        assertEquals("Beta", editor.core.project.name);
        assertEquals(beta, editor.core.project.file);
    }

    @Test
    public void newProjectTileAsksTheEditorForANewProject() throws Exception {
        save(projects, "Alpha");
        OpenProjectActivity activity = open();
        AbsListView list = activity.projectsFragment.listView;
        // Position 0 is the new-project tile. Its result carries the newProject flag and no path.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.hasExtra("newProject"));
        assertFalse(result.hasExtra("path"));
    }

    @Test
    public void renameDuplicateAndDeleteChangeTheProjectsFolder() throws Exception {
        save(projects, "Alpha");
        OpenProjectActivity activity = open();

        // Position 2 is Alpha, the only project.
        projectMenu(activity, 2, activity.getString(R.string.rename));
        View dialog = dialogWith(activity.getString(R.string.enter_new_project_name));
        ((EditText) find(dialog, EditText.class, null)).setText("Gamma");
        click(dialog, activity.getString(R.string.rename));
        // Waits until Alpha.zip is gone, then reloads the list to pick up the renamed file.
        for (int i = 0; i < 300 && names(projects).contains("Alpha.zip"); i++) pump();
        reload(activity.projectsFragment);
        assertEquals(1, names(projects).size());
        // Only the prefix of the renamed file is fixed; the browser adds a suffix after the
        // underscore.
        assertTrue(names(projects).get(0).startsWith("Gamma_"));
        assertEquals(Arrays.asList("Gamma"), listed(activity));

        projectMenu(activity, 2, activity.getString(R.string.duplicate));
        waitFor(projects, 2);
        reload(activity.projectsFragment);
        // A duplicate is listed under the copy-prefix string, a space, and the original name.
        String copy = activity.getString(R.string.copyya) + " Gamma";
        assertEquals(Arrays.asList(copy, "Gamma"), sorted(listed(activity)));
        assertEquals(2, names(projects).size());

        // The position is recomputed because the duplicate can sort before or after Gamma in the
        // list.
        int position = 2 + listed(activity).indexOf(copy);
        projectMenu(activity, position, activity.getString(R.string.delete));
        // The confirmation dialog is found by its confirm button's text, and that same button is
        // then clicked.
        click(dialogWith(activity.getString(R.string.FileOpenDeleteconfirmationConfirm)), activity.getString(R.string.FileOpenDeleteconfirmationConfirm));
        waitFor(projects, 1);
        reload(activity.projectsFragment);
        assertEquals(Arrays.asList("Gamma"), listed(activity));
        assertTrue(names(projects).get(0).startsWith("Gamma_"));
    }

    @Test
    public void exportZipThenImportZipBringsTheProjectBack() throws Exception {
        File alpha = save(projects, "Alpha");
        OpenProjectActivity activity = open();
        projectMenu(activity, 2, activity.getString(R.string.export));
        byte[] zip = exportTo(activity, "content://test.documents/alpha.zip");
        assertTrue(zip.length > 0);
        // a single project is exported as its own file, which stays
        assertTrue(alpha.isFile());

        // Alpha is deleted first so the import has a missing project to bring back; the import
        // skips projects that are still present.
        assertTrue(alpha.delete());
        importFrom(activity, activity.getString(R.string.do_import), 346, "content://test.documents/picked.zip", zip);
        waitFor(projects, 1);
        reload(activity.projectsFragment);
        assertEquals(Arrays.asList("Alpha"), listed(activity));
        Project back = new Project();
        // Loading the imported file confirms it holds the project itself and not just a file with
        // the right name.
        back.load(new File(projects, names(projects).get(0)));
        assertEquals("Alpha", back.name);
        // The import leaves nothing behind in the temporary folder.
        assertTrue(names(Project.getTmpProjectDir(context)).isEmpty());
    }

    @Test
    public void oraExportThenImportGivesTheSameLayers() throws Exception {
        Project project = new Project(null, 20, 20);
        project.name = "Layers";
        Page page = project.getCurrentPage();
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // the bottom layer keeps no name, as a project made outside the editor
        new CanvasDrawer(page.layers.get(0).getTiles()).drawBitmapNew(red, 0, 0, null);
        Layer top = new Layer(page);
        top.name = "Top";
        page.layers.add(top);
        Bitmap blue = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        // A 5 by 5 blue square at (3, 4) covers x 3 to 7 and y 4 to 8. That puts (4, 5) inside it
        // and (10, 10) outside it.
        new CanvasDrawer(top.getTiles()).drawBitmapNew(blue, 3, 4, null);
        File file = project.save(projects, "layers.zip", context, null, true, null);
        OpenProjectActivity activity = open();

        projectMenu(activity, 2, activity.getString(R.string.export_as_ora));
        byte[] ora = exportTo(activity, "content://test.documents/layers.ora");
        assertTrue(ora.length > 0);
        // the temporary ORA is gone after the copy
        assertTrue(names(Project.getTmpProjectDir(context)).isEmpty());

        assertTrue(file.delete());
        importFrom(activity, activity.getString(R.string.import_ora_file), 347, "content://test.documents/picked.ora", ora);
        waitFor(projects, 1);
        Project back = new Project();
        // Loads with the context, which gives access to the layer pixels checked below.
        back.load(new File(projects, names(projects).get(0)), context, null);
        Page backPage = back.getCurrentPage();
        // Layers are indexed bottom first, so index 1 is the named top layer.
        assertEquals(2, backPage.layers.size());
        assertEquals("Top", backPage.layers.get(1).name);
        assertEquals(Color.RED, backPage.layers.get(0).getTiles().getPixelAt(10, 10));
        assertEquals(Color.BLUE, backPage.layers.get(1).getTiles().getPixelAt(4, 5));
        // The top layer stays transparent outside the blue square, so the import did not flatten
        // the layers.
        assertEquals(Color.TRANSPARENT, backPage.layers.get(1).getTiles().getPixelAt(10, 10));
    }

    @Test
    public void clearAutosavesEmptiesTheRescueFolder() throws Exception {
        save(rescue, "Auto1");
        save(rescue, "Auto2");
        save(projects, "Kept");
        OpenProjectActivity activity = open();
        overflow(activity, activity.getString(R.string.clear_autosaves));
        String confirm = activity.getString(R.string.clear_project_history_confirmation_confirm);
        click(dialogWith(confirm), confirm);
        // Only the rescue folder is emptied; the saved project Kept is untouched.
        waitFor(rescue, 0);
        assertTrue(names(rescue).isEmpty());
        assertEquals(Arrays.asList("Kept.zip"), names(projects));
    }

    @Test
    public void createSpeedpaintStartsItWithTheProjectPath() throws Exception {
        Project project = new Project(null, 20, 20);
        project.name = "Painted";
        history(project, 11);
        File file = project.save(projects, "painted.zip", context, null, true, null);
        OpenProjectActivity activity = open();
        projectMenu(activity, 2, activity.getString(R.string.create_speedpaint));
        // Speedpaint is started without a result request, so it is read with
        // getNextStartedActivity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenerateSpeedpaintActivity.class.getName(), started.getComponent().getClassName());
        // The path extra is the saved file's toString().
        assertEquals(file.toString(), started.getStringExtra("project_path"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void listLayoutIsStoredAndRebuildsBothPagesAndFreeImportStaysHidden() throws Exception {
        save(projects, "Alpha");
        save(rescue, "Rescued");
        OpenProjectActivity activity = open();
        // The overflow is opened just to inspect its items before any of them is clicked.
        openOverflow(activity);
        // the app is unpaid: no import from the free version
        assertNull(find(popup(), TextView.class, activity.getString(R.string.import_projects_from_free_version)));
        click(popup(), activity.getString(R.string.show_as_list));
        reload(activity.projectsFragment);
        reload(activity.rescueFragment);
        // The layout choice is stored under this preference key. It reads true by default, meaning
        // grid, and false after the list choice.
        assertFalse(AppSettings.prefs.getBoolean("OpenWindowGridViewEnabled", true));
        // Both pages, not only the visible one, are rebuilt as plain lists.
        assertTrue(activity.projectsFragment.listView instanceof ListView);
        assertTrue(activity.rescueFragment.listView instanceof ListView);
        // the list offers the grid back
        openOverflow(activity);
        assertNotNull(find(popup(), TextView.class, activity.getString(R.string.show_as_grid)));
    }

    @Test
    public void cancelledExportsKeepTheProjectAndDropOnlyTheTemporaryZip() throws Exception {
        File alpha = save(projects, "Alpha");
        OpenProjectActivity activity = open();
        projectMenu(activity, 2, activity.getString(R.string.export));
        ShadowActivity.IntentForResult picker = nextPicker(activity);
        // Cancelling a single-project export leaves the project file in place.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(alpha.isFile());

        overflow(activity, activity.getString(R.string.export_all_saved));
        picker = nextPicker(activity);
        // Export-all first writes a temporary zip, held in a static field, that exists while the
        // picker is open.
        File temporary = OpenProjectActivity.exportFile;
        assertTrue(temporary.isFile());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // Cancelling deletes that zip and clears the pending flag.
        assertFalse(temporary.exists());
        assertFalse(OpenProjectActivity.exportPending);
        assertTrue(alpha.isFile());
    }

    @Test
    public void exportAllThenImportRestoresOnlyTheMissingProjects() throws Exception {
        File alpha = save(projects, "Alpha");
        save(projects, "Beta");
        OpenProjectActivity activity = open();
        overflow(activity, activity.getString(R.string.export_all_saved));
        byte[] zip = exportTo(activity, "content://test.documents/all.zip");

        assertTrue(alpha.delete());
        // The same zip is imported back. Beta still exists and is skipped, while Alpha returns
        // under its original file name.
        importFrom(activity, activity.getString(R.string.do_import), 346, "content://test.documents/all.zip", zip);
        // the report lists one imported and one skipped project (Beta is still there)
        View report = dialogWith(activity.getString(R.string.import_done));
        // The report shows three lines, imported, skipped and errors, each as label, colon and
        // count.
        String text = activity.getString(R.string.imported) + ": 1\n" + activity.getString(R.string.skipped) + ": 1\n"
                + activity.getString(R.string.errors) + ": 0";
        assertNotNull(find(report, TextView.class, text));
        assertEquals(Arrays.asList("Alpha.zip", "Beta.zip"), names(projects));
    }

    @Test
    public void exportAllZipsEveryProjectAndImageWhileItsDialogShowsProgress() throws Exception {
        save(projects, "Alpha");
        save(projects, "Beta");
        File images = AppSettings.getImagesDir(context);
        // mkdirs must return true, so the images folder cannot exist yet in a fresh test.
        assertTrue(images.mkdirs());
        Files.write(new File(images, "pic.png").toPath(), new byte[] { 1, 2, 3 });
        OpenProjectActivity activity = open();
        overflow(activity, activity.getString(R.string.export_all_saved));
        byte[] zip = exportTo(activity, "content://test.documents/all.zip");

        // Entries are prefixed by their folder's name, and the images folder is included alongside
        // the projects.
        assertEquals(Arrays.asList(images.getName() + "/pic.png", projects.getName() + "/Alpha.zip", projects.getName() + "/Beta.zip"), entries(zip));
        RangeSlider progress = null;
        // Every shown dialog is scanned because the progress dialog may no longer be the latest
        // one. If several match, the last match wins.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            View root = shown.getWindow().getDecorView();
            if (find(root, TextView.class, activity.getString(R.string.export) + "...") != null) progress = Editor.find(root, RangeSlider.class);
        }
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Progress ends at 100 once the export has written everything.
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void zipProjectsProviderStreamsTheProjects() throws Exception {
        save(projects, "Alpha");
        save(projects, "Beta");
        // The content Uri of the provider that streams all saved projects as one zip.
        Uri uri = Uri.parse("content://com.zalverio.FP_sDraw.zip_projects_provider/projects.zip");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Robolectric's pipe is a file: its end shows until the writer thread has written the zip's last record
            byte[] buffer = new byte[8192];
            long deadline = System.currentTimeMillis() + 10000;
            // Reads until the end-of-directory record appears or 10 seconds pass. A read of -1
            // before then only means the writer has not caught up, so the loop sleeps and tries
            // again.
            while (!endsWithZipEnd(bytes.toByteArray()) && System.currentTimeMillis() < deadline) {
                int read = in.read(buffer);
                if (read > 0) bytes.write(buffer, 0, read);
                else Thread.sleep(20);
            }
        }
        // No images folder was created in this test, so only the two projects appear.
        assertEquals(Arrays.asList(projects.getName() + "/Alpha.zip", projects.getName() + "/Beta.zip"), entries(bytes.toByteArray()));
    }

    /** The names of the zip's entries, sorted. */
    static ArrayList<String> entries(byte[] zipBytes) throws Exception {
        ArrayList<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            // getNextEntry returns null after the last entry, which ends the loop.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        return sorted(entries);
    }

    static boolean endsWithZipEnd(byte[] bytes) {
        // A zip without a comment ends with a 22-byte end-of-central-directory record, which
        // starts with the signature P, K, 5, 6. For example, in a 100-byte array the check looks
        // at index 78. Arrays shorter than 22 bytes return false.
        int at = bytes.length - 22;
        return at >= 0 && bytes[at] == 'P' && bytes[at + 1] == 'K' && bytes[at + 2] == 5 && bytes[at + 3] == 6;
    }
}
