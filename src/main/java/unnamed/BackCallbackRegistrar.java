/*
 * Registers the given back-invoked handler with a dispatcher at overlay priority, ahead of
 * default-priority callbacks.
 */
package unnamed;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackRegistrar {

    public static void register(OnBackInvokedDispatcher dispatcher, BackInvokedHandler handler) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, handler);
    }

}
