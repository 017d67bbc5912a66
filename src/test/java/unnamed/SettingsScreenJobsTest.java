/*
 * Checks that changes made on the settings screen reach a running editor, and that settings
 * survive an export, a reset and an import. The editor and the settings screen are built as
 * separate activities that read the same AppSettings, so a row clicked on one changes how the
 * other handles keys. row finds a settings row by its label, key dispatches a key event and runs
 * posted work, and menuItem drives the header menu and its dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen's jobs as the editor sees them: rows, a slider, export/reset/import. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenJobsTest {

    /** The settings row labelled with the string. */
    private static CheckableRowView row(SettingsScreen screen, int label) {
        // Looks up the label text, then searches only below settingsContainer.
        return row(screen.settingsContainer, screen.getString(label));
    }

    /**
     * Depth-first search for a CheckableRowView whose label text equals label; it returns the
     * first match, or null when none is found.
     */
    private static CheckableRowView row(View root, String label) {
        if (root instanceof CheckableRowView && label.equals(((CheckableRowView) root).labelView.getText().toString()))
            return (CheckableRowView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                CheckableRowView found = row(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void key(Activity activity, int code, int action) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(t, t, action, code, 0));
        // Idling runs anything the key handlers posted before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mainMenuStartsSettingsWhoseRowsChangeTheEditorsKeys() throws InterruptedException {
        Editor e = new Editor();
        Editor.click(e.menuItem(R.string.menuSettings));
        // Robolectric records the started intent instead of opening the screen, so the screen is
        // built from that intent by hand.
        Intent started = Shadows.shadowOf(e.activity).getNextStartedActivity();
        assertEquals(SettingsScreen.class.getName(), started.getComponent().getClassName());
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class, started).setup().get();

        // Volume up holds the transform tool while pressed, until its row is switched off.
        Tool brush = e.core.activeInstrument;
        // While volume up is held, the active tool is eraserTool; releasing it returns to the tool
        // that was active before.
        key(e.activity, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN);
        assertSame(e.core.eraserTool, e.core.activeInstrument);
        key(e.activity, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP);
        assertSame(brush, e.core.activeInstrument);
        // Switching the row off makes volume up leave the tool alone.
        Editor.click(row(screen, R.string.settingsVolumeKeys));
        key(e.activity, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN);
        assertSame(brush, e.core.activeInstrument);

        // The back key waits for a second press (undo) until its row is switched off: then it closes.
        key(e.activity, KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
        // The first back press only arms the second press, so the activity stays open.
        assertFalse(e.activity.isFinishing());
        // Past the double-press window (real time), the next press counts as a first one again.
        Thread.sleep(400);
        ShadowLooper.idleMainLooper();
        // With the back-undo row off, a single back press finishes the activity.
        Editor.click(row(screen, R.string.settingsBackKeyUndo));
        key(e.activity, KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
        assertTrue(e.activity.isFinishing());
    }

    @Test
    public void soundEffectsRowSwitchesTheCanvasClickSound() {
        Editor e = new Editor();
        // The canvas view's sound flag follows the row: off before the toggle, on after it.
        assertFalse(e.core.view.isSoundEffectsEnabled());
        e.setting(R.string.settingsSoundEffects);
        assertTrue(e.core.view.isSoundEffectsEnabled());
    }

    @Test
    public void sliderRowStoresItsValueAndExportedSettingsComeBackAfterReset() throws Exception {
        // Clears AppSettings' static prefs and cache so values left by earlier tests do not carry
        // over.
        AppSettings.prefs = null;
        AppSettings.cache.clear();
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(screen);

        // A tap at the right end of the long-press time slider stores its largest value.
        RangeSlider slider = Editor.find(screen.pipetteTimeRow, RangeSlider.class);
        long t = SystemClock.uptimeMillis();
        // A tap at x = width-1 hits the slider's right end; 2000 is its largest value, while 500
        // comes back after the reset.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth() - 1, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, slider.getWidth() - 1, 5, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(2000, AppSettings.getLongPressDelay());
        // Clicking the row switches volume keys off, so the reset and the import below each have a
        // changed value to restore.
        Editor.click(row(screen, R.string.settingsVolumeKeys));
        assertFalse((Boolean) AppSettings.get(AppSettings.volumeKeysKey()));

        // Export: the header menu, its confirmation, then the document picked for it.
        ScreenHeader header = Editor.find(screen.getWindow().getDecorView(), ScreenHeader.class);
        menuItem(screen, header, R.string.export_settings, R.string.export);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // Export asks for a new document; the test answers with a file URI in the cache folder.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        File document = new File(screen.getCacheDir(), "picked.txt");
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        // The export writes off the main thread: this polls up to 500 times at 10 ms, about five
        // seconds, until exportPending clears.
        for (int i = 0; i < 500 && screen.exportPending; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(screen.exportPending);
        assertTrue(document.length() > 0);

        // Reset brings the defaults back.
        menuItem(screen, header, R.string.reset_settings, R.string.reset);
        // The reset restores the defaults: a 500 ms delay and volume keys on.
        assertEquals(500, AppSettings.getLongPressDelay());
        assertTrue((Boolean) AppSettings.get(AppSettings.volumeKeysKey()));

        // Import reads the document back (result 8831).
        menuItem(screen, header, R.string.import_settings, R.string.tip_import_select_file);
        pick = shadow.getNextStartedActivityForResult();
        // Import starts its picker with request code 8831.
        assertEquals(8831, pick.requestCode);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        ShadowLooper.idleMainLooper();
        // Both values changed before the export come back from the document.
        assertEquals(2000, AppSettings.getLongPressDelay());
        assertFalse((Boolean) AppSettings.get(AppSettings.volumeKeysKey()));
    }

    /** Picks the item of the header menu, then the button of the dialog it shows. */
    private static void menuItem(SettingsScreen screen, ScreenHeader header, int item, int button) {
        // The more button opens a popup; the item is found by its text there, then the button by
        // its text in the dialog that the item shows.
        Editor.click(header.moreButton);
        Editor.click(Editor.clickable(Shadows.shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView(), screen.getString(item)));
        Editor.click(Editor.clickable(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(button)));
    }
}
