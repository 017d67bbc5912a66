/*
 * A Dialog subclass that only passes the given context to Dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;

public final class ContextDialog extends Dialog {
   public ContextDialog(Context ctx) {
      super(ctx);
   }

}
