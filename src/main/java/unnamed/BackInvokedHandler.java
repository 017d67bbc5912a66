/*
 * Forwards a system back-invoked callback to the held MainActivity's handleBackKey, so that the
 * activity's own back handling runs.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import com.zalverio.FP_sDraw.screens.MainActivity;

import java.io.File;

public final class BackInvokedHandler implements OnBackInvokedCallback {
   public final MainActivity activity;

   public BackInvokedHandler(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onBackInvoked() {
      MainActivity activity = this.activity;
      File pdfFile = MainActivity.tmpPdfFile;
      activity.handleBackKey();
   }
}
