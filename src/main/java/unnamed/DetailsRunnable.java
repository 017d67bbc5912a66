/*
 * Runs one action on a project's newest version, picked by the mode fixed at construction. Mode 0
 * hands the version's file and getName2 name to ProjectListFragment.startExportIntent, and mode 1
 * passes the version to ProjectListFragment.exportAsOra. Any other mode builds a styled report of
 * name, ID, dates, format, resolution, size, colors, grid, layer and action counts and tool
 * settings, then shows it in a StyledDialog with OK and copy buttons. Building the report also
 * writes AppSettings defaults into each tool field of the version that is still 0 or -1, so later
 * readers of that version see the filled values.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.zalverio.FP_sDraw.R;

import java.util.Date;
import java.util.Locale;

/**
 * Runnable, so the chosen action can be queued and run later; each instance carries the three
 * values that run needs.
 */
public final class DetailsRunnable implements Runnable {
    public final Activity activity;
    /**
     * Project whose newest version every branch acts on; getNewestVersion is called again in each
     * branch, not cached here.
     */
    public final ProjectVersions document;
    /**
     * 0 and 1 select an export path; every other value opens the details dialog.
     */
    public final int mode;

    /**
     * Keeps the activity, project and mode that run reads; run copies them into locals before
     * branching.
     */
    public DetailsRunnable(ProjectListFragment documentActions, Activity activity, ProjectVersions document, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.document = document;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Activity activity = this.activity;
        ProjectVersions document = this.document;
        // The export branches call getNewestVersion() with no null check; only the details branch
        // does nothing when the activity or the newest version is null.
        switch (mode) {
            // Mode 0: export through an intent built from the newest version's file and its
            // getName2 name.
            case 0:
                ProjectListFragment.startExportIntent(activity, document.getNewestVersion().file, document.getNewestVersion().getName2());
                return;
            // Mode 1: the activity and the newest version go to exportAsOra.
            case 1:
                ProjectListFragment.exportAsOra(activity, document.getNewestVersion());
                return;
            default:
                // Fetched once and reused for every section, so the report and the default
                // write-backs below all apply to the same version object.
                Project newestVersion = document.getNewestVersion();
                if (!(activity == null || newestVersion == null)) {
                    // Each section below follows one pattern: remember the builder length, append
                    // the heading, style the heading's range with MenuUtils.applyStyleSpan, then
                    // append ":\n", the value and a blank-line separator. Flag 33 is
                    // Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, so text appended after a span does not
                    // extend it.
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                    // The builder is still empty here, so this start offset is 0; the same
                    // variable is reused later for the start of the brush-color sample.
                    int length = spannableStringBuilder.length();
                    spannableStringBuilder.append(activity.getString(R.string.name));
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    spannableStringBuilder.append(newestVersion.getName2());
                    spannableStringBuilder.append("\n\n");
                    // length2 holds the start offset of each heading from here on and is reset
                    // before every section, so every style span covers only its own title.
                    int length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append("ID");
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // The ID is appended as returned by getId, with no styling of its own.
                    spannableStringBuilder.append(newestVersion.getId());
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(activity.getString(R.string.date_created));
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // new Date takes epoch milliseconds; both dates go through the shared
                    // AppSettings.dateFormat, so the report follows whatever pattern that
                    // formatter holds.
                    spannableStringBuilder.append(AppSettings.dateFormat.format(new Date(newestVersion.getDateCreated())));
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(activity.getString(R.string.date_last_saved));
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    spannableStringBuilder.append(AppSettings.dateFormat.format(new Date(newestVersion.dateSaved)));
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(activity.getString(R.string.format));
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // The three format checks are independent. The file name is lowercased first,
                    // so "A.ZIP" also gets the zip label; a directory gets the folder label; if
                    // nothing matches, only the version suffix follows the colon.
                    if (newestVersion.file.getName().toLowerCase().endsWith(".zip")) {
                        spannableStringBuilder.append(activity.getString(R.string.zip_file));
                    }
                    if (newestVersion.file.getName().toLowerCase().endsWith(".png")) {
                        spannableStringBuilder.append(activity.getString(R.string.png_file_old_format));
                    }
                    if (newestVersion.file.isDirectory()) {
                        spannableStringBuilder.append(activity.getString(R.string.folder_deprecated_format));
                    }
                    // The version number is shown in every case, for example " (v3)".
                    spannableStringBuilder.append(" (v").append(String.valueOf(newestVersion.version)).append(")");
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(activity.getString(R.string.resolution));
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // Resolution, layer count and action count all come from getCurrentPage, so
                    // they describe that page only.
                    spannableStringBuilder.append(String.valueOf(newestVersion.getCurrentPage().getWidth())).append(" x ").append(String.valueOf(newestVersion.getCurrentPage().getHeight()));
                    // Megapixels are width times height over one million. The width is cast to
                    // float before multiplying, so large pages cannot overflow int. A 1920 x 1080
                    // page gives 2073600 / 1000000 = 2.0736, printed as 2.1.
                    float megapixels = (float) newestVersion.getCurrentPage().getWidth() * newestVersion.getCurrentPage().getHeight() / 1000000.0f;
                    spannableStringBuilder.append(" (");
                    // Locale.US keeps the decimal separator a dot whatever the device locale is.
                    spannableStringBuilder.append(String.format(Locale.US, "%.1f", Float.valueOf(megapixels)));
                    spannableStringBuilder.append("MP)");
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(activity.getString(R.string.size));
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    spannableStringBuilder.append(Utils.formatSize(newestVersion.fileSize));
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    // Headings taken from settings strings are trimmed and passed through
                    // MenuUtils.upperCaseRange over range 0 to 1 with a fresh StringBuilder; an
                    // empty string skips the call and is appended as is. The same guard repeats
                    // for each settings heading below.
                    String title = activity.getString(R.string.settingsBrushcolor);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // A foreground color of 0 counts as unset: the current AppSettings brush color
                    // is shown and also stored back into the version, so the project now carries
                    // that color.
                    int color = newestVersion.fgColor;
                    if (color == 0) {
                        color = AppSettings.getBrushColor();
                        newestVersion.fgColor = color;
                    }
                    spannableStringBuilder.append(Utils.colorToHex(color));
                    // length now marks the start of the "(example)" sample, which is tinted with
                    // the color itself so the hex code has a visible swatch beside it.
                    length = spannableStringBuilder.length();
                    spannableStringBuilder.append("   (");
                    spannableStringBuilder.append(activity.getString(R.string.example));
                    spannableStringBuilder.append(")");
                    int end = spannableStringBuilder.length();
                    // Repeats the unset check; after the block above, fgColor already holds the
                    // filled value unless that value was 0 as well, so this normally just re-reads
                    // the same color for the tint.
                    color = newestVersion.fgColor;
                    if (color == 0) {
                        color = AppSettings.getBrushColor();
                        newestVersion.fgColor = color;
                    }
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(color), length, end, 33);
                    // The sample gets both the color span and the style span, over the whole range
                    // including the parentheses.
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length, end, 33);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.settingsBackgroundcolor);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // The background color has no unset fallback; whatever getBgColor returns is
                    // shown and used as the sample's tint.
                    spannableStringBuilder.append(Utils.colorToHex(newestVersion.getBgColor()));
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append("   (");
                    spannableStringBuilder.append(activity.getString(R.string.example));
                    spannableStringBuilder.append(")");
                    end = spannableStringBuilder.length();
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(newestVersion.getBgColor()), length2, end, 33);
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, end, 33);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.layers);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    spannableStringBuilder.append(String.valueOf(newestVersion.getCurrentPage().getLayerCount()));
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.actions);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // Counts the entries in the current page's actions collection.
                    spannableStringBuilder.append(String.valueOf(newestVersion.getCurrentPage().actions.size()));
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.settingsGridsize);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // The grid size is printed as stored, with no fallback for 0 or -1.
                    spannableStringBuilder.append(String.valueOf(newestVersion.getGridSize()));
                    length2 = spannableStringBuilder.length();
                    // Each range hint goes into its own span tinted with MainMenuDialog.iconColor
                    // so it reads apart from the value. The upper bound here is Utils.dp(80), not
                    // a literal.
                    spannableStringBuilder.append(" (10...");
                    spannableStringBuilder.append(String.valueOf(Utils.dp(80)));
                    spannableStringBuilder.append(")");
                    end = spannableStringBuilder.length();
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(MainMenuDialog.iconColor), length2, end, 33);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.gridType);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // Grid types 0 to 5 map onto labels, and any other value keeps the undefined
                    // label. The checks are separate ifs, but at most one can match because each
                    // compares against a different constant.
                    String string = activity.getString(R.string.undefined);
                    if (newestVersion.getGridType() == 0) {
                        string = activity.getString(R.string.off);
                    }
                    if (newestVersion.getGridType() == 1) {
                        string = activity.getString(R.string.horizontal_lines);
                    }
                    if (newestVersion.getGridType() == 2) {
                        string = activity.getString(R.string.cells);
                    }
                    if (newestVersion.getGridType() == 3) {
                        string = activity.getString(R.string.crosses);
                    }
                    if (newestVersion.getGridType() == 4) {
                        string = activity.getString(R.string.dots);
                    }
                    if (newestVersion.getGridType() == 5) {
                        string = activity.getString(R.string.hexagons);
                    }
                    spannableStringBuilder.append(string);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.grid_opacity);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // Opacity is shown with a fixed hint of 1 to 50; the value itself is neither
                    // checked nor clamped against it.
                    spannableStringBuilder.append(String.valueOf(newestVersion.getGridOpacity()));
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(" (1...50)");
                    end = spannableStringBuilder.length();
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(MainMenuDialog.iconColor), length2, end, 33);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.settingsGridVertical);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // Boolean settings print as "true" or "false" through String.valueOf, followed
                    // by a tinted hint that lists both values.
                    spannableStringBuilder.append(String.valueOf(newestVersion.verticalGrid));
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(" (true / false)");
                    end = spannableStringBuilder.length();
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(MainMenuDialog.iconColor), length2, end, 33);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(activity.getString(R.string.shortcuts));
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // The shortcuts text is appended exactly as stored on the version.
                    spannableStringBuilder.append(newestVersion.shortcutsString);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.settingsBrushsize);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    int value;
                    // A brush size of -1 or 0 means unset: the AppSettings value is shown and
                    // written into the version, so the next call takes the else branch. The same
                    // rule holds for opacity, eraser size and their pixel-mode counterparts below.
                    if (newestVersion.brushSize == -1 || newestVersion.brushSize == 0) {
                        value = AppSettings.getBrushSize();
                        newestVersion.brushSize = value;
                    } else {
                        value = newestVersion.brushSize;
                    }
                    spannableStringBuilder.append(String.valueOf(value));
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(" (1...");
                    // Brush size is hinted as 1 to Utils.dp(60) and eraser size as 1 to
                    // Utils.dp(90); these ranges are only printed, never enforced on the value.
                    spannableStringBuilder.append(String.valueOf(Utils.dp(60)));
                    spannableStringBuilder.append(")");
                    end = spannableStringBuilder.length();
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(MainMenuDialog.iconColor), length2, end, 33);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.settingsBrushopacity);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    if (newestVersion.brushOpacity == -1 || newestVersion.brushOpacity == 0) {
                        value = AppSettings.getOpacity();
                        newestVersion.brushOpacity = value;
                    } else {
                        value = newestVersion.brushOpacity;
                    }
                    spannableStringBuilder.append(String.valueOf(value));
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(" (1...");
                    // Opacity ranges end at 255 directly, while size ranges take their upper bound
                    // from Utils.dp.
                    spannableStringBuilder.append(String.valueOf(255));
                    spannableStringBuilder.append(")");
                    end = spannableStringBuilder.length();
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(MainMenuDialog.iconColor), length2, end, 33);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.settingsErasersize);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // An unset eraser size falls back to AppSettings.getEraserSize and is stored
                    // into the version.
                    if (newestVersion.eraserSize == -1 || newestVersion.eraserSize == 0) {
                        value = AppSettings.getEraserSize();
                        newestVersion.eraserSize = value;
                    } else {
                        value = newestVersion.eraserSize;
                    }
                    spannableStringBuilder.append(String.valueOf(value));
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(" (1...");
                    spannableStringBuilder.append(String.valueOf(Utils.dp(90)));
                    spannableStringBuilder.append(")");
                    end = spannableStringBuilder.length();
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(MainMenuDialog.iconColor), length2, end, 33);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.settingsAntialiasing);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // Antialiasing and smoothing are booleans, so they have no unset fallback and
                    // print as stored.
                    spannableStringBuilder.append(String.valueOf(newestVersion.antialiasing));
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(" (true / false)");
                    end = spannableStringBuilder.length();
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(MainMenuDialog.iconColor), length2, end, 33);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.settingsSmoothing);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    spannableStringBuilder.append(String.valueOf(newestVersion.smoothing));
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(" (true / false)");
                    end = spannableStringBuilder.length();
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(MainMenuDialog.iconColor), length2, end, 33);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.settingsBrushsizeManagement);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // An unset thickness mode falls back to the "manage_method" preference. If
                    // AppSettings.prefs has not been set yet, an error is logged and 3 is used,
                    // which is also the preference default. Either way the result is stored into
                    // the version.
                    if (newestVersion.thicknessMode == -1 || newestVersion.thicknessMode == 0) {
                        SharedPreferences prefs = AppSettings.prefs;
                        if (prefs == null) {
                            MenuUtils.logError("prefs is NULL, can't load. Initialize Data first.");
                            value = 3;
                        } else {
                            value = prefs.getInt("manage_method", 3);
                        }
                        newestVersion.thicknessMode = value;
                    } else {
                        value = newestVersion.thicknessMode;
                    }
                    // manageMethodLabel turns the numeric mode into display text, using the
                    // activity for its resources.
                    spannableStringBuilder.append(AppSettings.manageMethodLabel(value, activity));
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.settingsBrushsize);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    // Pixel-mode headings reuse the normal setting's title and add the
                    // for_pixel_mode string after a space; the style span covers the whole
                    // combined heading.
                    spannableStringBuilder.append(" ").append(activity.getString(R.string.for_pixel_mode));
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    if (newestVersion.brushSizeForPixelMode == -1 || newestVersion.brushSizeForPixelMode == 0) {
                        // Pixel-mode brush size falls back to AppSettings.getBrushSizeAlt instead
                        // of getBrushSize.
                        value = AppSettings.getBrushSizeAlt();
                        newestVersion.brushSizeForPixelMode = value;
                    } else {
                        value = newestVersion.brushSizeForPixelMode;
                    }
                    spannableStringBuilder.append(String.valueOf(value));
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(" (1...");
                    spannableStringBuilder.append(String.valueOf(Utils.dp(60)));
                    spannableStringBuilder.append(")");
                    end = spannableStringBuilder.length();
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(MainMenuDialog.iconColor), length2, end, 33);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.settingsBrushopacity);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    spannableStringBuilder.append(" ").append(activity.getString(R.string.for_pixel_mode));
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    if (newestVersion.brushOpacityForPixelMode == -1 || newestVersion.brushOpacityForPixelMode == 0) {
                        // Pixel-mode opacity falls back to AppSettings.getPixelOpacity, with the
                        // same fixed 1 to 255 hint as normal opacity.
                        value = AppSettings.getPixelOpacity();
                        newestVersion.brushOpacityForPixelMode = value;
                    } else {
                        value = newestVersion.brushOpacityForPixelMode;
                    }
                    spannableStringBuilder.append(String.valueOf(value));
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(" (1...");
                    spannableStringBuilder.append(String.valueOf(255));
                    spannableStringBuilder.append(")");
                    end = spannableStringBuilder.length();
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(MainMenuDialog.iconColor), length2, end, 33);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.settingsErasersize);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    spannableStringBuilder.append(" ").append(activity.getString(R.string.for_pixel_mode));
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    if (newestVersion.eraserSizeForPixelMode == -1 || newestVersion.eraserSizeForPixelMode == 0) {
                        // Pixel-mode eraser size falls back to AppSettings.getEraserSizeAlt and
                        // shares the Utils.dp(90) hint.
                        value = AppSettings.getEraserSizeAlt();
                        newestVersion.eraserSizeForPixelMode = value;
                    } else {
                        value = newestVersion.eraserSizeForPixelMode;
                    }
                    spannableStringBuilder.append(String.valueOf(value));
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(" (1...");
                    spannableStringBuilder.append(String.valueOf(Utils.dp(90)));
                    spannableStringBuilder.append(")");
                    end = spannableStringBuilder.length();
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(MainMenuDialog.iconColor), length2, end, 33);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.settingsAntialiasing);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    spannableStringBuilder.append(" ").append(activity.getString(R.string.for_pixel_mode));
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    spannableStringBuilder.append(String.valueOf(newestVersion.antialiasingForPixelMode));
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(" (true / false)");
                    end = spannableStringBuilder.length();
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(MainMenuDialog.iconColor), length2, end, 33);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.settingsSmoothing);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    spannableStringBuilder.append(" ").append(activity.getString(R.string.for_pixel_mode));
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    spannableStringBuilder.append(String.valueOf(newestVersion.smoothingForPixelMode));
                    length2 = spannableStringBuilder.length();
                    spannableStringBuilder.append(" (true / false)");
                    end = spannableStringBuilder.length();
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(MainMenuDialog.iconColor), length2, end, 33);
                    spannableStringBuilder.append("\n\n");
                    length2 = spannableStringBuilder.length();
                    title = activity.getString(R.string.settingsBrushsizeManagement);
                    spannableStringBuilder.append(title.length() > 0 ? MenuUtils.upperCaseRange(title.trim(), 0, 1, new StringBuilder(), 1) : title);
                    spannableStringBuilder.append(" ").append(activity.getString(R.string.for_pixel_mode));
                    MenuUtils.applyStyleSpan(1, spannableStringBuilder, length2, spannableStringBuilder.length(), 33);
                    spannableStringBuilder.append(":\n");
                    // Same fallback as the normal thickness mode, but it reads the
                    // "manage_method_for_pixel_mode" key.
                    if (newestVersion.thicknessModeForPixelMode == -1 || newestVersion.thicknessModeForPixelMode == 0) {
                        SharedPreferences prefs = AppSettings.prefs;
                        if (prefs == null) {
                            MenuUtils.logError("prefs is NULL, can't load. Initialize Data first.");
                            value = 3;
                        } else {
                            value = prefs.getInt("manage_method_for_pixel_mode", 3);
                        }
                        newestVersion.thicknessModeForPixelMode = value;
                    } else {
                        value = newestVersion.thicknessModeForPixelMode;
                    }
                    // The last section adds no trailing blank lines, so the message ends right
                    // after this label.
                    spannableStringBuilder.append(AppSettings.manageMethodLabel(value, activity));
                    // The dialog is built only after the message is complete; the same builder
                    // object goes both to the dialog and to the copy listener.
                    StyledDialog styledDialog = new StyledDialog(activity);
                    styledDialog.setTitleRes(R.string.details);
                    styledDialog.setMessage(spannableStringBuilder);
                    styledDialog.setIcon(R.drawable.menu_about);
                    // OK gets no listener of its own.
                    styledDialog.setPositiveButton("OK", R.drawable.ic_check2, null);
                    String copyText = activity.getString(R.string.copy);
                    // The copy action receives the same styled builder and is constructed with
                    // mode 3. It is wired to the neutral button through ClickHandler together with
                    // the dialog.
                    DialogClickListener2 dialogClickListener2 = new DialogClickListener2(activity, spannableStringBuilder, 3);
                    RippleLayout rippleLayout = styledDialog.neutralButton;
                    rippleLayout.setText(copyText);
                    rippleLayout.setImage(R.drawable.ic_copy);
                    rippleLayout.setOnClickListener(new ClickHandler(styledDialog, dialogClickListener2, 3));
                    // 0 is View.VISIBLE; this shows the neutral button, which now acts as the copy
                    // button.
                    rippleLayout.setVisibility(0);
                    // Color.argb(60, 100, 255, 100) is a light green at an alpha of 60 out of 255,
                    // about 24 percent, drawn behind the OK button.
                    int highlight = Color.argb(60, 100, 255, 100);
                    styledDialog.positiveButton.setBackgroundColor(highlight);
                    // show comes last, after the message and both buttons are set up.
                    styledDialog.show();
                }
                return;
        }
    }
}
