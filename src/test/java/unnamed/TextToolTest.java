/*
 * Tests the text tool: text typed in its dialog is placed where the page was tapped, applied as
 * one undoable step, drawn with an imported font and framed in a picked colour. type taps the page
 * and fills the dialog, apply presses a panel button and waits for the drawing job, and openFonts
 * opens the font dialog and waits for it. The ink checks use FigureToolTest.inked, whose result is
 * empty when a rectangle holds no ink. After each test, settle waits for pending settings writes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalverio.FP_sDraw.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextToolTest {
    @After
    public void settle() throws Exception {
        // Settings writes started by a test finish before the next test begins.
        Editor.awaitSettingsWrites();
    }

    @Test
    public void textIsPlacedWhereTappedAndAppliedToTheLayer() throws Exception {
        Editor ed = new Editor().tool("text");
        type(ed, 160, 200, "Hello");
        TextTool tool = ed.core.textTool;
        assertEquals("Hello", tool.text);
        // Button 6 applies the text and clears tool.text.
        apply(ed, 6);
        assertNull(tool.text);
        assertTrue(FigureToolTest.inked(ed, 100, 180, 220, 220).length() > 0);
        // Ink only near the tap: the bands above y 150 and below y 250 stay empty, so their joined
        // result must be empty.
        assertEquals("", FigureToolTest.inked(ed, 0, 0, 318, 150) + FigureToolTest.inked(ed, 0, 250, 318, 430));
        ed.core.undo();
        assertEquals("", FigureToolTest.inked(ed, 100, 180, 220, 220));
    }

    @Test
    public void anImportedFontIsListedAndUsed() throws Exception {
        Editor ed = new Editor().tool("text");
        TextTool tool = ed.core.textTool;
        type(ed, 160, 200, "Hello");
        // "insert copy" applies the text and keeps the box for another try
        apply(ed, 5);
        // Ink of the default font, kept to compare with the imported font; the undo then clears
        // the page for the second try.
        String withDefaultFont = FigureToolTest.inked(ed, 60, 170, 260, 230);
        ed.core.undo();

        openFonts(ed);
        // The import button starts a picker with request code 100.
        Editor.clickable(tool.fontDialog.getWindow().getDecorView(), ed.activity.getString(R.string.import_font)).performClick();
        ShadowActivity shadow = Shadows.shadowOf(ed.activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(100, picker.requestCode);
        File picked = new File(ed.activity.getCacheDir(), "Arvo-Bold.ttf");
        // Copies the bundled test font into the cache to serve as the picked file.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/Arvo-Bold.ttf");
             FileOutputStream out = new FileOutputStream(picked)) {
            in.transferTo(out);
        }
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File imported = new File(AppSettings.getFontsDir(ed.activity), "Arvo-Bold.ttf");
        // The import copies the file in the background; this polls up to 500 times at 10 ms until
        // the copy's size matches.
        for (int i = 0; i < 500 && imported.length() != picked.length(); i++) {
            SystemClock.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(picked.length(), imported.length());

        openFonts(ed);
        // The dialog lists the imported font under its file name without the extension.
        View entry = Editor.clickable(tool.fontDialog.getWindow().getDecorView(), "Arvo-Bold");
        assertNotNull(entry);
        entry.performClick();
        ShadowLooper.idleMainLooper();
        // Picking a font closes the dialog.
        assertFalse(tool.fontDialog.isShowing());
        apply(ed, 6);
        String withImportedFont = FigureToolTest.inked(ed, 60, 170, 260, 230);
        assertTrue(withImportedFont.length() > 0);
        // The imported font draws different ink than the default one.
        assertNotEquals(withDefaultFont, withImportedFont);
    }

    @Test
    public void frameColourComesFromThePickerAndTheTransparentButtonTurnsItOff() throws Exception {
        Editor ed = new Editor().tool("text");
        TextTool tool = ed.core.textTool;
        type(ed, 160, 200, "Hi");
        int swatches = AppSettings.getBrushPalette().length;

        // Panel button 2 opens the colour popup; its first SelectorDot is a palette swatch.
        ed.tapButton(tool.panel, tool.panel.buttons.get(2));
        SelectorDot swatch = find(tool.colorPopup.getContentView(), SelectorDot.class);
        swatch.performClick();
        // Picking a swatch closes the popup and makes that colour the fill colour used for the
        // frame.
        assertFalse(tool.colorPopup.isShowing());
        assertEquals(swatch.color, AppSettings.getFillColor());
        apply(ed, 5);
        int withFrame = FigureToolTest.inked(ed, 100, 170, 220, 230).length();
        ed.core.undo();

        ed.tapButton(tool.panel, tool.panel.buttons.get(2));
        // The first RippleLayout in the popup is the transparent button: it sets the fill colour
        // to 0 and leaves the palette size as it was.
        find(tool.colorPopup.getContentView(), RippleLayout.class).performClick();
        assertEquals(0, AppSettings.getFillColor());
        assertEquals(swatches, AppSettings.getBrushPalette().length);
        apply(ed, 6);
        int withoutFrame = FigureToolTest.inked(ed, 100, 170, 220, 230).length();
        assertTrue(withoutFrame > 0);
        // The framed text inks more than twice as much as the bare text in the same rectangle.
        assertTrue(withFrame > 2 * withoutFrame);
    }

    /** Taps the page, types the text into the dialog that opens and confirms it. */
    static void type(Editor ed, float x, float y, String text) {
        // Tapping the page opens the text dialog; typing and Apply put the text in the tool, and
        // idling runs what Apply posted.
        ed.click(x, y);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(root, EditText.class).setText(text);
        Editor.clickable(root, ed.activity.getString(R.string.apply)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a button of the text panel (5 insert copy, 6 apply) and waits for the text to be drawn. */
    static void apply(Editor ed, int button) throws InterruptedException {
        // finishJob waits for the drawing job the button started, so the ink can be checked right
        // after.
        ed.tapButton(ed.core.textTool.panel, ed.core.textTool.panel.buttons.get(button));
        ed.finishJob();
    }

    static void openFonts(Editor ed) {
        TextTool tool = ed.core.textTool;
        // Cleared first, so the loop waits for the dialog that this tap opens rather than an
        // earlier one; button 4 opens it and the wait is up to 500 times 10 ms.
        tool.fontDialog = null;
        ed.tapButton(tool.panel, tool.panel.buttons.get(4));
        for (int i = 0; i < 500 && tool.fontDialog == null; i++) {
            SystemClock.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(tool.fontDialog.isShowing());
    }

    /**
     * Depth-first search that returns the first view of the type, v itself included, or null when
     * there is none.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
