/*
 * Checks that a brush preset added from the default tips, edited in the settings dialog and then
 * selected, sets the size of the next stroke. It draws one stroke with the initial preset and
 * measures how many painted pixels it leaves in one canvas column. It then draws a second stroke
 * through the same column after the edit and measures again. The difference must be at least four
 * times the first count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.zalverio.FP_sDraw.screens.MainActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolPresetMenuTest {

    /** Draws a horizontal stroke through the canvas view and returns its layer column x at screen x 140. */
    private static int stroke(DrawCore core, float y) {
        // Moves run from x 70 to 220 in steps of 10, with each event's time offset by x so the
        // strokes carry increasing timestamps.
        long t = SystemClock.uptimeMillis();
        core.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, y, 0));
        for (int x = 70; x <= 220; x += 10) {
            core.view.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        core.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 220, y, 0));
        // transformEvent maps the screen point at x 140 into canvas coordinates, giving the column
        // both strokes cross.
        MotionEvent probe = core.viewport.transformEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 140, y, 0));
        return (int) probe.getX();
    }

    private static int paintedInColumn(DrawCore core, int x) {
        Layer layer = core.project.getCurrentPage().getActiveLayer();
        int count = 0;
        for (int y = 0; y < core.project.getCurrentPage().getHeight(); y++) {
            // A pixel counts as painted when its alpha byte, the top 8 bits, is non-zero.
            if ((layer.getTiles().getPixelAt(x, y) >>> 24) != 0) count++;
        }
        return count;
    }

    @Test
    public void addedEditedAndSelectedPresetSetsNextStrokeSize() {
        // Clearing prefs and cache before the activity starts keeps presets from an earlier test
        // out of this one.
        AppSettings.prefs = null;
        AppSettings.cache.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawCore core = activity.core;
        core.setInstrumentByName("brush");
        boolean pixel = core.viewport.isPixelArtMode();
        ToolPresetMenu menu = new ToolPresetMenu(core.penTool, core, activity.tipsState, core.view, true, false, 0);
        ToolPopup popup = new ToolPopup(core, menu);

        menu.setItemState(6, pixel);
        // The first stroke uses the initially selected preset and gives the thin baseline.
        int x = stroke(core, 120);
        int thin = paintedInColumn(core, x);

        // Add (the default-tips panel of the Add action), edit in the brush settings dialog, select.
        int before = AppSettings.loadPresets().size();
        ArrayList defaults = PoolAndProfiler.createDefaultTips(activity.getResources());
        // canHandle on the panel adds the first default tip and makes it the menu's selection, as
        // the size and selection checks below show.
        assertTrue(new TipsPanel(menu, defaults, core.view, core.view, popup).canHandle((BrushTip) defaults.get(0)));
        BrushTip added = menu.getSelectedItem();
        assertEquals(before + 1, AppSettings.loadPresets().size());
        BrushSettingsDialog settings = new BrushSettingsDialog(activity, core, added, new ToolSetting(menu, popup, 6));
        // The test expects this value change through the dialog's tracker to widen the stroke.
        new PointerTracker(settings, Utils.dp(60), pixel ? 1 : 0).onValueChanged(40, true);
        EditText name = new EditText(activity);
        name.setText("Wide");
        new ClickActionListener(settings, name, new Dialog(activity), 4).onClick(core.view);
        // Finds the edited tip by id among the menu's children and selects it, which the name
        // check then confirms.
        for (Object tip : menu.getChildren()) {
            if (added.id.equals(((BrushTip) tip).id)) menu.canHandle((BrushTip) tip);
        }
        assertEquals("Wide", menu.getSelectedItem().name);

        stroke(core, 300);
        // The second stroke at y 300 crosses the same column, so subtracting thin leaves only its
        // pixels; for example, thin 3 requires at least 12 more.
        int wide = paintedInColumn(core, x) - thin;
        assertTrue("thin " + thin + ", wide " + wide, thin > 0 && wide >= 4 * thin);
    }
}
