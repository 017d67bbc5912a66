/*
 * Gathers static helpers: a log identifier builder, factories for the built-in brush presets, a
 * nanosecond profiler and a pool of tile bitmaps. The profiler keeps parallel arrays indexed by
 * timer id, and startTimer and stopTimer are meant to be paired. The report string is rebuilt only
 * when a stop leaves no timer active. Each stop of the Cycle timer also feeds a 100-slot ring
 * buffer that getFrameTime reads back oldest first. The pool methods synchronize on the class,
 * while the profiler fields are plain static fields with no locking.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Абстрактный класс — набор статических утилит и профилировщика.
 *
 * <h3>Идентификация объектов</h3>
 * {@link #appendObjectId(Object, StringBuilder)} формирует идентификатор объекта для логов.
 *
 * <h3>Профилировщик</h3>
 * Тайминги собираются через {@code startTimer}/{@code stopTimer}.
 * Отчёт пересобирается, когда не остаётся активных таймеров, и кешируется в
 * {@code debugReport}. Последние 100 циклов хранятся в кольцевом буфере
 * {@code frameTimes}.
 *
 * <h3>Пул битмапов</h3>
 * До 64 тайловых битмапов ARGB_8888 переиспользуются.
 * {@code obtainBitmap()} сначала берёт mutable-битмап из пула и только потом
 * создаёт новый. Статистика (created/recycled и т.д.) собирается для отладки.
 */
public abstract class PoolAndProfiler {

    // ── Object id ──

    /** Формирование идентификатора объекта для логов: "ClassName{5f3a2". */
    public static void appendObjectId(Object obj, StringBuilder out) {
        // A null object writes the text "null" with no brace, so callers see a different shape for
        // null.
        if (obj == null) { out.append("null"); return; }
        Class<?> cls = obj.getClass();
        String simpleName = cls.getSimpleName();
        // getSimpleName is empty for anonymous classes; the fallback keeps what follows the last
        // dot of the binary name, e.g. "a.b.Outer$1" becomes "Outer$1".
        if (simpleName.length() <= 0) {
            simpleName = cls.getName();
            int lastDot = simpleName.lastIndexOf('.');
            if (lastDot > 0) simpleName = simpleName.substring(lastDot + 1);
        }
        // Only the opening brace is written; whatever closes it is left to the caller. For
        // example, an instance of Foo whose identity hash is 0x5f3a2 appends "Foo{5f3a2".
        out.append(simpleName).append('{')
                .append(Integer.toHexString(System.identityHashCode(obj)));
    }

    /** Создание пресета кисти со значениями по умолчанию. */
    public static BrushTip createTip(Resources resources, String name, int nameResId) {
        // Every field is set explicitly, so each preset below starts from the same baseline and
        // overrides only what differs. When resources is null, nameResId is ignored and the id
        // doubles as the display name.
        BrushTip p = new BrushTip();
        p.id = name;
        p.name = resources == null ? name : resources.getString(nameResId);
        p.shape = 1;
        p.textureId = "";
        p.stampOpacity255 = 255;
        // The PixelMode fields are separate values from their plain counterparts, so a preset that
        // wants both to match must set both, as Leaves and Sparkle do.
        p.stampOpacityPixelMode255 = 255;
        p.antialiasing = true;
        p.antialiasingPixelMode = false;
        p.stampSpacingPercent = 18;
        p.stampPositionJitterPercent = 0;
        p.stampDiameterJitterPercent = 0;
        p.stampDiameterJitterPixelModePercent = 0;
        p.stampOpacityJitterPercent = 0;
        p.stampOpacityJitterPixelModePercent = 0;
        p.stampAngleDeg = 0;
        p.stampAngleMode = 1;
        p.stampAngleJitterDeg = 0;
        p.stampBlurPercent = 0;
        p.blendMode = 1;
        p.dynamicDiameterMode = 0;
        p.dynamicDiameterSpeedInfluencePercent = -30;
        p.dynamicDiameterSpeedLimitPercent = 100;
        p.dynamicDiameterPressureInfluencePercent = 30;
        p.dynamicDiameterPressureLimitPercent = 100;
        p.dynamicDiameterTouchSizeInfluencePercent = 30;
        p.dynamicDiameterTouchSizeLimitPercent = 100;
        p.diameterStartPercent = 100;
        p.dynamicOpacityMode = 0;
        p.opacityStartPercent = 100;
        p.dynamicOpacitySpeedInfluencePercent = -30;
        p.dynamicOpacitySpeedLimitPercent = 100;
        p.dynamicOpacityPressureInfluencePercent = 30;
        p.dynamicOpacityPressureLimitPercent = 100;
        p.dynamicOpacityTouchSizeInfluencePercent = 30;
        p.dynamicOpacityTouchSizeLimitPercent = 100;
        p.stabilization = true;
        p.stabilizationPixelMode = false;
        p.stabilizationStrengthPercent = 30;
        p.stabilizationStrengthPixelModePercent = 30;
        p.stabilizationLagCompensation = false;
        p.stabilizationLagCompensationPixelMode = false;
        // builtinId starts equal to id; both hold the same name string passed in.
        p.builtinId = name;
        return p;
    }

    /** Возвращает 17 стандартных пресетов (Constant, Dynamic, Pencil, Pen, …, Freckles)
     * с локализованными именами. */
    public static ArrayList<BrushTip> createDefaultTips(Resources r) {
        // List order follows the add calls, giving 17 entries from constant to freckles, and a new
        // list with new BrushTip objects is built on each call.
        ArrayList<BrushTip> ret = new ArrayList<>();

        BrushTip dummy;

        // 1. Constant
        dummy = createTip(r, "constant", R.string.default_tip_constant);
        ret.add(dummy);

        // 2. Dynamic
        dummy = createTip(r, "dynamic", R.string.default_tip_dynamic);
        dummy.dynamicDiameterMode = 1;
        dummy.dynamicDiameterSpeedInfluencePercent = -97;
        dummy.dynamicDiameterSpeedLimitPercent = 86;
        ret.add(dummy);

        // 3. Pencil
        dummy = createTip(r, "pencil", R.string.default_tip_pencil);
        dummy.shape = 9;
        dummy.stampOpacity255 = 50;
        dummy.antialiasing = false;
        dummy.stampSpacingPercent = 12;
        dummy.stampDiameterJitterPixelModePercent = 35;
        dummy.stampOpacityJitterPercent = 4;
        dummy.stampOpacityJitterPixelModePercent = 35;
        dummy.stampAngleJitterDeg = 127;
        dummy.dynamicDiameterMode = 1;
        dummy.dynamicDiameterSpeedInfluencePercent = -42;
        dummy.dynamicOpacityMode = 1;
        dummy.dynamicOpacitySpeedInfluencePercent = -85;
        ret.add(dummy);

        // 4. Pen
        dummy = createTip(r, "pen", R.string.default_tip_pen);
        dummy.shape = 3;
        dummy.stampOpacity255 = 228;
        dummy.stampOpacityPixelMode255 = 160;
        dummy.stampSpacingPercent = 8;
        dummy.stampAngleDeg = 14;
        dummy.dynamicDiameterMode = 1;
        dummy.dynamicDiameterSpeedInfluencePercent = 60;
        dummy.dynamicDiameterSpeedLimitPercent = 95;
        dummy.diameterStartPercent = 0;
        ret.add(dummy);

        // 5. Hard Pen
        dummy = createTip(r, "hard_pen", R.string.default_tip_hard_pen);
        dummy.shape = 7;
        dummy.stampOpacity255 = 83;
        dummy.stampOpacityPixelMode255 = 160;
        dummy.antialiasing = true;
        dummy.stampSpacingPercent = 5;
        dummy.stampAngleDeg = 24;
        ret.add(dummy);

        // 6. Soft Pen
        dummy = createTip(r, "soft_pen", R.string.default_tip_soft_pen);
        dummy.shape = 3;
        dummy.stampOpacity255 = 53;
        dummy.stampOpacityPixelMode255 = 160;
        dummy.stampSpacingPercent = 8;
        dummy.stampAngleDeg = 24;
        ret.add(dummy);

        // 7. Highlighter
        dummy = createTip(r, "highlighter", R.string.default_tip_highlighter);
        dummy.shape = 7;
        dummy.stampOpacity255 = 59;
        dummy.stampOpacityPixelMode255 = 160;
        dummy.stampSpacingPercent = 6;
        dummy.stampAngleDeg = -90;
        dummy.stampAngleMode = 2;
        ret.add(dummy);

        // 8. Airbrush
        dummy = createTip(r, "airbrush", R.string.default_tip_airbrush);
        dummy.shape = 10;
        dummy.stampOpacity255 = 80;
        dummy.stampSpacingPercent = 24;
        dummy.stampAngleJitterDeg = 140;
        dummy.stampBlurPercent = 100;
        dummy.dynamicOpacityMode = 1;
        dummy.dynamicOpacitySpeedInfluencePercent = -60;
        ret.add(dummy);

        // 9. Fur Brush
        dummy = createTip(r, "fur", R.string.default_tip_fur);
        dummy.shape = 7;
        dummy.stampOpacity255 = 142;
        dummy.stampSpacingPercent = 4;
        dummy.stampDiameterJitterPercent = 100;
        dummy.stampOpacityJitterPercent = 67;
        dummy.stampAngleDeg = 154;
        dummy.stampAngleMode = 2;
        dummy.stampAngleJitterDeg = 3;
        dummy.stampBlurPercent = 8;
        dummy.dynamicDiameterMode = 1;
        dummy.dynamicDiameterSpeedInfluencePercent = 45;
        dummy.dynamicOpacityMode = 1;
        dummy.opacityStartPercent = 13;
        dummy.dynamicOpacitySpeedInfluencePercent = 91;
        ret.add(dummy);

        // 10. Ribbon Brush
        dummy = createTip(r, "ribbon", R.string.default_tip_ribbon);
        dummy.shape = 7;
        dummy.stampOpacity255 = 18;
        dummy.stampSpacingPercent = 1;
        dummy.stampAngleMode = 2;
        dummy.stampAngleJitterDeg = 3;
        dummy.dynamicDiameterSpeedInfluencePercent = 45;
        dummy.dynamicOpacitySpeedInfluencePercent = 91;
        ret.add(dummy);

        // 11. Leaves
        dummy = createTip(r, "leaves", R.string.default_tip_leaves);
        dummy.shape = 3;
        dummy.stampOpacity255 = 136;
        dummy.stampOpacityPixelMode255 = 136;
        dummy.stampSpacingPercent = 1;
        // Percent fields are stored as given with no clamping here, so values above 100 such as
        // 593 reach the preset unchanged.
        dummy.stampPositionJitterPercent = 593;
        dummy.stampDiameterJitterPercent = 67;
        dummy.stampDiameterJitterPixelModePercent = 67;
        dummy.stampOpacityJitterPercent = 80;
        dummy.stampOpacityJitterPixelModePercent = 80;
        dummy.stampAngleJitterDeg = 180;
        dummy.stampBlurPercent = 12;
        ret.add(dummy);

        // 12. Sparkle
        dummy = createTip(r, "sparkle", R.string.default_tip_sparkle);
        dummy.shape = 10;
        dummy.stampOpacity255 = 167;
        dummy.stampOpacityPixelMode255 = 167;
        dummy.stampSpacingPercent = 4;
        dummy.stampPositionJitterPercent = 492;
        dummy.stampDiameterJitterPercent = 90;
        dummy.stampDiameterJitterPixelModePercent = 90;
        dummy.stampOpacityJitterPercent = 100;
        dummy.stampOpacityJitterPixelModePercent = 100;
        dummy.stampAngleJitterDeg = 180;
        dummy.stampBlurPercent = 20;
        dummy.blendMode = 4;
        ret.add(dummy);

        // 13. Classic Airbrush
        dummy = createTip(r, "classic_airbrush", R.string.default_tip_classic_airbrush);
        dummy.stampOpacity255 = 50;
        dummy.stampOpacityPixelMode255 = 160;
        dummy.stampSpacingPercent = 20;
        dummy.stampPositionJitterPercent = 700;
        dummy.stampDiameterJitterPercent = 100;
        dummy.stampOpacityJitterPercent = 100;
        dummy.stampAngleDeg = -90;
        dummy.stampAngleJitterDeg = 10;
        dummy.dynamicDiameterSpeedInfluencePercent = 100;
        dummy.dynamicDiameterSpeedLimitPercent = 95;
        dummy.stabilization = false;
        ret.add(dummy);

        // 14. Fire
        dummy = createTip(r, "fire", R.string.default_tip_fire);
        dummy.stampOpacity255 = 67;
        dummy.stampOpacityPixelMode255 = 67;
        dummy.antialiasing = false;
        dummy.stampSpacingPercent = 11;
        dummy.stampPositionJitterPercent = 67;
        dummy.stampDiameterJitterPercent = 100;
        dummy.stampDiameterJitterPixelModePercent = 100;
        dummy.stampOpacityJitterPercent = 100;
        dummy.stampOpacityJitterPixelModePercent = 100;
        dummy.stampAngleJitterDeg = 180;
        dummy.stampBlurPercent = 27;
        dummy.blendMode = 4;
        ret.add(dummy);

        // 15. Triangles
        dummy = createTip(r, "triangles", R.string.default_tip_triangles);
        dummy.shape = 9;
        dummy.stampOpacity255 = 167;
        dummy.stampOpacityPixelMode255 = 167;
        dummy.antialiasing = false;
        dummy.stampSpacingPercent = 10;
        dummy.stampPositionJitterPercent = 367;
        dummy.stampDiameterJitterPercent = 67;
        dummy.stampDiameterJitterPixelModePercent = 67;
        dummy.stampOpacityJitterPercent = 100;
        dummy.stampOpacityJitterPixelModePercent = 100;
        dummy.stampAngleJitterDeg = 180;
        ret.add(dummy);

        // 16. Beads
        dummy = createTip(r, "beads", R.string.default_tip_beads);
        // Beads keeps every other default and changes only spacing and diameter jitter; the
        // spacing of 167 is again above 100.
        dummy.stampSpacingPercent = 167;
        dummy.stampDiameterJitterPercent = 67;
        dummy.stampDiameterJitterPixelModePercent = 67;
        ret.add(dummy);

        // 17. Freckles
        dummy = createTip(r, "freckles", R.string.default_tip_freckles);
        dummy.stampSpacingPercent = 47;
        dummy.stampPositionJitterPercent = 700;
        dummy.stampDiameterJitterPercent = 100;
        dummy.stampDiameterJitterPixelModePercent = 100;
        dummy.stampOpacityJitterPercent = 100;
        dummy.stampOpacityJitterPixelModePercent = 100;
        ret.add(dummy);

        // The returned list is freshly built, so callers may change its presets without touching
        // later calls' results.
        return ret;
    }

    // ── Profiler ──

    public static final int[] viewAttrs = {
            android.R.attr.name,
            android.R.attr.id,
            android.R.attr.tag
    };

    /**
     * The arrays are sized 32, but the bounds checks in startTimer and stopTimer use
     * timerNames.length (19), so slots 19 to 31 are never written.
     */
    private static final int MAX_TIMERS = 32;
    /** Индексы таймеров в {@link #timerNames}. */
    private static final int ON_DRAW_ID = 0;
    /**
     * These ids are positions in timerNames: 16 is "drawDebugData" and 18 is "Cycle", as 0 is
     * "onDraw". Reordering the names must keep them in step.
     */
    private static final int DEBUG_DATA_ID = 16;
    private static final int CYCLE_ID = 18;
    public static final String[] timerNames = {
            "onDraw", "drawBackground", "drawLayers", "drawButtonMenu",
            "drawButtonPalette", "drawGrid", "drawPixelGrid", "drawBrush",
            "drawGesture", "drawScale", "touchBrush", "touchMain",
            "touchEraser", "touchGesture", "touchScale", "drawHint",
            "drawDebugData", "onTouch", "Cycle"
    };
    /**
     * Parallel arrays indexed by timer id: start time of the running measurement, summed
     * nanoseconds, number of completed runs and whether the timer is running now.
     */
    public static final long[] timerStartNanos = new long[MAX_TIMERS];
    public static final long[] timerTotalNanos = new long[MAX_TIMERS];
    public static final int[] timerCounts = new int[MAX_TIMERS];
    public static final boolean[] timerActive = new boolean[MAX_TIMERS];
    /**
     * Counts running timers; reaching zero in stopTimer triggers the report rebuild.
     */
    public static int activeTimerCount = 0;
    /**
     * Set on every completed stop and cleared when debugReport is rebuilt.
     */
    public static boolean reportDirty = false;
    public static String debugReport = "";

    // ── Кольцевой буфер кадров для графика ──

    /** Размер буфера таймингов кадров (100 последних кадров). */
    private static final int FRAME_BUFFER_SIZE = 100;
    /**
     * frameWriteIndex is the slot the next cycle time goes into, and frameCount grows to 100 and
     * then stays there.
     */
    public static final float[] frameTimes = new float[FRAME_BUFFER_SIZE];
    public static int frameWriteIndex = 0;
    public static int frameCount = 0;

    /** Форматирует все ненулевые таймеры в строку, в конце — onDraw без времени отладочного вывода. */
    public static String buildDebugReport() {
        final StringBuilder sb = new StringBuilder(256);
        for (int i = 0; i < timerNames.length; i++) {
            // DrawCore.draw clears the totals and counts after every debug frame, so each line is
            // the timer's total over its runs in one frame, not an average.
            if (timerCounts[i] == 0) continue;
            sb.append(formatMs((float) timerTotalNanos[i] / 1_000_000.0f))
                    .append(":  ").append(timerNames[i]).append(";\n");
        }
        // Subtracts the debug-drawing time from the total draw time, e.g. 12 ms onDraw with 3 ms
        // drawDebugData gives 9 ms. This line is appended even when onDraw never ran, giving "0.0
        // ms (∞ fps)".
        final float onDraw = (float) timerTotalNanos[ON_DRAW_ID] / 1_000_000.0f;
        final float onDrawNoDebug = onDraw - (float) timerTotalNanos[DEBUG_DATA_ID] / 1_000_000.0f;
        sb.append(formatMs(onDrawNoDebug)).append(": onDraw (no debug);");
        return sb.toString();
    }


    /** Стартовать таймер для данного идентификатора. При повторном вызове для
     * уже запущенного таймера — перезаписывает время старта. */
    public static void startTimer(int timerId) {
        // Ids outside the name table are ignored silently.
        if (timerId < 0 || timerId >= timerNames.length) return;
        // Restarting an active timer only moves its start time and does not count it twice in
        // activeTimerCount.
        if (!timerActive[timerId]) {
            timerActive[timerId] = true;
            activeTimerCount++;
        }
        timerStartNanos[timerId] = System.nanoTime();
    }

    /** Остановить таймер, добавить прошедшее время к общей сумме и инкрементировать счётчик.
     * Когда активных таймеров не остаётся — пересобирает {@code debugReport}.
     * <p>
     * При остановке CYCLE_ID — записывает тайминг в кольцевой
     * буфер {@code frameTimes}. Циклы дольше 500 мс отбрасываются. */
    public static void stopTimer(int timerId) {
        if (timerId < 0 || timerId >= timerNames.length) return;
        // A stop with no matching start is ignored, so it adds no time and does not change the
        // active count.
        if (!timerActive[timerId]) return;

        // Measured from the latest start, so a restarted timer loses the time before the restart.
        final long elapsed = System.nanoTime() - timerStartNanos[timerId];

        timerActive[timerId] = false;
        // Guard keeps the count from going below zero.
        if (activeTimerCount > 0) activeTimerCount--;

        timerTotalNanos[timerId] += elapsed;
        timerCounts[timerId]++;
        reportDirty = true;

        if (timerId == CYCLE_ID) {
            final float cycleMs = (float) elapsed / 1_000_000.0f;
            // Cycles over 500 ms are left out of the ring buffer but still added to the totals and
            // counts above.
            if (cycleMs <= 500) {
                frameTimes[frameWriteIndex] = cycleMs;
                frameWriteIndex++;
                // Wraps the write slot, e.g. after writing slot 99 the next write goes to slot 0
                // and overwrites the oldest entry.
                if (frameWriteIndex >= FRAME_BUFFER_SIZE) frameWriteIndex = 0;
                if (frameCount < FRAME_BUFFER_SIZE) frameCount++;
            }
        }

        // While any timer is still running, for example an inner timer inside onDraw, debugReport
        // keeps its previous text and only reportDirty records the change.
        if (activeTimerCount == 0) {
            debugReport = buildDebugReport();
            reportDirty = false;
        }
    }

    /** Форматированная строка "X ms (Y fps)" с защитой от деления на 0. */
    public static String formatMs(float ms) {
        // Zero or negative times show an infinity sign instead of dividing by zero; otherwise 16.0
        // ms formats as "16.0 ms (62.5 fps)". The default locale picks the decimal separator.
        if (ms <= 0) {
            return String.format(Locale.getDefault(), "%.1f ms (∞ fps)", ms);
        }
        final float fps = 1000.0f / ms;
        return String.format(Locale.getDefault(), "%.1f ms (%.1f fps)", ms, fps);
    }

    /** Время кадра по номеру в буфере (0 = самый старый из сохранённых).
     * Возвращает 0 если кадра с таким номером нет в буфере. */
    public static float getFrameTime(int index) {
        if (index < 0 || index >= frameCount) return 0f;
        // The oldest stored frame sits frameCount slots behind the write slot. With frameCount 100
        // and frameWriteIndex 30, index 0 gives 30 - 100 = -70, wrapped to slot 30. With 5 frames
        // and write slot 5, index 0 gives slot 0.
        int idx = frameWriteIndex - frameCount + index;
        while (idx < 0) idx += FRAME_BUFFER_SIZE;
        while (idx >= FRAME_BUFFER_SIZE) idx -= FRAME_BUFFER_SIZE;
        return frameTimes[idx];
    }

    // ── Object pool ──

    /** Пул тайловых битмапов и его статистика. */
    private static final int POOL_SIZE = 64;
    /**
     * Used as a stack: entries 0 to poolCount-1 are available, and higher slots are kept null.
     */
    public static final Bitmap[] pool = new Bitmap[POOL_SIZE];
    public static int poolCount;
    /**
     * Running totals for poolStats: created counts new allocations, recycled counts reuses, and
     * accepted, denied and overflow count the outcomes of returnToPool.
     */
    public static int createdCount;
    public static int recycledCount;
    public static int acceptedCount;
    public static int deniedCount;
    public static int overflowCount;

    /** Возвращает строку с текущей статистикой пула битмапов (для debug-отчёта). */
    public static synchronized String poolStats() {
        // Hand-outs and returns are reported as shares of their own totals, e.g. 3 created and 9
        // reused gives 25% and 75%.
        int totalGet = createdCount + recycledCount;
        int totalReturn = acceptedCount + deniedCount + overflowCount;
        final StringBuilder sb = new StringBuilder(320);
        sb.append("TileRecyclePool\n");
        sb.append("Now Available: ").append(poolCount).append(" / ").append(POOL_SIZE)
                .append(" (").append(percentOf(poolCount, POOL_SIZE)).append("%)\n");
        sb.append("GetFromPool Created: ").append(createdCount).append(" / ").append(totalGet)
                .append(" (").append(percentOf(createdCount, totalGet)).append("%)\n");
        sb.append("GetFromPool Recycled: ").append(recycledCount).append(" / ").append(totalGet)
                .append(" (").append(percentOf(recycledCount, totalGet)).append("%)\n");
        sb.append("Return to pool Accepted: ").append(acceptedCount).append(" / ").append(totalReturn)
                .append(" (").append(percentOf(acceptedCount, totalReturn)).append("%)\n");
        sb.append("Return to pool Denied: ").append(deniedCount).append(" / ").append(totalReturn)
                .append(" (").append(percentOf(deniedCount, totalReturn)).append("%)\n");
        sb.append("Return to pool Overflow: ").append(overflowCount).append(" / ").append(totalReturn)
                .append(" (").append(percentOf(overflowCount, totalReturn)).append("%)");
        return sb.toString();
    }

    public static int percentOf(int part, int total) {
        // A zero total gives 0 rather than dividing by zero; otherwise the share is rounded, e.g.
        // 1 of 3 gives 33.
        if (total <= 0) return 0;
        return Math.round((part * 100.0f) / (float) total);
    }

    /** Берёт битмап из пула или создаёт новый.
     * Немутабельные и переработанные битмапы из пула пропускаются (немутабельные
     * освобождаются), выданный битмап очищается до прозрачного. */
    public static synchronized Bitmap obtainBitmap() {
        // Pops from the top, last returned first out, and nulls each popped slot so the array no
        // longer holds the bitmap.
        while (poolCount > 0) {
            final Bitmap bitmap = pool[--poolCount];
            pool[poolCount] = null;
            if (bitmap != null
                    && !bitmap.isRecycled()) {
                // Immutable bitmaps are recycled and dropped, and the loop tries the next one;
                // null or already recycled entries are simply skipped.
                if (bitmap.isMutable()){
                    recycledCount++;
                    // Cleared on hand-out as well, so the caller always gets a fully transparent
                    // tile.
                    bitmap.eraseColor(Color.TRANSPARENT);
                    return bitmap;
                } else {  bitmap.recycle(); }
            }
        }
        // Reached only when the pool holds no usable bitmap; the new tile is TILE_SIZE square in
        // ARGB_8888, the same form returnToPool accepts.
        createdCount++;
        return Bitmap.createBitmap(TiledBitmap.TILE_SIZE, TiledBitmap.TILE_SIZE, Bitmap.Config.ARGB_8888);
    }

    /**
     * The pool takes ownership of every bitmap passed in: a bitmap that is not kept is recycled,
     * so callers must not use it after this call.
     */
    public static synchronized void returnToPool(final Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            deniedCount++;
            return;
        }
        // Only mutable ARGB_8888 bitmaps of tile size are kept, matching what obtainBitmap
        // creates; anything else is recycled and counted as denied.
        if (bitmap.getWidth() != TiledBitmap.TILE_SIZE
                || bitmap.getHeight() != TiledBitmap.TILE_SIZE
                || bitmap.getConfig() != Bitmap.Config.ARGB_8888
                || !bitmap.isMutable()) {
            bitmap.recycle();
            deniedCount++;
            return;
        }
        // Accepted bitmaps are cleared to transparent before storage; once all 64 slots are full,
        // further returns are recycled and counted as overflow.
        if (poolCount < POOL_SIZE) {
            bitmap.eraseColor(Color.TRANSPARENT);
            pool[poolCount++] = bitmap;
            acceptedCount++;
            return;
        }
        bitmap.recycle();
        overflowCount++;

    }
    /**
     * Recycles every pooled bitmap and empties the stack; the statistics counters are left
     * unchanged.
     */
    public static synchronized void clearPool() {
        for (int i = 0; i < poolCount; i++) {
            Bitmap b = pool[i];
            pool[i] = null;
            if (b != null && !b.isRecycled()) b.recycle();
        }
        poolCount = 0;
    }
}
