/*
 * Tests TipsTransfer below the UI: one round-trips the default tips through buildTipsJson and
 * parseTips, the other runs an ImportClickListener directly with the replace row checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TipsTransferTest {

    @Test
    public void exportedTipsImportAsTheSamePresets() throws Exception {
        ArrayList<BrushTip> tips = PoolAndProfiler.createDefaultTips(RuntimeEnvironment.getApplication().getResources());
        tips.get(1).name = "Mine";
        tips.get(1).stampSpacingPercent = 33;
        // The export job writes this document (TipsTask); the import job reads the picked stream.
        byte[] document = TipsTransfer.buildTipsJson(tips).toString(2).getBytes("UTF-8");
        // Indented output must parse too, and since the comparison includes full toJson output,
        // parseTips keeps each tip's id.
        ArrayList back = TipsTransfer.parseTips(new ByteArrayInputStream(document));
        assertEquals(tips.size(), back.size());
        for (int i = 0; i < tips.size(); i++) {
            assertEquals(tips.get(i).toJson().toString(), ((BrushTip) back.get(i)).toJson().toString());
        }
    }

    @Test
    public void replacingImportKeepsAtMostSixInTheFreeVersion() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing prefs and cache before initialize makes the store start from this activity's
        // preferences rather than values cached by an earlier test.
        AppSettings.prefs = null;
        AppSettings.cache.clear();
        AppSettings.initialize(activity);
        ArrayList<BrushTip> found = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            BrushTip tip = new BrushTip();
            tip.id = "t" + i;
            tip.name = "Tip " + i;
            found.add(tip);
        }
        CheckableRowView replace = new CheckableRowView(activity, false);
        replace.setChecked(true);
        // With replace checked, ten found tips replace the list, but the free version keeps only
        // six.
        new ImportClickListener(new TipsTransfer(activity), found, replace, null, activity).onClick(null, 0);
        assertEquals(6, AppSettings.loadPresets().size());
    }
}
