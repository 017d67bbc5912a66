/*
 * Exercises the tips list's row menus and its Add action through the brush tool popup. Rows are
 * collected from the popup's view tree each time, so indices always reflect the current order. The
 * first test duplicates, moves and deletes a tip and checks how brush and eraser selections
 * follow. The second checks the free version's limit of six own tips: Add shows the limit message
 * twice, then the pro offer, and duplicates stop at six.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolPresetActionsTest {

    /** Taps the active brush's tool button, which opens its tips list, and returns that popup. */
    private static PopupWindow openTips(Editor ed) {
        ed.core.penTool.getClickListener().onClick(ed.core.view);
        ShadowLooper.idleMainLooper();
        return latestPopup(ed);
    }

    private static PopupWindow latestPopup(Editor ed) {
        return Shadows.shadowOf(ed.activity.getApplication()).getLatestPopupWindow();
    }

    /** The tip rows of the list, in order. */
    static ArrayList<RegulatorView> rows(View v, ArrayList<RegulatorView> out) {
        // Walks the tree depth-first, so rows are appended in layout order; out accumulates across
        // recursive calls.
        if (v instanceof RegulatorView) out.add((RegulatorView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rows(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Long-presses the tip row and picks the item of its menu. */
    private static void menuAction(Editor ed, PopupWindow list, int row, int item) {
        // Rows are re-collected on every call so the index follows the list after earlier moves or
        // deletions.
        rows(list.getContentView(), new ArrayList<RegulatorView>()).get(row).performLongClick();
        ShadowLooper.idleMainLooper();
        Editor.click(ed.popupItem(item));
    }

    @Test
    public void duplicateMoveUpAndDeleteFromATipsMenu() {
        Editor ed = new Editor().tool("brush");
        PopupWindow list = openTips(ed);
        ArrayList<BrushTip> start = AppSettings.loadPresets();

        menuAction(ed, list, 1, R.string.duplicate);
        ArrayList<BrushTip> after = AppSettings.loadPresets();
        assertEquals(start.size() + 1, after.size());
        // The copy is inserted right after its source, so duplicating row 1 puts it at index 2,
        // and it becomes the selected brush preset.
        BrushTip copy = after.get(2);
        assertEquals(start.get(1).name + " (" + ed.activity.getString(R.string.thisiscopy) + ")", copy.name);
        assertEquals(copy.id, AppSettings.getBrushPresetId());

        // Moving row 2 up swaps the copy with its source, putting the copy at index 1.
        menuAction(ed, list, 2, R.string.move_up);
        assertEquals(copy.id, AppSettings.loadPresets().get(1).id);

        // Pointing the eraser at the copy too checks that deletion moves both selections.
        AppSettings.setEraserPresetId(copy.id);
        // Row 1 now holds the copy; deleting it sends both brush and eraser selections to
        // start.get(1), the tip that now sits at index 1.
        menuAction(ed, list, 1, R.string.delete);
        assertEquals(start.size(), AppSettings.loadPresets().size());
        assertEquals(start.get(1).id, AppSettings.getBrushPresetId());
        assertEquals(start.get(1).id, AppSettings.getEraserPresetId());
    }

    @Test
    public void freeVersionAddLeadsToTheProOfferAndDuplicatesStopAtSixOwnTips() {
        Editor ed = new Editor().tool("brush");
        PopupWindow list = openTips(ed);
        int start = AppSettings.loadPresets().size();
        View add = Editor.described(list.getContentView(), ed.activity.getString(R.string.add));
        String limit = ed.activity.getString(R.string.tip_limit_reached, 6);
        // The first two Add taps keep the same list popup and show the limit message in a plain
        // dialog, with no alert dialog yet.
        for (int i = 0; i < 2; i++) {
            Editor.click(add);
            assertSame(list, latestPopup(ed));
            assertNotNull(ProjectBrowserTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, limit));
            ShadowDialog.getLatestDialog().dismiss();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        Editor.click(add);
        // The third tap shows the pro offer instead, and nothing has been added.
        assertEquals(ed.activity.getString(R.string.tip_more_pro_title), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(start, AppSettings.loadPresets().size());

        // Seven duplicates of row 0 yield only six new tips, so the cap also applies to
        // duplicates.
        for (int i = 0; i < 7; i++) menuAction(ed, list, 0, R.string.duplicate);
        assertEquals(start + 6, AppSettings.loadPresets().size());
    }
}
