/*
 * Tracks how much memory the app may still spend. readMemoryInfo samples the Runtime heap and
 * ActivityManager figures and derives limit, while other code fills the public usage and reserve
 * fields. getFreeBudget weighs limit against those usages, the heap headroom and the system's
 * available memory, and getAvailableForCache works from the reserves instead. The sums use
 * saturating arithmetic, so large totals stop at Long.MAX_VALUE instead of wrapping.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

public final class MemoryBudget {

    /**
     * Byte ceiling computed by readMemoryInfo; safetyReserve is set to one tenth of it.
     */
    public long limit;
    public long usedMemory;
    public long maxMemory;
    public long totalMemory;
    public long freeMemory;
    public long totalMem;
    public long availMem;
    public long threshold;
    public boolean infoAvailable;
    public boolean lowMemory;
    public long nativeReserve;
    public long graphicsReserve;
    public long safetyReserve;
    public long cacheBytes;
    public long bitmapBytes;
    public long pinnedBytes;
    public long tempBytes;
    public long textureBytes;
    public long bufferBytes;
    public long otherBytes;
    public final ArrayList items = new ArrayList();

    // Returns -1 when no budget is left or the system reports low memory; every budget keeps an 8 MB margin.
    public final long getFreeBudget() {
        if (infoAvailable) {
            // Sum of the seven usage fields. Once it exceeds limit, the method falls through to
            // -1.
            long otherUsage = sumOtherUsage();
            if (otherUsage <= limit) {
                long safeBudget = ((limit - otherUsage) - 8388608L);
                long jvmHeapBudget = ((maxMemory - usedMemory) - 8388608L);
                // Below API 11 these usages are also subtracted from the Java heap headroom.
                if (Build.VERSION.SDK_INT < 11) {
                    jvmHeapBudget -= otherUsage;
                }
                // Before API 26 the smaller of the two budgets wins. From API 26 on, a negative
                // heap budget only turns a non-negative result into -1.
                if (Build.VERSION.SDK_INT < 26) {
                    safeBudget = Math.min(safeBudget, jvmHeapBudget);
                } else if (jvmHeapBudget < 0 && safeBudget >= 0) {
                    safeBudget = -1;
                }
                // A negative budget is returned unchanged, so callers can see any negative number
                // here, not only -1.
                if (safeBudget < 0) {
                    return safeBudget;
                }
                // Example: limit 200,000,000 and usages of 50,000,000 give a safeBudget of
                // 141,611,392. With availMem 1,000,000,000 and threshold 200,000,000, systemBudget
                // is 791,611,392, so 141,611,392 is returned when memory is not low.
                long systemBudget = ((availMem - threshold) - 8388608L);
                if (!lowMemory) {
                    return Math.min(safeBudget, systemBudget);
                }
            }
        }
        return -1;
    }

    public final void readMemoryInfo(Context context) {
        long jvmReserve;
        Runtime runtime = Runtime.getRuntime();
        totalMemory = runtime.totalMemory();
        freeMemory = runtime.freeMemory();
        usedMemory = totalMemory - freeMemory;
        maxMemory = runtime.maxMemory();
        // The system fields are cleared first, so if the service is missing or throws,
        // infoAvailable stays false and getFreeBudget returns -1.
        threshold = 0L;
        availMem = 0L;
        totalMem = 0L;
        lowMemory = false;
        infoAvailable = false;
        if (context != null) {
            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
                if (activityManager != null) {
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    // totalMem exists only from API 16; on older systems it stays 0.
                    if (Build.VERSION.SDK_INT >= 16) {
                        totalMem = memoryInfo.totalMem;
                    }
                    availMem = memoryInfo.availMem;
                    threshold = memoryInfo.threshold;
                    lowMemory = memoryInfo.lowMemory;
                    infoAvailable = true;
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        // The limit is either set by the user in megabytes or a percentage of the heap or device memory.
        if (AppSettings.isForcedBudgetEnabled()) {
            // A forced budget uses decimal megabytes with a minimum of 1, so a setting of 0 gives
            // 1,000,000 bytes.
            jvmReserve = Math.max(1, AppSettings.getForcedBudgetMb()) * 1000000L;
        } else if (Build.VERSION.SDK_INT < 26) {
            // This works out to the given percent of maxMemory. With maxMemory 256,000,000 and a
            // setting of 75, 64,000,000 is subtracted, leaving 192,000,000.
            jvmReserve = maxMemory - ((((100 - AppSettings.getOldHeapPercent()) * maxMemory) / 100L));
        } else {
            if (totalMem <= 0L) {
                // Falls back to half the heap when device RAM is unknown.
                jvmReserve = maxMemory / 2L;
            } else {
                jvmReserve = (totalMem * AppSettings.getNewRamPercent()) / 100L;
            }
        }
        limit = jvmReserve;
        safetyReserve = limit / 10L;
    }

    public final void copyFrom(MemoryBudget source) {
        // reset also clears items, which are not copied, so the list is empty after a copy.
        reset();
        limit = source.limit;
        usedMemory = source.usedMemory;
        maxMemory = source.maxMemory;
        totalMemory = source.totalMemory;
        freeMemory = source.freeMemory;
        totalMem = source.totalMem;
        availMem = source.availMem;
        threshold = source.threshold;
        infoAvailable = source.infoAvailable;
        lowMemory = source.lowMemory;
        nativeReserve = source.nativeReserve;
        graphicsReserve = source.graphicsReserve;
        safetyReserve = source.safetyReserve;
        cacheBytes = source.cacheBytes;
        bitmapBytes = source.bitmapBytes;
        pinnedBytes = source.pinnedBytes;
        tempBytes = source.tempBytes;
        textureBytes = source.textureBytes;
        bufferBytes = source.bufferBytes;
        otherBytes = source.otherBytes;
    }

    public final long getAvailableForCache() {
        long freeBudget = getRemaining();
        // When the reserves have saturated, the pinned bonus is skipped. Otherwise, pinned bytes
        // beyond a tenth of limit are added back: limit 100,000,000 and pinnedBytes 15,000,000 add
        // 5,000,000.
        if (getReserved() == Long.MAX_VALUE) {
            return freeBudget;
        }
        return freeBudget + Math.max(0L, pinnedBytes - (limit / 10L));
    }

    public final long sumOtherUsage() {
        return saturatingAdd(saturatingAdd(saturatingAdd(saturatingAdd(saturatingAdd(saturatingAdd(cacheBytes, bitmapBytes), pinnedBytes), tempBytes), textureBytes), bufferBytes), otherBytes);
    }

    public final long getRemaining() {
        return limit - getReserved();
    }

    public final long getReserved() {
        return saturatingAdd(saturatingAdd(nativeReserve, graphicsReserve), safetyReserve);
    }

    public final void reset() {
        limit = 0L;
        maxMemory = 0L;
        usedMemory = 0L;
        freeMemory = 0L;
        totalMemory = 0L;
        threshold = 0L;
        availMem = 0L;
        totalMem = 0L;
        lowMemory = false;
        infoAvailable = false;
        safetyReserve = 0L;
        graphicsReserve = 0L;
        nativeReserve = 0L;
        cacheBytes = 0L;
        bitmapBytes = 0L;
        pinnedBytes = 0L;
        tempBytes = 0L;
        textureBytes = 0L;
        bufferBytes = 0L;
        otherBytes = 0L;
        items.clear();
    }

    // Adds without overflowing: the result stops at Long.MAX_VALUE.
    public static long saturatingAdd(long left, long right) {
        if (left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    public static long saturatingMultiply(long left, long right) {
        // Zero returns early so the overflow test never divides by zero. For example, left 3 and
        // right Long.MAX_VALUE / 2 exceed the quotient 2 and saturate.
        if (right == 0L) {
            return 0L;
        }
        if (left > Long.MAX_VALUE / right) {
            return Long.MAX_VALUE;
        }
        return left * right;
    }
}
