/*
 * Routes a click to a screen change chosen by type: 0 opens settings, 1 opens the project picker
 * for a result, 2 hands off to MainMenuDialog.pickImage, and any other value finishes the
 * activity. Types 0 and 1 play the same slide transition right after starting the activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class NavClickListener implements View.OnClickListener {
   public final Activity activity;
   public final int type;

   public NavClickListener(Activity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      int type = this.type;
      Activity activity = this.activity;
      switch(type) {
      case 0:
         activity.startActivity(new Intent(activity, SettingsScreen.class));
         activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
         break;
      case 1:
         int requestCode = MainMenuDialog.openProjectRequestCode;
         // The result returns to this activity under request code 286.
         activity.startActivityForResult(new Intent(activity, OpenProjectActivity.class), 286);
         activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
         break;
      case 2:
         MainMenuDialog.pickImage(activity);
         break;
      default:
         activity.finish();
      }

   }
}
