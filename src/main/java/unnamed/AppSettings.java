/*
 * Keeps the app's settings in the default SharedPreferences file behind a name-to-value cache, and
 * offers typed getters and setters over fixed key arrays. Reads go through get, which answers from
 * the cache, else from the preferences with the key's default, and then caches that answer. Writes
 * go through save, which updates the cache and the mirror fields at once and then commits now or
 * queues a DelayedPrefWriter on a single-thread scheduler. initialize must run before stored
 * values can be read or written; until then reads give defaults and writes stay in memory. reset,
 * exportSettings and importSettings act on the whole store, and loadMirrors refreshes the mirror
 * fields after each of them.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The settings store (the app's own log texts call it "Data"). Values live in the default
 * SharedPreferences, set up by initialize, with an in-memory cache of name to value.
 *
 * A key is an Object[]{type, default, "name"} with type 0 int, 1 boolean, 2 String, 3 float, the
 * codes DelayedPrefWriter writes by. An optional 4th element carries an extra JSON string. get
 * returns the stored value or the default; save stores a value at once or later through
 * DelayedPrefWriter.
 */
public final class AppSettings {

    // ----------------------------------------------------------------- store core

    public static SharedPreferences prefs;
    /**
     * Set by initialize to the application context when the given context has one; loadPresets
     * passes its resources to the default tip builder, or null when this is still unset.
     */
    public static Context context;
    /** Name to value of every setting read or written since initialize. */
    public static final HashMap cache = new HashMap();
    /**
     * Both patterns are fixed to Locale.US, so digits and separators do not follow the device
     * locale; this one gives day precision and the next one minute precision.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /** Delay of a write that is not immediate. */
    public static final long WRITE_DELAY_MS = 100;
    /** Tips (brush presets) of one's own that the free version keeps. */
    public static final int FREE_TIP_LIMIT = 6;

    // One thread runs the delayed writes in the order they were scheduled.
    private static ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Counts how often initialize actually opened the preferences. It never goes down, so a second
     * opening after prefs was set back to null makes isCleanStart return true.
     */
    private static int initCount = 0;

    // ----------------------------------------------------------------- mirror fields

    public static boolean debug = false;
    /**
     * These fields and debug above are plain copies of stored settings. updateMirror keeps each
     * equal to the value on every save, and loadMirrors reloads all of them on initialize, reset
     * and import; getters such as isDebug and getForcedBudgetMb return them without a map lookup
     * or cast.
     */
    public static boolean addWatermark = true;
    public static boolean showHelpMessages = true;
    public static boolean forcedBudgetEnabled = false;
    public static int forcedBudgetMb = 0;
    public static int drawingDelayMs = 0;
    /**
     * Start values equal the key defaults (60 and 40), so the fields already hold the right
     * numbers before initialize has run.
     */
    public static int oldHeapPercent = 60;
    public static int newRamPercent = 40;
    /**
     * -1 matches the default of K_SPEED_WORKING and K_SPEED_ABSOLUTE.
     */
    public static float brushSpeedWorkingMax = -1.0F;
    public static float brushSpeedAbsoluteMax = -1.0F;
    /** Per MotionEvent tool type (0..4). */
    public static final float[] pressureWorkingMax = new float[5];
    /**
     * All zero until loadMirrors fills each slot with the stored value, or -1 for a tool type with
     * nothing stored.
     */
    public static final float[] pressureWorkingMin = new float[5];
    public static final float[] pressureAbsoluteMax = new float[5];
    public static final float[] pressureAbsoluteMin = new float[5];
    public static final float[] sizeWorkingMax = new float[5];
    public static final float[] sizeWorkingMin = new float[5];
    public static final float[] sizeAbsoluteMax = new float[5];
    public static final float[] sizeAbsoluteMin = new float[5];
    /** Null until read; ColorPickerDialog loads it. */
    public static Integer pickerMode;
    /**
     * Set only by updateMirror when a value named newCanvasWidth or newCanvasHeight is saved, and
     * put back to null by loadMirrors; nothing here reads them from the file.
     */
    public static Integer cachedNewCanvasWidth;
    public static Integer cachedNewCanvasHeight;
    /** Theme colours (menu background, panel, navigation bar); null until computed. */
    public static Integer themeCacheFirst;
    public static Integer themeCacheSecond;
    public static Integer themeCacheThird;

    /**
     * Base names of the eight per-tool float arrays. loadMirrors reads each base for tool types 0
     * to 4, updateMirror maps a saved name of the form base_N back to slot N, and typedMirror must
     * return a distinct array for every name listed here.
     */
    private static final String[] TYPED_MIRRORS = {"pressureWorkingMax", "pressureWorkingMin",
            "pressureAbsoluteMax", "pressureAbsoluteMin", "sizeWorkingMax", "sizeWorkingMin",
            "sizeAbsoluteMax", "sizeAbsoluteMin"};

    // ----------------------------------------------------------------- keys

    private static final Object[] K_STATUS_BAR = {1, Boolean.FALSE, "statusBar"};
    /**
     * Each key array is shared by every get and save of its setting and is handed out as is by the
     * key providers, so changing an element changes the type or default seen everywhere. The
     * default must fit the type code: a Number for 0 and 3, a Boolean for 1 and a String for 2,
     * because get casts key[1] that way.
     */
    private static final Object[] K_DEBUG = {1, Boolean.FALSE, "debug"};
    /**
     * The fourth element is JSON read by nonPaidValue. Its nonPaid value true makes get answer
     * true for addWatermark whatever is cached or stored, so isWatermarkEnabled and the mirror set
     * by loadMirrors read true; a later save still sets the mirror to the saved value, since
     * updateMirror does not look at the extra.
     */
    private static final Object[] K_WATERMARK = {1, Boolean.TRUE, "addWatermark", "{\"nonPaid\":true}"};
    private static final Object[] K_HELP = {1, Boolean.TRUE, "showHelpMessages"};
    private static final Object[] K_SHOW_INSTRUMENTS = {1, Boolean.FALSE, "showInstrumentsSelector"};
    private static final Object[] K_SHOW_COLORS = {1, Boolean.TRUE, "showColorsSelector"};
    private static final Object[] K_PALETTE_UP = {1, Boolean.FALSE, "PaletteStripMoveUpward"};
    private static final Object[] K_MENU_UP = {1, Boolean.FALSE, "MenuStripMoveUpward"};
    /**
     * Debug bitmap budget: forcing is off and the forced size 0 MB by default; these four keys and
     * the drawing delay feed mirror fields.
     */
    private static final Object[] K_FORCED_MB = {0, 0, "DebugBitmapBudgetForcedMb"};
    private static final Object[] K_FORCED_ON = {1, Boolean.FALSE, "DebugBitmapBudgetForcedMbEnabled"};
    private static final Object[] K_DRAW_DELAY = {0, 0, "DebugDrawingDelayMs"};
    private static final Object[] K_OLD_PERCENT = {0, 60, "DebugBitmapBudgetOldPercent"};
    private static final Object[] K_NEW_PERCENT = {0, 40, "DebugBitmapBudgetNewPercent"};
    private static final Object[] K_SPEED_WORKING = {3, -1.0F, "brushSpeedWorkingMax"};
    private static final Object[] K_SPEED_ABSOLUTE = {3, -1.0F, "brushSpeedAbsoluteMax"};

    /**
     * Written by setLastProjectId; nothing here reads it back.
     */
    private static final Object[] K_LAST_PROJECT = {2, "", "LastOpenedProjectId"};
    private static final Object[] K_GRID_VIEW = {1, Boolean.TRUE, "OpenWindowGridViewEnabled"};
    private static final Object[] K_MENU_STRIP_LIST = {2, "[]", "MenuStripList"};
    private static final Object[] K_TEXT_CONTOUR = {3, 0.1F, "TextContourRatio"};
    private static final Object[] K_FONT_PATH = {2, "", "LastUsedFontPath"};
    private static final Object[] K_ACCURATE_ANCHOR = {0, 0, "AccurateButtonAnchor"};
    /**
     * dp defaults are computed once, when the class loads, from the system display density; at
     * density 2.0, for example, dp(5) is 10, so the defaults differ between devices.
     */
    private static final Object[] K_ACCURATE_X = {0, dp(5), "AccurateButtonOffsetX"};
    private static final Object[] K_ACCURATE_Y = {0, dp(5), "AccurateButtonOffsetY"};
    private static final Object[] K_SAVE_REMINDERS = {1, Boolean.TRUE, "SaveRemindersEnabled"};
    private static final Object[] K_UNDO_TWO_FINGERS = {1, Boolean.FALSE, "UndoByTwoFingersTapEnabled"};

    private static final Object[] K_FORCE_PAID = {1, Boolean.FALSE, "ForcePaid"};
    /**
     * Reached only through paidCounterKey and paidCounterDateKey; callers read and write them with
     * get and save.
     */
    private static final Object[] K_PAID_COUNTER = {0, 0, "paidCounter"};
    private static final Object[] K_PAID_COUNTER_DATE = {2, "", "paidCounterDate"};
    private static final Object[] K_RATE_PROMPT = {0, 0, "ratePrompt"};

    private static final Object[] K_THEME = {0, 0, "theme"};
    /**
     * Default 3 follows the orientation, per layoutModeKey.
     */
    private static final Object[] K_LAYOUT_MODE = {0, 3, "layoutMode"};
    /**
     * Default 2 is the circle shape tested by isCircleShape.
     */
    private static final Object[] K_ICON_SHAPE = {0, 2, "iconShape"};
    private static final Object[] K_SQUARE_CORNERS = {1, Boolean.FALSE, "squareCorners"};
    private static final Object[] K_SMALL_WATERMARK = {1, Boolean.FALSE, "smallWatermark"};
    private static final Object[] K_FULLSCREEN = {1, Boolean.FALSE, "fullscreen"};
    private static final Object[] K_MENU_KEY_REMAPPED = {1, Boolean.FALSE, "menuKeyRemapped"};
    private static final Object[] K_HARDWARE = {1, Boolean.TRUE, "hardwareAcceleration"};
    private static final Object[] K_VIBRATION = {1, Boolean.TRUE, "vibration"};
    private static final Object[] K_SOUND = {1, Boolean.FALSE, "soundEffects"};
    private static final Object[] K_SMOOTH = {1, Boolean.TRUE, "smoothDrawing"};
    private static final Object[] K_PRESSURE_SENSITIVITY = {1, Boolean.TRUE, "pressureSensitivity"};
    private static final Object[] K_AUTO_SAVE = {1, Boolean.TRUE, "autoSave"};
    /**
     * Ten autosaves kept by default; getAutoSaveLimit reports 0 instead while the autoSave switch
     * is off.
     */
    private static final Object[] K_AUTOSAVE_COUNT = {0, 10, "autosaveCount"};
    private static final Object[] K_LAST_AUTOSAVE = {2, "", "LastAutoSave"};
    private static final Object[] K_SAVE_HISTORY = {1, Boolean.TRUE, "saveHistory"};
    private static final Object[] K_DECODE_AFTER_DRAW = {1, Boolean.FALSE, "decodeAfterDraw"};
    private static final Object[] K_FILL_ALL_LAYERS = {1, Boolean.FALSE, "FillAllLayersEnabled"};
    private static final Object[] K_VOLUME_KEYS = {1, Boolean.TRUE, "volumeKeys"};
    private static final Object[] K_ANTIALIAS = {1, Boolean.TRUE, "antialias"};
    private static final Object[] K_ANTIALIAS_PIXEL = {1, Boolean.FALSE, "antialiasPixelMode"};
    private static final Object[] K_ERASER_HOVER = {1, Boolean.FALSE, "eraserHover"};
    private static final Object[] K_MULTI_TOUCH_NAV = {1, Boolean.TRUE, "multiTouchNavigation"};
    private static final Object[] K_OUTSIDE_NAV = {1, Boolean.TRUE, "outsideTouchNavigation"};
    private static final Object[] K_ONLY_SPEN = {1, Boolean.FALSE, "useOnlySPen"};
    private static final Object[] K_ONLY_SPEN_UI = {1, Boolean.FALSE, "useOnlySPenInUi"};
    private static final Object[] K_LONG_PRESS = {1, Boolean.TRUE, "longPressPipette"};
    /**
     * 500 ms by default; setSliderValue writes this key.
     */
    private static final Object[] K_LONG_PRESS_DELAY = {0, 500, "longPressDelay"};
    private static final Object[] K_ZOOM_OPTION = {1, Boolean.TRUE, "zoomOption"};
    /**
     * 800 percent zoom by default, read by getPixelArtThresholdPercent.
     */
    private static final Object[] K_PIXEL_THRESHOLD = {0, 800, "pixelArtThreshold"};
    private static final Object[] K_SIZE_RELATIVE = {1, Boolean.TRUE, "sizeRelativeToScreen"};
    private static final Object[] K_ASYNC = {1, Boolean.TRUE, "asyncBlur"};
    private static final Object[] K_BLUR_STRENGTH = {0, 3, "blurStrength"};
    private static final Object[] K_LIQUIFY_STRENGTH = {3, 0.5F, "liquifyStrength"};
    private static final Object[] K_ACCURATE_SPEED = {3, 0.6F, "accurateSpeed"};
    private static final Object[] K_PREVIEW_LENGTH = {3, 1000.0F, "previewStrokeLength"};
    private static final Object[] K_STROKE_FACTOR = {3, 0.5F, "strokeFactor"};
    private static final Object[] K_SPREAD_FACTOR = {3, 0.5F, "spreadFactor"};
    private static final Object[] K_SLIDER_PRIMARY = {0, 1, "sliderPrimaryValue"};
    private static final Object[] K_SLIDER_SECONDARY = {0, 1, "sliderSecondaryValue"};
    private static final Object[] K_SLIDER_FRACTION = {3, 0.0F, "sliderFraction"};

    private static final Object[] K_TOLERANCE = {0, 20, "fillTolerance"};
    private static final Object[] K_FILL_EXPAND = {1, Boolean.TRUE, "fillExpand"};
    private static final Object[] K_FILL_EXPAND_PIXEL = {1, Boolean.FALSE, "fillExpandPixelMode"};
    private static final Object[] K_MOSAIC_SIZE = {0, 10, "mosaicSize"};
    private static final Object[] K_CANVAS_SIZE_MODE = {0, 0, "newCanvasSizeMode"};
    private static final Object[] K_UNLIMITED_CANVAS = {1, Boolean.FALSE, "unlimitedCanvas"};
    private static final Object[] K_CANVAS_RESIZE = {1, Boolean.FALSE, "canvasResizeMode"};
    private static final Object[] K_GRID_MODE = {0, 0, "gridMode"};
    private static final Object[] K_GRID_SIZE = {0, 40, "gridSize"};
    private static final Object[] K_GRID_OPACITY = {0, 30, "gridOpacity"};
    private static final Object[] K_CHECKER_SHADE = {0, 200, "checkerShade"};

    /**
     * Colours are packed ARGB ints. The TRANSPARENT defaults for text fill and outline have alpha
     * 0, below the alpha 10 noted at getFillColor, so no frame or outline is drawn until a colour
     * is chosen.
     */
    private static final Object[] K_BRUSH_COLOR = {0, Color.BLACK, "brushColor"};
    private static final Object[] K_BACKGROUND_COLOR = {0, Color.WHITE, "backgroundColor"};
    private static final Object[] K_BRUSH_PALETTE = {2, "", "brushPalette"};
    private static final Object[] K_BACKGROUND_PALETTE = {2, "", "backgroundPalette"};
    private static final Object[] K_TEXT_FILL = {0, Color.TRANSPARENT, "TextFillColor"};
    private static final Object[] K_TEXT_OUTLINE = {0, Color.TRANSPARENT, "TextOutlineColor"};
    private static final Object[] K_TEXT_FRAME = {3, 0.0F, "TextFrameRatio"};
    private static final Object[] K_OPACITY = {0, 255, "opacity"};
    private static final Object[] K_OPACITY_PIXEL = {0, 255, "opacityPixelMode"};

    /**
     * Each tool size has a screen-size key with a dp default and a PixelMode key with a plain
     * small default used in pixel-art mode; the getters and setters below come in matching pairs.
     */
    private static final Object[] K_BRUSH_SIZE = {0, dp(10), "brushSize"};
    private static final Object[] K_BRUSH_SIZE_PIXEL = {0, 1, "brushSizePixelMode"};
    private static final Object[] K_COLORING_SIZE = {0, dp(30), "coloringBrushSize"};
    private static final Object[] K_COLORING_SIZE_PIXEL = {0, 1, "coloringBrushSizePixelMode"};
    private static final Object[] K_ERASER_SIZE = {0, dp(30), "eraserSize"};
    private static final Object[] K_ERASER_SIZE_PIXEL = {0, 1, "eraserSizePixelMode"};
    private static final Object[] K_LINE_WIDTH = {0, dp(5), "lineWidth"};
    private static final Object[] K_LINE_WIDTH_PIXEL = {0, 1, "lineWidthPixelMode"};
    private static final Object[] K_ARROW_SIZE = {0, dp(5), "arrowSize"};
    private static final Object[] K_ARROW_SIZE_PIXEL = {0, 1, "arrowSizePixelMode"};
    private static final Object[] K_FIGURE_WIDTH = {0, dp(5), "figureLineWidth"};
    private static final Object[] K_FIGURE_WIDTH_PIXEL = {0, 1, "figureLineWidthPixelMode"};
    private static final Object[] K_TEXT_SIZE = {0, dp(30), "textSize"};
    private static final Object[] K_TEXT_SIZE_PIXEL = {0, 10, "textSizePixelMode"};
    private static final Object[] K_BLUR_SIZE = {0, dp(40), "blurSize"};
    private static final Object[] K_BLUR_SIZE_PIXEL = {0, 4, "blurSizePixelMode"};
    private static final Object[] K_LIQUIFY_SIZE = {0, dp(40), "liquifySize"};
    private static final Object[] K_LIQUIFY_SIZE_PIXEL = {0, 4, "liquifySizePixelMode"};
    private static final Object[] K_LASSO_SIZE = {0, dp(2), "lassoSize"};
    private static final Object[] K_LASSO_SIZE_PIXEL = {0, 1, "lassoSizePixelMode"};

    /**
     * BrushTips holds the JSON array of every tip; the four tip id keys hold the id of the tip
     * each tool uses, and an id that matches no tip makes findPreset fall back to the first tip.
     */
    private static final Object[] K_TIPS = {2, "", "BrushTips"};
    private static final Object[] K_BRUSH_TIP_ID = {2, "", "brushTipId"};
    private static final Object[] K_COLORING_TIP_ID = {2, "", "coloringTipId"};
    private static final Object[] K_ERASER_TIP_ID = {2, "", "eraserTipId"};
    private static final Object[] K_LINE_TIP_ID = {2, "", "lineTipId"};
    /**
     * Both hold JSON string arrays with "[]" as default, so loadStrings returns an empty list
     * until something is saved.
     */
    private static final Object[] K_VISIBLE_INSTRUMENTS = {2, "[]", "VisibleInstruments"};
    private static final Object[] K_FONT_PATHS = {2, "[]", "OverriddenFontPaths"};

    /** Shown by OtherSettingsActivity, read by the canvas scroll indicators. */
    public static final Object[] showCanvasScrollbarsSetting = {1, Boolean.FALSE, "showCanvasScrollbars"};

    /**
     * Twelve brush colours and six background colours, returned as copies by loadPalette while
     * nothing valid is stored.
     */
    private static final int[] DEFAULT_BRUSH_PALETTE = {Color.BLACK, Color.WHITE, Color.GRAY,
            Color.RED, Color.rgb(255, 152, 0), Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
            Color.rgb(156, 39, 176), Color.MAGENTA, Color.rgb(121, 85, 72)};
    private static final int[] DEFAULT_BACKGROUND_PALETTE = {Color.WHITE, Color.BLACK, Color.LTGRAY,
            Color.DKGRAY, Color.rgb(255, 248, 225), Color.rgb(225, 245, 254)};
    // Menu background, panel and navigation bar colour for themes 0, 1 and 2.
    private static final int[] THEME_COLORS = {Color.rgb(39, 50, 56), Color.rgb(18, 18, 18), Color.rgb(236, 239, 241)};
    /**
     * Indexed by the same theme index as THEME_COLORS; themeIndex checks bounds only against
     * THEME_COLORS, so both arrays need the same length.
     */
    private static final int[] THEME_BAR_COLORS = {Color.rgb(29, 37, 42), Color.BLACK, Color.rgb(207, 216, 220)};

    private AppSettings() {
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(5) is 13.75 + 0.5 = 14.25, truncated to 14.
     * Resources.getSystem needs no context, so this can run while the static key arrays are built.
     */
    private static int dp(int value) {
        return (int) (value * Resources.getSystem().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Sets up the store. Each activity calls it first in onCreate; the preferences are opened once
     * and kept until something sets prefs to null (MainActivity does on destroy).
     */
    public static void initialize(Context c) {
        // Falls back to the given context when getApplicationContext returns null.
        Context app = c.getApplicationContext();
        context = app != null ? app : c;
        // Only the first call after prefs became null opens the file, merges and loads mirrors;
        // later calls only refresh context.
        if (prefs == null) {
            // packageName + "_preferences" is the file name Android uses for an app's default
            // shared preferences.
            prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            // Values still waiting in the cache are newer than the stored ones, so they stay.
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (!cache.containsKey(entry.getKey())) cache.put(entry.getKey(), entry.getValue());
            }
            // Runs after the merge so the mirrors reflect in-memory values saved before initialize
            // as well as stored ones; it also clears the lazy picker, canvas and theme caches.
            loadMirrors();
            initCount++;
        }
    }

    /** True when the settings were opened before in this process, i.e. the activity restarted. */
    public static boolean isCleanStart() {
        // The first opening makes initCount 1 and this false; once prefs is nulled and initialize
        // opens the file again, initCount is 2 and this is true.
        return initCount > 1;
    }

    // ----------------------------------------------------------------- generic read and write

    /**
     * Returns the stored value of key {type, default, name}, or the default.
     */
    public static Object get(Object... key) {
        // The type code and default are only needed on a cache miss; the name alone decides the
        // cache slot.
        String name = (String) key[2];
        // The extra is checked before the cache, so a fixed non-paid value hides any cached or
        // stored value of that setting.
        if (key.length > 3 && key[3] instanceof String) {
            // This build has no paid state, so a value fixed for non-paid use always applies.
            Object nonPaid = nonPaidValue((String) key[3]);
            if (nonPaid != null) return nonPaid;
        }
        // A cached value wins over the file. A null held in the cache reads as a miss, because
        // HashMap.get gives null for both.
        Object value = cache.get(name);
        if (value != null) return value;
        // Without prefs the default is returned but not cached, so a read after initialize still
        // consults the file.
        if (prefs == null) {
            Logger.log("get " + name + ": prefs is NULL, can't load. Initialize Data first.");
            return key[1];
        }
        try {
            // Codes 0, 1 and 3 read typed values; code 2 and any other code take the default
            // branch and read a String.
            switch (((Integer) key[0]).intValue()) {
                case 0:
                    value = prefs.getInt(name, ((Number) key[1]).intValue());
                    break;
                case 1:
                    value = prefs.getBoolean(name, (Boolean) key[1]);
                    break;
                case 3:
                    value = prefs.getFloat(name, ((Number) key[1]).floatValue());
                    break;
                default:
                    value = prefs.getString(name, (String) key[1]);
                    break;
            }
        } catch (ClassCastException e) {
            // Stored under another type, e.g. by an older import.
            Logger.error(e);
            // After a type mismatch the default is cached below, so later reads return it without
            // retrying the file until reset or import clears the cache.
            value = key[1];
        }
        // The default is cached too: the first getTheme with nothing stored caches 0 under
        // "theme", and flush and exportSettings later include that entry.
        cache.put(name, value);
        return value;
    }

    /**
     * Stores value under key. now writes at once; otherwise a DelayedPrefWriter writes it a little
     * later off the calling thread. The cache and the mirror fields change at once either way.
     */
    public static void save(Object value, Object[] key, boolean now) {
        String name = (String) key[2];
        int type = ((Integer) key[0]).intValue();
        // Numbers are coerced to the key's type: 3.7F saved under an int key becomes Integer 3
        // (truncated), and 2 under a float key becomes 2.0F. Other values are kept as given, so
        // they must already be the declared type, since put casts them.
        if (value instanceof Number) {
            if (type == 0) value = Integer.valueOf(((Number) value).intValue());
            else if (type == 3) value = Float.valueOf(((Number) value).floatValue());
        }
        // Cache and mirror change before the prefs check, so without prefs the value still reads
        // back in this process; initialize later keeps it over the stored one, but it reaches the
        // file only through a later save or flush.
        cache.put(name, value);
        updateMirror(name, value);
        if (prefs == null) {
            Logger.log("save " + name + ": prefs is NULL, can't save. Initialize Data first.");
            return;
        }
        if (now) {
            // commit writes synchronously on the calling thread; setMenuStripList and
            // setGridViewEnabled are the setters here that pass now as true.
            SharedPreferences.Editor editor = prefs.edit();
            put(editor, name, value, type);
            editor.commit();
        } else {
            // Each delayed write is its own task holding the value captured now. All use the same
            // 100 ms delay on one thread, so of two quick saves to one name the later scheduled
            // task runs last.
            writer.schedule(new DelayedPrefWriter(value, name, key.length > 3 ? key[3] : null, type),
                    WRITE_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** Writes every cached value of the given type code at once. */
    public static void flush(int type) {
        // Without prefs nothing is written and the cache is left as it is.
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        for (Object o : cache.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // The type comes from the cached value's class, not from a key: flush(3) writes every
            // Float in the cache, including defaults cached by get; values of other classes
            // (typeOf -1) never match a code.
            if (typeOf(entry.getValue()) == type) put(editor, (String) entry.getKey(), entry.getValue(), type);
        }
        editor.commit();
    }

    /** Clears every stored setting, so that all read as their defaults. */
    public static void reset() {
        // Writes still pending would bring old values back.
        writer.shutdownNow();
        // A new executor replaces the shut-down one, which would reject every later schedule from
        // save.
        writer = Executors.newSingleThreadScheduledExecutor();
        // commit is synchronous, so the file is empty before the cache is cleared.
        if (prefs != null) prefs.edit().clear().commit();
        cache.clear();
        // With file and cache empty, each mirror reads its key default and the lazy caches go
        // null; these reads put the defaults back into the cache.
        loadMirrors();
    }

    /**
     * Writes all settings as a JSON object of name to [type, value] to out, which stays open.
     */
    public static int exportSettings(OutputStream out) throws IOException, JSONException {
        // Stored values go in first and cached ones over them, so a value still waiting for its
        // delayed write replaces the stored one.
        HashMap all = new HashMap();
        if (prefs != null) all.putAll(prefs.getAll());
        all.putAll(cache);
        JSONObject root = new JSONObject();
        for (Object o : all.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            int type = typeOf(entry.getValue());
            // Stored values of any other class, such as a string set in the file, are left out.
            if (type < 0) continue;
            JSONArray pair = new JSONArray();
            pair.put(type);
            // A Float is widened to double for JSON; importSettings narrows it back with a float
            // cast, which gives the same float again, e.g. 0.1F. The output looks like {"theme":
            // [0, 2]}.
            if (type == 3) pair.put(((Float) entry.getValue()).doubleValue());
            else pair.put(entry.getValue());
            root.put((String) entry.getKey(), pair);
        }
        // The writer is flushed but not closed, so out stays open for its owner to close.
        Writer w = new OutputStreamWriter(out, "UTF-8");
        w.write(root.toString(2));
        w.flush();
        // Counts the settings written, which may include defaults that get had cached.
        return root.length();
    }

    /**
     * Reads settings written by exportSettings and stores them over the current ones. Returns how
     * many were read.
     */
    public static int importSettings(InputStream in) throws IOException, JSONException {
        // The whole stream is read into memory and decoded as UTF-8, the encoding exportSettings
        // writes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Utils.copyStream(in, bytes);
        JSONObject root = new JSONObject(bytes.toString("UTF-8"));
        // Pending delayed writes are cancelled before the imported values are committed, so none
        // can land afterwards over an imported value.
        writer.shutdownNow();
        writer = Executors.newSingleThreadScheduledExecutor();
        // prefs must already be open through initialize. The editor is not cleared, so stored
        // settings the file does not name keep their values.
        SharedPreferences.Editor editor = prefs.edit();
        int count = 0;
        Iterator<String> names = root.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONArray pair = root.getJSONArray(name);
            int type = pair.getInt(0);
            // The type codes match exportSettings: 0 int, 1 boolean, 2 string, 3 float.
            switch (type) {
                case 0:
                    editor.putInt(name, pair.getInt(1));
                    break;
                case 1:
                    editor.putBoolean(name, pair.getBoolean(1));
                    break;
                case 2:
                    editor.putString(name, pair.getString(1));
                    break;
                case 3:
                    editor.putFloat(name, (float) pair.getDouble(1));
                    break;
                default:
                    // An unknown code such as [7, x] is skipped and not counted. A malformed entry
                    // throws from the loop before commit, so the file keeps its old contents.
                    continue;
            }
            count++;
        }
        editor.commit();
        // The cache is rebuilt from the file so it holds exactly what is stored, then the mirrors
        // and lazy caches are reloaded from it.
        cache.clear();
        cache.putAll(prefs.getAll());
        loadMirrors();
        return count;
    }

    /**
     * Casts by type code, so a value of another class throws ClassCastException; codes outside 0
     * to 3 write nothing.
     */
    private static void put(SharedPreferences.Editor editor, String name, Object value, int type) {
        switch (type) {
            case 0:
                editor.putInt(name, (Integer) value);
                break;
            case 1:
                editor.putBoolean(name, (Boolean) value);
                break;
            case 2:
                editor.putString(name, (String) value);
                break;
            case 3:
                editor.putFloat(name, (Float) value);
                break;
        }
    }

    /**
     * The inverse of the type codes, based on the value's class; -1 for anything else, such as a
     * Long or a string set.
     */
    private static int typeOf(Object value) {
        if (value instanceof Integer) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof String) return 2;
        if (value instanceof Float) return 3;
        return -1;
    }

    /**
     * The extra is parsed on every call. The nonPaid value is returned whatever its JSON type;
     * null when the field is absent or the text is not a JSON object, so get goes on to its normal
     * lookup.
     */
    private static Object nonPaidValue(String extra) {
        try {
            JSONObject json = new JSONObject(extra);
            return json.has("nonPaid") ? json.get("nonPaid") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static void loadMirrors() {
        // Each read goes through get, so it also puts the value or default into the cache.
        debug = getBoolean(K_DEBUG);
        addWatermark = getBoolean(K_WATERMARK);
        showHelpMessages = getBoolean(K_HELP);
        forcedBudgetEnabled = getBoolean(K_FORCED_ON);
        forcedBudgetMb = getInt(K_FORCED_MB);
        drawingDelayMs = getInt(K_DRAW_DELAY);
        oldHeapPercent = getInt(K_OLD_PERCENT);
        newRamPercent = getInt(K_NEW_PERCENT);
        brushSpeedWorkingMax = getFloat(K_SPEED_WORKING);
        brushSpeedAbsoluteMax = getFloat(K_SPEED_ABSOLUTE);
        // Five tool types times eight names gives 40 per-tool keys, each defaulting to -1 through
        // typed.
        for (int t = 0; t < 5; t++) {
            for (String name : TYPED_MIRRORS) typedMirror(name)[t] = getFloat(typed(t, name));
        }
        // Nulling the lazy fields makes their getters recompute from the current settings on the
        // next call.
        pickerMode = null;
        cachedNewCanvasWidth = null;
        cachedNewCanvasHeight = null;
        themeCacheFirst = null;
        themeCacheSecond = null;
        themeCacheThird = null;
    }

    private static void updateMirror(String name, Object value) {
        // Dispatch is by name, and names not listed change no field. Each cast expects the
        // mirror's own type; save's coercion turns numbers for int and float keys into Integer and
        // Float.
        if (name.equals("debug")) debug = (Boolean) value;
        else if (name.equals("addWatermark")) addWatermark = (Boolean) value;
        else if (name.equals("showHelpMessages")) showHelpMessages = (Boolean) value;
        else if (name.equals("DebugBitmapBudgetForcedMbEnabled")) forcedBudgetEnabled = (Boolean) value;
        else if (name.equals("DebugBitmapBudgetForcedMb")) forcedBudgetMb = (Integer) value;
        else if (name.equals("DebugDrawingDelayMs")) drawingDelayMs = (Integer) value;
        else if (name.equals("DebugBitmapBudgetOldPercent")) oldHeapPercent = (Integer) value;
        else if (name.equals("DebugBitmapBudgetNewPercent")) newRamPercent = (Integer) value;
        else if (name.equals("brushSpeedWorkingMax")) brushSpeedWorkingMax = (Float) value;
        else if (name.equals("brushSpeedAbsoluteMax")) brushSpeedAbsoluteMax = (Float) value;
        else if (name.equals("color_picker_selector")) pickerMode = (Integer) value;
        else if (name.equals("newCanvasWidth")) cachedNewCanvasWidth = (Integer) value;
        else if (name.equals("newCanvasHeight")) cachedNewCanvasHeight = (Integer) value;
        else if (name.equals("theme")) {
            // A theme change clears the three cached colours so the next getter picks the new
            // theme's values.
            themeCacheFirst = null;
            themeCacheSecond = null;
            themeCacheThird = null;
        } else {
            // For example "sizeWorkingMin_2" parses 2 and sets sizeWorkingMin[2];
            // "pressureWorkingMax_9" or a suffix that is not a number matches a base but sets
            // nothing.
            for (String base : TYPED_MIRRORS) {
                if (name.startsWith(base + "_")) {
                    try {
                        int t = Integer.parseInt(name.substring(base.length() + 1));
                        if (t >= 0 && t < 5) typedMirror(base)[t] = (Float) value;
                    } catch (NumberFormatException e) {
                        // not a per-tool key
                    }
                    // Returns at the first base whose prefix matches, whether or not a slot was
                    // set.
                    return;
                }
            }
        }
    }

    /**
     * The default branch serves "sizeAbsoluteMin" and any unlisted name alike, so callers must
     * pass only names from TYPED_MIRRORS.
     */
    private static float[] typedMirror(String name) {
        switch (name) {
            case "pressureWorkingMax": return pressureWorkingMax;
            case "pressureWorkingMin": return pressureWorkingMin;
            case "pressureAbsoluteMax": return pressureAbsoluteMax;
            case "pressureAbsoluteMin": return pressureAbsoluteMin;
            case "sizeWorkingMax": return sizeWorkingMax;
            case "sizeWorkingMin": return sizeWorkingMin;
            case "sizeAbsoluteMax": return sizeAbsoluteMax;
            default: return sizeAbsoluteMin;
        }
    }

    /**
     * Reads through Number, so a Float cached under an int name still gives an int, truncated.
     */
    private static int getInt(Object[] key) {
        return ((Number) get(key)).intValue();
    }

    private static boolean getBoolean(Object[] key) {
        return ((Boolean) get(key)).booleanValue();
    }

    /**
     * Reads through Number, so an Integer cached under a float name gives its float value.
     */
    private static float getFloat(Object[] key) {
        return ((Number) get(key)).floatValue();
    }

    private static String getString(Object[] key) {
        return (String) get(key);
    }

    /** A per-tool float key, -1 while nothing was measured. */
    private static Object[] typed(int toolType, String name) {
        // A new key is built on each call; because the cache is keyed by name, it reads the same
        // slot as any save under the same typedKey name.
        return new Object[]{3, -1.0F, MenuUtils.typedKey(toolType, name)};
    }

    // ----------------------------------------------------------------- key providers

    public static Object[] forcePaidKey() {
        // Each provider returns the shared key array itself, for callers to pass to get and save.
        return K_FORCE_PAID;
    }

    public static Object[] paidCounterKey() {
        return K_PAID_COUNTER;
    }

    public static Object[] paidCounterDateKey() {
        return K_PAID_COUNTER_DATE;
    }

    public static Object[] ratePromptKey() {
        return K_RATE_PROMPT;
    }

    public static Object[] getThemeKey() {
        return K_THEME;
    }

    /** Colour palette strip shown. */
    public static Object[] getPaletteStripKey() {
        return K_SHOW_COLORS;
    }

    /** Instrument strip shown. */
    public static Object[] getMenuStripKey() {
        return K_SHOW_INSTRUMENTS;
    }

    /** Two fingers pan and zoom while a tool is active. */
    public static Object[] multiTouchNavigationKey() {
        return K_MULTI_TOUCH_NAV;
    }

    public static Object[] twoFingerGestureKey() {
        return K_UNDO_TWO_FINGERS;
    }

    /** Layout mode 1 or 2, or 3 to follow the orientation. */
    public static Object[] layoutModeKey() {
        return K_LAYOUT_MODE;
    }

    public static Object[] antialiasKey() {
        return K_ANTIALIAS;
    }

    public static Object[] eraserHoverKey() {
        return K_ERASER_HOVER;
    }

    public static Object[] hapticKey() {
        return K_VIBRATION;
    }

    public static Object[] volumeKeysKey() {
        return K_VOLUME_KEYS;
    }

    public static Object[] hardwareLayerSetting() {
        return K_HARDWARE;
    }

    /** Fill tolerance. */
    public static Object[] getToleranceKey() {
        return K_TOLERANCE;
    }

    /** Cell size of mosaic and pixelate, in canvas pixels. */
    public static Object[] mosaicSize() {
        return K_MOSAIC_SIZE;
    }

    public static Object[] primaryValueKey() {
        return K_SLIDER_PRIMARY;
    }

    public static Object[] secondaryValueKey() {
        return K_SLIDER_SECONDARY;
    }

    // ----------------------------------------------------------------- licence

    /** 1 for the full version and 0 while unpaid, as the store answers (see Utils.isFullVersion). */
    public static int getProLevel() {
        // Follows Utils.isFullVersion on every call; no value is cached here.
        return Utils.isFullVersion() ? 1 : 0;
    }

    // ----------------------------------------------------------------- debug and memory

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean value) {
        // The save is delayed, but updateMirror sets debug at once, so isDebug sees the new value
        // before the file does.
        save(value, K_DEBUG, false);
    }

    public static boolean isDecodeAfterDrawEnabled() {
        return getBoolean(K_DECODE_AFTER_DRAW);
    }

    public static void setDecodeAfterDrawEnabled(boolean value) {
        save(value, K_DECODE_AFTER_DRAW, false);
    }

    public static boolean isFillAllLayersEnabled() {
        return getBoolean(K_FILL_ALL_LAYERS);
    }

    public static void setFillAllLayersEnabled(boolean value) {
        save(value, K_FILL_ALL_LAYERS, false);
    }

    /**
     * Mirror-backed getters return the fields, which change on save through updateMirror and on
     * initialize, reset and import through loadMirrors.
     */
    public static boolean isForcedBudgetEnabled() {
        return forcedBudgetEnabled;
    }

    public static int getForcedBudgetMb() {
        return forcedBudgetMb;
    }

    /** Percent of the Java heap used for bitmaps before Android 8. */
    public static int getOldHeapPercent() {
        return oldHeapPercent;
    }

    /** Percent of the device RAM used for bitmaps from Android 8. */
    public static int getNewRamPercent() {
        return newRamPercent;
    }

    /** Simulated drawing delay per stamp, 0..20 ms. */
    public static int getDrawingDelayMs() {
        return drawingDelayMs;
    }

    // ----------------------------------------------------------------- screen, theme and style

    public static int getTheme() {
        return getInt(K_THEME);
    }

    private static int themeIndex() {
        int theme = getTheme();
        // Theme 2 gives index 2; a stored theme of 7 or -1 falls back to index 0.
        return theme >= 0 && theme < THEME_COLORS.length ? theme : 0;
    }

    /** Menu background colour of the theme. */
    public static int getThemeColor() {
        // Stays cached until "theme" is saved or the mirrors are reloaded, both of which null it.
        if (themeCacheFirst == null) themeCacheFirst = THEME_COLORS[themeIndex()];
        return themeCacheFirst;
    }

    public static int getPanelColor() {
        if (themeCacheSecond == null) {
            int color = THEME_COLORS[themeIndex()];
            // Keeps the theme's RGB with alpha 230 of 255; theme 1, rgb(18, 18, 18), gives
            // argb(230, 18, 18, 18).
            themeCacheSecond = Color.argb(230, Color.red(color), Color.green(color), Color.blue(color));
        }
        return themeCacheSecond;
    }

    public static int getNavigationBarColor() {
        if (themeCacheThird == null) themeCacheThird = THEME_BAR_COLORS[themeIndex()];
        return themeCacheThird;
    }

    public static boolean isSquareCorners() {
        return getBoolean(K_SQUARE_CORNERS);
    }

    public static void setSquareCorners(boolean value) {
        save(value, K_SQUARE_CORNERS, false);
    }

    // Shape of swatches, hover rings and markers: 1 path, 2 circle, 3 square, 4 triangle.
    public static boolean isPathShape() {
        // The four tests read the one iconShape value: the default 2 makes isCircleShape true and
        // the rest false, and a value outside 1 to 4 makes all four false.
        return getInt(K_ICON_SHAPE) == 1;
    }

    public static boolean isCircleShape() {
        return getInt(K_ICON_SHAPE) == 2;
    }

    public static boolean isSquareShape() {
        return getInt(K_ICON_SHAPE) == 3;
    }

    public static boolean isTriangleShape() {
        return getInt(K_ICON_SHAPE) == 4;
    }

    public static boolean isStatusBarHidden() {
        // The stored "statusBar" means shown, default false, so this returns true until the bar is
        // turned on.
        return !getBoolean(K_STATUS_BAR);
    }

    public static void setStatusBarHidden(boolean hidden) {
        // Stores the inverse, keeping the stored meaning of shown.
        save(!hidden, K_STATUS_BAR, false);
    }

    public static boolean isFullscreen() {
        return getBoolean(K_FULLSCREEN);
    }

    public static void setFullscreen(boolean value) {
        save(value, K_FULLSCREEN, false);
    }

    /** The palette strip comes before the canvas. */
    public static boolean isTopPanelFirst() {
        return getBoolean(K_PALETTE_UP);
    }

    /** The instrument strip comes before the canvas. */
    public static boolean isBottomPanelFirst() {
        return getBoolean(K_MENU_UP);
    }

    public static boolean isHelpEnabled() {
        return showHelpMessages;
    }

    public static boolean isMenuKeyRemapped() {
        return getBoolean(K_MENU_KEY_REMAPPED);
    }

    public static void setHardwareAcceleration(boolean value) {
        save(value, K_HARDWARE, false);
    }

    public static void setVibration(boolean value) {
        save(value, K_VIBRATION, false);
    }

    public static void setSoundEffects(boolean value) {
        save(value, K_SOUND, false);
    }

    public static void setSmoothDrawing(boolean value) {
        save(value, K_SMOOTH, false);
    }

    public static void setPressureSensitivity(boolean value) {
        save(value, K_PRESSURE_SENSITIVITY, false);
    }

    public static boolean isWatermarkEnabled() {
        return getBoolean(K_WATERMARK);
    }

    public static boolean isSmallWatermark() {
        return getBoolean(K_SMALL_WATERMARK);
    }

    public static void setSmallWatermark(boolean value) {
        save(value, K_SMALL_WATERMARK, false);
    }

    public static int getCheckerShade() {
        return getInt(K_CHECKER_SHADE);
    }

    /** Shows the tip called name at most times times. */
    public static boolean shouldShowTip(int times, String name) {
        // Each tip name has its own counter key, default 0. With times 3, the first three calls
        // return true and store 1, 2 and 3; the fourth reads 3 and returns false. times of 0 or
        // less never shows the tip.
        Object[] key = {0, 0, "tip_" + name};
        int shown = getInt(key);
        if (shown >= times) return false;
        // The write is delayed, but the cache is updated at once, so a quick second call already
        // sees the raised count.
        save(shown + 1, key, false);
        return true;
    }

    /** Text for a brush size management method. */
    public static String manageMethodLabel(int method, Context context) {
        // Returns the method number as decimal text; context is not used.
        return String.valueOf(method);
    }

    // ----------------------------------------------------------------- input

    public static boolean useOnlySPen() {
        return getBoolean(K_ONLY_SPEN);
    }

    public static void setUseOnlySPen(boolean value) {
        save(value, K_ONLY_SPEN, false);
    }

    public static boolean useOnlySPenInUi() {
        return getBoolean(K_ONLY_SPEN_UI);
    }

    public static void setUseOnlySPenInUi(boolean value) {
        save(value, K_ONLY_SPEN_UI, false);
    }

    /** A touch outside the edited object pans the canvas. */
    public static boolean isOutsideTouchNavigation() {
        return getBoolean(K_OUTSIDE_NAV);
    }

    /** A long press picks a colour. */
    public static boolean isLongPressEnabled() {
        return getBoolean(K_LONG_PRESS);
    }

    public static void setLongPressEnabled(boolean value) {
        save(value, K_LONG_PRESS, false);
    }

    public static int getLongPressDelay() {
        return getInt(K_LONG_PRESS_DELAY);
    }

    public static boolean isZoomOptionEnabled() {
        return getBoolean(K_ZOOM_OPTION);
    }

    public static void setZoomOptionEnabled(boolean value) {
        save(value, K_ZOOM_OPTION, false);
    }

    /** Zoom in percent from which the canvas shows as pixel art. */
    public static int getPixelArtThresholdPercent() {
        return getInt(K_PIXEL_THRESHOLD);
    }

    /** Tool sizes are screen sizes that stay put while zooming. */
    public static boolean isSizeRelativeToScreen() {
        return getBoolean(K_SIZE_RELATIVE);
    }

    public static float getAccurateSpeed() {
        return getFloat(K_ACCURATE_SPEED);
    }

    public static void setAccurateButtonAnchor(int value) {
        save(value, K_ACCURATE_ANCHOR, false);
    }

    public static void setAccurateButtonOffsetX(int value) {
        save(value, K_ACCURATE_X, false);
    }

    public static void setAccurateButtonOffsetY(int value) {
        save(value, K_ACCURATE_Y, false);
    }

    // Per tool type, measured by SystemTool; -1 until measured.
    public static float getPressureWorkingMax(int toolType) {
        // Per-tool getters build a key each call; a toolType outside 0 to 4 still reads a key of
        // that name but has no mirror slot, and the tilt and speed names below have no mirror
        // arrays at all.
        return getFloat(typed(toolType, "pressureWorkingMax"));
    }

    public static float getPressureWorkingMin(int toolType) {
        return getFloat(typed(toolType, "pressureWorkingMin"));
    }

    public static float getPressureAbsoluteMax(int toolType) {
        return getFloat(typed(toolType, "pressureAbsoluteMax"));
    }

    public static float getPressureAbsoluteMin(int toolType) {
        return getFloat(typed(toolType, "pressureAbsoluteMin"));
    }

    public static float getSizeWorkingMax(int toolType) {
        return getFloat(typed(toolType, "sizeWorkingMax"));
    }

    public static float getSizeWorkingMin(int toolType) {
        return getFloat(typed(toolType, "sizeWorkingMin"));
    }

    public static float getSizeAbsoluteMax(int toolType) {
        return getFloat(typed(toolType, "sizeAbsoluteMax"));
    }

    public static float getSizeAbsoluteMin(int toolType) {
        return getFloat(typed(toolType, "sizeAbsoluteMin"));
    }

    public static float getTiltMax(int toolType) {
        return getFloat(typed(toolType, "tiltMax"));
    }

    public static float getTiltMin(int toolType) {
        return getFloat(typed(toolType, "tiltMin"));
    }

    public static float getSpeedMax(int toolType) {
        return getFloat(typed(toolType, "speedMax"));
    }

    public static float getSpeedMin(int toolType) {
        return getFloat(typed(toolType, "speedMin"));
    }

    public static float getTiltOpacityMax(int toolType) {
        return getFloat(typed(toolType, "tiltOpacityMax"));
    }

    public static float getTiltOpacityMin(int toolType) {
        return getFloat(typed(toolType, "tiltOpacityMin"));
    }

    public static float getSpeedOpacityMax(int toolType) {
        return getFloat(typed(toolType, "speedOpacityMax"));
    }

    public static float getSpeedOpacityMin(int toolType) {
        return getFloat(typed(toolType, "speedOpacityMin"));
    }

    public static float getBrushSpeedWorkingMax() {
        // Reads through get the same setting that the brushSpeedWorkingMax mirror copies.
        return getFloat(K_SPEED_WORKING);
    }

    public static float getBrushSpeedAbsoluteMax() {
        return getFloat(K_SPEED_ABSOLUTE);
    }

    // ----------------------------------------------------------------- colours and palettes

    public static int getBrushColor() {
        return getInt(K_BRUSH_COLOR);
    }

    public static void setBrushColor(int color) {
        save(color, K_BRUSH_COLOR, false);
    }

    public static int getBackgroundColor() {
        return getInt(K_BACKGROUND_COLOR);
    }

    public static void setBackgroundColor(int color) {
        save(color, K_BACKGROUND_COLOR, false);
    }

    public static int getBackgroundAlpha() {
        // The alpha byte of the background colour; the white default gives 255.
        return Color.alpha(getBackgroundColor());
    }

    /** Text frame fill; under alpha 10 no frame is drawn. */
    public static int getFillColor() {
        return getInt(K_TEXT_FILL);
    }

    /** Text outline; under alpha 10 no outline is drawn. */
    public static int getOutlineColor() {
        return getInt(K_TEXT_OUTLINE);
    }

    public static void setFillColor(int color) {
        save(color, K_TEXT_FILL, false);
    }

    public static void setOutlineColor(int color) {
        save(color, K_TEXT_OUTLINE, false);
    }

    public static int[] getBrushPalette() {
        // Each call parses the stored text anew and returns a new array, so changing it does not
        // change the setting.
        return loadPalette(K_BRUSH_PALETTE, DEFAULT_BRUSH_PALETTE);
    }

    /** null brings back the default palette. */
    public static void setBrushPalette(int[] palette) {
        // null saves no text, which loadPalette reads back as the default palette.
        save(paletteString(palette), K_BRUSH_PALETTE, false);
    }

    public static int[] getBackgroundPalette() {
        return loadPalette(K_BACKGROUND_PALETTE, DEFAULT_BACKGROUND_PALETTE);
    }

    public static void setBackgroundPalette(int[] palette) {
        save(paletteString(palette), K_BACKGROUND_PALETTE, false);
    }

    public static int getPaletteSize() {
        return getBrushPalette().length;
    }

    /** Makes the brush palette swatch at index the brush colour. */
    public static void selectPaletteItem(int index) {
        int[] palette = getBrushPalette();
        // An index outside the palette leaves the brush colour as it is.
        if (index >= 0 && index < palette.length) setBrushColor(palette[index]);
    }

    private static int[] loadPalette(Object[] key, int[] defaults) {
        String stored = getString(key);
        // A copy, so callers can change the array without changing the default constant.
        if (stored == null || stored.length() == 0) return defaults.clone();
        // Stored as comma-separated decimal ARGB ints written by paletteString; "-16777216,-1"
        // gives black and white.
        String[] parts = stored.split(",");
        int[] palette = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) palette[i] = Integer.parseInt(parts[i].trim());
        } catch (NumberFormatException e) {
            // One unreadable entry discards the whole stored palette in favour of the defaults.
            Logger.error(e);
            return defaults.clone();
        }
        return palette;
    }

    private static String paletteString(int[] palette) {
        // Builds the text loadPalette splits on commas.
        if (palette == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < palette.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(palette[i]);
        }
        return sb.toString();
    }

    // ----------------------------------------------------------------- opacity and antialiasing

    public static int getOpacity() {
        return getInt(K_OPACITY);
    }

    public static void setOpacity(int value) {
        save(value, K_OPACITY, false);
    }

    public static int getPixelOpacity() {
        return getInt(K_OPACITY_PIXEL);
    }

    public static void setPixelOpacity(int value) {
        save(value, K_OPACITY_PIXEL, false);
    }

    public static boolean isAntialias() {
        return getBoolean(K_ANTIALIAS);
    }

    public static boolean isPixelAntialias() {
        return getBoolean(K_ANTIALIAS_PIXEL);
    }

    // ----------------------------------------------------------------- tool sizes

    public static int getBrushSize() {
        return getInt(K_BRUSH_SIZE);
    }

    public static void setBrushSize(int value) {
        save(value, K_BRUSH_SIZE, false);
    }

    /** Pixel-art mode brush size. */
    public static int getBrushSizeAlt() {
        return getInt(K_BRUSH_SIZE_PIXEL);
    }

    public static void setBrushSizeAlt(int value) {
        save(value, K_BRUSH_SIZE_PIXEL, false);
    }

    public static int getColoringBrushSize() {
        return getInt(K_COLORING_SIZE);
    }

    public static void setColoringBrushSize(int value) {
        save(value, K_COLORING_SIZE, false);
    }

    public static int getColoringBrushSizeAlt() {
        return getInt(K_COLORING_SIZE_PIXEL);
    }

    public static void setColoringBrushSizeAlt(int value) {
        save(value, K_COLORING_SIZE_PIXEL, false);
    }

    public static int getEraserSize() {
        return getInt(K_ERASER_SIZE);
    }

    public static void setEraserSize(int value) {
        save(value, K_ERASER_SIZE, false);
    }

    public static int getEraserSizeAlt() {
        return getInt(K_ERASER_SIZE_PIXEL);
    }

    public static void setEraserSizeAlt(int value) {
        save(value, K_ERASER_SIZE_PIXEL, false);
    }

    public static int getLineWidth() {
        return getInt(K_LINE_WIDTH);
    }

    public static void setLineWidth(int value) {
        save(value, K_LINE_WIDTH, false);
    }

    public static int getLineWidthAlt() {
        return getInt(K_LINE_WIDTH_PIXEL);
    }

    public static void setLineWidthAlt(int value) {
        save(value, K_LINE_WIDTH_PIXEL, false);
    }

    public static int getArrowSize() {
        return getInt(K_ARROW_SIZE);
    }

    public static void setArrowSize(int value) {
        save(value, K_ARROW_SIZE, false);
    }

    public static int getArrowSizePixelMode() {
        return getInt(K_ARROW_SIZE_PIXEL);
    }

    public static void setArrowSizePixelMode(int value) {
        save(value, K_ARROW_SIZE_PIXEL, false);
    }

    public static int getFigureLineWidth() {
        return getInt(K_FIGURE_WIDTH);
    }

    public static void setFigureLineWidth(int value) {
        save(value, K_FIGURE_WIDTH, false);
    }

    public static int getFigureLineWidthPixelMode() {
        return getInt(K_FIGURE_WIDTH_PIXEL);
    }

    public static void setFigureLineWidthPixelMode(int value) {
        save(value, K_FIGURE_WIDTH_PIXEL, false);
    }

    public static int getTextToolSize() {
        return getInt(K_TEXT_SIZE);
    }

    public static void setTextToolSize(int value) {
        save(value, K_TEXT_SIZE, false);
    }

    public static int getTextToolSizePixel() {
        return getInt(K_TEXT_SIZE_PIXEL);
    }

    public static void setTextToolSizePixel(int value) {
        save(value, K_TEXT_SIZE_PIXEL, false);
    }

    public static int getBlurSize() {
        return getInt(K_BLUR_SIZE);
    }

    public static void setBlurSize(int value) {
        save(value, K_BLUR_SIZE, false);
    }

    public static int getPixelBlurSize() {
        return getInt(K_BLUR_SIZE_PIXEL);
    }

    public static void setPixelBlurSize(int value) {
        save(value, K_BLUR_SIZE_PIXEL, false);
    }

    public static int getLiquifySize() {
        return getInt(K_LIQUIFY_SIZE);
    }

    public static void setLiquifySize(int value) {
        save(value, K_LIQUIFY_SIZE, false);
    }

    public static int getPixelLiquifySize() {
        return getInt(K_LIQUIFY_SIZE_PIXEL);
    }

    public static void setPixelLiquifySize(int value) {
        save(value, K_LIQUIFY_SIZE_PIXEL, false);
    }

    public static int getLassoSize() {
        return getInt(K_LASSO_SIZE);
    }

    public static void setLassoSize(int value) {
        save(value, K_LASSO_SIZE, false);
    }

    public static int getLassoSizePixelMode() {
        return getInt(K_LASSO_SIZE_PIXEL);
    }

    public static void setLassoSizePixelMode(int value) {
        save(value, K_LASSO_SIZE_PIXEL, false);
    }

    /** Blur strength; the blur radius is ten times this. */
    public static int getBlurShadowSize() {
        return getInt(K_BLUR_STRENGTH);
    }

    public static float getLiquifyStrength() {
        return getFloat(K_LIQUIFY_STRENGTH);
    }

    public static boolean isAsyncEnabled() {
        return getBoolean(K_ASYNC);
    }

    // ----------------------------------------------------------------- text tool

    public static void setContourValue(float ratio) {
        save(ratio, K_TEXT_CONTOUR, false);
    }

    public static float getFrameValue() {
        return getFloat(K_TEXT_FRAME);
    }

    public static void setFrameValue(float value) {
        save(value, K_TEXT_FRAME, false);
    }

    public static void setFontPath(String path) {
        save(path, K_FONT_PATH, false);
    }

    public static ArrayList<String> getOverriddenFontPaths() {
        return loadStrings(K_FONT_PATHS);
    }

    public static void saveFontPaths(ArrayList paths) {
        save(new JSONArray(paths).toString(), K_FONT_PATHS, false);
    }

    // ----------------------------------------------------------------- fill, grid and canvas

    public static boolean isFillExpanded() {
        return getBoolean(K_FILL_EXPAND);
    }

    public static boolean isPixelArtFillExpanded() {
        return getBoolean(K_FILL_EXPAND_PIXEL);
    }

    /** 0 is no grid; 1 to 5 are the grid types. */
    public static int getGridMode() {
        return getInt(K_GRID_MODE);
    }

    public static void setGridMode(int mode) {
        save(mode, K_GRID_MODE, false);
    }

    public static boolean isGridEnabled() {
        return getGridMode() != 0;
    }

    public static int getGridSize() {
        return getInt(K_GRID_SIZE);
    }

    public static void setGridSize(int value) {
        save(value, K_GRID_SIZE, false);
    }

    /** Grid line opacity in percent. */
    public static int getGridOpacity() {
        return getInt(K_GRID_OPACITY);
    }

    public static void setGridOpacity(int value) {
        save(value, K_GRID_OPACITY, false);
    }

    /** 0 and 1 are the fixed new-canvas sizes, 2 the stored newCanvasWidth x newCanvasHeight. */
    public static int getCanvasSizeMode() {
        return getInt(K_CANVAS_SIZE_MODE);
    }

    public static void setCanvasSizeMode(int mode) {
        save(mode, K_CANVAS_SIZE_MODE, false);
    }

    public static boolean isUnlimitedCanvas() {
        return getBoolean(K_UNLIMITED_CANVAS);
    }

    public static boolean isCanvasResizeMode() {
        return getBoolean(K_CANVAS_RESIZE);
    }

    // ----------------------------------------------------------------- sliders and preview

    public static float getStrokeFactor() {
        return getFloat(K_STROKE_FACTOR);
    }

    public static void setStrokeFactor(float value) {
        save(value, K_STROKE_FACTOR, false);
    }

    public static float getSpreadFactor() {
        return getFloat(K_SPREAD_FACTOR);
    }

    public static void setSpreadFactor(float value) {
        save(value, K_SPREAD_FACTOR, false);
    }

    /** The settings screen's long-press time slider (EdgeEffectHelper 10), read by getLongPressDelay. */
    public static void setSliderValue(int value) {
        // Writes the longPressDelay key, read back by getLongPressDelay, not either slider value
        // key.
        save(value, K_LONG_PRESS_DELAY, false);
    }

    public static void setSliderFraction(float value) {
        save(value, K_SLIDER_FRACTION, false);
    }

    /** Stroke length the brush load estimate is made for, in pixels. */
    public static double getPreviewSetting() {
        // The stored float is widened to double for the caller.
        return getFloat(K_PREVIEW_LENGTH);
    }

    /** Line tool opacity in pixel-art mode, from its tip. */
    public static int getPixelArtAlpha() {
        // Both alpha getters parse all tips and look up the line tool's tip on every call.
        return getLinePreset().stampOpacityPixelMode255;
    }

    public static int getNormalAlpha() {
        return getLinePreset().stampOpacity255;
    }

    // ----------------------------------------------------------------- tips (brush presets)

    public static ArrayList<BrushTip> loadPresets() {
        ArrayList<BrushTip> presets = new ArrayList<BrushTip>();
        // Stored as a JSON array of tip objects written by savePresets.
        String stored = getString(K_TIPS);
        if (stored != null && stored.length() > 0) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) presets.add(new BrushTip(array.getJSONObject(i)));
            } catch (JSONException e) {
                // Any parse error drops the tips read so far, so the defaults below are used
                // instead.
                Logger.error(e);
                presets.clear();
            }
        }
        // Also taken when the stored array is empty. The defaults are not saved here, so each load
        // rebuilds them until savePresets stores a list.
        if (presets.isEmpty()) {
            // Null resources are passed when initialize has not set context yet.
            presets = PoolAndProfiler.createDefaultTips(context != null ? context.getResources() : null);
        }
        return presets;
    }

    public static void savePresets(ArrayList<BrushTip> presets) {
        JSONArray array = new JSONArray();
        try {
            for (BrushTip tip : presets) {
                // Null entries are left out of the stored array.
                if (tip != null) array.put(tip.toJson());
            }
        } catch (JSONException e) {
            Logger.error(e);
            // A tip that fails toJson aborts the whole save, leaving the stored list unchanged.
            return;
        }
        save(array.toString(), K_TIPS, false);
    }

    public static void addPreset(BrushTip tip) {
        // Loads, appends and saves the whole list, so every add rewrites the complete array.
        ArrayList<BrushTip> presets = loadPresets();
        presets.add(tip);
        savePresets(presets);
    }

    /** Stores tip in place of the stored tip with the same id, or adds it. */
    public static void saveTip(BrushTip tip) {
        ArrayList<BrushTip> presets = loadPresets();
        for (int i = 0; i < presets.size(); i++) {
            BrushTip stored = presets.get(i);
            // A tip with a null id never matches here, so it is appended as a new entry.
            if (stored != null && stored.id != null && stored.id.equals(tip.id)) {
                presets.set(i, tip);
                savePresets(presets);
                return;
            }
        }
        presets.add(tip);
        savePresets(presets);
    }

    /**
     * Own tips that can still be added: Integer.MAX_VALUE (no limit) for the full version, else
     * what is left of the free 6. A built-in tip has its builtinId as its id; copies of it (added,
     * imported) keep the builtinId under a new id and are own tips.
     */
    public static int getRemainingSlots() {
        if (Utils.isFullVersion()) return Integer.MAX_VALUE;
        int own = 0;
        for (BrushTip tip : loadPresets()) {
            // With four built-in tips (builtinId equals id) and two copies, own is 2 and 4 slots
            // remain; eight own tips give -2.
            if (tip != null && (tip.builtinId == null || !tip.builtinId.equals(tip.id))) own++;
        }
        return FREE_TIP_LIMIT - own;
    }

    private static BrushTip findPreset(String id) {
        ArrayList<BrushTip> presets = loadPresets();
        for (BrushTip tip : presets) {
            if (tip != null && tip.id != null && tip.id.equals(id)) return tip;
        }
        // An id matching no tip gives the first tip; an empty list gives a new BrushTip. The list
        // is reloaded on every call.
        return presets.isEmpty() ? new BrushTip() : presets.get(0);
    }

    public static BrushTip getBrushPreset() {
        return findPreset(getBrushPresetId());
    }

    public static BrushTip getColoringPreset() {
        return findPreset(getColoringPresetId());
    }

    public static BrushTip getEraserPreset() {
        return findPreset(getEraserPresetId());
    }

    public static BrushTip getLinePreset() {
        return findPreset(getLinePresetId());
    }

    public static String getBrushPresetId() {
        return getString(K_BRUSH_TIP_ID);
    }

    public static void setBrushPresetId(String id) {
        save(id, K_BRUSH_TIP_ID, false);
    }

    public static String getColoringPresetId() {
        return getString(K_COLORING_TIP_ID);
    }

    public static void setColoringPresetId(String id) {
        save(id, K_COLORING_TIP_ID, false);
    }

    public static String getEraserPresetId() {
        return getString(K_ERASER_TIP_ID);
    }

    public static void setEraserPresetId(String id) {
        save(id, K_ERASER_TIP_ID, false);
    }

    public static String getLinePresetId() {
        return getString(K_LINE_TIP_ID);
    }

    public static void setLinePresetId(String id) {
        save(id, K_LINE_TIP_ID, false);
    }

    // ----------------------------------------------------------------- lists

    /** Names of the tools shown on the instrument strip. */
    public static ArrayList<String> getVisibleInstruments() {
        return loadStrings(K_VISIBLE_INSTRUMENTS);
    }

    public static void saveInstrumentList(ArrayList names) {
        save(new JSONArray(names).toString(), K_VISIBLE_INSTRUMENTS, false);
    }

    /**
     * Only the first built-in item, in the "+" format, so every menu strip item keeps its built-in
     * place and visibility (an empty or "+"-less list would hide every item it does not name).
     */
    public static ArrayList<String> getDefaultMenuStripList() {
        ArrayList<String> list = new ArrayList<String>();
        // A single entry in the "+" format the comment above describes.
        list.add("menu+<");
        return list;
    }

    public static void setMenuStripList(ArrayList items) {
        // Committed at once, unlike most setters here, which write after the delay.
        save(new JSONArray(items).toString(), K_MENU_STRIP_LIST, true);
    }

    private static ArrayList<String> loadStrings(Object[] key) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            // The stored text is a JSON string array; on malformed text the items read before the
            // error are kept and the rest dropped.
            JSONArray array = new JSONArray(getString(key));
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (JSONException e) {
            Logger.error(e);
        }
        return list;
    }

    // ----------------------------------------------------------------- projects and saving

    public static void setLastProjectId(String id) {
        save(id, K_LAST_PROJECT, false);
    }

    public static void setLastAutoSave(String name) {
        save(name, K_LAST_AUTOSAVE, false);
    }

    /** Autosaves kept; 0 turns autosave off. */
    public static int getAutosaveCount() {
        return getInt(K_AUTOSAVE_COUNT);
    }

    public static void setAutosaveCount(int count) {
        save(count, K_AUTOSAVE_COUNT, false);
    }

    public static void setAutoSave(boolean value) {
        save(value, K_AUTO_SAVE, false);
    }

    /** Projects are saved with their undo history. */
    public static boolean getSaveFlag() {
        return getBoolean(K_SAVE_HISTORY);
    }

    public static void setGridViewEnabled(boolean value) {
        // Committed at once rather than after the delay.
        save(value, K_GRID_VIEW, true);
    }

    public static void setSaveRemindersEnabled(boolean value) {
        save(value, K_SAVE_REMINDERS, false);
    }

    // ----------------------------------------------------------------- directories

    public static File getFontsDir(Context c) {
        // Only builds the path under the app's files directory; nothing here creates the
        // directory.
        return new File(c.getFilesDir(), "fonts");
    }

    /** Images of projects saved by older versions. */
    public static File getImagesDir(Context c) {
        return new File(c.getFilesDir(), "images");
    }

    /** Images of autosaves made by older versions. */
    public static File getRescueImagesDir(Context c) {
        return new File(c.getFilesDir(), "rescue_images");
    }

    // ----------------------------------------------------------------- names used by files in progress
    // Other names for members above, used by files being written alongside this one.

    public static Object readSetting(Object... key) {
        // Both names forward to get with the same key array.
        return get(key);
    }

    public static Object getSetting(Object... key) {
        return get(key);
    }

    public static Object[] vibrationKey() {
        return hapticKey();
    }

    public static Object[] getMultiTouchKey() {
        return multiTouchNavigationKey();
    }

    public static int getColor() {
        return getBrushColor();
    }

    public static int getMenuBackgroundColor() {
        return getThemeColor();
    }

    public static int getPixelBrushSize() {
        return getBrushSizeAlt();
    }

    public static void setPixelBrushSize(int value) {
        setBrushSizeAlt(value);
    }

    public static float getPressureMax(int toolType) {
        return getPressureWorkingMax(toolType);
    }

    public static float getPressureMin(int toolType) {
        return getPressureWorkingMin(toolType);
    }

    public static float getSizeMax(int toolType) {
        return getSizeWorkingMax(toolType);
    }

    public static float getSizeMin(int toolType) {
        return getSizeWorkingMin(toolType);
    }

    public static float getSpeedLimit() {
        return getBrushSpeedWorkingMax();
    }

    public static boolean isScaleOpacityWithZoom() {
        return isSizeRelativeToScreen();
    }

    public static boolean isTwoFingerZoomEnabled() {
        return useOnlySPen();
    }

    /** Minutes between autosaves of a changed project; 0 while the autosave switch is off. */
    public static int getAutoSaveInterval() {
        // A fixed 10 minutes while the switch is on; autosaveCount plays no part in the interval.
        return getBoolean(K_AUTO_SAVE) ? 10 : 0;
    }

    /** Autosaves kept; 0 while the autosave switch is off. */
    public static int getAutoSaveLimit() {
        // With the switch on and count 10 this gives 10; with it off, 0 whatever the count.
        return getBoolean(K_AUTO_SAVE) ? getAutosaveCount() : 0;
    }

    public static File projectsListSetting(Context c) {
        return getImagesDir(c);
    }
}
