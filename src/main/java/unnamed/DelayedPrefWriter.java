/*
 * Timer task that stores one value in AppSettings.prefs under its key, picking the typed put call
 * from valueType: 0 int, 1 boolean, 2 String, 3 Float. Any other code still applies an empty edit.
 * Failures, including OutOfMemoryError, are logged and swallowed so they never escape the timer
 * thread.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.TimerTask;

/**
 * Delayed write task.
 */
public final class DelayedPrefWriter extends TimerTask {
    /**
     * The value to save.
     */
    public final Object value;

    /**
     * The type of value.
     */
    public final int valueType;

    /**
     * The extra argument.
     */
    public final Object extra;

    /**
     * Preferences KEY to save.
     */
    public final String key;

    /**
     * Initializes object members.
     *
     * @param valueToStore  the value to write
     * @param preferenceKey the preference key
     * @param extraArg      extra argument for write task
     * @param datatype      the datatype identifier
     */
    public DelayedPrefWriter(final Object valueToStore, final String preferenceKey, final Object extraArg,
                             final int datatype) {
        // The parameters come in the order value, key, extra, type, which differs from the field
        // order.
        value = valueToStore;
        valueType = datatype;
        extra = extraArg;
        key = preferenceKey;
    }

    @Override
    public final void run() {
        final Object nValue = value;
        final String nKey = key;
        try {
            Logger.log("Write " + nKey + ": " + nValue);
            final SharedPreferences.Editor prefEditor = AppSettings.prefs.edit();
            // The value must match its type code; a mismatch throws ClassCastException, which the
            // Exception handler below logs.
            if (valueType == 0) {
                prefEditor.putInt(nKey, (Integer) nValue);
            } else if (valueType == 3) {
                prefEditor.putFloat(nKey, (Float) nValue);
            } else if (valueType == 1) {
                prefEditor.putBoolean(nKey, (Boolean) nValue);
            } else if (valueType == 2) {
                prefEditor.putString(nKey, (String) nValue);
            }
            // apply writes to disk asynchronously and exists from Gingerbread on; older systems
            // fall back to the blocking commit.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                prefEditor.apply();
            } else {
                prefEditor.commit();
            }
        } catch (Exception e) {
            final Throwable error = e;
            final Toast toast = Logger.currentToast;
            Log.d("my_sDraw", "Error while (delayed) WRITE: " + error);
            Logger.error(error);
        } catch (OutOfMemoryError oome) {
            final Throwable error = oome;
            final Toast toast = Logger.currentToast;
            Log.d("my_sDraw", "Error while (delayed) WRITE: " + error);
            Logger.error(error);
        }
    }
}
