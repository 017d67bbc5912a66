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
        if (obj == null) { out.append("null"); return; }
        Class<?> cls = obj.getClass();
        String simpleName = cls.getSimpleName();
        // Anonymous classes have an empty simple name, so the text after the last dot of the full
        // name is used instead, e.g. "Outer$1".
        if (simpleName.length() <= 0) {
            simpleName = cls.getName();
            int lastDot = simpleName.lastIndexOf('.');
            if (lastDot > 0) simpleName = simpleName.substring(lastDot + 1);
        }
        out.append(simpleName).append('{')
                .append(Integer.toHexString(System.identityHashCode(obj)));
    }

    /** Создание пресета кисти со значениями по умолчанию. */
    public static BrushPreset createTip(Resources resources, String name, int nameResId) {
        BrushPreset p = new BrushPreset();
        p.name = name;
        // Without resources, the internal name doubles as the title.
        p.title = resources == null ? name : resources.getString(nameResId);
        p.patternId = 1;
        p.texture = "";
        p.opacity = 255;
        p.flow = 255;
        p.antialias = true;
        p.inverted = false;
        p.size = 18;
        p.spacing = 0;
        p.jitterX = 0;
        p.jitterY = 0;
        p.sizeJitter = 0;
        p.opacityJitter = 0;
        p.angle = 0;
        p.pathEffect = 1;
        p.angleJitter = 0;
        p.density = 0;
        p.copies = 1;
        p.sizeRandom = 0;
        p.sizeX1 = -30;
        p.sizeY1 = 100;
        p.sizeX2 = 30;
        p.sizeY2 = 100;
        p.sizeX3 = 30;
        p.sizeY3 = 100;
        p.sizeScale = 100;
        p.alphaRandom = 0;
        p.alphaScale = 100;
        p.alphaX1 = -30;
        p.alphaY1 = 100;
        p.alphaX2 = 30;
        p.alphaY2 = 100;
        p.alphaX3 = 30;
        p.alphaY3 = 100;
        p.pressure = true;
        p.tilt = false;
        p.smoothIn = 30;
        p.smoothOut = 30;
        p.locked = false;
        p.custom = false;
        p.originalName = name;
        return p;
    }

    /** Возвращает 17 стандартных пресетов (Constant, Dynamic, Pencil, Pen, …, Freckles)
     * с локализованными именами. */
    public static ArrayList<BrushPreset> createDefaultTips(Resources r) {
        ArrayList<BrushPreset> ret = new ArrayList<>();

        BrushPreset dummy;

        // 1. Constant
        dummy = createTip(r, "constant", R.string.default_tip_constant);
        ret.add(dummy);

        // 2. Dynamic
        dummy = createTip(r, "dynamic", R.string.default_tip_dynamic);
        dummy.sizeRandom = 1;
        dummy.sizeX1 = -97;
        dummy.sizeY1 = 86;
        ret.add(dummy);

        // 3. Pencil
        dummy = createTip(r, "pencil", R.string.default_tip_pencil);
        dummy.patternId = 9;
        dummy.opacity = 50;
        dummy.antialias = false;
        dummy.size = 12;
        dummy.jitterY = 35;
        dummy.sizeJitter = 4;
        dummy.opacityJitter = 35;
        dummy.angleJitter = 127;
        dummy.sizeRandom = 1;
        dummy.sizeX1 = -42;
        dummy.alphaRandom = 1;
        dummy.alphaX1 = -85;
        ret.add(dummy);

        // 4. Pen
        dummy = createTip(r, "pen", R.string.default_tip_pen);
        dummy.patternId = 3;
        dummy.opacity = 228;
        dummy.flow = 160;
        dummy.size = 8;
        dummy.angle = 14;
        dummy.sizeRandom = 1;
        dummy.sizeX1 = 60;
        dummy.sizeY1 = 95;
        dummy.sizeScale = 0;
        ret.add(dummy);

        // 5. Hard Pen
        dummy = createTip(r, "hard_pen", R.string.default_tip_hard_pen);
        dummy.patternId = 7;
        dummy.opacity = 83;
        dummy.flow = 160;
        dummy.antialias = true;
        dummy.size = 5;
        dummy.angle = 24;
        ret.add(dummy);

        // 6. Soft Pen
        dummy = createTip(r, "soft_pen", R.string.default_tip_soft_pen);
        dummy.patternId = 3;
        dummy.opacity = 53;
        dummy.flow = 160;
        dummy.size = 8;
        dummy.angle = 24;
        ret.add(dummy);

        // 7. Highlighter
        dummy = createTip(r, "highlighter", R.string.default_tip_highlighter);
        dummy.patternId = 7;
        dummy.opacity = 59;
        dummy.flow = 160;
        dummy.size = 6;
        dummy.angle = -90;
        dummy.pathEffect = 2;
        ret.add(dummy);

        // 8. Airbrush
        dummy = createTip(r, "airbrush", R.string.default_tip_airbrush);
        dummy.patternId = 10;
        dummy.opacity = 80;
        dummy.size = 24;
        dummy.angleJitter = 140;
        dummy.density = 100;
        dummy.alphaRandom = 1;
        dummy.alphaX1 = -60;
        ret.add(dummy);

        // 9. Fur Brush
        dummy = createTip(r, "fur", R.string.default_tip_fur);
        dummy.patternId = 7;
        dummy.opacity = 142;
        dummy.size = 4;
        dummy.jitterX = 100;
        dummy.sizeJitter = 67;
        dummy.angle = 154;
        dummy.pathEffect = 2;
        dummy.angleJitter = 3;
        dummy.density = 8;
        dummy.sizeRandom = 1;
        dummy.sizeX1 = 45;
        dummy.alphaRandom = 1;
        dummy.alphaScale = 13;
        dummy.alphaX1 = 91;
        ret.add(dummy);

        // 10. Ribbon Brush
        dummy = createTip(r, "ribbon", R.string.default_tip_ribbon);
        dummy.patternId = 7;
        dummy.opacity = 18;
        dummy.size = 1;
        dummy.pathEffect = 2;
        dummy.angleJitter = 3;
        dummy.sizeX1 = 45;
        dummy.alphaX1 = 91;
        ret.add(dummy);

        // 11. Leaves
        dummy = createTip(r, "leaves", R.string.default_tip_leaves);
        dummy.patternId = 3;
        dummy.opacity = 136;
        dummy.flow = 136;
        dummy.size = 1;
        dummy.spacing = 593;
        dummy.jitterX = 67;
        dummy.jitterY = 67;
        dummy.sizeJitter = 80;
        dummy.opacityJitter = 80;
        dummy.angleJitter = 180;
        dummy.density = 12;
        ret.add(dummy);

        // 12. Sparkle
        dummy = createTip(r, "sparkle", R.string.default_tip_sparkle);
        dummy.patternId = 10;
        dummy.opacity = 167;
        dummy.flow = 167;
        dummy.size = 4;
        dummy.spacing = 492;
        dummy.jitterX = 90;
        dummy.jitterY = 90;
        dummy.sizeJitter = 100;
        dummy.opacityJitter = 100;
        dummy.angleJitter = 180;
        dummy.density = 20;
        dummy.copies = 4;
        ret.add(dummy);

        // 13. Classic Airbrush
        dummy = createTip(r, "classic_airbrush", R.string.default_tip_classic_airbrush);
        dummy.opacity = 50;
        dummy.flow = 160;
        dummy.size = 20;
        dummy.spacing = 700;
        dummy.jitterX = 100;
        dummy.sizeJitter = 100;
        dummy.angle = -90;
        dummy.angleJitter = 10;
        dummy.sizeX1 = 100;
        dummy.sizeY1 = 95;
        dummy.pressure = false;
        ret.add(dummy);

        // 14. Fire
        dummy = createTip(r, "fire", R.string.default_tip_fire);
        dummy.opacity = 67;
        dummy.flow = 67;
        dummy.antialias = false;
        dummy.size = 11;
        dummy.spacing = 67;
        dummy.jitterX = 100;
        dummy.jitterY = 100;
        dummy.sizeJitter = 100;
        dummy.opacityJitter = 100;
        dummy.angleJitter = 180;
        dummy.density = 27;
        dummy.copies = 4;
        ret.add(dummy);

        // 15. Triangles
        dummy = createTip(r, "triangles", R.string.default_tip_triangles);
        dummy.patternId = 9;
        dummy.opacity = 167;
        dummy.flow = 167;
        dummy.antialias = false;
        dummy.size = 10;
        dummy.spacing = 367;
        dummy.jitterX = 67;
        dummy.jitterY = 67;
        dummy.sizeJitter = 100;
        dummy.opacityJitter = 100;
        dummy.angleJitter = 180;
        ret.add(dummy);

        // 16. Beads
        dummy = createTip(r, "beads", R.string.default_tip_beads);
        dummy.size = 167;
        dummy.jitterX = 67;
        dummy.jitterY = 67;
        ret.add(dummy);

        // 17. Freckles
        dummy = createTip(r, "freckles", R.string.default_tip_freckles);
        dummy.size = 47;
        dummy.spacing = 700;
        dummy.jitterX = 100;
        dummy.jitterY = 100;
        dummy.sizeJitter = 100;
        dummy.opacityJitter = 100;
        ret.add(dummy);

        return ret;
    }

    // ── Profiler ──

    public static final int[] viewAttrs = {
            android.R.attr.name,
            android.R.attr.id,
            android.R.attr.tag
    };

    private static final int MAX_TIMERS = 32;
    /** Индексы таймеров в {@link #timerNames}. */
    private static final int ON_DRAW_ID = 0;
    /**
     * These ids must match positions in timerNames: 0 is "onDraw", 16 is "drawDebugData" and 18 is
     * "Cycle". Reordering the names without updating them mixes up the report and the frame
     * buffer.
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
     * The arrays are sized by MAX_TIMERS, which must stay at least timerNames.length because the
     * bounds checks accept every index of timerNames.
     */
    public static final long[] timerStartNanos = new long[MAX_TIMERS];
    public static final long[] timerTotalNanos = new long[MAX_TIMERS];
    public static final int[] timerCounts = new int[MAX_TIMERS];
    public static final boolean[] timerActive = new boolean[MAX_TIMERS];
    public static int activeTimerCount = 0;
    public static boolean reportDirty = false;
    public static String debugReport = "";

    // ── Кольцевой буфер кадров для графика ──

    /** Размер буфера таймингов кадров (100 последних кадров). */
    private static final int FRAME_BUFFER_SIZE = 100;
    public static final float[] frameTimes = new float[FRAME_BUFFER_SIZE];
    public static int frameWriteIndex = 0;
    public static int frameCount = 0;

    /** Форматирует все ненулевые таймеры в строку, в конце — onDraw без времени отладочного вывода. */
    public static String buildDebugReport() {
        final StringBuilder sb = new StringBuilder(256);
        for (int i = 0; i < timerNames.length; i++) {
            // Totals and counts are cumulative and nothing here resets them, so each line is the
            // sum over every run, not an average.
            if (timerCounts[i] == 0) continue;
            sb.append(formatMs((float) timerTotalNanos[i] / 1_000_000.0f))
                    .append(":  ").append(timerNames[i]).append(";\n");
        }
        final float onDraw = (float) timerTotalNanos[ON_DRAW_ID] / 1_000_000.0f;
        // Subtracting the debug-output timer gives the draw cost without the overlay. For example,
        // 12 ms of onDraw minus 2 ms of drawDebugData prints 10 ms.
        final float onDrawNoDebug = onDraw - (float) timerTotalNanos[DEBUG_DATA_ID] / 1_000_000.0f;
        sb.append(formatMs(onDrawNoDebug)).append(": onDraw (no debug);");
        return sb.toString();
    }


    /** Стартовать таймер для данного идентификатора. При повторном вызове для
     * уже запущенного таймера — перезаписывает время старта. */
    public static void startTimer(int timerId) {
        if (timerId < 0 || timerId >= timerNames.length) return;
        // Only the first start of an id counts toward activeTimerCount. Restarting a running timer
        // just moves its start time.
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
        // Stopping an idle timer is ignored, so counts and activeTimerCount stay balanced.
        if (!timerActive[timerId]) return;

        final long elapsed = System.nanoTime() - timerStartNanos[timerId];

        timerActive[timerId] = false;
        if (activeTimerCount > 0) activeTimerCount--;

        timerTotalNanos[timerId] += elapsed;
        timerCounts[timerId]++;
        reportDirty = true;

        if (timerId == CYCLE_ID) {
            final float cycleMs = (float) elapsed / 1_000_000.0f;
            // Samples over 500 ms are left out of the frame buffer but are still added to the
            // totals above.
            if (cycleMs <= 500) {
                frameTimes[frameWriteIndex] = cycleMs;
                frameWriteIndex++;
                // The write position wraps after 100 entries while frameCount stays capped at 100,
                // so the oldest sample is overwritten first.
                if (frameWriteIndex >= FRAME_BUFFER_SIZE) frameWriteIndex = 0;
                if (frameCount < FRAME_BUFFER_SIZE) frameCount++;
            }
        }

        // The report is rebuilt only when the last running timer stops, so nested timers cause one
        // rebuild per outer run.
        if (activeTimerCount == 0) {
            debugReport = buildDebugReport();
            reportDirty = false;
        }
    }

    /** Форматированная строка "X ms (Y fps)" с защитой от деления на 0. */
    public static String formatMs(float ms) {
        // Zero or negative times skip the division and show infinite fps; otherwise 16 ms prints
        // 62.5 fps. The default locale decides the decimal separator.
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
        // The oldest sample sits frameCount slots behind the write position. With a full buffer
        // and frameWriteIndex 30, index 0 maps to 30 - 100 = -70, which wraps to 30.
        int idx = frameWriteIndex - frameCount + index;
        while (idx < 0) idx += FRAME_BUFFER_SIZE;
        while (idx >= FRAME_BUFFER_SIZE) idx -= FRAME_BUFFER_SIZE;
        return frameTimes[idx];
    }

    // ── Object pool ──

    /** Пул тайловых битмапов и его статистика. */
    private static final int POOL_SIZE = 64;
    public static final Bitmap[] pool = new Bitmap[POOL_SIZE];
    public static int poolCount;
    public static int createdCount;
    public static int recycledCount;
    public static int acceptedCount;
    public static int deniedCount;
    public static int overflowCount;

    /** Возвращает строку с текущей статистикой пула битмапов (для debug-отчёта). */
    public static synchronized String poolStats() {
        // Gets and returns are tallied separately. Each line shows a counter as a share of its own
        // total, e.g. created out of created plus recycled.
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

    public static int percentOf(int a, int b) {
        if (b <= 0) return 0;
        // Rounded percentage: 1 of 3 gives 33. A zero total gives 0 instead of dividing by zero.
        return Math.round((a * 100.0f) / (float) b);
    }

    /** Берёт битмап из пула или создаёт новый.
     * Немутабельные и переработанные битмапы из пула пропускаются (немутабельные
     * освобождаются), выданный битмап очищается до прозрачного. */
    public static synchronized Bitmap obtainBitmap() {
        while (poolCount > 0) {
            // The pool works as a stack, so the most recently returned bitmap is reused first. Its
            // slot is cleared so the array holds no reference to a bitmap in use.
            final Bitmap bitmap = pool[--poolCount];
            pool[poolCount] = null;
            if (bitmap != null
                    && !bitmap.isRecycled()) {
                // Unusable entries are discarded and the loop continues, so one bad entry does not
                // force a new allocation while good ones remain.
                if (bitmap.isMutable()){
                    recycledCount++;
                    // Every bitmap handed out is transparent, whatever it held before.
                    bitmap.eraseColor(Color.TRANSPARENT);
                    return bitmap;
                } else {  bitmap.recycle(); }
            }
        }
        createdCount++;
        // New bitmaps have the same size and config that returnToPool requires.
        return Bitmap.createBitmap(TileGrid.TILE_SIZE, TileGrid.TILE_SIZE, Bitmap.Config.ARGB_8888);
    }

    public static synchronized void returnToPool(final Bitmap bitmap) {
        // Null or already recycled bitmaps are only counted; nothing is recycled.
        if (bitmap == null || bitmap.isRecycled()) {
            deniedCount++;
            return;
        }
        // Only tile-sized, mutable ARGB_8888 bitmaps are kept, so obtainBitmap can hand them out
        // as tiles. Rejected ones are recycled here, so callers must not touch a bitmap after
        // returning it.
        if (bitmap.getWidth() != TileGrid.TILE_SIZE
                || bitmap.getHeight() != TileGrid.TILE_SIZE
                || bitmap.getConfig() != Bitmap.Config.ARGB_8888
                || !bitmap.isMutable()) {
            bitmap.recycle();
            deniedCount++;
            return;
        }
        if (poolCount < POOL_SIZE) {
            bitmap.eraseColor(0x00000000);
            pool[poolCount++] = bitmap;
            acceptedCount++;
            return;
        }
        // Once 64 bitmaps are pooled, any extra one is recycled and counted as overflow.
        bitmap.recycle();
        overflowCount++;

    }
    public static synchronized void clearPool() {
        // Only pooled bitmaps are recycled; ones already handed out by obtainBitmap stay valid.
        for (int i = 0; i < poolCount; i++) {
            Bitmap b = pool[i];
            pool[i] = null;
            if (b != null && !b.isRecycled()) b.recycle();
        }
        poolCount = 0;
    }
}
