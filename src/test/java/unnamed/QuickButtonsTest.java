/*
 * Checks the editor's floating quick button: a tap opens a ring of circles, and each circle opens
 * the colour picker, a dialog titled with the selector text, the main menu or the settings screen.
 * Holding the button opens the main menu without the ring, and a later drag moves the button
 * without drawing. ring taps the button, then the chosen circle, and asserts that the ring opened
 * and closed.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.LayersUi.*;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickButtonsTest {

    /** Opens the quick-action ring and taps its circle number i. */
    static void ring(Editor ed, int i) {
        // ed.core.gridTool holds the buttons; its first entry is the button that opens the ring,
        // and its siblings are the circles.
        Document2 buttons = ed.core.gridTool;
        ed.tap(buttons.first.x, buttons.first.y);
        assertTrue(buttons.first.open);
        BitmapTaskHost circle = buttons.first.siblings.get(i);
        ed.tap(circle.x, circle.y);
        assertFalse(buttons.first.open);
    }

    @Test
    public void ringCirclesOpenThePickerTheSelectorTheMenuAndSettings() {
        Editor ed = editor();
        ring(ed, 0);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog);
        // Typing a hex code into the picker's text field and applying it sets both the brush
        // colour and the colour shown on the button.
        find(picker.getWindow().getDecorView(), EditText.class).setText("#FF0000");
        click(picker.getWindow().getDecorView(), R.string.ColorPickerApply);
        assertEquals(0xffff0000, AppSettings.getBrushColor());
        assertEquals(0xffff0000, ed.core.gridTool.colorButton.color);

        ring(ed, 1);
        // Circle 1 shows a dialog cast to ExportDialog whose title is the selector string.
        assertEquals(ed.activity.getString(R.string.instrument_selector_content), ((ExportDialog) ShadowDialog.getLatestDialog()).title);

        ring(ed, 2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MainMenuDialog);

        ring(ed, 3);
        // Circle 3 starts SettingsScreen; Robolectric records the intent instead of running it.
        assertEquals(SettingsScreen.class.getName(), Shadows.shadowOf(ed.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void holdingTheCircleOpensTheMenuWithoutTheRingAndDraggingMovesIt() throws Exception {
        Editor ed = editor();
        Document2 buttons = ed.core.gridTool;
        float x = buttons.first.x, y = buttons.first.y;
        long t = SystemClock.uptimeMillis();
        ed.core.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The long-press timer runs on real time, so the test sleeps past the timeout with a
        // margin and then idles the looper so its post runs.
        Thread.sleep(ViewConfiguration.getLongPressTimeout() + 300);
        ShadowLooper.idleMainLooper();
        ed.core.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MainMenuDialog);
        // The hold opened the menu without leaving the ring open.
        assertFalse(buttons.first.open);

        // The drag starts on the button, so it moves the button; its position is checked to within
        // one pixel.
        ed.drag(x, y, 160, 200);
        assertEquals(160, buttons.first.x, 1);
        assertEquals(200, buttons.first.y, 1);
        assertFalse(buttons.first.open);
        // Nothing was inked at the drop point, so the drag did not also draw.
        assertEquals(0, ed.pixelAt(160, 200));
    }
}
