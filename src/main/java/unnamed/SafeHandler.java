package unnamed;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

/// Handler that ignores toasts after activity was destroyed
public final class SafeHandler extends Handler {

    public final Handler target;

    public SafeHandler(Handler handler) {
        // Shares the wrapped handler's looper, so messages run on the same thread as before.
        super(handler.getLooper());
        this.target = handler;
    }

    @Override
    public final void handleMessage(Message message) {
        try {
            target.handleMessage(message);
        }
        // activity was destroyed in the mean time, therefore ignore toasts
        catch (WindowManager.BadTokenException ignored) {
            Log.d("my_sDraw", "Toast skipped: window token is no longer valid");
        }
    }

}
