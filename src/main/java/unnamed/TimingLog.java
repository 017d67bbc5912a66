/*
 * Logs the time between logStarted and logFinished calls that use the same name, keeping start
 * times in one static Bundle shared by all callers. A finish with no recorded start reads 0 and is
 * logged as never started. Starts are never removed, so a second finish measures from the same
 * start, and a new logStarted overwrites it.
 */
package unnamed;

import android.os.Bundle;

public abstract class TimingLog {
    public static final Bundle timings = new Bundle();

    public static void logStarted(String message){
        timings.putLong(message, System.currentTimeMillis());
        Logger.log("Started: " + message + "()");
    }

    public static void logFinished(String messageBase){
        long start = timings.getLong(messageBase, 0);
        if(start==0){
            Logger.log("Finished: " + messageBase + " (but never started)");
            return;
        }
        long end = System.currentTimeMillis();
        long result = end - start;
        Logger.log("Finished: " + messageBase + " at " + result + " ms.");
    }
}
