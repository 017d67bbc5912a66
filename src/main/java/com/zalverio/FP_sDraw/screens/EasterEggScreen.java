/*
 * Full-screen activity that shows only a PhysicsDrawView, keeps the screen on and hides the system
 * bars. applyImmersiveMode runs once after the content is set and again whenever the window
 * regains focus, because the system can show the bars again while focus is away.
 */
package com.zalverio.FP_sDraw.screens;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import unnamed.AppSettings;
import unnamed.PhysicsDrawView;
import unnamed.Utils;

public class EasterEggScreen extends Activity
{
   /**
    * Builds the flags cumulatively by API level: nothing below 11, hidden navigation from 14,
    * hidden status bar too from 16, and sticky immersion from 19. For example, on API 16 the value
    * is HIDE_NAVIGATION | FULLSCREEN without sticky, so touching the screen can bring the bars
    * back until focus returns.
    */
   public final void applyImmersiveMode()
   {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
      {
         return;
      }

      final View decorView = getWindow().getDecorView();
      int flags = 0;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      {
         // Hide navigation bar
         flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      {
         // Hide status bar
         flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      {
         // Full immersive mode (keeps controls available when swiping)
         flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      }

      decorView.setSystemUiVisibility(flags);
   }

   @Override
   public final void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      AppSettings.initialize(this);
      Utils.prepareActivity(this);

      // requestWindowFeature must come before setContentView, or the framework throws.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

      setContentView(new PhysicsDrawView(this));

      applyImmersiveMode();
   }

   @Override
   public final void onWindowFocusChanged(boolean hasFocus)
   {
      super.onWindowFocusChanged(hasFocus);
      if (hasFocus)
      {
         applyImmersiveMode();
      }
   }
}
