/*
 * Tests the brush's settings dialog under Robolectric with native graphics. Each test starts an
 * editor on the brush, opens the dialog by long-pressing the pen tool, and changes controls found
 * by their visible labels. It then saves and checks the stored brush preset and, in one test, the
 * stroke drawn afterwards. The helpers search the dialog's view tree depth first and count only
 * views that are currently shown, so rows the dialog hides are ignored even when their text
 * matches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushSettingsDialogTest {

    /** Long-presses the brush's tool button, as a user does, and returns the settings dialog's content. */
    private static View openSettings(Editor ed) {
        // The long-click listener is called directly with the canvas view; idling the main looper
        // then runs whatever it posted, so the dialog exists before getLatestDialog reads it.
        ed.core.penTool.getLongClickListener().onLongClick(ed.core.view);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog.getWindow().getDecorView();
    }

    /** The shown view with the text (the first one, depth first), or null. */
    private static TextView shownText(View v, String text) {
        // isShown is true only when the view and all its ancestors are visible, so a hidden row
        // whose label matches is skipped.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = shownText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The slider of the shown row titled with the string resource, or null when no such row is shown. */
    private static RangeSlider slider(View v, int title) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // A group counts as a slider row when its last child is a shown RangeSlider and its
            // first child holds the shown title, as in a row of [title label, slider]. The
            // outermost matching group is returned before its children are searched.
            View last = g.getChildCount() > 0 ? g.getChildAt(g.getChildCount() - 1) : null;
            if (last instanceof RangeSlider && last.isShown() && shownText(g.getChildAt(0), v.getContext().getString(title)) != null) {
                return (RangeSlider) last;
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                RangeSlider found = slider(g.getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the shown option, check row or button labelled with the string resource. */
    private static void press(View root, int label) {
        // The label must be shown, or v is null and the test fails here. The loop climbs to the
        // nearest ancestor with a click listener, so a label inside a check row clicks the whole
        // row.
        View v = shownText(root, root.getContext().getString(label));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Editor.click idles the looper for 150 ms, long enough for rows that run their click
        // after the ripple.
        Editor.click(v);
    }

    @Test
    public void savedOpacityGoesIntoTheNextStrokeAndThePreviewDraws() {
        Editor ed = new Editor().tool("brush");
        View root = openSettings(ed);
        PatternPreviewView preview = Editor.find(root, PatternPreviewView.class);
        // The preview is measured and laid out by hand at 200x70 so it has a size to draw at;
        // drawing fills its bitmapCache, which the loop below scans.
        preview.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(70, View.MeasureSpec.EXACTLY));
        preview.layout(0, 0, 200, 70);
        preview.draw(new Canvas(Bitmap.createBitmap(200, 70, Bitmap.Config.ARGB_8888)));
        // Counts the pixels with nonzero alpha among all 200*70 = 14000; a single one proves the
        // preview rendered something.
        int drawn = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 70; y++) {
                if (Color.alpha(preview.bitmapCache.getPixelAt(x, y)) != 0) drawn++;
            }
        }
        assertTrue(drawn > 0);

        // Notifying listeners lets the dialog record the new value, which is later stored
        // unchanged as stampOpacity255 = 40.
        slider(root, R.string.settingsBrushopacity).setProgressAndNotify(40, true);
        press(root, R.string.save);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(40, AppSettings.getBrushPreset().stampOpacity255);

        // The stroke passes through (160, 200); an alpha strictly between 0 and 255 shows the
        // saved opacity reached the stroke.
        ed.drag(60, 200, 260, 200);
        int alpha = Color.alpha(ed.pixelAt(160, 200));
        assertTrue("alpha " + alpha, alpha > 0 && alpha < 255);
    }

    @Test
    public void shapeDynamicsAndStabiliserShowTheirRowsAndAreSaved() {
        Editor ed = new Editor().tool("brush");
        // The test relies on the defaults: stabilization on and dynamicDiameterMode 0.
        BrushTip before = AppSettings.getBrushPreset();
        assertTrue(before.stabilization);
        assertEquals(0, before.dynamicDiameterMode);
        View root = openSettings(ed);
        // With stabilization on, its strength slider is shown, while the speed-influence slider
        // stays hidden because dynamic diameter is off.
        assertTrue(slider(root, R.string.settingsStabilizationStrength) != null);
        assertTrue(slider(root, R.string.tip_dynamic_diameter_speed_influence) == null);

        // Square shape, speed dynamics and the smoothing row (which turns stabilization off) are
        // pressed in turn, so the speed-influence row appears and the strength row disappears.
        press(root, R.string.shape_square);
        press(root, R.string.tip_dynamic_speed);
        press(root, R.string.settingsSmoothing);
        assertTrue(slider(root, R.string.tip_dynamic_diameter_speed_influence) != null);
        assertTrue(slider(root, R.string.settingsStabilizationStrength) == null);

        press(root, R.string.save);
        BrushTip saved = AppSettings.getBrushPreset();
        // Saving edits the same preset (same id) rather than adding one; square is stored as shape
        // 2 and speed as mode 1.
        assertEquals(before.id, saved.id);
        assertEquals(2, saved.shape);
        assertEquals(1, saved.dynamicDiameterMode);
        assertFalse(saved.stabilization);
    }
}
