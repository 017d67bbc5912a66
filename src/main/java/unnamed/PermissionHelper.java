/*
 * Static helpers around write-external-storage permission checks and requests, plus one memory
 * statistic lookup. The checks return the platform's permission result integer unchanged.
 */
package unnamed;

import android.app.Activity;
import android.os.Debug;

import com.zalverio.FP_sDraw.screens.MainActivity;

public abstract class PermissionHelper {
    public static int checkStoragePermission(Activity activity) {
        return activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public static int checkMainStoragePermission(MainActivity activity) {
        return activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public static void requestStoragePermission(MainActivity activity, String[] permissions) {
        // Results arrive in the activity's permission-result callback tagged with request code
        // 101, so that callback must compare against the same number.
        activity.requestPermissions(permissions, 101);
    }

    public static String getTotalSwapSummary(Debug.MemoryInfo memoryInfo) {
        // Reads the total-swap figure from the memory summary as the string the platform reports.
        return memoryInfo.getMemoryStat("summary.total-swap");
    }
}
