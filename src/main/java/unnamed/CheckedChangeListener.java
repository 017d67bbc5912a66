/*
 * Writes a checkbox's state to one of three settings, chosen by kind. Kind 0 sets the static debug
 * flag and saves it, kind 1 sets decode-after-draw, and any other kind sets save reminders. The
 * state is read from the stored checkbox, not from the callback's boolean argument.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.CompoundButton;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
   public final int kind;
   public final CheckBox checkBox;

   public CheckedChangeListener(CheckBox checkBox, int kind) {
      this.kind = kind;
      this.checkBox = checkBox;
   }

   @Override
   public final void onCheckedChanged(CompoundButton buttonView, boolean param2) {
      switch (this.kind){
         case 0:{
            boolean checked = this.checkBox.isChecked();
            AppSettings.debug = checked;
            // The static field is set before saving, so later reads of AppSettings.debug in this
            // process see the new value whether or not the save succeeds.
            AppSettings.save(checked, new Object[]{1, false, "debug"}, false);
            return;
         }
         case 1:{
            AppSettings.setDecodeAfterDrawEnabled(this.checkBox.isChecked());
            return;
         }
         default:{
            AppSettings.setSaveRemindersEnabled(this.checkBox.isChecked());
            return;
         }
      }
   }
}
