/*
 * Covers both export paths of the Export item's long-press menu: crop screens that save a chosen
 * rectangle of the page, plain, without background or at a fixed size, and a pixel-art screen that
 * saves the page scaled by a whole factor. Each test draws one stroke, picks a popup item, takes
 * the intent the editor recorded, builds the target screen from it and drives its view. It then
 * clicks the header's more button to save and decodes the single PNG in the images folder to check
 * size and pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SaveAsPixelArtActivity;
import com.zalverio.FP_sDraw.screens.SaveCroppedActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Export of a fragment (crop screen) and export as pixel art, from the Export long-press menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentExportTest {

    /**
     * One diagonal stroke, so the page has both drawn and empty areas.
     */
    private static Editor drawnEditor() {
        Editor e = new Editor();
        e.drag(100, 150, 200, 250);
        return e;
    }

    /** Picks the item of the Export long-press menu and returns the screen it starts. */
    private static Intent exportMenu(Editor e, int item) {
        e.menuItem(R.string.menuExportToGallery).performLongClick();
        Editor.click(e.popupItem(item));
        return Shadows.shadowOf(e.activity).getNextStartedActivity();
    }

    /**
     * Asserts exactly one file, so each test may save only once.
     */
    private static File onlyImage(Activity a) {
        File[] files = AppSettings.getImagesDir(a).listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        return files[0];
    }

    /** Draws the crop view as the screen does: the first draw loads the image, the second places the rectangle. */
    private static CropView shownCropView(SaveCroppedActivity screen) throws InterruptedException {
        CropView view = Editor.find(screen.getWindow().getDecorView(), CropView.class);
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // The first draw may start a load thread; the join, capped at 10 s, lets the image arrive
        // before the later draws.
        if (view.loadThread != null) view.loadThread.join(10000);
        view.draw(canvas);
        view.draw(canvas);
        return view;
    }

    /**
     * One-pointer event with equal down and event times, sent straight to the view.
     */
    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static void save(Activity screen) {
        // On these screens the header's more button saves, after which the screen finishes.
        Editor.find(screen.getWindow().getDecorView(), ScreenHeader.class).moreButton.performClick();
    }

    @Test
    public void cropScreenSavesTheChosenRectangle() throws Exception {
        Editor e = drawnEditor();
        // Rendered before export as the reference the saved crop must match pixel for pixel.
        Bitmap canvas = e.page().renderBitmap(true, null);
        Intent intent = exportMenu(e, R.string.export_fragment_to_gallery);
        assertEquals(SaveCroppedActivity.class.getName(), intent.getComponent().getClassName());

        SaveCroppedActivity screen = Robolectric.buildActivity(SaveCroppedActivity.class, intent).setup().get();
        CropView view = shownCropView(screen);
        // Drags the top-left corner 15 px in and the bottom-right corner 25 px out.
        RectF r = new RectF(view.cropRect);
        touch(view, MotionEvent.ACTION_DOWN, r.left, r.top);
        touch(view, MotionEvent.ACTION_MOVE, r.left + 15, r.top + 15);
        touch(view, MotionEvent.ACTION_UP, r.left + 15, r.top + 15);
        touch(view, MotionEvent.ACTION_DOWN, r.right, r.bottom);
        touch(view, MotionEvent.ACTION_MOVE, r.right + 25, r.bottom + 25);
        touch(view, MotionEvent.ACTION_UP, r.right + 25, r.bottom + 25);
        // Drawing again lays out the moved corners before the rectangles are read.
        shownCropView(screen);
        assertEquals(r.left + 15, view.cropRect.left, 0.01f);
        assertEquals(r.bottom + 25, view.cropRect.bottom, 0.01f);
        RectF chosen = new RectF(view.cropInViewRect);

        save(screen);

        Bitmap png = BitmapFactory.decodeFile(onlyImage(screen).getAbsolutePath());
        // The PNG is the chosen rectangle truncated to whole pixels, and its pixel (x, y) must
        // equal the reference at (left + x, top + y), so cropInViewRect is in page pixels.
        assertEquals((int) chosen.width(), png.getWidth());
        assertEquals((int) chosen.height(), png.getHeight());
        // Every second pixel in both directions is compared, with the coordinates as the message.
        for (int y = 0; y < png.getHeight(); y += 2)
            for (int x = 0; x < png.getWidth(); x += 2)
                assertEquals(x + "," + y, canvas.getPixel((int) chosen.left + x, (int) chosen.top + y), png.getPixel(x, y));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fragmentWithoutBackgroundKeepsTransparency() throws Exception {
        Editor e = drawnEditor();
        Intent intent = exportMenu(e, R.string.export_fragment_with_no_background_to_gallery);
        SaveCroppedActivity screen = Robolectric.buildActivity(SaveCroppedActivity.class, intent).setup().get();
        shownCropView(screen);

        save(screen);

        Bitmap png = BitmapFactory.decodeFile(onlyImage(screen).getAbsolutePath());
        int transparent = 0, opaque = 0;
        for (int y = 0; y < png.getHeight(); y++)
            for (int x = 0; x < png.getWidth(); x++)
                if (png.getPixel(x, y) == 0) transparent++; else opaque++;
        assertTrue(transparent > 0);
        assertTrue(opaque > 0);
    }

    @Test
    public void fixedSizeFragmentIsScaledToWidthByHeight() throws Exception {
        Editor e = drawnEditor();
        e.menuItem(R.string.menuExportToGallery).performLongClick();
        Editor.click(e.popupItem(R.string.save_save_fragment_with_fixed_size));
        Dialog sizeDialog = ShadowDialog.getLatestDialog();
        LinearLayout fields = (LinearLayout) Editor.find(sizeDialog.getWindow().getDecorView(), EditText.class).getParent();
        ((EditText) fields.getChildAt(0)).setText("120");
        ((EditText) fields.getChildAt(2)).setText("60");
        // The dialog's button is found by its label.
        Editor.click(Editor.clickable(sizeDialog.getWindow().getDecorView(), e.activity.getString(R.string.text_input_next)));
        Intent intent = Shadows.shadowOf(e.activity).getNextStartedActivity();
        // The chosen size reaches the crop screen as intent extras.
        assertEquals(120, intent.getIntExtra("fixed_width", 0));
        assertEquals(60, intent.getIntExtra("fixed_height", 0));

        SaveCroppedActivity screen = Robolectric.buildActivity(SaveCroppedActivity.class, intent).setup().get();
        shownCropView(screen);
        save(screen);

        Bitmap png = BitmapFactory.decodeFile(onlyImage(screen).getAbsolutePath());
        // The saved file is exactly the requested 120 x 60.
        assertEquals(120, png.getWidth());
        assertEquals(60, png.getHeight());

        // The dialog offers the last used size next time.
        e.menuItem(R.string.menuExportToGallery).performLongClick();
        Editor.click(e.popupItem(R.string.save_save_fragment_with_fixed_size));
        fields = (LinearLayout) Editor.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).getParent();
        assertEquals("120", ((EditText) fields.getChildAt(0)).getText().toString());
        assertEquals("60", ((EditText) fields.getChildAt(2)).getText().toString());
    }

    @Test
    public void fixedSizeTallerThanTheShownPictureIsStillSaved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A blank 1000 x 200 PNG in the cache is opened by file name, without the editor.
        File wide = new File(app.getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(wide)) {
            Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, SaveCroppedActivity.class).putExtra("filename", wide.getAbsolutePath())
                .putExtra("fixed_width", 100).putExtra("fixed_height", 100);

        SaveCroppedActivity screen = Robolectric.buildActivity(SaveCroppedActivity.class, intent).setup().get();
        // The 320 x 422 view shows the picture 320 x 64.
        shownCropView(screen);
        save(screen);

        Bitmap png = BitmapFactory.decodeFile(onlyImage(screen).getAbsolutePath());
        assertEquals(100, png.getWidth());
        assertEquals(100, png.getHeight());
    }

    @Test
    public void pixelArtIsSavedNTimesLargerWithHardEdges() throws Exception {
        Editor e = drawnEditor();
        Bitmap canvas = e.page().renderBitmap(true, null);
        Intent intent = exportMenu(e, R.string.export_as_pixel_art);
        assertEquals(SaveAsPixelArtActivity.class.getName(), intent.getComponent().getClassName());

        SaveAsPixelArtActivity screen = Robolectric.buildActivity(SaveAsPixelArtActivity.class, intent).setup().get();
        // Waits up to 500 times 20 ms, 10 s, for the scaled preview, idling the looper so results
        // posted from other threads get applied.
        for (int i = 0; i < 500 && screen.pixelBitmap == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(screen.pendingList.size() > 1);
        // The second entry is chosen; its tag holds the scale factor n.
        RippleLayout second = (RippleLayout) screen.pendingList.get(1);
        second.performClick();
        int n = (Integer) second.getTag();

        save(screen);

        Bitmap png = BitmapFactory.decodeFile(onlyImage(screen).getAbsolutePath());
        assertEquals(canvas.getWidth() * n, png.getWidth());
        assertEquals(canvas.getHeight() * n, png.getHeight());
        for (int y = 0; y < canvas.getHeight(); y += 3)
            for (int x = 0; x < canvas.getWidth(); x += 3) {
                int c = canvas.getPixel(x, y);
                // For n = 3, source pixel (6, 9) fills block 18..20 by 27..29; both its first and
                // last corners must equal the source, so the block is not blended with its
                // neighbours.
                assertEquals(c, png.getPixel(x * n, y * n));
                assertEquals(c, png.getPixel(x * n + n - 1, y * n + n - 1));
            }
        assertTrue(screen.isFinishing());
    }
}
