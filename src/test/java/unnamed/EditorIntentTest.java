/*
 * Tests how MainActivity handles intents. An image opened with ACTION_VIEW becomes a new project
 * sized to the image, and an image sent to a running editor starts the image inserter in the
 * current project. Fonts, single or inside a zip, are copied into the fonts folder, and the last
 * project reopens on start only when its setting is on. Loading and copying happen off the UI
 * thread, so the tests poll: settle joins the drawing thread between looper idles, and the font
 * checks wait for file lengths.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.zalverio.FP_sDraw.screens.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorIntentTest {

    /** Starts the editor as the system does for the intent, from fresh settings. */
    static MainActivity start(Intent intent) {
        // Dropping the settings handle and emptying the cache keeps values cached by an earlier
        // activity out of this one.
        AppSettings.prefs = null;
        AppSettings.cache.clear();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the editor's loading threads and what they post, for about a second. */
    static void settle(MainActivity activity) throws InterruptedException {
        // There are 50 rounds of idling, joining the drawing thread for up to 10 s, and sleeping
        // 20 ms, which is about a second when threads are quick; a thread started by posted work
        // is joined in a later round.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread t = activity.core.drawingThread;
            if (t != null) t.join(10000);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    static Uri redImage(String name, int w, int h) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Writes a w-by-h all-red PNG into the cache directory and returns its file Uri.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void imageSentToTheAppOpensAsANewProject() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, redImage("photo.png", 50, 40)));
        settle(activity);

        Page page = activity.core.project.getCurrentPage();
        // The page takes the image's 50x40 size and its centre pixel is red; no drawing thread is
        // left running.
        assertEquals(50, page.getWidth());
        assertEquals(40, page.getHeight());
        assertEquals(Color.RED, page.getActiveLayer().getTiles().getPixelAt(25, 20));
        assertEquals(null, activity.core.drawingThread);
    }

    @Test
    public void imageSentToTheRunningEditorIsInsertedIntoItsProject() throws Exception {
        MainActivity activity = start(null);
        String id = activity.core.project.getId();

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, redImage("shared.png", 30, 30));
        // ACTION_SEND with EXTRA_STREAM, delivered to the running activity, switches the tool to
        // ImageInserter while the project id stays the same.
        activity.onNewIntent(send);
        ShadowLooper.idleMainLooper();

        assertEquals("ImageInserter", activity.core.activeInstrument.getName());
        assertEquals(id, activity.core.project.getId());
    }

    @Test
    public void fontsSentToTheAppAreCopiedIntoTheFontsFolder() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File ttf = new File(dir, "Hand.ttf");
        try (FileOutputStream out = new FileOutputStream(ttf)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("font/ttf");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(ttf));
        MainActivity activity = start(send);
        File fonts = AppSettings.getFontsDir(activity);
        File copied = new File(fonts, "Hand.ttf");
        // The copy is asynchronous, so this polls every 20 ms for up to 250*20 = 5000 ms until all
        // 3 bytes are there.
        for (int i = 0; i < 250 && copied.length() < 3; i++) Thread.sleep(20);
        assertArrayEquals(new byte[] { 1, 2, 3 }, java.nio.file.Files.readAllBytes(copied.toPath()));

        // A zip: the fonts in it land flat in the folder (any case of extension), other files do not.
        File zip = new File(dir, "fonts.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each entry's content is its own name, so every copy can be matched to its entry; one
            // entry sits inside a folder.
            for (String name : new String[] { "set/Bold.TTF", "Light.otf", "readme.txt" }) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip)));
        File bold = new File(fonts, "Bold.TTF"), light = new File(fonts, "Light.otf");
        // Waits until both fonts reach their full length, which is the byte length of their names.
        for (int i = 0; i < 250 && (bold.length() < "set/Bold.TTF".length() || light.length() < "Light.otf".length()); i++)
            Thread.sleep(20);
        String[] names = fonts.list();
        Arrays.sort(names);
        // readme.txt is not copied, the folder path is dropped, and the earlier Hand.ttf remains.
        assertArrayEquals(new String[] { "Bold.TTF", "Hand.ttf", "Light.otf" }, names);
        assertEquals("set/Bold.TTF", new String(java.nio.file.Files.readAllBytes(bold.toPath()), "UTF-8"));
    }

    @Test
    public void lastProjectOpensOnAFreshStartOnlyWithTheSetting() throws Exception {
        Editor ed = new Editor();
        ed.drag(60, 200, 260, 200);
        Project saved = ed.core.project;
        // The project is saved to the projects directory, and LastOpenedProjectId is committed
        // directly so it is stored before the next activity starts.
        saved.save(Project.getProjectsDir(ed.activity), saved.generateFileName(), ed.activity, null, false, new AtomicBoolean(true));
        AppSettings.prefs.edit().putString("LastOpenedProjectId", saved.getId()).commit();

        // Without AutoOpenLastProject a fresh start gets a different project; with the setting
        // committed, the saved project opens with its stroke at page (160, 200).
        MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(off);
        assertNotEquals(saved.getId(), off.core.project.getId());

        AppSettings.prefs.edit().putBoolean("AutoOpenLastProject", true).commit();
        MainActivity on = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(on);
        assertEquals(saved.getId(), on.core.project.getId());
        assertTrue(Color.alpha(on.core.project.getCurrentPage().getActiveLayer().getTiles().getPixelAt(160, 200)) > 0);
    }
}
