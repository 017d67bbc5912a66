/*
 * Loads a source image for the pixel-art export screen in two steps. Kind 0 decodes the activity's
 * sourceFile into sourceBitmap and posts a kind-1 task to the activity's handler. Kind 1 clears
 * optionsLayout and rebuilds it with a hint, a size-info line kept in hintView, and a row of "xN"
 * scale buttons whose range depends on the image size and the API level, then clicks the first
 * button. Errors in either step are logged and not rethrown.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SaveAsPixelArtActivity;

import java.util.ArrayList;

public final class PixelArtLoadTask implements Runnable {

    public final int kind;
    public final SaveAsPixelArtActivity activity;

    public PixelArtLoadTask(final SaveAsPixelArtActivity saveAsPixelArtActivity, final int kind) {
        this.kind = kind;
        this.activity = saveAsPixelArtActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 0: {
            try {
                Logger.log("Start loading file: " + this.activity.sourceFile);
                // BitmapFactory.decodeFile returns null when the file cannot be decoded, and the
                // second step stops early in that case.
                this.activity.sourceBitmap = BitmapFactory.decodeFile(this.activity.sourceFile.getAbsolutePath());
                Logger.log("File loaded: " + this.activity.sourceFile);
                Logger.log("originalImage: " + this.activity.sourceBitmap);
                Logger.log("onImageLoadedAsync()");
                // Building the options is handed to the activity's handler as a new task of kind
                // 1.
                this.activity.handler.post(new PixelArtLoadTask(this.activity, 1));
            }
            catch (Exception e) {
                Logger.error(e);
            }
            break;
        }
        default: {
            // Each new scale button is appended to the activity's pendingList.
            final ArrayList<RippleLayout> pendingList = this.activity.pendingList;
            try {
                Logger.log("Runnable post successful");
                Logger.log("originalImage: " + this.activity.sourceBitmap);
                // A failed decode leaves the previous options in place, because the return comes
                // before removeAllViews.
                if (this.activity.sourceBitmap == null) {
                    return;
                }
                this.activity.optionsLayout.removeAllViews();
                final TextView textView = new TextView(this.activity);
                textView.setText(R.string.save_as_pixel_art_hint);
                textView.setTextColor(MainMenuDialog.iconColor);
                textView.setTextSize(MainMenuDialog.smallTextSize);
                this.activity.optionsLayout.addView(textView);
                this.activity.hintView = new TextView(this.activity);
                this.activity.hintView.setText(R.string.save_as_pixel_art_size_info);
                this.activity.hintView.setTextColor(MainMenuDialog.textColor);
                this.activity.hintView.setTextSize(MainMenuDialog.mediumTextSize);
                this.activity.hintView.setTypeface(Typeface.DEFAULT_BOLD);
                this.activity.optionsLayout.addView(this.activity.hintView);
                final LinearLayout linearLayout = new LinearLayout(this.activity);
                linearLayout.setPadding(0, Utils.dp(10), 0, 0);
                linearLayout.setGravity(17);
                this.activity.optionsLayout.addView(linearLayout);
                // Width times height divided by one million, so a 1000×1000 image gives 1.0.
                final float megapixels = this.activity.sourceBitmap.getWidth() * this.activity.sourceBitmap.getHeight() / 1000000.0f;
                Logger.log("Megapixels = " + megapixels);
                int megapixelsLimit;
                if (Build.VERSION.SDK_INT < 26) {
                    megapixelsLimit = 2;
                }
                else {
                    megapixelsLimit = 20;
                }
                final int megapixelsMax = megapixelsLimit;
                int variants_min;
                if (Build.VERSION.SDK_INT < 26) {
                    variants_min = 2;
                }
                else {
                    variants_min = 4;
                }
                final int variantsMin = variants_min;
                // Output area grows with the square of the scale, hence the square root. A 1 MP
                // source under a 20 MP limit gives sqrt(20)=4.47, so 4, and the result is capped
                // at 30. A source larger than the limit gives 1, so at least x1 is offered.
                final int variantsMax = Math.max(1, Math.min((int) Math.sqrt(megapixelsMax / megapixels), 30));
                // When the image only allows a smaller maximum than the usual minimum, the minimum
                // drops to that maximum so the range is never inverted.
                final int variantsLow = Math.min(variantsMin, variantsMax);
                Logger.log("megapixels_max = " + megapixelsMax);
                Logger.log("variants_min = " + variantsMin);
                Logger.log("variants_max = " + variantsMax);
                final float[] array = new float[5];
                for (int i = 0; i < 5; ++i) {
                    // Five points go from variantsLow in steps of a fifth of the range and never
                    // reach variantsMax; with low 4 and max 30 they are 4, 9.2, 14.4, 19.6 and
                    // 24.8.
                    array[i] = i / 5.0f * (variantsMax - variantsLow) + variantsLow;
                }
                int intValue = 0;
                for (int j = 0; j < 5; ++j) {
                    // Truncation can make neighboring points equal; the points never decrease, so
                    // comparing with the previous scale is enough to skip repeats, and with low
                    // and max both 1 only one x1 button is made.
                    final int scale = (int)array[j];
                    if (scale != intValue) {
                        final RippleLayout rippleLayout = new RippleLayout(this.activity);
                        pendingList.add(rippleLayout);
                        intValue = scale;
                        // The scale goes into the tag, which is where the click listener can read
                        // it back.
                        rippleLayout.setTag(scale);
                        rippleLayout.setText("x" + scale);
                        rippleLayout.setOnClickListener(new SaveAsPixelArtClickListener(this.activity, 1));
                        final ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                        layoutParams.setMargins(Utils.dp(3), 0, Utils.dp(3), 0);
                        linearLayout.addView(rippleLayout, layoutParams);
                    }
                }
                // The first scale is selected by default. array[0] equals variantsLow of at least
                // 1, so at least one button exists.
                pendingList.get(0).performClick();
            }
            catch (Throwable e2) {
                Logger.error(e2);
            }
            break;
        }
        }
    }
}
