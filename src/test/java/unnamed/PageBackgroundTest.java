/*
 * Tests the page background controls in the layers popup, using LayersUi to open the popup and to
 * click by text or tooltip. pick opens the colour picker, types a hex value and applies it; the
 * tests check the stored colour, the drawn view and the rendered page, and that the opacity slider
 * changes only alpha, which a later pick keeps.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.LayersUi.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.zalverio.FP_sDraw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageBackgroundTest {

    /** Opens the background colour picker from the layers popup, types the colour and applies it. */
    static void pick(View popup, String hex) {
        byTooltip(popup, R.string.settingsBackgroundcolor).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        find(picker.getWindow().getDecorView(), EditText.class).setText(hex);
        click(picker.getWindow().getDecorView(), R.string.ColorPickerApply);
        // Apply must close the dialog, which fails the test if it stays open.
        assertFalse(picker.isShowing());
    }

    @Test
    public void colourPickedInTheDialogIsThePageBackground() {
        Editor ed = editor();
        // The list's parent is taken as the popup, which holds the background buttons found by
        // tooltip.
        View popup = (View) openLayers(ed).getParent();
        pick(popup, "#3366CC");
        assertEquals(0xff3366cc, AppSettings.getBackgroundColor());

        ed.activity.rootFrame.removeView(popup);
        Bitmap screen = Bitmap.createBitmap(320, 433, Bitmap.Config.ARGB_8888);
        ed.core.view.draw(new Canvas(screen));
        // The on-screen view must show the new colour at the page point before any project reload.
        assertEquals(0xff3366cc, screen.getPixel(160, 200));
        // Saving and exporting take the colour into the project before rendering the page.
        ed.core.project.loadPreferences();
        assertEquals(0xff3366cc, ed.page().renderBitmap(true, null).getPixel(160, 200));
    }

    @Test
    public void opacitySliderChangesOnlyTheAlphaAndThePickerKeepsIt() {
        Editor ed = editor();
        View popup = (View) openLayers(ed).getParent();
        RangeSlider opacity = find((View) byTooltip(popup, R.string.settingsBackgroundopacity).getParent(), RangeSlider.class);
        // Progress 128 sets alpha 0x80 over the default white, giving 0x80ffffff.
        opacity.setProgressAndNotify(128, true);
        assertEquals(0x80ffffff, AppSettings.getBackgroundColor());

        pick(popup, "#3366CC");
        // The picked RGB replaces only the colour; the slider's alpha 0x80 stays, and the slider
        // still reads 128.
        assertEquals(0x803366cc, AppSettings.getBackgroundColor());
        assertEquals(128, opacity.getProgress());
    }
}
