/*
 * Tests placing an image into the active layer from two sources: a picked-image result and a
 * clipboard paste. A green PNG is written to the cache and reached through a content URI, after
 * which the editor must switch to an ImageInserter. The test waits for the inserter's loader
 * thread, taps Apply and waits until the previous tool is back. The placed pixels are then read
 * from the layer, and one undo must remove them. A further test checks that the Paste item is
 * hidden unless the clipboard holds an image URI that can be read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.zalverio.FP_sDraw.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InsertImageTest {

    /** A green 20x10 PNG in the cache folder, served by the app's own clipboard provider. */
    private static Uri greenPng(Editor e) throws Exception {
        Bitmap png = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(new File(e.activity.getCacheDir(), "picked_image.png"))) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The last path segment must match the file name written just above.
        return Uri.parse("content://com.zalverio.FP_sDraw.clipboard_provider/cache/picked_image.png");
    }

    /** Waits for the inserter's preview, taps its Apply and waits until the editor is back on the tool before. */
    private static ImageInserter applyInserted(Editor e, Tool before) throws Exception {
        ImageInserter inserter = (ImageInserter) e.core.activeInstrument;
        Thread loader = inserter.loaderThread;
        // The loader may already be done and null; otherwise the test waits up to 5 s for the
        // preview.
        if (loader != null) loader.join(5000);
        BitmapJob apply = null;
        for (BitmapJob b : inserter.toolbar.buttons)
            if (b.key.equals(e.activity.getString(R.string.apply))) apply = b;
        e.tapButton(inserter.toolbar, apply);
        // Polls up to 200 × 20 ms = 4 s, idling the main looper each round, because switching back
        // to the old tool happens through posted work.
        for (int i = 0; i < 200 && e.core.activeInstrument == inserter; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertSame(before, e.core.activeInstrument);
        return inserter;
    }

    private static void assertPlaced(Editor e, ImageInserter inserter) {
        // Centre of the placed image in page coordinates.
        float cx = inserter.imagePosition.x + inserter.imageSize.x / 2, cy = inserter.imagePosition.y + inserter.imageSize.y / 2;
        assertEquals(Color.GREEN, e.page().getActiveLayer().getTiles().getPixelAt((int) cx, (int) cy));
        // Five pixels below the image's bottom edge stays transparent, so the green does not
        // spread past the placed bounds.
        assertEquals(Color.TRANSPARENT, e.page().getActiveLayer().getTiles().getPixelAt((int) cx, (int) (inserter.imagePosition.y + inserter.imageSize.y + 5)));
        // Applying adds a single action, so the one undo below removes the whole image.
        assertEquals(1, e.page().actions.size());
        e.page().undo();
        assertEquals(Color.TRANSPARENT, e.page().getActiveLayer().getTiles().getPixelAt((int) cx, (int) cy));
    }

    @Test
    public void pickedImageIsPlacedAndAppliedIntoTheLayer() throws Exception {
        Editor e = new Editor();
        Tool before = e.core.activeInstrument;
        // Request 43 with -1, the value of RESULT_OK, is answered as a picked image whose data URI
        // is the green PNG.
        e.activity.onActivityResult(43, -1, new Intent().setData(greenPng(e)));
        ShadowLooper.idleMainLooper();
        assertTrue(e.core.activeInstrument instanceof ImageInserter);
        assertPlaced(e, applyInserted(e, before));
    }

    @Test
    public void pastedClipboardImageIsPlacedAndAppliedIntoTheLayer() throws Exception {
        Editor e = new Editor();
        Tool before = e.core.activeInstrument;
        ClipboardManager cb = (ClipboardManager) e.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newUri(e.activity.getContentResolver(), "Image", greenPng(e)));
        View paste = e.menuItem(R.string.menuPaste);
        // Paste shows only because the clip now holds an image URI that can be read.
        assertEquals(View.VISIBLE, paste.getVisibility());
        Editor.click(paste);
        assertTrue(e.core.activeInstrument instanceof ImageInserter);
        assertPlaced(e, applyInserted(e, before));
    }

    @Test
    public void pasteIsOfferedOnlyForAReadableImageUri() throws Exception {
        Editor e = new Editor();
        ClipboardManager cb = (ClipboardManager) e.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newPlainText("text", "not an image"));
        assertEquals(View.GONE, e.menuItem(R.string.menuPaste).getVisibility());
        // The menu is closed between the two checks, so the second lookup shows the menu for the
        // new clip.
        e.activity.overlayMenu.close();
        // The URI names a file that was never written, so it cannot be read and Paste stays
        // hidden.
        cb.setPrimaryClip(ClipData.newRawUri("Image", Uri.parse("content://com.zalverio.FP_sDraw.clipboard_provider/cache/missing.png")));
        assertEquals(View.GONE, e.menuItem(R.string.menuPaste).getVisibility());
    }
}
