/*
 * Robolectric tests of the project jobs on the editor's overlay main menu, run through the Editor
 * test harness. Each test builds an Editor, may draw strokes with drag, opens the overlay menu and
 * finds buttons by content description or by text. It then checks the started intents, the dialogs
 * from ShadowDialog and the editor's current project. Sharing reads the PNG back through the
 * content resolver, and the gallery test passes a file Uri straight to onActivityResult instead of
 * answering a picker.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The main menu's project jobs: share, rename, new project, memory info, open an image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectMenuTest {

    /** The view under root described (content description) as the string. */
    private static View described(View root, String text) {
        // String.valueOf turns a missing description into the text "null", so views without one
        // never match ordinary text.
        if (text.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = described(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View menuButton(Editor e, int description) {
        // The menu is shown first so its window exists. Returns null if no view has the
        // description.
        e.activity.showOverlayMenu();
        return described(e.activity.overlayMenu.getWindow().getDecorView(), e.activity.getString(description));
    }

    @Test
    public void shareSendsThePictureThroughTheProvider() throws Exception {
        Editor e = new Editor();
        e.drag(100, 150, 200, 250);
        // The canvas is rendered before sharing so the shared PNG can be compared against it pixel
        // by pixel.
        Bitmap canvas = e.page().renderBitmap(true, null);

        menuButton(e, R.string.tooltip_share_drawing).performClick();
        ShadowActivity.IntentForResult started = e.awaitStartedActivity();

        assertNotNull(started);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The receiving app needs the read grant to open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The authority is the package name followed by ".clipboard_provider".
        assertEquals(e.activity.getPackageName() + ".clipboard_provider", uri.getAuthority());
        Bitmap shared;
        try (InputStream in = e.activity.getContentResolver().openInputStream(uri)) {
            shared = BitmapFactory.decodeStream(in);
        }
        assertEquals(canvas.getWidth(), shared.getWidth());
        assertEquals(canvas.getHeight(), shared.getHeight());
        // (150, 200) is the midpoint of the stroke from (100, 150) to (200, 250), so the compared
        // pixel lies on the drawing.
        int[] p = e.toPage(150, 200);
        assertEquals(canvas.getPixel(p[0], p[1]), shared.getPixel(p[0], p[1]));
    }

    /** The menu's title row, which shows the project name (with a * while there are unsaved edits). */
    private static View title(Editor e) {
        e.activity.showOverlayMenu();
        Project project = e.core.project;
        // The title text changes with unsaved edits, so it is rebuilt from the current project on
        // every call.
        return Editor.clickable(e.activity.overlayMenu.getWindow().getDecorView(),
                project.getName2() + (project.editCount > 0 ? "*" : ""));
    }

    private static EditText renameField(Editor e) {
        Editor.click(title(e));
        // The rename dialog is the latest one shown after the title is clicked.
        return Editor.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
    }

    @Test
    public void tappingTheTitleRenamesTheProject() {
        Editor e = new Editor();
        String oldName = e.core.project.getName2();
        EditText name = renameField(e);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(oldName, name.getText().toString());

        // An empty name changes nothing.
        name.setText("");
        // An empty name is rejected, so the old name stays.
        Editor.click(Editor.clickable(dialog.getWindow().getDecorView(), e.activity.getString(R.string.rename)));
        assertEquals(oldName, e.core.project.getName2());

        name = renameField(e);
        name.setText("Sketch");
        Editor.click(Editor.clickable(ShadowDialog.getLatestDialog().getWindow().getDecorView(), e.activity.getString(R.string.rename)));
        assertEquals("Sketch", e.core.project.getName2());

        // The keyboard's Done renames too, and closes the dialog.
        name = renameField(e);
        dialog = ShadowDialog.getLatestDialog();
        name.setText("Sketch 2");
        // Pressing Done on the keyboard goes through the field's editor-action listener.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Sketch 2", e.core.project.getName2());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void newProjectClearsAndAsksFirstPastFiftyUnsavedEdits() {
        Editor e = new Editor();
        // Robolectric reports no free system memory, which would leave one undo step.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000000000L;
        memory.availMem = 2000000000L;
        memory.threshold = 200000000L;
        Shadows.shadowOf((ActivityManager) e.activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        for (int i = 0; i < 6; i++) e.drag(100 + i * 10, 150, 150 + i * 10, 250);
        Project old = e.core.project;
        assertNotEquals(0, e.pixelAt(130, 200));

        // With few unsaved edits, clearing replaces the project without asking.
        Editor.click(e.menuItem(R.string.menuClear));
        assertNotSame(old, e.core.project);
        assertEquals(0, e.pixelAt(130, 200));
        // Undoing the clear brings the old drawing back.
        e.core.undo();
        assertNotEquals(0, e.pixelAt(130, 200));

        e.drag(50, 50, 80, 80);
        Project many = e.core.project;
        // Forces the asking path with 51 unsaved edits and a last reminder 61 seconds ago.
        many.editCount = 51;
        many.lastReminderTime = System.currentTimeMillis() - 61000;
        Editor.click(e.menuItem(R.string.menuClear));
        // The project is only replaced after the confirmation is answered.
        assertSame(many, e.core.project);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        Editor.click(Editor.clickable(ask.getWindow().getDecorView(), e.activity.getString(R.string.yes_clear)));
        assertNotSame(many, e.core.project);
        assertEquals(0, e.pixelAt(65, 65));
    }

    @Test
    public void memoryDialogShowsTheLayersUseAndUnfoldsItsRows() {
        Editor e = new Editor();
        e.drag(100, 150, 200, 250);
        MemoryBudget budget = new MemoryBudget();
        // The estimate fills the budget that the dialog's figures are compared against.
        e.core.estimateMemory(budget);
        assertTrue(budget.bitmapBytes > 0);

        menuButton(e, R.string.memory_title).performClick();
        MainMenuDialog menu = e.activity.overlayMenu;
        Dialog dialog = menu.subDialog;
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        View layersRow = Editor.clickable(root, "Layers");
        // The row's second child holds the size text, which starts with the formatted bitmap
        // bytes.
        TextView count = (TextView) ((ViewGroup) layersRow).getChildAt(1);
        assertTrue(count.getText().toString().startsWith(Utils.formatSize(budget.bitmapBytes)));
        // The details view is the sibling directly after the row, and it starts folded.
        View details = ((ViewGroup) layersRow.getParent()).getChildAt(((ViewGroup) layersRow.getParent()).indexOfChild(layersRow) + 1);
        assertEquals(View.GONE, details.getVisibility());

        layersRow.performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("Layer tiles: " + Utils.formatSize(budget.bitmapBytes), ((TextView) details).getText().toString());
        // A second click folds the details again, so each click toggles them.
        layersRow.performClick();
        assertEquals(View.GONE, details.getVisibility());

        Editor.click(Editor.clickable(root, e.activity.getString(R.string.memory_close)));
        assertFalse(dialog.isShowing());
        // Closing the dialog also clears the menu's reference to it.
        assertNull(menu.subDialog);
    }

    @Test
    public void longPressOpenTurnsAGalleryImageIntoANewProject() throws Exception {
        Editor e = new Editor();
        // A long press on the open item shows a popup that offers opening an image from the
        // gallery.
        e.menuItem(R.string.menuOpenProject).performLongClick();
        Editor.click(e.popupItem(R.string.open_from_gallery));
        ShadowActivity.IntentForResult asked = e.awaitStartedActivity();
        // Checks the request code of the gallery picker.
        assertEquals(290, asked.requestCode);

        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        // A 64 by 48 blue image with one red pixel at (10, 20), so both the size and the placement
        // can be checked.
        image.setPixel(10, 20, Color.RED);
        File file = new File(e.activity.getCacheDir(), "holiday.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Project old = e.core.project;
        // Calls onActivityResult directly with a file Uri instead of answering the picker.
        e.activity.onActivityResult(290, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        e.finishJob();

        assertNotSame(old, e.core.project);
        // The new project's name is the file name without its extension.
        assertEquals("holiday", e.core.project.getName2());
        Page page = e.page();
        assertEquals(64, page.getWidth());
        assertEquals(48, page.getHeight());
        assertEquals(Color.RED, page.getActiveLayer().getTiles().getPixelAt(10, 20));
        assertEquals(Color.BLUE, page.getActiveLayer().getTiles().getPixelAt(40, 30));
        // The drawing thread is cleared once the image has been loaded.
        assertNull(e.core.drawingThread);
    }
}
