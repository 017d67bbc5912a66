package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.zalverio.FP_sDraw.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.AppStore;

/**
 * Static helpers shared by the whole app: units, clamps, colours, bitmaps and files, windows,
 * touch filters, haptics, text, and the full-version checks and reminders.
 */
public final class Utils {

    /** Size of the screen in pixels. Filled from the display metrics and by prepareActivity. */
    public static final Point displaySize = new Point(Resources.getSystem().getDisplayMetrics().widthPixels,
            Resources.getSystem().getDisplayMetrics().heightPixels);
    /** Scratch point. */
    public static final Point point = new Point();

    /** Days between two buy reminders. */
    public static final int BUY_REMINDER_DAYS = 3;
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    /** Key of the next reminder kind: 0 feedback, 1 Pro offer, anything else thanks. */
    private static final Object[] REMINDER_TYPE_KEY = new Object[]{0, 0, "save_export_reminder_type"};

    private Utils() {
    }

    // ---------------------------------------------------------------- units

    public static int dp(int value) {
        return Math.round(value * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPx(int value) {
        return dp(value);
    }

    public static float dpFloat(float value) {
        return value * Resources.getSystem().getDisplayMetrics().density;
    }

    /** Text size in sp to pixels. */
    public static float sp(float value) {
        return value * Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    /** Movement in pixels below which a touch still counts as standing still. */
    public static float getMoveThreshold() {
        return dp(10);
    }

    // ---------------------------------------------------------------- math

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static int clampInt(int value, int min, int max) {
        return clamp(value, min, max);
    }

    public static float clampFloat(float value, float min, float max) {
        return clamp(value, min, max);
    }

    /** Maps value linearly from [inMin, inMax] to [outMin, outMax]. */
    public static float mapRange(float value, float inMin, float inMax, float outMin, float outMax) {
        return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
    }

    /** Wraps an index into 0..size-1. */
    public static int wrapIndex(int index, int size) {
        return ((index % size) + size) % size;
    }

    public static float distance(TouchPoint a, TouchPoint b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static TouchPoint add(TouchPoint a, TouchPoint b) {
        return new TouchPoint(a.x + b.x, a.y + b.y);
    }

    /** Moves the rect so that it lies inside the view, aligned to the top left when larger. */
    public static void keepInside(RectF rect, View view) {
        float width = view.getWidth();
        float height = view.getHeight();
        if (rect.right > width) rect.offset(width - rect.right, 0);
        if (rect.left < 0) rect.offset(-rect.left, 0);
        if (rect.bottom > height) rect.offset(0, height - rect.bottom);
        if (rect.top < 0) rect.offset(0, -rect.top);
    }

    /** Corner radii for a rounded rect: fraction 1 rounds the shorter side fully. */
    public static void computeCornerRadii(float width, float height, float fraction, float[] out) {
        float radius = fraction * Math.min(width, height) / 2f;
        out[0] = radius;
        out[1] = radius;
    }

    // ---------------------------------------------------------------- paths

    public static Path circlePath(float cx, float cy, float radius) {
        Path path = new Path();
        path.addCircle(cx, cy, radius, Path.Direction.CW);
        return path;
    }

    /** The shape-setting path: a triangle pointing up, its corners on the circle of the radius. */
    public static Path shapePath(float cx, float cy, float radius) {
        float halfBase = radius * 0.8660254f;
        Path path = new Path();
        path.moveTo(cx, cy - radius);
        path.lineTo(cx + halfBase, cy + radius / 2f);
        path.lineTo(cx - halfBase, cy + radius / 2f);
        path.close();
        return path;
    }

    public static Path createDiamondPath(float cx, float cy, float radius) {
        Path path = new Path();
        path.moveTo(cx, cy - radius);
        path.lineTo(cx + radius, cy);
        path.lineTo(cx, cy + radius);
        path.lineTo(cx - radius, cy);
        path.close();
        return path;
    }

    // ---------------------------------------------------------------- colours

    public static int withAlpha(int color, int alpha) {
        return Color.argb(clamp(alpha, 0, 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The colour with an alpha of fraction * 255. */
    public static int withAlphaFraction(float fraction, int color) {
        return withAlpha(color, Math.round(fraction * 255f));
    }

    /**
     * A colour that shows on the given one, white on a dark colour and black on a light one, with
     * an alpha of fraction * 255 (grid lines and the watermark over the page colour).
     */
    public static int applyAlpha(float fraction, int color) {
        return withAlphaFraction(fraction, isDarkColor(color) ? Color.WHITE : Color.BLACK);
    }

    /**
     * The colour moved by fraction toward white when it is dark and toward black when it is light:
     * a shade that shows on it (the bottom bar's hover, selection and press rings).
     */
    public static int tint(float fraction, int color) {
        int target = isDarkColor(color) ? 255 : 0;
        return Color.argb(Color.alpha(color), Math.round(Color.red(color) + (target - Color.red(color)) * fraction),
                Math.round(Color.green(color) + (target - Color.green(color)) * fraction),
                Math.round(Color.blue(color) + (target - Color.blue(color)) * fraction));
    }

    public static int toOpaque(int color) {
        return color | 0xFF000000;
    }

    /** Layer opacity in percent (0..100) to a paint alpha (0..255). */
    public static int opacityToAlpha(int opacity) {
        return clamp(opacity, 0, 100) * 255 / 100;
    }

    public static boolean isDarkColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
        return luminance < 0.5;
    }

    public static boolean isLightColor(int color) {
        return !isDarkColor(color);
    }

    public static String colorToHex(int color) {
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    /**
     * Rotates the hue of count ARGB pixels by hue degrees and shifts their HSV value by
     * brightness percent (-100..100). Transparent pixels are left alone; tmp holds 3 floats.
     */
    public static void shiftHue(int[] pixels, int count, float hue, int brightness, float[] tmp) {
        for (int i = 0; i < count; i++) {
            int pixel = pixels[i];
            int alpha = Color.alpha(pixel);
            if (alpha == 0) continue;
            Color.colorToHSV(pixel, tmp);
            tmp[0] = (tmp[0] + hue) % 360f;
            if (brightness != 0) tmp[2] = clamp(tmp[2] + brightness / 100f, 0f, 1f);
            pixels[i] = Color.HSVToColor(alpha, tmp);
        }
    }

    // ---------------------------------------------------------------- bitmaps

    public static long getBitmapBytes(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return 0;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
    }

    /** A bitmap where each pixel has the colour with the given probability, else is clear. */
    public static Bitmap createNoiseBitmap(int width, int height, double density, int color) {
        int[] pixels = new int[width * height];
        Random random = new Random();
        for (int i = 0; i < pixels.length; i++) {
            if (random.nextDouble() < density) pixels[i] = color;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** A mutable ARGB_8888 bitmap: the same one when it already is, else a copy. */
    public static Bitmap convertBitmap(Bitmap bitmap) {
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888 && bitmap.isMutable()) return bitmap;
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** A copy drawn with the given paint alpha (0..255). */
    public static Bitmap withAlpha(Bitmap bitmap, float alpha) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(clamp(Math.round(alpha), 0, 255));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * Crops the bitmap by the insets in crop (fractions of the width and height cut from each
     * side) and rounds the corners by cornerFraction (see computeCornerRadii).
     */
    public static Bitmap cropBitmap(Bitmap bitmap, RectF crop, float cornerFraction) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float left = crop.left * w;
        float top = crop.top * h;
        int outW = Math.max(1, Math.round(w - crop.right * w - left));
        int outH = Math.max(1, Math.round(h - crop.bottom * h - top));
        Bitmap result = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (cornerFraction > 0.001f) {
            float[] radii = new float[2];
            computeCornerRadii(outW, outH, cornerFraction, radii);
            Path clip = new Path();
            clip.addRoundRect(new RectF(0, 0, outW, outH), radii[0], radii[1], Path.Direction.CW);
            canvas.clipPath(clip);
        }
        canvas.drawBitmap(bitmap, -left, -top, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    private static int sampleSize(int width, int height, int targetWidth, int targetHeight) {
        int sample = 1;
        if (targetWidth <= 0 || targetHeight <= 0) return sample;
        while (width / (sample * 2) >= targetWidth && height / (sample * 2) >= targetHeight) sample *= 2;
        return sample;
    }

    /** Decodes a resource scaled to width x height, or null if it cannot be decoded. */
    public static Bitmap decodeResource(Resources resources, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
        if (bitmap == null || width <= 0 || height <= 0) return bitmap;
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) return bitmap;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) bitmap.recycle();
        return scaled;
    }

    /** Decodes an image no smaller than width x height where possible; null if undecodable. */
    public static Bitmap decodeUri(Context context, Uri uri, int width, int height) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = openStream(resolver, uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        in = openStream(resolver, uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /** Copies the Uri's content into the file, showing the message and the size copied so far. */
    public static void copyUriToFile(Context context, Uri uri, File file, String message, JobDialog dialog) throws IOException {
        InputStream in = openStream(context.getContentResolver(), uri);
        OutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            long shown = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                copied += n;
                if (copied - shown >= 1024 * 1024) {
                    shown = copied;
                    dialog.setMessage(message + " " + formatSize(copied));
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static InputStream openStream(ContentResolver resolver, Uri uri) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        if (in == null) throw new FileNotFoundException(String.valueOf(uri));
        return in;
    }

    /**
     * Saves the bitmap under the name in the app's images folder and has the media scanner add
     * it to the gallery. keepGoing (may be null) set to false cancels the save with a
     * CancellationException.
     */
    public static File saveImageToGallery(Context context, Bitmap bitmap, String name, Bitmap.CompressFormat format,
                                          AtomicBoolean keepGoing) throws IOException {
        if (keepGoing != null && !keepGoing.get()) throw new CancellationException();
        File dir = AppSettings.getImagesDir(context);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        boolean written = false;
        try {
            written = bitmap.compress(format, format == Bitmap.CompressFormat.PNG ? 100 : 95, out);
        } finally {
            out.close();
            if (!written || (keepGoing != null && !keepGoing.get())) file.delete();
        }
        if (!written) throw new IOException("Cannot encode " + name);
        if (keepGoing != null && !keepGoing.get()) throw new CancellationException();
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return file;
    }

    // ---------------------------------------------------------------- files

    public static String sanitizeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        out.flush();
    }

    public static void copyFileToUri(Context context, File file, Uri uri) throws IOException {
        OutputStream out = context.getContentResolver().openOutputStream(uri);
        if (out == null) throw new FileNotFoundException(String.valueOf(uri));
        InputStream in;
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            out.close();
            throw e;
        }
        try {
            copyStream(in, out);
        } finally {
            in.close();
            out.close();
        }
    }

    /** The display name of a content Uri, else its last path segment. */
    public static String getFileName(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        }
        return uri.getLastPathSegment();
    }

    /** Deletes everything inside the folder (the folder stays) and returns how many were deleted. */
    public static int clearFolder(File dir) {
        int count = 0;
        File[] children = dir.listFiles();
        if (children == null) return 0;
        for (File child : children) {
            if (child.isDirectory()) count += clearFolder(child);
            if (child.delete()) count++;
        }
        return count;
    }

    /** The folder's files and subfolders, one a line, indented by depth. */
    public static String listTree(File dir, int depth) {
        StringBuilder sb = new StringBuilder();
        listTree(dir, depth, sb);
        return sb.toString();
    }

    private static void listTree(File file, int depth, StringBuilder sb) {
        for (int i = 1; i < depth; i++) sb.append("  ");
        sb.append(file.getName());
        if (file.isDirectory()) {
            sb.append("/\n");
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) listTree(child, depth + 1, sb);
            }
        } else {
            sb.append(" (").append(formatSize(file.length())).append(")\n");
        }
    }

    /** Writes both folders into the zip, each under its own folder name. */
    public static void zipProjectDirs(File projectsDir, File imagesDir, ZipOutputStream zos) throws IOException {
        zipFile(projectsDir, projectsDir.getName() + "/", zos);
        zipFile(imagesDir, imagesDir.getName() + "/", zos);
    }

    /**
     * Writes the listed project and image files into the zip, each under its folder's name, and
     * moves the dialog's progress as each goes in. Either list may be null.
     */
    public static void zipProjects(File[] projectFiles, File[] imageFiles, File zipFile, JobDialog dialog) throws IOException {
        File[] projects = projectFiles == null ? new File[0] : projectFiles;
        File[] images = imageFiles == null ? new File[0] : imageFiles;
        int total = projects.length + images.length;
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (int i = 0; i < total; i++) {
                dialog.setProgress(i, total);
                File file = i < projects.length ? projects[i] : images[i - projects.length];
                zipFile(file, file.getParentFile().getName() + "/" + file.getName() + (file.isDirectory() ? "/" : ""), zos);
            }
            dialog.setProgress(total, total);
        } finally {
            zos.close();
        }
    }

    private static void zipFile(File file, String entryName, ZipOutputStream zos) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) return;
            for (File child : children) {
                zipFile(child, entryName + child.getName() + (child.isDirectory() ? "/" : ""), zos);
            }
        } else if (file.isFile()) {
            zos.putNextEntry(new ZipEntry(entryName));
            InputStream in = new FileInputStream(file);
            try {
                copyStream(in, zos);
            } finally {
                in.close();
            }
            zos.closeEntry();
        }
    }

    /** Zip export needs the system save dialog (ACTION_CREATE_DOCUMENT), API 19. */
    public static boolean isZipSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    // ---------------------------------------------------------------- text and errors

    public static String safeString(String text) {
        return text == null ? "" : text;
    }

    /** Text for a TextView: styled text as it is, text with HTML tags or entities formatted. */
    public static CharSequence formatText(CharSequence text) {
        if (text == null) return "";
        if (text instanceof Spanned) return text;
        String html = text.toString();
        if (html.indexOf('<') < 0 && html.indexOf('&') < 0) return html;
        html = html.replace("\n", "<br>");
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }

    public static String stackTraceOf(Throwable error) {
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static CharSequence getAboutText(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.app_name));
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append(' ').append(info.versionName).append(" (").append(info.versionCode).append(')');
        } catch (Exception e) {
            Logger.error(e);
        }
        sb.append("\nAndroid ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append(Build.MANUFACTURER).append(' ').append(Build.MODEL);
        return sb.toString();
    }

    public static String getDiagnostics(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Runtime runtime = Runtime.getRuntime();
        return getAboutText(context)
                + "\nscreen = " + metrics.widthPixels + "x" + metrics.heightPixels + ", density = " + metrics.density
                + ", refreshRate = " + getRefreshRate(context)
                + "\ntablet = " + isTablet()
                + ", pressure = " + isPressureSupported() + ", touchSize = " + isTouchSizeSupported()
                + "\nheap max = " + formatSize(runtime.maxMemory()) + ", total = " + formatSize(runtime.totalMemory())
                + ", free = " + formatSize(runtime.freeMemory())
                + "\nfullVersion = " + isFullVersion();
    }

    // ---------------------------------------------------------------- screen and windows

    /** Reads the screen size and applies the status bar setting to the activity's window. */
    public static void prepareActivity(Activity activity) {
        activity.getWindowManager().getDefaultDisplay().getRealSize(displaySize);
        if (!(Boolean) AppSettings.readSetting(new Object[]{1, Boolean.FALSE, "statusBar"})) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** 2 when the screen is taller than wide, else 1. */
    public static int getOrientation(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.heightPixels > metrics.widthPixels ? 2 : 1;
    }

    /** The layout mode setting; mode 3 follows the orientation. */
    public static int getLayoutMode(Activity activity) {
        int mode = (Integer) AppSettings.readSetting(AppSettings.layoutModeKey());
        return mode == 3 ? getOrientation(activity) : mode;
    }

    public static boolean isTablet() {
        Configuration configuration = Resources.getSystem().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    public static float getRefreshRate(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return manager.getDefaultDisplay().getRefreshRate();
    }

    /** Duration of one display frame in milliseconds. */
    public static double getDevicePerformance(Context context) {
        return 1000.0 / getRefreshRate(context);
    }

    /** Light navigation bar (dark icons) when lightBars, else dark. */
    public static void setNavigationBarStyle(boolean lightBars, Activity activity, View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = activity.getWindow().getInsetsController();
            if (controller == null) return;
            if (lightBars) SystemBarsCompat.setLightNavigationBars(controller);
            else SystemBarsCompat.clearLightNavigationBars(controller);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int flags = view.getSystemUiVisibility();
            if (lightBars) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            view.setSystemUiVisibility(flags);
        }
    }

    // ---------------------------------------------------------------- views

    public static void setTooltip(View view, int resId) {
        setTooltip(view, view.getContext().getText(resId));
    }

    public static void setTooltip(View view, CharSequence text) {
        view.setContentDescription(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) view.setTooltipText(text);
    }

    /** A long click with no listener of its own shows the view's description as a toast. */
    public static boolean handleLongClickFallback(View view) {
        CharSequence text = view.getContentDescription();
        if (text == null || text.length() == 0) return false;
        performHaptic(view);
        Logger.showToast(view.getContext(), text.toString());
        return true;
    }

    public static void applyButtonStyle(ImageView button) {
        button.setBackgroundResource(R.drawable.highlighting_background);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = dp(12);
        button.setPadding(padding, padding, padding, padding);
    }

    public static void showKeyboard(EditText editText, boolean show) {
        InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            editText.requestFocus();
            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Screen bounds for a popup of the size: horizontally centred on the icon, below the content
     * anchor, or above it when there is no room below, kept on the screen.
     */
    public static Rect computePopupBounds(View iconAnchor, View contentAnchor, int width, int height) {
        int[] icon = new int[2];
        int[] content = new int[2];
        iconAnchor.getLocationOnScreen(icon);
        contentAnchor.getLocationOnScreen(content);
        View root = iconAnchor.getRootView();
        int screenW = root.getWidth() > 0 ? root.getWidth() : displaySize.x;
        int screenH = root.getHeight() > 0 ? root.getHeight() : displaySize.y;
        int left = icon[0] + iconAnchor.getWidth() / 2 - width / 2;
        int top = content[1] + contentAnchor.getHeight();
        if (top + height > screenH) top = content[1] - height;
        left = clamp(left, 0, Math.max(0, screenW - width));
        top = clamp(top, 0, Math.max(0, screenH - height));
        return new Rect(left, top, left + width, top + height);
    }

    /** Shows the content in a focusable popup placed by computePopupBounds. */
    public static PopupWindow showPopup(View content, View visualAnchor, View positionAnchor, int backgroundColor) {
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(backgroundColor));
        popup.setOutsideTouchable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ViewUtils.setPopupElevation(popup);
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Rect bounds = computePopupBounds(visualAnchor, positionAnchor, content.getMeasuredWidth(), content.getMeasuredHeight());
        popup.showAtLocation(visualAnchor, Gravity.NO_GRAVITY, bounds.left, bounds.top);
        return popup;
    }

    /** Saves the open project quietly, as the autosave before a project is replaced does. */
    public static void saveCanvas(CanvasView view) {
        view.core.viewHelper.runAutoSaveAsync(view.core.project);
    }

    /** Before Settings opens from the bar's held menu button: saves the canvas, as holding the Menu key does. */
    public static void prepareSettings(CanvasView view) {
        saveCanvas(view);
    }

    // ---------------------------------------------------------------- haptics

    /** A short haptic tick, when the vibration setting is on. */
    public static void performHaptic(View view) {
        if (!(Boolean) AppSettings.get(AppSettings.vibrationKey())) return;
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    // ---------------------------------------------------------------- touch

    public static int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }

    public static int getActionIndex(MotionEvent event) {
        return event.getActionIndex();
    }

    public static String actionName(MotionEvent event) {
        return MotionEvent.actionToString(event.getActionMasked());
    }

    public static String pointerDescription(MotionEvent event) {
        StringBuilder sb = new StringBuilder();
        int count = event.getPointerCount();
        sb.append(count).append(count == 1 ? " pointer:" : " pointers:");
        for (int i = 0; i < count; i++) {
            sb.append(' ').append(MotionEvent.toolTypeToString(event.getToolType(i)));
        }
        return sb.toString();
    }

    private static boolean isStylusPointer(MotionEvent event) {
        int toolType = event.getToolType(event.getActionIndex());
        return toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_ERASER;
    }

    /** Whether the event may draw: any input, or only the stylus when "only S Pen" is on. */
    public static boolean isDrawingInput(MotionEvent event) {
        return !AppSettings.useOnlySPen() || isStylusPointer(event);
    }

    /** Whether the event may use the controls: only the stylus when "only S Pen in UI" is on too. */
    public static boolean isUiInput(MotionEvent event) {
        return !(AppSettings.useOnlySPen() && AppSettings.useOnlySPenInUi()) || isStylusPointer(event);
    }

    private static boolean hasAxis(int axis) {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null) continue;
            InputDevice.MotionRange range = device.getMotionRange(axis);
            if (range != null && range.getRange() > 0) return true;
        }
        return false;
    }

    public static boolean isPressureSupported() {
        return hasAxis(MotionEvent.AXIS_PRESSURE);
    }

    public static boolean isTouchSizeSupported() {
        return hasAxis(MotionEvent.AXIS_TOUCH_MAJOR) || hasAxis(MotionEvent.AXIS_SIZE);
    }

    // ---------------------------------------------------------------- full version, market

    /** Asks the app store stand-in; it always answers unpaid. */
    public static boolean isFullVersion() {
        return AppStore.isPaid();
    }

    public static void openMarketPage(Context context) {
        String packageName = context.getPackageName();
        try {
            startView(context, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            startView(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    private static void startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
                + ": https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
        } catch (ActivityNotFoundException e) {
            Logger.showToast(R.string.no_share_app, activity);
        }
    }

    /** Days left until the next buy reminder; never for the full version. */
    public static int getDaysToBuyReminder() {
        if (isFullVersion()) return Integer.MAX_VALUE;
        int days = (Integer) AppSettings.get(AppSettings.paidCounterKey());
        try {
            Date since = AppSettings.dateFormat.parse((String) AppSettings.get(AppSettings.paidCounterDateKey()));
            days -= (int) ((System.currentTimeMillis() - since.getTime()) / DAY_MS);
        } catch (Exception e) {
            // No valid date stored yet: the counter alone decides.
        }
        return days;
    }

    /**
     * Shows the next reminder (feedback, Pro offer or thanks, in turn; thanks only for the full
     * version) and starts the count to the next one.
     */
    public static void showReminder(Context context) {
        int type = (Integer) AppSettings.get(REMINDER_TYPE_KEY);
        if (type == 0) showFeedbackDialog(context);
        else if (type == 1) showProOffer(R.string.title_pro_info, context);
        else showThanksDialog(context);
        AppSettings.save(isFullVersion() ? 2 : (type == 0 ? 1 : 0), REMINDER_TYPE_KEY, false);
        AppSettings.save(BUY_REMINDER_DAYS, AppSettings.paidCounterKey(), true);
        AppSettings.save(AppSettings.dateFormat.format(new Date()), AppSettings.paidCounterDateKey(), true);
    }

    /** The Pro offer: the title, what Pro gives, and a Buy button to the market page. */
    public static void showProOffer(int titleRes, Context context) {
        new Handler(Looper.getMainLooper()).post(new ReminderTask(context, 1, titleRes));
    }

    /** Asks for feedback on the market page. */
    public static void showFeedbackDialog(Context context) {
        new Handler(Looper.getMainLooper()).post(new ReminderTask(context, 0, R.string.app_name));
    }

    public static void showThanksDialog(Context context) {
        new Handler(Looper.getMainLooper()).post(new ReminderTask(context, 2, R.string.title_pro_info));
    }

    /** Builds a reminder dialog on the UI thread: kind 0 feedback, 1 Pro offer, 2 thanks. */
    public static final class ReminderTask implements Runnable {
        public final Context context;
        public final int kind;
        public final int titleRes;

        public ReminderTask(Context context, int kind, int titleRes) {
            this.context = context;
            this.kind = kind;
            this.titleRes = titleRes;
        }

        @Override
        public void run() {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(titleRes);
                switch (kind) {
                    case 0:
                        builder.setPositiveButton(R.string.google_play_page, new DialogClickListener3(1, context));
                        builder.setNegativeButton(R.string.cancel, null);
                        break;
                    case 1:
                        builder.setMessage(R.string.fullVersionInfoText);
                        builder.setPositiveButton(R.string.buy_pro, new DialogClickListener3(0, context));
                        builder.setNegativeButton(R.string.cancel, null);
                        break;
                    default:
                        builder.setMessage(R.string.fullVersionInfoText);
                        builder.setPositiveButton(android.R.string.ok, null);
                }
                builder.show();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }
}
