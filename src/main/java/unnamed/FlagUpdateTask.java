/*
 * When run, sets the useOnlySPen and useOnlySPenInUi settings from mode: 0 clears both, 1 sets
 * only useOnlySPen, and any other value sets both.
 */
package unnamed;

public final class FlagUpdateTask implements Runnable {
   public final int mode;

   public FlagUpdateTask(OnScreenInputDeviceSelectorMenu menu, int mode) {
      this.mode = mode;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            AppSettings.setUseOnlySPen(false);
            AppSettings.setUseOnlySPenInUi(false);
            return;
         case 1:
            AppSettings.setUseOnlySPen(true);
            AppSettings.setUseOnlySPenInUi(false);
            return;
         default:
            AppSettings.setUseOnlySPen(true);
            AppSettings.setUseOnlySPenInUi(true);
            return;
      }
   }
}
