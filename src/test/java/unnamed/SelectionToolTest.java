/*
 * Tests the selection tool on a 40x40 block of three colours: moving it, mirroring it, cancelling
 * it and copying it to the clipboard. The last test checks that the clipboard content provider
 * refuses a path outside the cache. editorWithBlock paints the block, select picks the tool and
 * drags around it, and menu picks an item of the selection's overflow menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.zalverio.FP_sDraw.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionToolTest {

    /** Paints a 40x40 block at screen 100..140: red on the left half, blue top right, green bottom right. */
    private static Editor editorWithBlock() {
        Editor e = new Editor();
        // Page coordinates of screen point 100,100, where the block's top-left corner goes.
        int[] a = e.toPage(100, 100);
        Bitmap block = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        block.eraseColor(Color.RED);
        // x 20..39 is the right half; there y below 20 is blue, the rest green. So 30,10 is blue,
        // 30,30 green and 5,5 red.
        for (int y = 0; y < 40; y++)
            for (int x = 20; x < 40; x++)
                block.setPixel(x, y, y < 20 ? Color.BLUE : Color.GREEN);
        // Drawn straight into the tile cache, so it adds no history step; the action counts
        // checked later start from zero.
        e.core.tileCache.drawBitmapNew(block, a[0], a[1], null);
        return e;
    }

    /** Picks the selection tool and cuts out the block by dragging a rectangle around it. */
    private static BitmapLayer select(Editor e) {
        e.tool("selection");
        // The rectangle 90..150 encloses the block at 100..140 with a margin on every side.
        e.drag(90, 90, 150, 150);
        return e.core.bitmapLayer;
    }

    /** Opens the selection's overflow menu and clicks the item with the given text. */
    private static void menu(Editor e, BitmapLayer s, int text) {
        e.tapButton(s.overlay, s.moreButton);
        Editor.click(e.popupItem(text));
        // The panel's long-press timer runs on real time: when building the menu takes longer than
        // the long-press timeout (a first run under Robolectric), its post arrives after release and
        // would swallow the next panel tap.
        s.overlay.cancelLongPress();
    }

    @Test
    public void movedSelectionMovesPixelsAndClearsOldPlaceInOneUndoStep() {
        Editor e = editorWithBlock();
        BitmapLayer s = select(e);
        // Dragging from inside the selection by 100,100 moves the block to 200..240: red at
        // 205,205, blue at 235,205 and green at 235,235.
        e.drag(120, 120, 220, 220);
        e.tapButton(s.overlay, s.applyButton);

        assertEquals(Color.TRANSPARENT, e.pixelAt(110, 110));
        assertEquals(Color.TRANSPARENT, e.pixelAt(130, 130));
        assertEquals(Color.RED, e.pixelAt(205, 205));
        assertEquals(Color.BLUE, e.pixelAt(235, 205));
        assertEquals(Color.GREEN, e.pixelAt(235, 235));
        // Clearing the old place and pasting at the new one make a single history step, so one
        // undo reverts both.
        assertEquals(1, e.page().actions.size());

        e.page().undo();
        assertEquals(Color.RED, e.pixelAt(110, 110));
        assertEquals(Color.TRANSPARENT, e.pixelAt(205, 205));
    }

    @Test
    public void mirrorFlipsTheSelectedPixels() {
        Editor e = editorWithBlock();
        BitmapLayer s = select(e);
        // A horizontal mirror swaps the halves: blue goes to the top left, green to the bottom
        // left and red to the right.
        menu(e, s, R.string.mirror_horizontal);
        e.tapButton(s.overlay, s.applyButton);
        assertEquals(Color.BLUE, e.pixelAt(105, 105));
        assertEquals(Color.GREEN, e.pixelAt(105, 135));
        assertEquals(Color.RED, e.pixelAt(135, 105));

        s = select(e);
        // The vertical mirror acts on the block as it is after the first mirror, so top and bottom
        // swap on the left and red stays on the right.
        menu(e, s, R.string.mirror_vertical);
        e.tapButton(s.overlay, s.applyButton);
        assertEquals(Color.GREEN, e.pixelAt(105, 105));
        assertEquals(Color.BLUE, e.pixelAt(105, 135));
        assertEquals(Color.RED, e.pixelAt(135, 135));
    }

    @Test
    public void cancelledSelectionLeavesTheLayerAsBefore() {
        Editor e = editorWithBlock();
        BitmapLayer s = select(e);
        e.drag(120, 120, 220, 220);
        // The overlay's first button discards the move and leaves no history step.
        e.tapButton(s.overlay, s.overlay.buttons.get(0));

        assertEquals(Color.RED, e.pixelAt(110, 110));
        assertEquals(Color.TRANSPARENT, e.pixelAt(205, 205));
        assertEquals(0, e.page().actions.size());
    }

    @Test
    public void copiedSelectionReadsBackThroughClipboardProvider() throws Exception {
        Editor e = editorWithBlock();
        BitmapLayer s = select(e);
        menu(e, s, R.string.copy_selected_to_clipboard);

        ClipboardManager cb = (ClipboardManager) e.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip carries a content URI from the app's provider rather than the bitmap itself.
        Uri uri = cb.getPrimaryClip().getItemAt(0).getUri();
        assertEquals("com.zalverio.FP_sDraw.clipboard_provider", uri.getAuthority());
        Bitmap copied;
        try (InputStream in = e.activity.getContentResolver().openInputStream(uri)) {
            copied = BitmapFactory.decodeStream(in);
        }
        // The selection's own bitmap is the reference; the size and every pixel must match the
        // decoded stream.
        Bitmap expected = s.bitmap;
        assertEquals(expected.getWidth(), copied.getWidth());
        assertEquals(expected.getHeight(), copied.getHeight());
        int[] want = new int[expected.getWidth() * expected.getHeight()];
        int[] got = new int[want.length];
        expected.getPixels(want, 0, expected.getWidth(), 0, 0, expected.getWidth(), expected.getHeight());
        copied.getPixels(got, 0, copied.getWidth(), 0, 0, copied.getWidth(), copied.getHeight());
        assertArrayEquals(want, got);
    }

    @Test(expected = FileNotFoundException.class)
    public void clipboardProviderRefusesPathsOutsideTheCache() throws Exception {
        Editor e = new Editor();
        // A real file beside the cache folder, so the refusal comes from the provider rather than
        // from a missing file.
        assertTrue(new File(e.activity.getCacheDir().getParentFile(), "outside.png").createNewFile());
        // The %2F-encoded ../ tries to climb out of the cache folder.
        e.activity.getContentResolver().openInputStream(
                Uri.parse("content://com.zalverio.FP_sDraw.clipboard_provider/cache/..%2Foutside.png"));
    }
}
