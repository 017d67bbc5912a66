/*
 * Turns a bitmap into a two-tone image by comparing each pixel's brightness with level.
 * startAnalysis shows a progress dialog and starts BackgroundTask3 with code 0 on a new thread,
 * passing this object so that task can reach the bitmap, level, mode, callback and dialog.
 * threshold is static and works on a mutable ARGB_8888 copy, leaving the source bitmap as it was.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import com.zalverio.FP_sDraw.R;

public final class ImageAnalyzer {
   public JobDialog progressDialog = null;
   public final Context context;
   public final BitmapCallback callback;
   public final Runnable finishAction;
   public Bitmap bitmap;
   public final int level;
   public final int mode;
   public final Handler handler;

   public ImageAnalyzer(Context context, BitmapCallback callback, Runnable finishAction, Bitmap bitmap, int level, int mode) {
      this.context = context;
      this.callback = callback;
      this.finishAction = finishAction;
      this.bitmap = bitmap;
      this.level = level;
      this.mode = mode;
      // The no-argument Handler binds to the constructing thread's Looper, so the constructor must
      // run on a thread that has one, such as the UI thread.
      this.handler = new Handler();
   }

   public static Bitmap threshold(Bitmap source, int level, int mode) {
      // All recolouring happens on this copy; with a mode other than 1 to 3, the copy is returned
      // with every pixel as it was.
      Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);

      for(int x = 0; x < result.getWidth(); ++x) {
         for(int y = 0; y < result.getHeight(); ++y) {
            int[] rgb = new int[3];
            int color = result.getPixel(x, y);
            rgb[0] = Color.red(color);
            rgb[1] = Color.green(color);
            rgb[2] = Color.blue(color);
            double redSq = (double)(rgb[0] * rgb[0]);
            double greenSq = (double)(rgb[1] * rgb[1]);
            double blueSq = (double)(rgb[2] * rgb[2]);
            // perceived brightness of the pixel
            final int gray = (int)Math.sqrt(blueSq * 0.068 + (greenSq * 0.691 + redSq * 0.241));

            // A non-negative level makes pixels darker than level black. Mode 1 turns the rest
            // white, mode 2 makes the rest transparent, and mode 3 makes the dark pixels
            // transparent and the rest white. With level 0 no pixel counts as dark.
            if (level >= 0) {
               if (mode == 1) {
                  result.setPixel(x, y, gray < level ? Color.BLACK : Color.WHITE);
               }

               if (mode == 2) {
                  result.setPixel(x, y, gray < level ? Color.BLACK : Color.TRANSPARENT);
               }

               if (mode == 3) {
                  result.setPixel(x, y, gray < level ? Color.TRANSPARENT : Color.WHITE);
               }
            }

            // A negative level inverts the test: pixels brighter than -level take the "dark"
            // colour.
            if (level < 0) {
               // Example: with level -200 in mode 1, only pixels with gray above 200 turn black
               // and all others turn white.
               if (mode == 1) {
                  result.setPixel(x, y, gray > -level ? Color.BLACK : Color.WHITE);
               }

               if (mode == 2) {
                  result.setPixel(x, y, gray > -level ? Color.BLACK : Color.TRANSPARENT);
               }

               if (mode == 3) {
                  result.setPixel(x, y, gray > -level ? Color.TRANSPARENT : Color.WHITE);
               }
            }
         }
      }

      return result;
   }

   public final void startAnalysis() {
      // With a null bitmap nothing happens at all: no dialog is shown and no thread is started.
      if (this.bitmap != null) {
         (this.progressDialog = new JobDialog(R.string.analyzingImage_, this.context)).show();
         (new Thread(new BackgroundTask3(this, 0))).start();
      }
   }
}
