package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest
{
   private static final Object[] STATUS_BAR = {1, Boolean.FALSE, "statusBar"};

   private Context context;

   @Before
   public void openFresh()
   {
      context = RuntimeEnvironment.getApplication();
      reopen();
      AppSettings.reset();
   }

   // Drops the in-memory state, as a new process would, and opens the same preferences again.
   private void reopen()
   {
      AppSettings.prefs = null;
      AppSettings.cache.clear();
      AppSettings.initialize(context);
   }

   // Waits for the delayed writer to store name.
   private void awaitStored(String name) throws InterruptedException
   {
      for (int i = 0; i < 200 && !AppSettings.prefs.contains(name); i++) Thread.sleep(10);
      assertTrue(name + " was not written", AppSettings.prefs.contains(name));
   }

   @Test
   public void settingsScreenValueReachesToolsSurvivesReopenAndResets() throws Exception
   {
      // The settings screen stores "status bar hidden"; the window code reads the "statusBar" key.
      AppSettings.setStatusBarHidden(false);
      // The debug screen saves the heap percent by key; MemoryBudget reads it through the getter.
      AppSettings.save(75, new Object[]{0, 60, "DebugBitmapBudgetOldPercent"}, false);
      assertTrue((Boolean) AppSettings.get(STATUS_BAR));
      assertEquals(75, AppSettings.getOldHeapPercent());

      awaitStored("statusBar");
      awaitStored("DebugBitmapBudgetOldPercent");
      reopen();
      assertTrue((Boolean) AppSettings.get(STATUS_BAR));
      assertEquals(75, AppSettings.getOldHeapPercent());

      AppSettings.reset();
      assertFalse((Boolean) AppSettings.get(STATUS_BAR));
      assertEquals(60, AppSettings.getOldHeapPercent());
      reopen();
      assertFalse((Boolean) AppSettings.get(STATUS_BAR));
   }

   @Test
   public void importRestoresExportedValues() throws Exception
   {
      AppSettings.setGridMode(3);
      AppSettings.setFrameValue(0.12F);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      AppSettings.exportSettings(out);

      // A change whose delayed write is still pending must not outlive the import.
      AppSettings.setGridMode(0);
      AppSettings.setFrameValue(-0.1F);
      AppSettings.importSettings(new ByteArrayInputStream(out.toByteArray()));
      assertEquals(3, AppSettings.getGridMode());
      assertEquals(0.12F, AppSettings.getFrameValue(), 0.0001F);

      Editor.awaitSettingsWrites();
      reopen();
      assertEquals(3, AppSettings.getGridMode());
      assertEquals(0.12F, AppSettings.getFrameValue(), 0.0001F);
   }

   @Test
   public void tipIsShownOnlyTheGivenNumberOfTimes()
   {
      assertTrue(AppSettings.shouldShowTip(2, "exit"));
      assertTrue(AppSettings.shouldShowTip(2, "exit"));
      assertFalse(AppSettings.shouldShowTip(2, "exit"));
   }

   @Test
   public void watermarkStaysOnWithoutFullVersion()
   {
      AppSettings.save(false, new Object[]{1, Boolean.TRUE, "addWatermark", "{\"nonPaid\":true}"}, false);
      assertTrue(AppSettings.isWatermarkEnabled());
   }
}
