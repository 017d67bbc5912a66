/*
 * Saves false under the rate-prompt key when a dialog button is pressed. Every variant makes the
 * same AppSettings.save call, so the variant makes no difference to the stored result.
 */
package unnamed;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
   public final int variant;

   public DialogDismissListener(int variant) {
      this.variant = variant;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.variant) {
      case 0:
         AppSettings.save(5, AppSettings.ratePromptKey(), false);
         break;
      case 1:
         AppSettings.save(5, AppSettings.ratePromptKey(), false);
         break;
      default:
         AppSettings.save(5, AppSettings.ratePromptKey(), false);
      }

   }
}
