/*
 * Drives the brush tips export and import end to end through the editor UI. Each test opens the
 * active brush's tips list, taps an action, clicks dialog buttons, then answers the document
 * picker the app started and polls until the transfer job clears its busy flag. The helpers run in
 * a fixed order: listAction, dialogButton, awaitStartedActivity, then answer. The order matters
 * because each step reads the popup, dialog or started intent left by the step before. Outcomes
 * are checked against the presets AppSettings stores, the temporary export file and the fields of
 * the activity's TipsTransfer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zalverio.FP_sDraw.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.AppStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TipsExportImportTest {

    /** Taps the active brush's tool button (its tips list) and then the list's action described by the string. */
    private static void listAction(Editor ed, int label) {
        // The pen tool's listener is called directly, and idling the main looper lets the popup's
        // posted work run before the latest popup window is read.
        ed.core.penTool.getClickListener().onClick(ed.core.view);
        ShadowLooper.idleMainLooper();
        // Editor.described looks the view up by content description, so the label string must
        // match the action's description exactly or the lookup finds nothing.
        Editor.click(Editor.described(Shadows.shadowOf(ed.activity.getApplication()).getLatestPopupWindow().getContentView(), ed.activity.getString(label)));
    }

    /** Clicks the control labelled with the string in the dialog shown last. */
    private static void dialogButton(Editor ed, int label) {
        // Assumes the dialog opened by the previous step is still the latest one; a dialog opened
        // in between would be searched instead.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Editor.click(Editor.clickable(dialog.getWindow().getDecorView(), ed.activity.getString(label)));
    }

    /** Answers the picker the app started, as the system does, and waits for the job it starts. */
    private static void answer(Editor ed, ShadowActivity.IntentForResult pick, int result, Uri uri) throws InterruptedException {
        // A null uri sends a null data intent, which is how a cancelled picker answers.
        Shadows.shadowOf(ed.activity).receiveResult(pick.intent, result, uri == null ? null : new Intent().setData(uri));
        // Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each round so
        // the job's posted completion can run and clear busy; if busy never clears the loop simply
        // ends and the following assertions fail rather than hang.
        for (int i = 0; i < 500 && ed.activity.tipsState.busy; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A tip's settings without its id (an import gives each tip a new id). */
    private static String settings(BrushTip tip) throws Exception {
        JSONObject json = tip.toJson();
        json.remove("id");
        return json.toString();
    }

    @Test
    public void exportedTipsComeBackThroughThePickersAsTheSamePresets() throws Exception {
        // Making the brush the active instrument means penTool's tips list is the brush's list.
        Editor ed = new Editor().tool("brush");
        // Keeps four stored presets and edits the second, so the round trip has to carry a changed
        // name and spacing, not just defaults.
        ArrayList<BrushTip> mine = new ArrayList<>(AppSettings.loadPresets().subList(0, 4));
        mine.get(1).name = "Mine";
        mine.get(1).stampSpacingPercent = 33;
        AppSettings.savePresets(mine);

        listAction(ed, R.string.export);
        dialogButton(ed, R.string.tip_do_export);
        ShadowActivity.IntentForResult create = ed.awaitStartedActivity();
        // The app must start a create-document picker with this request code; the same intent is
        // answered below.
        assertEquals(8842, create.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        // The temporary file is captured before answering because the job is expected to delete it
        // once its content is copied into the picked document.
        File temp = ed.activity.tipsState.exportFile;
        Uri picked = Uri.parse("content://documents/tips.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Whatever the app writes to the picked uri lands in this buffer, which later becomes the
        // import file.
        Shadows.shadowOf(ed.activity.getContentResolver()).registerOutputStream(picked, written);
        answer(ed, create, Activity.RESULT_OK, picked);
        assertTrue(written.size() > 0);
        assertFalse(temp.exists());

        // Replaces the stored presets with two other defaults, indices 10 and 11, so a replacing
        // import has something different to overwrite.
        AppSettings.savePresets(new ArrayList<>(PoolAndProfiler.createDefaultTips(ed.activity.getResources()).subList(10, 12)));
        listAction(ed, R.string.do_import);
        dialogButton(ed, R.string.tip_import_select_file);
        ShadowActivity.IntentForResult open = ed.awaitStartedActivity();
        assertEquals(8843, open.requestCode);
        Uri chosen = Uri.parse("content://documents/chosen.txt");
        // Feeds the exported bytes back as the chosen file, closing the round trip without
        // touching disk.
        Shadows.shadowOf(ed.activity.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(written.toByteArray()));
        answer(ed, open, Activity.RESULT_OK, chosen);
        // Choosing replace opens a second dialog, and presets change only after its action is
        // confirmed.
        dialogButton(ed, R.string.tip_import_replace);
        dialogButton(ed, R.string.tip_import_replace_action);

        ArrayList<BrushTip> back = AppSettings.loadPresets();
        assertEquals(mine.size(), back.size());
        // Order matters: the imported list must match the exported four position by position.
        for (int i = 0; i < mine.size(); i++) assertEquals(settings(mine.get(i)), settings(back.get(i)));
        // After a replacing import the brush's selected preset is the first imported tip.
        assertEquals(back.get(0).id, AppSettings.getBrushPresetId());
    }

    @Test
    public void importsOfTheDefaultsAddAtMostSixOwnTipsInTheFreeVersion() throws Exception {
        Editor ed = new Editor().tool("brush");
        int start = AppSettings.loadPresets().size();
        // Serializes the current presets as the import file, so each round offers the same tips
        // again.
        byte[] defaults = TipsTransfer.buildTipsJson(AppSettings.loadPresets()).toString().getBytes("UTF-8");
        Uri file = Uri.parse("content://documents/defaults.txt");
        // Imports the same file twice with Add; the list may grow by only six in total, the free
        // version's cap on own tips.
        for (int i = 0; i < 2; i++) {
            listAction(ed, R.string.do_import);
            dialogButton(ed, R.string.tip_import_select_file);
            // The stream is registered again each round because the previous import consumed it.
            Shadows.shadowOf(ed.activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(defaults));
            answer(ed, ed.awaitStartedActivity(), Activity.RESULT_OK, file);
            dialogButton(ed, R.string.add);
        }
        assertEquals(start + 6, AppSettings.loadPresets().size());
    }

    @Test
    public void theFullVersionAddsASeventhOwnTipAndImportsAllTen() throws Exception {
        // The static paid flag is switched on by reflection, and the finally block switches it off
        // so later tests see the free version again.
        Field paid = AppStore.class.getDeclaredField("paid");
        paid.setAccessible(true);
        paid.setBoolean(null, true);
        try {
            Editor ed = new Editor().tool("brush");
            int start = AppSettings.loadPresets().size();
            listAction(ed, R.string.add);
            View defaults = Shadows.shadowOf(ed.activity.getApplication()).getLatestPopupWindow().getContentView();
            // Clicks the first row of the Add panel seven times, one more than the free cap,
            // adding one tip per click.
            for (int i = 0; i < 7; i++) Editor.click(ToolPresetActionsTest.rows(defaults, new ArrayList<RegulatorView>()).get(0));
            assertEquals(start + 7, AppSettings.loadPresets().size());

            ArrayList<BrushTip> ten = new ArrayList<>(PoolAndProfiler.createDefaultTips(ed.activity.getResources()).subList(0, 10));
            Uri file = Uri.parse("content://documents/ten.txt");
            listAction(ed, R.string.do_import);
            dialogButton(ed, R.string.tip_import_select_file);
            Shadows.shadowOf(ed.activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(TipsTransfer.buildTipsJson(ten).toString().getBytes("UTF-8")));
            answer(ed, ed.awaitStartedActivity(), Activity.RESULT_OK, file);
            dialogButton(ed, R.string.add);
            // Seven added plus ten imported gives start + 17, showing no cap applies when paid.
            assertEquals(start + 17, AppSettings.loadPresets().size());
        } finally {
            paid.setBoolean(null, false);
        }
    }

    @Test
    public void cancelledPickersAndABadFileChangeNothing() throws Exception {
        Editor ed = new Editor().tool("brush");
        // A snapshot of the presets as JSON, compared at the end to prove that no step changed
        // them.
        String before = TipsTransfer.buildTipsJson(AppSettings.loadPresets()).toString();
        TipsTransfer tips = ed.activity.tipsState;

        listAction(ed, R.string.export);
        dialogButton(ed, R.string.tip_do_export);
        ShadowActivity.IntentForResult create = ed.awaitStartedActivity();
        File temp = tips.exportFile;
        answer(ed, create, Activity.RESULT_CANCELED, null);
        // A cancelled export must delete the temporary file and clear exportFile.
        assertFalse(temp.exists());
        assertNull(tips.exportFile);

        listAction(ed, R.string.do_import);
        dialogButton(ed, R.string.tip_import_select_file);
        answer(ed, ed.awaitStartedActivity(), Activity.RESULT_CANCELED, null);
        // A cancelled import must leave no pending import or request behind.
        assertFalse(tips.importPending);
        assertNull(tips.pendingRequest);

        listAction(ed, R.string.do_import);
        dialogButton(ed, R.string.tip_import_select_file);
        Uri bad = Uri.parse("content://documents/bad.txt");
        // A well-formed JSON document whose format field is not the tips format; the import must
        // fail without touching presets.
        Shadows.shadowOf(ed.activity.getContentResolver()).registerInputStream(bad, new ByteArrayInputStream("{\"format\":\"other\"}".getBytes("UTF-8")));
        answer(ed, ed.awaitStartedActivity(), Activity.RESULT_OK, bad);
        assertEquals(before, TipsTransfer.buildTipsJson(AppSettings.loadPresets()).toString());
        assertFalse(tips.busy);
        // The error dialog is detected by finding a clickable view labelled with the import error
        // string.
        assertTrue(Editor.clickable(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ed.activity.getString(R.string.tip_import_error)) != null);
    }
}
