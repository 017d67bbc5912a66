/*
 * Tests exporting the page as an image: the export menu item writes a PNG, and its long-press
 * popup writes a JPEG, into the AppSettings images folder, and the file is compared with a page
 * render taken just before. Other tests call the activity's result callbacks directly. A
 * storage-permission result resumes a pending export only when granted and only for the project
 * that started it. The PDF save-as result either copies the temporary PDF to the chosen place or
 * deletes it. The pending state lives in activity fields and in MainActivity statics, which the
 * tests set by hand before each callback.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageExportTest {

    /**
     * One diagonal stroke from (100,150) to (200,250), so every export has something dark on a
     * light page.
     */
    private static Editor drawnEditor() {
        Editor e = new Editor();
        e.drag(100, 150, 200, 250);
        return e;
    }

    /**
     * Requires exactly one file in the images folder, so a second or leftover export fails the
     * test.
     */
    private static File onlyImage(Editor e) {
        File[] files = AppSettings.getImagesDir(e.activity).listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void pngExportWritesTheCanvasToTheGallery() throws Exception {
        Editor e = drawnEditor();
        // Rendered before the export, so the saved file is compared with what the page held at
        // that moment.
        Bitmap canvas = e.page().renderBitmap(true, null);

        Editor.click(e.menuItem(R.string.menuExportToGallery));
        e.finishJob();

        File file = onlyImage(e);
        assertTrue(file.getName().endsWith(".png"));
        Bitmap png = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(canvas.getWidth(), png.getWidth());
        assertEquals(canvas.getHeight(), png.getHeight());
        // Samples every second pixel in both directions, a quarter of the image, and puts "x,y" in
        // the failure message.
        for (int y = 0; y < canvas.getHeight(); y += 2)
            for (int x = 0; x < canvas.getWidth(); x += 2)
                assertEquals(x + "," + y, canvas.getPixel(x, y), png.getPixel(x, y));
        // Once the export has run, the core holds no drawing thread.
        assertNull(e.core.drawingThread);
    }

    @Test
    public void jpegExportFromTheLongPressMenu() throws Exception {
        Editor e = drawnEditor();
        Bitmap canvas = e.page().renderBitmap(true, null);
        // Screen point (150,200), the middle of the stroke, mapped into page coordinates so it can
        // be read from the exported image.
        int[] drawn = e.toPage(150, 200);

        e.menuItem(R.string.menuExportToGallery).performLongClick();
        Editor.click(e.popupItem(R.string.export_as_jpeg));
        e.finishJob();

        File file = onlyImage(e);
        assertTrue(file.getName().endsWith(".jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(canvas.getWidth(), jpeg.getWidth());
        assertEquals(canvas.getHeight(), jpeg.getHeight());
        // Lossy, so only near: the stroke stays dark, the background stays light.
        assertTrue(Color.red(jpeg.getPixel(drawn[0], drawn[1])) < 60);
        // Pixel (2,2) is a page corner, far from the stroke.
        assertTrue(Color.red(jpeg.getPixel(2, 2)) > 200);
    }

    /** API 23-28 ask for the storage permission first; the export runs when it is granted for the same project. */
    @Test
    public void grantedStoragePermissionExportsForTheSameProjectOnly() throws Exception {
        Editor e = drawnEditor();
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        e.activity.exportFormat = "JPEG";
        // A project id that does not match the open project.
        e.activity.exportProjectId = "another project";
        e.activity.onRequestPermissionsResult(101, write, granted);
        e.finishJob();
        // The pending format is cleared even though nothing was exported, and the images folder
        // was never created.
        assertNull(e.activity.exportFormat);
        assertFalse(AppSettings.getImagesDir(e.activity).exists());

        e.activity.exportFormat = "JPEG";
        e.activity.exportProjectId = e.core.project.getId();
        // Right project but permission denied, so still no folder.
        e.activity.onRequestPermissionsResult(101, write, new int[]{PackageManager.PERMISSION_DENIED});
        e.finishJob();
        assertFalse(AppSettings.getImagesDir(e.activity).exists());

        e.activity.exportFormat = "JPEG";
        e.activity.exportProjectId = e.core.project.getId();
        // Granted and matching project: the JPEG export runs.
        e.activity.onRequestPermissionsResult(101, write, granted);
        e.finishJob();
        assertTrue(onlyImage(e).getName().endsWith(".jpg"));
    }

    /**
     * The PDF itself cannot be made here: Robolectric has no native PdfDocument ("document is
     * closed!"). What follows the save-as question (request 8831) is checked: the temporary PDF is
     * copied to the chosen place, or dropped on cancel.
     */
    @Test
    public void pdfSaveAsResultCopiesOrDropsTheTemporaryFile() throws Exception {
        Editor e = new Editor();
        // Any bytes will do; the copy is only checked to be identical, byte for byte.
        byte[] pdf = "%PDF-1.4 one page".getBytes(StandardCharsets.ISO_8859_1);
        File tmp = new File(Project.getTmpProjectDir(e.activity), "export.pdf");
        Files.write(tmp.toPath(), pdf);
        MainActivity.tmpPdfFile = tmp;
        // Marks the temporary PDF as waiting for the save-as answer, as the PDF export would
        // before asking.
        MainActivity.pdfExportPending = true;

        File chosen = new File(e.activity.getCacheDir(), "chosen.pdf");
        e.activity.onActivityResult(8831, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // Polls for up to 500 × 20 ms = 10 s until the copy clears tmpPdfFile, because the copy
        // finishes after the callback returns.
        for (int i = 0; i < 500 && MainActivity.tmpPdfFile != null; i++) Thread.sleep(20);

        assertNull(MainActivity.tmpPdfFile);
        assertFalse(MainActivity.pdfExportPending);
        assertFalse(tmp.exists());
        // The chosen file holds exactly the temporary PDF's bytes.
        assertArrayEquals(pdf, Files.readAllBytes(chosen.toPath()));

        Files.write(tmp.toPath(), pdf);
        MainActivity.tmpPdfFile = tmp;
        MainActivity.pdfExportPending = true;
        // Cancel is checked at once, without polling: the temporary file and both statics are
        // cleared inside the callback.
        e.activity.onActivityResult(8831, Activity.RESULT_CANCELED, null);
        assertFalse(tmp.exists());
        assertNull(MainActivity.tmpPdfFile);
        assertFalse(MainActivity.pdfExportPending);
    }
}
