/*
 * Handles two message codes for an OpenProjectActivity. Code 1 finishes a pending stop, but only
 * while the activity's stopped flag is set; otherwise it does nothing. Code 2 clears stateSaved,
 * moves the fragment manager to state 5, then runs its pending transactions. Any other code goes
 * to the base Handler.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

public final class OpenProjectHandler extends Handler {
   public final OpenProjectActivity activity;

   public OpenProjectHandler(OpenProjectActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void handleMessage(Message message) {
      OpenProjectActivity activity = this.activity;
      FragmentManagerImpl fragments = activity.fragments;
      int what = message.what;
      if (what != 1) {
         if (what != 2) {
            super.handleMessage(message);
         } else {
            // stateSaved is cleared before the state change and the pending transactions run, in
            // that order.
            fragments.stateSaved = false;
            fragments.moveToState(5, 0, 0, false);
            fragments.executePendingTransactions();
         }
      } else if (activity.stopped) {
         activity.finishStop(false);
      }
   }
}
