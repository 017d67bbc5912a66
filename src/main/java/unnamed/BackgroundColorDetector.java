/*
 * Estimates an image's background color and returns a copy in which pixels near that color fade to
 * transparent. It has two ways to sample the background. One samples a 3-pixel frame inside
 * fractional inset bounds. The other samples the non-zero pixels that touch a zero pixel or the
 * image edge. Both tally exact ARGB values in a HashMap, keep the most frequent one in
 * dominantColor, and run applyTolerance on a mutable ARGB_8888 copy, so the caller's bitmap is
 * only read. The context and callback constructor serves startAnalysis, which shows a progress
 * dialog and hands the work to a background thread, while the tolerance and bounds constructor
 * serves direct calls.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;

import com.zalverio.FP_sDraw.R;

import java.util.HashMap;
import java.util.Map;

public final class BackgroundColorDetector {
    public BitmapCallback callback = null;
    public Runnable onDone = null;
    public Bitmap bitmap = null;
    public int dominantColor = 0;
    public Context context = null;
    /**
     * Created by startAnalysis on the calling thread and bound to that thread's Looper.
     */
    public Handler handler = null;
    /**
     * Created at most once by startAnalysis and reused on later calls.
     */
    public JobDialog progressDialog = null;
    /**
     * Fractional insets: left and top scale the width and height from the top-left corner, right
     * and bottom from the far edges, and all zero means the whole image.
     */
    public final RectF bounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    /**
     * Channel-distance threshold passed to applyTolerance, 32 by default.
     */
    public float tolerance;

    /**
     * Counts colors along row y from column from up to, but not including, to. The end is clamped
     * to width - 1, so the last column is never counted: width 100, from = -5, to = 200 counts
     * columns 0 to 98. Rows at or past the height are skipped.
     */
    public static void countRowColors(Bitmap bitmap, HashMap<Integer, Integer> counts, int y, int from, int to) {
        Integer zero = 0;
        int width = bitmap.getWidth();
        if (y < bitmap.getHeight()) {
            if (from < 0) {
                from = 0;
            }
            if (to >= width) {
                to = width - 1;
            }
            while (from < to) {
                int pixel = bitmap.getPixel(from, y);
                // The null check below also covers a key that is mapped to a null value.
                Integer count = counts.containsKey(pixel) ? counts.get(pixel) : zero;
                if (count == null) {
                    count = zero;
                }
                // Keys are exact ARGB ints, so colors that differ by 1 in any channel are counted
                // separately.
                counts.put(pixel, count + 1);
                from++;
            }
        }
    }

    /**
     * Same as countRowColors for column x, counting rows from from up to, but not including, to
     * clamped to height - 1.
     */
    public static void countColumnColors(Bitmap bitmap, HashMap<Integer, Integer> counts, int x, int from, int to) {
        Integer zero = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (x < width) {
            if (from < 0) {
                from = 0;
            }
            if (to >= height) {
                to = height - 1;
            }
            while (from < to) {
                int pixel = bitmap.getPixel(x, from);
                Integer count = counts.containsKey(pixel) ? counts.get(pixel) : zero;
                if (count == null) {
                    count = zero;
                }
                counts.put(pixel, count + 1);
                from++;
            }
        }
    }

    // Fades pixels close to the given color: fully transparent below the tolerance, ramping to opaque over 48 more.
    public static void applyTolerance(Bitmap bitmap, int color, float tolerance) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float rampEnd = tolerance + 48.0f;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixel = bitmap.getPixel(x, y);
                // Sum of absolute differences over all four channels, from 0 to 1020, with alpha
                // weighted like a color channel.
                float distance = Math.abs(Color.red(color) - Color.red(pixel)) + Math.abs(Color.green(color) - Color.green(pixel)) + Math.abs(Color.blue(color) - Color.blue(pixel)) + Math.abs(Color.alpha(color) - Color.alpha(pixel));
                // With tolerance 32 the ramp ends at 80: distance 20 gives 0, distance 56 gives
                // (56 - 32) / 48 * 255 = 127.5, truncated to 127 below, and 80 or more gives 255.
                float alpha = distance < tolerance ? 0.0f : distance < rampEnd ? ((distance - tolerance) / (rampEnd - tolerance)) * 255.0f : 255.0f;
                if (alpha > 255.0f) {
                    alpha = 255.0f;
                }
                // Only non-opaque results rewrite the pixel, and the new alpha replaces the
                // pixel's own alpha rather than scaling it, so pixels at 255 keep whatever alpha
                // they had.
                if (alpha != 255.0f) {
                    pixel = Color.argb((int) alpha, Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                }
                bitmap.setPixel(x, y, pixel);
            }
        }
    }

    public BackgroundColorDetector(Context context, BitmapCallback callback, Runnable onDone, Bitmap bitmap) {
        this.tolerance = 32.0f;
        this.callback = callback;
        this.onDone = onDone;
        this.bitmap = bitmap;
        this.context = context;
    }

    public BackgroundColorDetector(float tolerance, RectF bounds) {
        this.tolerance = tolerance;
        this.bounds.set(bounds);
    }

    /**
     * Returns the key with the strictly highest count, so on a tie the first key met in HashMap
     * iteration order wins, and an empty map gives 0.
     */
    public static int findDominantColor(HashMap<Integer, Integer> counts) {
        long maxCount = 0;
        int dominant = 0;
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            if (entry.getValue().intValue() > maxCount) {
                maxCount = entry.getValue().intValue();
                dominant = entry.getKey().intValue();
            }
        }
        return dominant;
    }

    // Samples a 3-pixel frame inside the bounds to find the background color.
    public final Bitmap removeBackgroundFromBorders(Bitmap bitmap) {
        // Example: width 200 with left and right both 0.1 gives left 20 and right 199 - 20 = 179,
        // and zero bounds give 0..width-1 by 0..height-1.
        Rect rect = new Rect((int) (this.bounds.left * bitmap.getWidth()), (int) (this.bounds.top * bitmap.getHeight()), (int) ((bitmap.getWidth() - 1) - (bitmap.getWidth() * this.bounds.right)), (int) ((bitmap.getHeight() - 1) - (bitmap.getHeight() * this.bounds.bottom)));
        HashMap<Integer, Integer> counts = new HashMap<>();
        for (int y = rect.top; y < rect.top + 3; y++) {
            countRowColors(bitmap, counts, y, rect.left, rect.right);
        }
        // Counts rect.bottom and the two rows above it, and the column loops count the corner
        // pixels a second time.
        for (int y = rect.bottom; y > rect.bottom - 3; y--) {
            countRowColors(bitmap, counts, y, rect.left, rect.right);
        }
        for (int x = rect.left; x < rect.left + 3; x++) {
            countColumnColors(bitmap, counts, x, rect.top, rect.bottom);
        }
        for (int x = rect.right; x > rect.right - 3; x--) {
            countColumnColors(bitmap, counts, x, rect.top, rect.bottom);
        }
        this.dominantColor = findDominantColor(counts);
        // The mutable copy is what gets faded.
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (Build.VERSION.SDK_INT >= 12) {
            BitmapCompat.enableAlpha(copy);
        }
        applyTolerance(copy, this.dominantColor, this.tolerance);
        return copy;
    }

    // Finds the most common color among opaque pixels that touch transparency or the image edge.
    public final Bitmap removeBackgroundByFlood(Bitmap bitmap) {
        int color = 0;
        Integer zero = 0;
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (Build.VERSION.SDK_INT >= 12) {
            BitmapCompat.enableAlpha(copy);
        }
        if (copy != null && !copy.isRecycled()) {
            // The mask marks each pixel BLACK when its value is 0 (transparent black) and BLUE
            // otherwise, upgrading it to YELLOW when any of its eight neighbours is off the image
            // or 0.
            Bitmap mask = Bitmap.createBitmap(copy.getWidth(), copy.getHeight(), Bitmap.Config.ARGB_8888);
            for (int x = 0; x < copy.getWidth(); x++) {
                for (int y = 0; y < copy.getHeight(); y++) {
                    if (copy.getPixel(x, y) == 0) {
                        mask.setPixel(x, y, Color.BLACK);
                    } else {
                        mask.setPixel(x, y, Color.BLUE);
                        for (int nx = x - 1; nx <= x + 1; nx++) {
                            for (int ny = y - 1; ny <= y + 1; ny++) {
                                // The 3x3 window includes the pixel itself, which is non-zero
                                // here, so only neighbours can set YELLOW, and every non-zero
                                // pixel on the image border becomes YELLOW.
                                if (nx < 0 || nx >= copy.getWidth() || ny < 0 || ny >= copy.getHeight() || copy.getPixel(nx, ny) == 0) {
                                    mask.setPixel(x, y, Color.YELLOW);
                                }
                            }
                        }
                    }
                }
            }
            HashMap<Integer, Integer> counts = new HashMap<>();
            for (int x = 0; x < copy.getWidth(); x++) {
                for (int y = 0; y < copy.getHeight(); y++) {
                    // Only YELLOW pixels are tallied, so an image with no zero pixels samples just
                    // its outer ring.
                    if (mask.getPixel(x, y) == Color.YELLOW) {
                        int pixel = copy.getPixel(x, y);
                        Integer count = counts.containsKey(pixel) ? counts.get(pixel) : zero;
                        if (count == null) {
                            count = zero;
                        }
                        counts.put(pixel, count + 1);
                    }
                }
            }
            color = findDominantColor(counts);
            mask.recycle();
        }
        // Stays 0 when the mask pass was skipped.
        this.dominantColor = color;
        applyTolerance(copy, color, this.tolerance);
        return copy;
    }

    /**
     * Returns without doing anything when no bitmap was given. new Handler() binds to the calling
     * thread's Looper, so this must run on a thread that has one. Each call starts a fresh thread
     * running DeferredTask.
     */
    public final void startAnalysis() {
        if (this.bitmap == null) {
            return;
        }
        this.handler = new Handler();
        if (this.progressDialog == null) {
            this.progressDialog = new JobDialog(R.string.analyzingImage_, this.context);
            this.progressDialog.show();
        }
        new Thread(new DeferredTask(this, 0)).start();
    }
}
