/*
 * Previews a hue and brightness change on a layer from two slider values. It shows both values in
 * their labels and draws the source bitmap onto the canvas with the paint. If the target bitmap
 * exists and the change is not neutral, it reads every pixel into an int array, has Utils.shiftHue
 * adjust them in place, and writes them back. The result is then shown in the image view.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

public final class HueBrightnessTask implements Runnable {
    public final LayerMenuPopup host;
    public final RangeSlider hueBar;
    public final RangeSlider brightnessBar;
    public final TextView hueLabel;
    public final TextView brightnessLabel;
    public final Canvas canvas;
    public final Bitmap sourceBitmap;
    public final Paint paint;
    public final Bitmap bitmap;
    public final ImageView imageView;

    public HueBrightnessTask(LayerMenuPopup host, RangeSlider hueBar, RangeSlider brightnessBar, TextView hueLabel, TextView brightnessLabel, Canvas canvas, Bitmap sourceBitmap, Paint paint, Bitmap bitmap, ImageView imageView) {
        this.host = host;
        this.hueBar = hueBar;
        this.brightnessBar = brightnessBar;
        this.hueLabel = hueLabel;
        this.brightnessLabel = brightnessLabel;
        this.canvas = canvas;
        this.sourceBitmap = sourceBitmap;
        this.paint = paint;
        this.bitmap = bitmap;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        int nHue = this.hueBar.getProgress();
        int nBrightness = this.brightnessBar.getProgress();
        DrawCore editor = this.host.core;
        hueLabel.setText(editor.activity.getString(R.string.layer_hue_value, nHue));
        brightnessLabel.setText(editor.activity.getString(R.string.layer_brightness_value, nBrightness));
        // Runs before the null check, so the canvas is drawn on even when no target bitmap is
        // given.
        this.canvas.drawBitmap(this.sourceBitmap, 0.0F, 0.0F, this.paint);
        float fHue = (float)nHue;
        Point screenSize = Utils.displaySize;
        Bitmap image = this.bitmap;
        if (image != null) {
            // Normalizes the hue into the range 0 to 360 so negative or wrapped values behave
            // alike: -30 becomes 330, and 370 becomes 10.
            float h = fHue % 360.0F;
            if (h < 0.0F) {
                h += 360.0F;
            }

            // A hue of 0 (or any multiple of 360) with brightness 0 is neutral, so the per-pixel
            // pass is skipped and the bitmap is shown as it is.
            if (h != 0.0F || nBrightness != 0) {
                int w = image.getWidth();
                int h1 = image.getHeight();
                int[] hsv = new int[w * h1];
                float[] output = new float[3];
                // Reads a full w by h1 block with stride w, so the array holds one row after
                // another and has exactly w * h1 entries.
                image.getPixels(hsv, 0, w, 0, 0, w, h1);
                Utils.shiftHue(hsv, w * h1, h, nBrightness, output);
                image.setPixels(hsv, 0, w, 0, 0, w, h1);
            }
        }

        // If the bitmap is null, the image view is cleared by being given null.
        this.imageView.setImageBitmap(image);
    }
}
