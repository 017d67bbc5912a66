package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Log output (tag "my_sDraw") and the toasts and message dialogs of the app. Toasts and dialogs
 * are shown by a MessageRunnable posted to the main thread, so they can be asked for from any
 * thread.
 */
public final class Logger {
    public static final String TAG = "my_sDraw";

    /** The toast shown last; MessageRunnable cancels it before it shows the next one. */
    public static Toast currentToast;

    public static void setCurrentToast(Toast toast) {
        currentToast = toast;
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void error(Throwable e) {
        Log.e(TAG, "Error: " + Log.getStackTraceString(e));
    }

    /** Toast with the text of a string resource. */
    public static void showToast(int resId, Context context) {
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String message) {
        post(new MessageRunnable(message, context));
    }

    /** Message dialog with the text of a string resource. */
    public static void showMessage(int resId, Context context) {
        showMessage(context, context.getString(resId));
    }

    public static void showMessage(Context context, String message) {
        post(new MessageRunnable(context, message));
    }

    /** Message dialog for an error; the text also goes to the log. */
    public static void showError(int resId, Context context) {
        showError(context, context.getString(resId));
    }

    public static void showError(Context context, String message) {
        Log.e(TAG, "Error shown: " + message);
        post(new MessageRunnable(context, message));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
