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

/**
 * Guesses a background color from a bitmap and fades pixels near it into transparency. Results are
 * written to a copy; the input bitmap is left unchanged.
 */
public final class BackgroundColorDetector {
    public BitmapCallback callback = null;
    public Runnable onDone = null;
    public Bitmap bitmap = null;
    public int dominantColor = 0;
    public Context context = null;
    public Handler handler = null;
    public JobDialog progressDialog = null;
    public final RectF bounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    public float tolerance;

    /**
     * Counts colors along row i from column i2 up to, but not including, i3. The end is clamped to
     * width - 1, so the last column is never counted: width 100, i2 = -5, i3 = 200 counts columns
     * 0 to 98. Rows at or past the height are skipped.
     */
    public static void countRowColors(Bitmap bitmap, HashMap<Integer, Integer> hashMap, int i, int i2, int i3) {
        Integer zero = 0;
        int width = bitmap.getWidth();
        if (i < bitmap.getHeight()) {
            if (i2 < 0) {
                i2 = 0;
            }
            if (i3 >= width) {
                i3 = width - 1;
            }
            while (i2 < i3) {
                int pixel = bitmap.getPixel(i2, i);
                Integer count = hashMap.containsKey(pixel) ? hashMap.get(pixel) : zero;
                if (count == null) {
                    count = zero;
                }
                hashMap.put(pixel, count + 1);
                i2++;
            }
        }
    }

    /**
     * Same as countRowColors for column i, counting rows from i2 up to, but not including, i3
     * clamped to height - 1.
     */
    public static void countColumnColors(Bitmap bitmap, HashMap<Integer, Integer> hashMap, int i, int i2, int i3) {
        Integer zero = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (i < width) {
            if (i2 < 0) {
                i2 = 0;
            }
            if (i3 >= height) {
                i3 = height - 1;
            }
            while (i2 < i3) {
                int pixel = bitmap.getPixel(i, i2);
                Integer count = hashMap.containsKey(pixel) ? hashMap.get(pixel) : zero;
                if (count == null) {
                    count = zero;
                }
                hashMap.put(pixel, count + 1);
                i2++;
            }
        }
    }

    // Fades pixels close to the given color: fully transparent below the tolerance, ramping to opaque over 48 more.
    public static void applyTolerance(Bitmap bitmap, int i, float f) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float f2 = f + 48.0f;
        for (int i2 = 0; i2 < width; i2++) {
            for (int i3 = 0; i3 < height; i3++) {
                int pixel = bitmap.getPixel(i2, i3);
                // Distance is the sum of absolute ARGB channel differences, 0 to 1020. With
                // tolerance 32, a distance of 56 gives alpha (24 / 48) * 255, truncated to 127.
                float abs = Math.abs(Color.red(i) - Color.red(pixel)) + Math.abs(Color.green(i) - Color.green(pixel)) + Math.abs(Color.blue(i) - Color.blue(pixel)) + Math.abs(Color.alpha(i) - Color.alpha(pixel));
                float f3 = abs < f ? 0.0f : abs < f2 ? ((abs - f) / (f2 - f)) * 255.0f : 255.0f;
                if (f3 > 255.0f) {
                    f3 = 255.0f;
                }
                // Pixels past the ramp keep their own alpha; faded pixels get the ramp alpha in
                // place of theirs.
                if (f3 != 255.0f) {
                    pixel = Color.argb((int) f3, Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                }
                bitmap.setPixel(i2, i3, pixel);
            }
        }
    }

    /**
     * Setup for a full analysis; the tolerance defaults to 32.
     */
    public BackgroundColorDetector(Context context, BitmapCallback bitmapCallback, Runnable runnable, Bitmap bitmap) {
        this.tolerance = 32.0f;
        this.callback = bitmapCallback;
        this.onDone = runnable;
        this.bitmap = bitmap;
        this.context = context;
    }

    /**
     * Sets only tolerance and sampling bounds; context, callback and bitmap stay null.
     */
    public BackgroundColorDetector(float f, RectF rectF) {
        this.tolerance = f;
        this.bounds.set(rectF);
    }

    /**
     * Returns the color with the highest count, or 0 for an empty map. On a tie the first in
     * HashMap iteration order wins, and that order is unspecified.
     */
    public static int findDominantColor(HashMap<Integer, Integer> hashMap) {
        long j = 0;
        int i = 0;
        for (Map.Entry<Integer, Integer> entry : hashMap.entrySet()) {
            if (entry.getValue().intValue() > j) {
                j = entry.getValue().intValue();
                i = entry.getKey().intValue();
            }
        }
        return i;
    }

    // Samples a 3-pixel frame inside the bounds to find the background color.
    public final Bitmap removeBackgroundFromBorders(Bitmap bitmap) {
        // Bounds are fractions of the size measured inward from each edge, so right and bottom are
        // insets. Width 200 with left and right 0.1 gives left 20 and right 199 - 20 = 179.
        Rect rect = new Rect((int) (this.bounds.left * bitmap.getWidth()), (int) (this.bounds.top * bitmap.getHeight()), (int) ((bitmap.getWidth() - 1) - (bitmap.getWidth() * this.bounds.right)), (int) ((bitmap.getHeight() - 1) - (bitmap.getHeight() * this.bounds.bottom)));
        HashMap<Integer, Integer> hashMap = new HashMap<>();
        for (int i3 = rect.top; i3 < rect.top + 3; i3++) {
            countRowColors(bitmap, hashMap, i3, rect.left, rect.right);
        }
        // The bottom and right strips count inward from the far edge.
        for (int i4 = rect.bottom; i4 > rect.bottom - 3; i4--) {
            countRowColors(bitmap, hashMap, i4, rect.left, rect.right);
        }
        for (int i5 = rect.left; i5 < rect.left + 3; i5++) {
            countColumnColors(bitmap, hashMap, i5, rect.top, rect.bottom);
        }
        for (int i6 = rect.right; i6 > rect.right - 3; i6--) {
            countColumnColors(bitmap, hashMap, i6, rect.top, rect.bottom);
        }
        this.dominantColor = findDominantColor(hashMap);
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
            Bitmap createBitmap = Bitmap.createBitmap(copy.getWidth(), copy.getHeight(), Bitmap.Config.ARGB_8888);
            for (int i2 = 0; i2 < copy.getWidth(); i2++) {
                for (int i3 = 0; i3 < copy.getHeight(); i3++) {
                    // Only the exact value 0 counts as transparent; an alpha-0 pixel with other
                    // channels set is treated as opaque.
                    if (copy.getPixel(i2, i3) == 0) {
                        createBitmap.setPixel(i2, i3, -16777216);
                    } else {
                        createBitmap.setPixel(i2, i3, -16776961);
                        // A non-transparent pixel gets the edge marker when any of its 8 neighbors
                        // is outside the bitmap or transparent. This reads nine pixels per pixel.
                        for (int i4 = i2 - 1; i4 <= i2 + 1; i4++) {
                            for (int i5 = i3 - 1; i5 <= i3 + 1; i5++) {
                                if (i4 < 0 || i4 >= copy.getWidth() || i5 < 0 || i5 >= copy.getHeight() || copy.getPixel(i4, i5) == 0) {
                                    createBitmap.setPixel(i2, i3, -256);
                                }
                            }
                        }
                    }
                }
            }
            HashMap<Integer, Integer> hashMap = new HashMap<>();
            for (int i6 = 0; i6 < copy.getWidth(); i6++) {
                for (int i7 = 0; i7 < copy.getHeight(); i7++) {
                    if (createBitmap.getPixel(i6, i7) == -256) {
                        int pixel = copy.getPixel(i6, i7);
                        Integer count = hashMap.containsKey(pixel) ? hashMap.get(pixel) : zero;
                        if (count == null) {
                            count = zero;
                        }
                        hashMap.put(pixel, count + 1);
                    }
                }
            }
            // With no edge pixels the color stays 0.
            color = findDominantColor(hashMap);
            createBitmap.recycle();
        }
        this.dominantColor = color;
        applyTolerance(copy, color, this.tolerance);
        return copy;
    }

    public final void startAnalysis() {
        if (this.bitmap == null) {
            return;
        }
        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one.
        this.handler = new Handler();
        // The progress dialog is created once and reused on later calls.
        if (this.progressDialog == null) {
            this.progressDialog = new JobDialog(R.string.analyzingImage_, this.context);
            this.progressDialog.show();
        }
        // The analysis itself runs on a new thread.
        new Thread(new DeferredTask(this, 0)).start();
    }
}
