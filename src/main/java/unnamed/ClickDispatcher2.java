/*
 * Routes a view event according to kind. Kinds 0 and 1 cast the target to MainActivity, store
 * value as the brush or background colour, and refresh the UI. Any other kind casts the target to
 * PaletteView and passes the event, unchanged, to each of its callbacks in list order. Exceptions
 * inside each branch are logged rather than thrown.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

import com.zalverio.FP_sDraw.screens.MainActivity;

import java.util.ArrayList;

public final class ClickDispatcher2 implements ViewEventListener {
   public final int kind;
   /**
    * Its runtime type must match kind. The casts sit outside the try blocks, so a mismatch throws
    * ClassCastException to the caller instead of being logged.
    */
   public final KeyEvent.Callback target;

   public ClickDispatcher2(KeyEvent.Callback target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onViewEvent(int value, int index, View view) {
      int kind = this.kind;
      switch(kind) {
      case 0: {
         MainActivity activity = (MainActivity)this.target;
         try {
            AppSettings.setBrushColor(value);
            activity.core.refreshUi();
         } catch (Exception e) {
            Logger.error(e);
         }
         return;
      }
      case 1: {
         MainActivity activity = (MainActivity)this.target;
         try {
            AppSettings.setBackgroundColor(value);
            activity.core.refreshUi();
         } catch (Exception e) {
            Logger.error(e);
         }
         return;
      }
      default: {
         PaletteView palette = (PaletteView)this.target;
         try {
            ArrayList callbacks = palette.callbacks;
            // The size is read once before the loop, so a callback added during dispatch is not
            // called for this event. An exception from one callback stops the rest and is only
            // logged.
            int size = callbacks.size();
            for (int i = 0; i < size; i++) {
               ((ViewEventListener)callbacks.get(i)).onViewEvent(value, index, view);
            }
         } catch (Exception e) {
            Logger.error(e);
         }
         return;
      }
      }
   }
}
