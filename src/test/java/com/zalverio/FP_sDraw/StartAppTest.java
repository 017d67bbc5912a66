package com.zalverio.FP_sDraw;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: starts a screen under Robolectric (the launcher, screens.MainActivity, unless
 * the property "screen" names another class in com.zalverio.FP_sDraw.screens) and writes what its window
 * shows to target/screen.png. With -DbottomBar=true the bottom button bar, which the settings leave off at
 * first, is switched on first as the settings screen does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest
{
   @Test
   public void startsAndShowsTheScreen() throws Exception
   {
      String screen = System.getProperty("screen", "MainActivity");
      @SuppressWarnings("unchecked")
      Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.zalverio.FP_sDraw.screens." + screen);
      if (Boolean.getBoolean("bottomBar"))
      {
         unnamed.AppSettings.initialize(org.robolectric.RuntimeEnvironment.getApplication());
         unnamed.AppSettings.save(true, unnamed.AppSettings.getMenuStripKey(), true);
      }
      Activity activity = Robolectric.buildActivity(type).setup().get();
      ShadowLooper.idleMainLooper();
      View decor = activity.getWindow().getDecorView();
      int width = Math.max(decor.getWidth(), 1), height = Math.max(decor.getHeight(), 1);
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      decor.draw(new Canvas(bitmap));
      // the first draw starts the buttons' icon loaders; the second shows their icons
      Thread.sleep(500);
      ShadowLooper.idleMainLooper();
      decor.draw(new Canvas(bitmap));
      File out = new File("target/screen.png");
      try (FileOutputStream stream = new FileOutputStream(out))
      {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
      }
      assertTrue(out.length() > 0);
      assertTrue(decor.getWidth() > 0 && decor.getHeight() > 0);
   }
}
