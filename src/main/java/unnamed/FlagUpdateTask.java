package unnamed;

/**
 * Mode 0 turns the input filter off, 1 turns it on non-strict, and any other value makes it
 * strict. The menu argument is not kept.
 */
public final class FlagUpdateTask implements Runnable {
   public final int mode;

   public FlagUpdateTask(OnScreenInputDeviceSelectorMenu menu, int mode) {
      this.mode = mode;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            AppSettings.setInputFilterEnabled(false);
            AppSettings.setInputFilterStrict(false);
            return;
         case 1:
            AppSettings.setInputFilterEnabled(true);
            AppSettings.setInputFilterStrict(false);
            return;
         default:
            AppSettings.setInputFilterEnabled(true);
            AppSettings.setInputFilterStrict(true);
            return;
      }
   }
}
