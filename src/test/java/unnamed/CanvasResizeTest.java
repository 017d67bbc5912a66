/*
 * Tests resizing the page through the dialog opened from the resize frame, with an anchor or with
 * content scaling. Further tests check the dialog's refusal of a too-small size, its aspect lock,
 * and dragging the frame's top grip. The fixtures draw black lines on two layers, enable the frame
 * in Settings, zoom out and draw one frame so the frame's geometry is computed. Resizes run on the
 * editor's drawing thread, so each test waits until that thread is gone before checking sizes,
 * pixels and the undo stack. Undo returns the page to 320x433.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.LayersUi.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalverio.FP_sDraw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasResizeTest {
    /**
     * Opaque black lets line pixels be compared exactly.
     */
    private static final int BLACK = 0xff000000;

    /** Two layers: a horizontal line on the bottom one, a vertical line on the top one. */
    static Editor twoLayers() {
        // The bottom layer gets a horizontal line at y=100; after a layer is added, the top layer
        // gets a vertical line at x=160 from y=150 to y=300.
        Editor ed = editor();
        AppSettings.setBrushColor(BLACK);
        ListView list = openLayers(ed);
        ed.drag(40, 100, 280, 100);
        click((View) list.getParent(), R.string.add);
        ed.drag(160, 150, 160, 300);
        ed.activity.rootFrame.removeView((View) list.getParent());
        return ed;
    }

    /** Turns the resize frame on in Settings, zooms out to half size and draws the frame once. */
    static CanvasResizeProvider frame(Editor ed) {
        ed.setting(R.string.settingsCanvasResize);
        // At scale 0.5 the 320x433 page shows as 160x216.5, and the offsets centre it in the
        // 320x433 frame: (320-160)/2 = 80 and (433-216.5)/2 = 108.25, truncated to 108.
        ed.core.viewport.scale = 0.5f;
        ed.core.viewport.offsetX = 80;
        ed.core.viewport.offsetY = 108;
        ed.core.viewport.updateMatrix();
        // Drawing once lays out the frame provider's regions; the loop then picks that provider
        // out of core.providers.
        ed.core.view.draw(new Canvas(Bitmap.createBitmap(320, 433, Bitmap.Config.ARGB_8888)));
        for (Tool t : ed.core.providers)
            if (t instanceof CanvasResizeProvider) return (CanvasResizeProvider) t;
        throw new AssertionError("no resize frame");
    }

    /** Taps the size label of the frame, which opens the resize dialog. */
    static Dialog openDialog(Editor ed) {
        CanvasResizeProvider frame = frame(ed);
        // infoBox is relative to the frame origin, so its centre plus the origin is the screen
        // point to tap.
        ed.tap(frame.originX + frame.infoBox.centerX(), frame.originY + frame.infoBox.centerY());
        return ShadowDialog.getLatestDialog();
    }

    /** The width and height fields of the resize dialog. */
    static List<View> fields(Dialog dialog) {
        List<View> fields = new ArrayList<>();
        all(dialog.getWindow().getDecorView(), EditText.class, fields);
        // The dialog must hold exactly two text fields: width first, then height.
        assertEquals(2, fields.size());
        return fields;
    }

    static void waitIdle(final Editor ed) throws InterruptedException {
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // The job is done once the editor has no drawing thread left.
                return ed.core.drawingThread == null;
            }
        });
    }

    static int px(Layer layer, int x, int y) {
        return layer.getTiles().getPixelAt(x, y);
    }

    @Test
    public void resizeWithAnAnchorResizesEveryLayerKeepsTheDrawingAtTheAnchorAndUndoes() throws Exception {
        Editor ed = twoLayers();
        Page page = ed.page();
        Layer bottom = page.layers.get(0), top = page.layers.get(1);
        int steps = page.actions.size();
        Dialog dialog = openDialog(ed);
        List<View> fields = fields(dialog);
        ((EditText) fields.get(0)).setText("400");
        ((EditText) fields.get(1)).setText("500");
        // The bottom-right anchor pins the content to the new bottom-right corner. Width grows by
        // 400-320 = 80 and height by 500-433 = 67, so the pixel at (60, 100) moves to (140, 167).
        byTooltip(dialog.getWindow().getDecorView(), R.string.tooltip_anchor_bottom_right).performClick();
        click(dialog.getWindow().getDecorView(), R.string.resize_do_resize);
        waitIdle(ed);

        assertEquals(400, page.getWidth());
        assertEquals(500, page.getHeight());
        for (Layer layer : page.layers) {
            assertEquals(400, layer.getTiles().width);
            assertEquals(500, layer.getTiles().height);
        }
        assertEquals(BLACK, px(bottom, 60 + 80, 100 + 67));
        assertEquals(0, px(bottom, 60, 100));
        assertEquals(BLACK, px(top, 160 + 80, 200 + 67));
        // One undo action covers the resize of every layer, and undoing it restores both sizes and
        // the old pixels.
        assertEquals(steps + 1, page.actions.size());

        ed.core.undo();
        assertEquals(320, page.getWidth());
        assertEquals(433, page.getHeight());
        assertEquals(320, top.getTiles().width);
        assertEquals(433, bottom.getTiles().height);
        assertEquals(BLACK, px(bottom, 60, 100));
        assertEquals(BLACK, px(top, 160, 200));
    }

    @Test
    public void resizeContentScalesTheDrawing() throws Exception {
        Editor ed = twoLayers();
        Page page = ed.page();
        Layer bottom = page.layers.get(0);
        Dialog dialog = openDialog(ed);
        List<View> fields = fields(dialog);
        ((EditText) fields.get(0)).setText("640");
        ((EditText) fields.get(1)).setText("866");
        // Content resize scales the drawing. 640x866 is exactly twice 320x433, so the line at
        // y=100 moves to y=200 and its point at x=60 moves to x=120.
        byTooltip(dialog.getWindow().getDecorView(), R.string.tooltip_resize_content).performClick();
        click(dialog.getWindow().getDecorView(), R.string.resize_do_resize);
        waitIdle(ed);
        assertEquals(640, bottom.getTiles().width);
        assertEquals(BLACK, px(bottom, 120, 200));
        assertEquals(0, px(bottom, 120, 100));
    }

    @Test
    public void dialogRefusesATooSmallSizeAndTheAspectLockFollowsTheWidth() throws Exception {
        Editor ed = twoLayers();
        Page page = ed.page();
        Dialog dialog = openDialog(ed);
        List<View> fields = fields(dialog);
        EditText width = (EditText) fields.get(0), height = (EditText) fields.get(1);
        // A width of 5 is refused: the page keeps its width of 320, the resize dialog stays open,
        // and a dialog with the too-small message appears.
        width.setText("5");
        click(dialog.getWindow().getDecorView(), R.string.resize_do_resize);
        waitIdle(ed);
        assertEquals(320, page.getWidth());
        assertTrue(dialog.isShowing());
        assertNotNull(withText(dialog(), ed.activity.getString(R.string.resize_result_too_small_canvas)));

        width.setText("640");
        // Turning the aspect lock on after width 640 sets the height to 433*640/320 = 866; with
        // the width field focused, typing 160 gives 433*160/320 = 216.5, shown as 216.
        byTooltip(dialog.getWindow().getDecorView(), R.string.resize_keep_original_aspect).performClick();
        assertEquals("866", height.getText().toString());
        assertTrue(width.requestFocus());
        width.setText("160");
        assertEquals("216", height.getText().toString());
    }

    @Test
    public void draggingTheTopGripGrowsThePageUpwardsAndUndoes() throws Exception {
        Editor ed = twoLayers();
        Page page = ed.page();
        Layer bottom = page.layers.get(0), top = page.layers.get(1);
        CanvasResizeProvider frame = frame(ed);
        // The first handle region is the top grip; its bounds are non-empty only after the frame
        // has been drawn.
        Rect grip = frame.handleRegions[0].getBounds();
        assertFalse(grip.isEmpty());
        // The top edge follows the finger: it ends about 97 page pixels above the page.
        int endY = grip.centerY() - 40;
        // The page y under the drag's end is negative above the page, so its negation is how far
        // the page should grow; the check allows 1 pixel of rounding.
        int expected = -ed.toPage(grip.centerX(), endY)[1];
        ed.drag(grip.centerX(), grip.centerY(), grip.centerX(), endY);
        waitIdle(ed);

        // Growing upwards shifts the content down by the growth, so the line's pixel at (60, 100)
        // is found at (60, 100 + grown).
        int grown = page.getHeight() - 433;
        assertEquals(expected, grown, 1);
        assertEquals(page.getHeight(), top.getTiles().height);
        assertEquals(BLACK, px(bottom, 60, 100 + grown));
        assertEquals(0, px(bottom, 60, 100));
        assertEquals(BLACK, px(top, 160, 200 + grown));

        ed.core.undo();
        assertEquals(433, page.getHeight());
        assertEquals(BLACK, px(bottom, 60, 100));
        // Undo also restores the page offset to 0.
        assertEquals(0, page.getOffsetY());
    }
}
