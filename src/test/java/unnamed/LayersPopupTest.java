/*
 * Tests the layers popup: adding, merging down, deleting, duplicating, reordering by drag,
 * mirroring, recolouring, renaming, hiding and fading layers, the layer-count warning and the
 * memory refusal, the grid buttons, and per-layer copy and export. Each test opens the popup
 * through the LayersUi helpers, draws with the Editor harness and acts on rows of the popup's
 * ListView. It then reads pixels straight from layer tiles or from a rendered page. The list shows
 * the topmost layer at row 0, while Page.layers runs bottom to top, so row indexes and list
 * indexes run opposite ways.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.LayersUi.*;

import android.app.Dialog;
import android.graphics.Color;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zalverio.FP_sDraw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersPopupTest {
    /**
     * Fully opaque black, so stroke pixels can be compared exactly.
     */
    private static final int BLACK = 0xff000000;

    static Editor drawing() {
        Editor ed = editor();
        AppSettings.setBrushColor(BLACK);
        return ed;
    }

    /**
     * Reads the layer's own tile pixel, without compositing the page.
     */
    static int px(Layer layer, int x, int y) {
        return layer.getTiles().getPixelAt(x, y);
    }

    /**
     * The Add button lives in the popup that holds the list, not in a row.
     */
    static void add(ListView list) {
        click((View) list.getParent(), R.string.add);
    }

    @Test
    public void addedLayerGoesAboveTheActiveOneAndMergeDownJoinsTheDrawings() {
        Editor ed = drawing();
        ListView list = openLayers(ed);
        Page page = ed.page();
        Layer bottom = page.getActiveLayer();
        // A horizontal stroke on the bottom layer at y 100, made before the new layer exists.
        ed.drag(40, 100, 280, 100);
        add(list);
        Layer top = page.getActiveLayer();
        assertNotSame(bottom, top);
        assertEquals(Arrays.asList(bottom, top), page.layers);
        assertSame(top, list.getItemAtPosition(0));
        ed.drag(160, 40, 160, 300);
        // The vertical stroke at x 160 went only to the new top layer.
        assertEquals(0, px(bottom, 160, 200));

        int steps = page.actions.size();
        layerMenu(list, 0, R.string.mergeDown);
        assertTrue(top.deleted);
        assertSame(bottom, page.getActiveLayer());
        assertEquals(1, page.getLayerCount());
        assertSame(bottom, list.getItemAtPosition(0));
        assertEquals(BLACK, px(bottom, 160, 200));
        assertEquals(BLACK, px(bottom, 60, 100));
        // Merge down records two actions, which is why two undos are needed to restore both
        // layers.
        assertEquals(steps + 2, page.actions.size());

        ed.core.undo();
        ed.core.undo();
        assertFalse(top.deleted);
        assertEquals(0, px(bottom, 160, 200));
        assertEquals(BLACK, px(top, 160, 200));
    }

    @Test
    public void mergeDownSkipsDeletedLayersAndUsesTheUpperOpacity() {
        Editor ed = drawing();
        ListView list = openLayers(ed);
        Page page = ed.page();
        Layer a = page.getActiveLayer();
        add(list);
        Layer b = page.getActiveLayer();
        add(list);
        Layer c = page.getActiveLayer();
        // The vertical stroke goes on c, the top layer, and c's slider at row 0 is then set to 50.
        ed.drag(160, 40, 160, 300);
        ShadowLooper.idleMainLooper();
        find(list.getChildAt(0), RangeSlider.class).setProgressAndNotify(50, true);
        // Row 1 is b, so b is deleted while a and c remain.
        layerMenu(list, 1, R.string.delete);
        assertTrue(b.deleted);
        // The row above deleted b still offers merge down, and the bottom row does not.
        assertTrue(menuHas(list, 0, R.string.mergeDown));
        assertFalse(menuHas(list, 1, R.string.mergeDown));

        layerMenu(list, 0, R.string.mergeDown);
        assertTrue(c.deleted);
        assertEquals(0, px(b, 160, 200));
        // Half opacity is baked into a. Black at 50% of 255 gives alpha near 128 (tolerance 2),
        // with colour bits 0.
        int merged = px(a, 160, 200);
        assertEquals(0, merged & 0xffffff);
        assertEquals(128, Color.alpha(merged), 2);
    }

    @Test
    public void draggingALayerRowReordersThePageAndLeavingTheListPutsItBack() throws Exception {
        Editor ed = drawing();
        ListView list = openLayers(ed);
        Page page = ed.page();
        Layer a = page.getActiveLayer();
        add(list);
        Layer b = page.getActiveLayer();
        add(list);
        Layer c = page.getActiveLayer();
        ShadowLooper.idleMainLooper();
        long t = android.os.SystemClock.uptimeMillis();
        // A press on the grip of row 2, the bottom layer a, marks a as locked for the drag.
        find(list.getChildAt(2), LayerTouchImageView.class).dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(a.locked);
        // The grip starts the drag with this local state; Robolectric has no drag surface, so
        // the drag events are sent to the list here.
        Map<String, Object> state = new HashMap<>();
        state.put("position", 2);
        state.put("activeLayer", c);
        state.put("layer", a);
        View row0 = list.getChildAt(0);
        // The middle of row 0, the top position, is where a is dropped.
        float y = (row0.getTop() + row0.getBottom()) / 2f;

        drag(list, DragEvent.ACTION_DRAG_STARTED, y, state);
        drag(list, DragEvent.ACTION_DRAG_LOCATION, y, state);
        drag(list, DragEvent.ACTION_DROP, y, state);
        drag(list, DragEvent.ACTION_DRAG_ENDED, y, state);
        // a moved to the top of the page. c stays active, and the drag's end unlocks a.
        assertEquals(Arrays.asList(b, c, a), page.layers);
        assertSame(a, list.getItemAtPosition(0));
        assertSame(c, page.getActiveLayer());
        assertFalse(a.locked);

        // A second drag moves a from row 0 down to the bottom.
        state.put("position", 0);
        state.put("layer", a);
        View row2 = list.getChildAt(2);
        float y2 = (row2.getTop() + row2.getBottom()) / 2f;
        drag(list, DragEvent.ACTION_DRAG_STARTED, y2, state);
        // Moves while dragging are at most one per 100 ms.
        Thread.sleep(110);
        drag(list, DragEvent.ACTION_DRAG_LOCATION, y2, state);
        // The location event reorders the page while the drag is still going.
        assertEquals(Arrays.asList(a, b, c), page.layers);
        drag(list, DragEvent.ACTION_DRAG_EXITED, y2, state);
        // Leaving the list puts back the order from before that drag.
        assertEquals(Arrays.asList(b, c, a), page.layers);
    }

    /** Sends a drag event to the list as the window does to the view under the drag. */
    static void drag(ListView list, int action, float y, Map<String, Object> state) {
        // Only y changes between calls; x stays at 10, inside the list.
        DragEvent event = DragEventBuilder.newBuilder().setAction(action).setX(10).setY(y).setLocalState(state).build();
        // Robolectric has no window delivering drag events, so the view's drag handler is called
        // by reflection.
        ReflectionHelpers.callInstanceMethod(list, "callDragEventHandler", ReflectionHelpers.ClassParameter.from(DragEvent.class, event));
        // Runs any work the handler posted before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mirrorFlipsTheLayerAndIsOneUndoStep() throws Exception {
        Editor ed = drawing();
        ListView list = openLayers(ed);
        Page page = ed.page();
        Layer layer = page.getActiveLayer();
        ed.drag(30, 100, 90, 100);
        // The page size gives the mirrored spot: x becomes w - 1 - x, and y becomes h - 1 - y.
        int w = page.getWidth(), h = page.getHeight();

        layerMenu(list, 0, R.string.mirror_horizontal);
        // The stroke ran from x 30 to 90, so its middle at 60 must reappear at w - 1 - 60. The
        // test polls until it does, since the flip shows up later.
        waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return px(layer, w - 1 - 60, 100) != 0; } });
        assertEquals(BLACK, px(layer, w - 1 - 60, 100));
        assertEquals(0, px(layer, 60, 100));

        layerMenu(list, 0, R.string.mirror_vertical);
        waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return px(layer, w - 1 - 60, h - 1 - 100) != 0; } });
        assertEquals(BLACK, px(layer, w - 1 - 60, h - 1 - 100));
        assertEquals(0, px(layer, w - 1 - 60, 100));

        // One undo reverts only the vertical mirror, so the pixel is back at its horizontally
        // mirrored spot.
        ed.core.undo();
        assertEquals(BLACK, px(layer, w - 1 - 60, 100));
    }

    @Test
    public void deleteHidesTheLayerKeepsTheLastOneAndUndoBringsItBack() {
        Editor ed = drawing();
        ListView list = openLayers(ed);
        Page page = ed.page();
        Layer bottom = page.getActiveLayer();
        add(list);
        Layer top = page.getActiveLayer();
        ed.drag(160, 40, 160, 300);

        layerMenu(list, 0, R.string.delete);
        assertTrue(top.deleted);
        assertEquals(1, page.getLayerCount());
        assertSame(bottom, page.getActiveLayer());
        assertSame(bottom, list.getItemAtPosition(0));
        // The last remaining layer is not offered for deletion.
        assertFalse(menuHas(list, 0, R.string.delete));
        // The deleted layer's stroke is absent from the rendered page.
        assertEquals(0, Color.alpha(page.renderBitmap(false, null).getPixel(160, 200)));

        ed.core.undo();
        assertFalse(top.deleted);
        assertSame(top, page.getActiveLayer());
        assertEquals(BLACK, px(top, 160, 200));
    }

    @Test
    public void hiddenLayerIsLeftOutOfThePageAndOpacityFadesIt() {
        Editor ed = drawing();
        ListView list = openLayers(ed);
        Page page = ed.page();
        Layer layer = page.getActiveLayer();
        ed.drag(160, 40, 160, 300);
        ViewGroup row = (ViewGroup) list.getChildAt(0);

        find(row, RangeSlider.class).setProgressAndNotify(40, true);
        assertEquals(40, layer.opacity);
        // 40% of 255 is 102, within 2.
        assertEquals(102, Color.alpha(page.renderBitmap(false, null).getPixel(160, 200)), 2);

        // The row's first child toggles visibility, and a hidden layer leaves its pixels out of
        // the render.
        row.getChildAt(0).performClick();
        assertFalse(layer.visible);
        assertEquals(0, Color.alpha(page.renderBitmap(false, null).getPixel(160, 200)));
    }

    @Test
    public void tappingARowSelectsItsLayerAndDuplicateCopiesIt() {
        Editor ed = drawing();
        ListView list = openLayers(ed);
        Page page = ed.page();
        Layer bottom = page.getActiveLayer();
        ed.drag(160, 40, 160, 300);
        add(list);
        // Row 1 is the bottom layer, because the added layer sits at row 0.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertSame(bottom, page.getActiveLayer());

        layerMenu(list, 1, R.string.duplicate);
        Layer copy = page.getActiveLayer();
        // The copy goes straight above its source and becomes the active layer.
        assertEquals(Arrays.asList(bottom, copy), page.layers.subList(0, 2));
        assertEquals(BLACK, px(copy, 160, 200));
        ed.drag(60, 100, 100, 100);
        // The new stroke lands on the copy, not on the bottom layer.
        assertEquals(0, px(bottom, 80, 100));
    }

    @Test
    public void duplicateOfAFadedLayerIsAsFaded() {
        Editor ed = drawing();
        ListView list = openLayers(ed);
        Page page = ed.page();
        ed.drag(160, 40, 160, 300);
        find((ViewGroup) list.getChildAt(0), RangeSlider.class).setProgressAndNotify(40, true);

        layerMenu(list, 0, R.string.duplicate);
        assertEquals(40, page.getActiveLayer().opacity);
        // Two 40% layers stack: 1 - 0.6 × 0.6 = 0.64 of 255 gives about 163.
        assertEquals(163, Color.alpha(page.renderBitmap(false, null).getPixel(160, 200)), 2);
    }

    @Test
    public void addingWarnsPast30LayersAndIsRefusedWithoutMemory() {
        Editor ed = drawing();
        ListView list = openLayers(ed);
        Page page = ed.page();
        // The page starts with one layer, so 29 adds give 30, and no warning is shown up to there.
        for (int i = 0; i < 29; i++) add(list);
        assertEquals(30, page.getLayerCount());
        String warning = ed.activity.getString(R.string.many_layers_can_highly_affect_performance);
        assertNull(withText(dialogOrNull(), warning));
        // The 31st layer brings up the performance warning.
        add(list);
        assertEquals(31, page.getLayerCount());
        assertNotNull(withText(dialog(), warning));

        // The debug menu's forced budget of 1 MB leaves no room for another layer.
        AppSettings.save(1, new Object[]{0, 0, "DebugBitmapBudgetForcedMb"}, true);
        AppSettings.save(true, new Object[]{1, Boolean.FALSE, "DebugBitmapBudgetForcedMbEnabled"}, true);
        add(list);
        // With no memory left, the add is refused and the count stays at 31.
        assertEquals(31, page.getLayerCount());
        assertNotNull(withText(dialog(), ed.activity.getString(R.string.layer_exceeds_ram_budget)));
    }

    static View dialogOrNull() {
        // With no dialog shown, it returns a bare View, so a text search finds nothing instead of
        // failing.
        return org.robolectric.shadows.ShadowDialog.getLatestDialog() == null ? new View(org.robolectric.RuntimeEnvironment.getApplication()) : dialog();
    }

    @Test
    public void gridButtonsSetTheGridAndShowItsSizeRowsOnlyWithAGrid() {
        Editor ed = editor();
        ListView list = openLayers(ed);
        View popup = (View) list.getParent();
        // The size row is the parent of the control that has the grid-size tooltip.
        View sizeRow = (View) byTooltip(popup, R.string.settingsGridsize).getParent();
        RangeSlider sizeSlider = find(sizeRow, RangeSlider.class);
        assertEquals(View.GONE, sizeRow.getVisibility());

        byTooltip(popup, R.string.cells).performClick();
        // The cells button sets grid mode 2 and shows the size row.
        assertEquals(2, AppSettings.getGridMode());
        assertEquals(View.VISIBLE, sizeRow.getVisibility());
        sizeSlider.setProgressAndNotify(60, true);
        assertEquals(60, AppSettings.getGridSize());
        ed.activity.rootFrame.removeView(popup);
        // Grid lines give the empty column more than one colour.
        assertTrue(columnColours(ed) > 1);

        // The popup is reopened and found again in the root frame, because the previous one was
        // removed.
        openLayers(ed);
        popup = (View) find(ed.activity.rootFrame, ListView.class).getParent();
        byTooltip(popup, R.string.tooltip_no_grid).performClick();
        assertEquals(0, AppSettings.getGridMode());
        assertEquals(View.GONE, ((View) byTooltip(popup, R.string.settingsGridsize).getParent()).getVisibility());
        ed.activity.rootFrame.removeView(popup);
        // With no grid, the empty column shows a single colour.
        assertEquals(1, columnColours(ed));
    }

    /** How many colours the editor draws down the empty page column x = 30. */
    static int columnColours(Editor ed) {
        android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(320, 433, android.graphics.Bitmap.Config.ARGB_8888);
        ed.core.view.draw(new android.graphics.Canvas(screen));
        java.util.HashSet<Integer> colours = new java.util.HashSet<>();
        // Samples column x 30 from y 10 to 299.
        for (int y = 10; y < 300; y++) colours.add(screen.getPixel(30, y));
        return colours.size();
    }

    @Test
    public void renameDialogNamesTheLayer() {
        Editor ed = drawing();
        ListView list = openLayers(ed);
        Layer layer = ed.page().getActiveLayer();
        layerMenu(list, 0, R.string.rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Sky");
        // The dialog's confirm button has the same rename label as the menu entry.
        click(dialog.getWindow().getDecorView(), R.string.rename);
        assertEquals("Sky", layer.getName());
        assertNotNull(withText(list, "Sky"));
    }

    @Test
    public void hueAndInvertDialogsRecolourTheLayerAsOneStepEach() throws Exception {
        Editor ed = drawing();
        ListView list = openLayers(ed);
        final Layer layer = ed.page().getActiveLayer();
        // A black stroke at x 160, then a red one at x 60 on the same layer.
        ed.drag(160, 40, 160, 300);
        AppSettings.setBrushColor(0xffff0000);
        ed.drag(60, 100, 60, 300);
        int steps = ed.page().actions.size();

        layerMenu(list, 0, R.string.change_hue);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A hue shift of 120 turns the red stroke green, which the green > 200 check below
        // accepts.
        find(dialog, RangeSlider.class).setProgressAndNotify(120, true);
        click(dialog, R.string.apply);
        // Waits both for the pixel to change and for the new action to be recorded.
        waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return px(layer, 60, 200) != 0xffff0000 && ed.page().actions.size() > steps; } });
        int hued = px(layer, 60, 200);
        assertTrue(Integer.toHexString(hued), Color.green(hued) > 200 && Color.red(hued) < 60 && Color.blue(hued) < 60);

        layerMenu(list, 0, R.string.inverse);
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Full inversion turns the black stroke white.
        find(dialog, RangeSlider.class).setProgressAndNotify(100, true);
        click(dialog, R.string.inverse);
        waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return px(layer, 160, 200) != BLACK && ed.page().actions.size() > steps + 1; } });
        assertEquals(0xffffffff, px(layer, 160, 200));
        // Hue and invert add exactly one action each.
        assertEquals(steps + 2, ed.page().actions.size());
    }

    @Test
    public void selectWholeLayerCopyAndExportUseTheChosenLayer() throws Exception {
        Editor ed = drawing();
        ListView list = openLayers(ed);
        Page page = ed.page();
        Layer bottom = page.getActiveLayer();
        ed.drag(160, 40, 160, 300);
        add(list);

        // Row 1 is the bottom layer. The copy writes clipboard_image.png into the cache and puts
        // its URI on the clipboard.
        layerMenu(list, 1, R.string.copy_to_clipboard);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ed.activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getUri().toString().endsWith("clipboard_image.png"));
        android.graphics.Bitmap copied = android.graphics.BitmapFactory.decodeFile(new java.io.File(ed.activity.getCacheDir(), "clipboard_image.png").getPath());
        // The copied image keeps page coordinates, so the bottom layer's stroke is at (160,200).
        assertEquals(BLACK, copied.getPixel(160, 200));

        final java.io.File images = AppSettings.getImagesDir(ed.activity);
        layerMenu(list, 1, R.string.menuExportToGallery);
        // The export writes into the images folder later, so the test polls until a file shows up.
        waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return images.list() != null && images.list().length > 0; } });
        assertTrue(images.list()[0].endsWith(".png"));

        layerMenu(list, 1, R.string.select_entire_layer);
        assertSame(bottom, page.getActiveLayer());
        // Selecting the whole layer makes that layer active and switches to the core's bitmapLayer
        // instrument.
        assertSame(ed.core.bitmapLayer, ed.core.activeInstrument);
    }
}
