/*
 * Robolectric tests of the bottom bar's menu strip: its editor dialog, the list stored under the
 * MenuStripList preference, the undo and redo buttons, the active tool's ring and the menu
 * button's long press. Helpers look items up by label, read the stored JSON array, find a bar
 * button by its view tag in the header or the button row, hold a button until the page's history
 * index reaches a target, and sample the bar's drawing beside a button. Each test that touches the
 * bar first shows it through EditorStartTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalverio.FP_sDraw.screens.SettingsScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuStripEditorTest {

    /**
     * Linear search by label that returns -1 when no item matches, which storedListRules uses to
     * prove an unknown stored name was dropped.
     */
    static int indexOf(ArrayList<MenuItem2> items, String label) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).label.equals(label)) return i;
        return -1;
    }

    /**
     * Does not check for -1, so a missing label makes the list lookup throw and fails the test.
     */
    static MenuItem2 item(ArrayList<MenuItem2> items, String label) {
        return items.get(indexOf(items, label));
    }

    /** The stored entry of the item, e.g. "undo+<". */
    static String entry(String label) throws Exception {
        JSONArray list = new JSONArray(stored());
        // Strips every "+" and "<" before comparing, so "undo+<", "undo<" and "undo" all match
        // label undo; the stored form is returned, or null when nothing matches.
        for (int i = 0; i < list.length(); i++) if (list.getString(i).replaceAll("[+<]", "").equals(label)) return list.getString(i);
        return null;
    }

    static String stored() {
        // Yields an empty string when the list was never saved, and new JSONArray("") then throws,
        // so entry and the checks below need the editor to have written the list.
        return AppSettings.prefs.getString("MenuStripList", "");
    }

    @Test
    public void plusOpensTheEditorWhereHidingAndDraggingAreSavedAndShownOnTheBar() throws Exception {
        Editor ed = new Editor();
        EditorStartTest.showBottomBar(ed);
        ViewGroup buttons = ed.activity.bottomBar.buttons;

        // The last child of the button row is taken as the plus button; its dialog appears only
        // after the main looper runs.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = Editor.find(dialog.getWindow().getDecorView(), ListView.class);
        // The adapter's host is the popup holding the item list, so items reflects each edit made
        // through the rows without reloading.
        LayerMenuPopup editor = ((ItemListAdapter) list.getAdapter()).host;
        @SuppressWarnings("unchecked")
        ArrayList<MenuItem2> items = (ArrayList<MenuItem2>) editor.items;

        // A tap on a row hides its button.
        int undo = indexOf(items, "undo");
        list.performItemClick(list.getChildAt(undo), undo, list.getItemIdAtPosition(undo));
        assertFalse(item(items, "undo").visible);
        // A hidden item is stored without its "+"; stripping "<" keeps this check about visibility
        // only.
        assertEquals("undo", entry("undo").replace("<", ""));
        assertFalse(EditorStartTest.barLabels(ed).contains("undo"));

        // Dragging the redo row by its handle onto the first row puts it first.
        int redo = indexOf(items, "redo");
        Map<String, Object> drag = new HashMap<>();
        // The map is the local state carried by every drag event: the dragged item and the row it
        // started from.
        drag.put("menuItem", items.get(redo));
        drag.put("position", redo);
        View first = list.getChildAt(0);
        // The drop point is x 10 at the vertical middle of the first row.
        float y = first.getTop() + first.getHeight() / 2f;
        list.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 10, y, 0, 0, 0, drag, null, null, null, null, false));
        list.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_LOCATION, 10, y, 0, 0, 0, drag, null, null, null, null, false));
        // No ACTION_DROP is sent, so the asserts below pass only if the list reorders and saves on
        // the location or end event.
        list.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, 0, 0, 0, 0, 0, drag, null, null, null, null, true));

        assertEquals("redo", items.get(0).label);
        // The moved item is stored first as "redo+<", visible and pinned.
        assertEquals("redo+<", new JSONArray(stored()).getString(0));
        assertEquals("redo", EditorStartTest.barLabels(ed).get(0));
    }

    @Test
    public void storedListRules() throws Exception {
        Editor ed = new Editor();
        // Fresh settings: the built-in order and flags.
        ArrayList<MenuItem2> items = LayerMenuPopup.showLayersStrip(ed.core);
        assertEquals("menu", items.get(0).label);
        assertTrue(item(items, "undo").hasMore && item(items, "brush").visible);
        // By default save is neither visible nor pinned, while undo is pinned and brush is shown.
        assertFalse(item(items, "save").visible || item(items, "save").hasMore);

        // The old format (no "+") shows only the items it names; "<" pins.
        AppSettings.prefs.edit().putString("MenuStripList", "[\"undo<\",\"brush\"]").commit();
        items = LayerMenuPopup.showLayersStrip(ed.core);
        for (MenuItem2 m : items) {
            // The label is the failure message, so a failing assertion names the item.
            assertEquals(m.label, m.label.equals("undo") || m.label.equals("brush"), m.visible);
            assertEquals(m.label, m.label.equals("undo"), m.hasMore);
        }

        // The "+" format keeps the stored order, drops unknown names, and pins at most six.
        AppSettings.prefs.edit().putString("MenuStripList",
                "[\"eraser+<\",\"nosuchtool+<\",\"brush+<\",\"line+<\",\"text+<\",\"fill+<\",\"blur+<\",\"mosaic+<\",\"menu\"]").commit();
        // Of eight known names, eraser, brush, line, text, fill and blur are the first six pinned
        // and keep "<"; mosaic is the seventh and loses it; "menu" has no "+" and so is hidden.
        items = LayerMenuPopup.showLayersStrip(ed.core);
        assertEquals("eraser", items.get(0).label);
        assertEquals("brush", items.get(1).label);
        assertTrue(item(items, "blur").hasMore);
        assertFalse(item(items, "mosaic").hasMore);
        assertFalse(item(items, "menu").visible);
        assertEquals(-1, indexOf(items, "nosuchtool"));
    }

    /** The bar's button that shows the item. */
    static View barButton(Editor ed, String label) {
        View v = ed.activity.bottomBar.header.findViewWithTag(label);
        // The header is searched before the button row; findViewWithTag matches the label as the
        // tag.
        return v != null ? v : ed.activity.bottomBar.buttons.findViewWithTag(label);
    }

    /** Holds the button until the page's history index reaches the value (5 s at most), then lets go. */
    static void hold(Editor ed, View button, int historyIndex) throws InterruptedException {
        button.setPressed(true);
        // The button is marked pressed before the long click, as a finger holding it would leave
        // it, and the mark is cleared to let go.
        button.performLongClick();
        // Up to 250 rounds of 20 ms, the 5 s limit, running the main looper each round so steps
        // posted there are processed.
        for (int i = 0; i < 250 && ed.page().historyIndex != historyIndex; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        button.setPressed(false);
        // A further 200 ms and a looper run after letting go give a step already under way time to
        // finish before pixels are read.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void undoAndRedoButtonsStepAndHoldingThemRepeats() throws Exception {
        Editor ed = LayersUi.editor();
        EditorStartTest.showBottomBar(ed);
        ed.drag(60, 200, 260, 200);
        ed.drag(60, 300, 260, 300);
        View undo = barButton(ed, "undo"), redo = barButton(ed, "redo");

        Editor.click(undo);
        assertTrue(ed.pixelAt(160, 200) != 0);
        // One undo after two strokes removes only the later stroke at y 300; redo brings it back.
        assertEquals(0, ed.pixelAt(160, 300));
        Editor.click(redo);
        assertTrue(ed.pixelAt(160, 300) != 0);

        // The targets 1 and -1 are the history index values the asserts below pair with both
        // strokes gone and both restored.
        hold(ed, undo, 1);
        assertEquals(0, ed.pixelAt(160, 200));
        assertEquals(0, ed.pixelAt(160, 300));
        hold(ed, redo, -1);
        assertTrue(ed.pixelAt(160, 200) != 0 && ed.pixelAt(160, 300) != 0);
    }

    /** The bar's pixel 4dp inside the button's left edge, halfway down: inside its rings, beside its icon. */
    static int ringPixel(Editor ed, View button) {
        ButtonBar bar = ed.activity.bottomBar;
        Bitmap shot = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole bar into a bitmap of its own size so one pixel can be read.
        bar.draw(new Canvas(shot));
        int[] at = new int[2], origin = new int[2];
        button.getLocationInWindow(at);
        bar.getLocationInWindow(origin);
        // Window positions become bitmap positions by subtracting the bar's origin; a button at
        // window x 300 on a bar at x 280 is read at 20 plus dp(4).
        return shot.getPixel(at[0] - origin[0] + Utils.dp(4), at[1] - origin[1] + button.getHeight() / 2);
    }

    @Test
    public void theActiveToolsButtonStandsOutOnTheBar() {
        Editor ed = new Editor();
        EditorStartTest.showBottomBar(ed);
        View brush = barButton(ed, "brush");
        // A frame starts the selection ring's animation; one after it shows the ring whole or gone.
        ringPixel(ed, brush);
        // Half a second of looper time lets the ring animation started by the previous frame
        // finish before the pixel is kept.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int active = ringPixel(ed, brush);
        ed.tool("eraser");
        ringPixel(ed, brush);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Once the eraser is active the same pixel must differ, showing the brush's ring changed.
        assertNotEquals(active, ringPixel(ed, brush));
    }

    @Test
    public void holdingTheMenuButtonSavesARescueVersionAndOpensSettings() throws Exception {
        Editor ed = new Editor();
        EditorStartTest.showBottomBar(ed);
        assertTrue(barButton(ed, "menu").performLongClick());
        Intent started = Shadows.shadowOf(ed.activity).getNextStartedActivity();
        assertEquals(SettingsScreen.class.getName(), started.getComponent().getClassName());
        // Blocks until an empty task submitted to the view helper's executor has run before
        // counting files in the rescue directory.
        ed.core.viewHelper.getExecutor().submit(() -> { }).get();
        // Exactly one file there must pass ExtensionFilter(0).
        assertEquals(1, Project.getRescueDir(ed.activity).listFiles(new ExtensionFilter(0)).length);
    }
}
