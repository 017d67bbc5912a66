/*
 * Runs one of two jobs on a Runnable, chosen by which constructor built it. Mode 0 draws a base
 * bitmap into a canvas, then moves the colors of a second bitmap part of the way toward their
 * inverse, by an amount read from a slider, and shows that bitmap in an ImageView. Mode 1 renders
 * the current page of a project and saves it to the gallery under a dated file name with the
 * chosen format, reporting progress, success, cancellation or error through the activity. In every
 * mode-1 outcome it recycles the rendered bitmap and posts a DispatchRunnable to the DrawCore
 * handler. The untyped fields are reused by both modes and cast back in run.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.widget.ImageView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageExportTask implements Runnable {

    public final int mode;
    public final Object input;
    public final Object canvas;
    public final Object bitmap;
    public final Object paint;
    public final Object filterBitmap;
    public final Object view;

    /**
     * Mode 0 keeps each argument in the field of the matching name.
     */
    public ImageExportTask(RangeSlider input, Canvas canvas, Bitmap bitmap, Paint paint, Bitmap filterBitmap, ImageView view) {
        this.mode = 0;
        this.input = input;
        this.canvas = canvas;
        this.bitmap = bitmap;
        this.paint = paint;
        this.filterBitmap = filterBitmap;
        this.view = view;
    }

    /**
     * Mode 1 stores the flag in input, the project in canvas, the format in bitmap, the dialog in
     * filterBitmap, the activity in paint and the DrawCore in view; run casts the fields back by
     * this mapping.
     */
    public ImageExportTask(AtomicBoolean wasCanceled, Project currentFile, Bitmap.CompressFormat format, JobDialog loadingProgressDialog, MainActivity mainActivity, DrawCore drawCore) {
        this.mode = 1;
        this.input = wasCanceled;
        this.canvas = currentFile;
        this.bitmap = format;
        this.filterBitmap = loadingProgressDialog;
        this.paint = mainActivity;
        this.view = drawCore;
    }

    @Override
    public final void run() {
        // Mode 1 has no case of its own and runs the default branch.
        switch (this.mode) {
            default: {
                Bitmap bitmap = null;
                try {
                    // wait while an autosave is running
                    while (AutoSaveManager.currentSaveFile != null && ((AtomicBoolean)this.input).get()) {
                        // Polls every 10 ms; the wait also ends as soon as the flag is cleared.
                        Thread.sleep(10);
                    }
                    // The flag must still be true to go on; a cleared flag throws
                    // CancellationException, which shows the stopped-by-user message instead of an
                    // error.
                    if (!((AtomicBoolean)this.input).get()) {
                        throw new CancellationException();
                    }
                    ((Project)this.canvas).loadPreferences();
                    // The same flag is passed to the renderer and later to the saver, so clearing
                    // it can stop the work at those steps too.
                    bitmap = ((Project)this.canvas).getCurrentPage().renderBitmap(true, (AtomicBoolean)this.input);
                    // Locale.US keeps the date digits ASCII whatever the device locale is.
                    final String dateTime = new SimpleDateFormat("yyyyMMdd_", Locale.US).format(new Date());
                    // the project name is cut to at most 15 characters
                    String name = ((Project) this.canvas).getName2().length() > 15 ? ((Project) this.canvas).getName2().substring(0, 15) : ((Project) this.canvas).getName2();
                    // For a project named "Weekend sketches v2" the name becomes "Weekend sketche"
                    // plus "_" and the current time in whole seconds.
                    name += "_" + System.currentTimeMillis() / 1000L;
                    String extension = ".png";
                    // JPEG gives .jpg, any WEBP variant gives .webp where the SDK check allows it,
                    // and every other format keeps .png.
                    if (this.bitmap == Bitmap.CompressFormat.JPEG) {
                        extension = ".jpg";
                    }
                    if (Build.VERSION.SDK_INT >= 14 && this.bitmap == Bitmap.CompressFormat.WEBP) {
                        extension = ".webp";
                    }
                    if (Build.VERSION.SDK_INT >= 30) {
                        if (this.bitmap == Bitmap.CompressFormat.WEBP_LOSSLESS) {
                            extension = ".webp";
                        }
                        if (this.bitmap == Bitmap.CompressFormat.WEBP_LOSSY) {
                            extension = ".webp";
                        }
                    }
                    name = Utils.sanitizeFileName(dateTime + name + extension);
                    ((JobDialog) this.filterBitmap).setMessage(((MainActivity)this.paint).getString(R.string.export_saving_image, new Object[] { (this.bitmap == Bitmap.CompressFormat.JPEG) ? "JPEG" : extension.substring(1).toUpperCase(Locale.US) }));
                    final File file = Utils.saveImageToGallery(((MainActivity) this.paint), bitmap, name, (Bitmap.CompressFormat) this.bitmap, (AtomicBoolean) this.input);
                    // A null result is turned into an IOException so it takes the same error path
                    // as a thrown failure.
                    if (file == null) {
                        throw new IOException("Image export returned no file");
                    }
                    else {
                        Logger.log("Image saved to: " + file);
                        Logger.showMessage(((MainActivity) this.paint), ((MainActivity) this.paint).getString(R.string.image_exported_to_gallery));
                    }
                }
                catch (CancellationException e2) {
                    Logger.showMessage(R.string.stoppedByUser, ((MainActivity) this.paint));
                }
                catch (Throwable e) {
                    if (e instanceof InterruptedException) {
                        // Restores the interrupt status that Thread.sleep cleared when it threw,
                        // so the thread still shows as interrupted.
                        Thread.currentThread().interrupt();
                    }
                    Logger.showMessage(((MainActivity) this.paint), ((MainActivity) this.paint).getString(R.string.error_exporting_image) + ":\n" + MainMenuDialog.errorMessage(((MainActivity) this.paint), e));
                    Logger.error(e);
                }
                finally {
                    // The bitmap is null when the failure happened before or during rendering, so
                    // only a bitmap that was actually created is recycled.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    // The finishing runnable is posted whether the export succeeded, failed or was
                    // cancelled, and it carries this worker thread.
                    final Thread currentImageGenerationThread = Thread.currentThread();
                    ((DrawCore) this.view).handler.post(new DispatchRunnable(((DrawCore) this.view), currentImageGenerationThread, (Project) this.canvas, (JobDialog) this.filterBitmap, 0));
                }
                break;
            }
            case 0: {
                // A slider at 50 gives an amount of 0.5.
                float amount = ((RangeSlider) this.input).getProgress() / 100.0f;
                ((Canvas) this.canvas).drawBitmap((Bitmap) this.bitmap, 0, 0, (Paint) this.paint);
                final Bitmap filtered = (Bitmap) this.filterBitmap;
                // With no second bitmap or an amount of 0 or less the filter is skipped, and the
                // ImageView still gets that bitmap, which may be null.
                if (filtered != null && !(amount <= 0.0f)) {
                    if (amount > 1.0f) {
                        amount = 1.0f;
                    }
                    final int width = filtered.getWidth();
                    final int height = filtered.getHeight();
                    // getPixels fills one packed ARGB int per pixel, row by row.
                    final int count = width * height;
                    final int[] pixels = new int[count];
                    filtered.getPixels(pixels, 0, width, 0, 0, width, height);
                    // moves each color channel toward its inverse by the given amount, alpha stays
                    for (int i = 0; i < count; i++) {
                        final int pixel = pixels[i];
                        final int alpha = pixel >>> 24 & 0xff;
                        final int red = pixel >>> 16 & 0xff;
                        final int green = pixel >>> 8 & 0xff;
                        final int blue = pixel & 0xff;
                        // Equals red + amount × (255 − 2·red): with red 55 and amount 0.5 this is
                        // 55 + 72.5 = 127.5, truncated to 127; at amount 1 it gives 255 − red.
                        final int newRed = Math.min(255, Math.max(0, (int) ((255 - red * 2) * amount + red)));
                        final int newGreen = Math.min(255, Math.max(0, (int) ((255 - green * 2) * amount + green)));
                        final int newBlue = Math.min(255, Math.max(0, (int) ((255 - blue * 2) * amount + blue)));
                        pixels[i] = alpha << 24 | newRed << 16 | newGreen << 8 | newBlue;
                    }
                    // The result is written back into the same bitmap rather than into a copy.
                    filtered.setPixels(pixels, 0, width, 0, 0, width, height);
                }
                ((ImageView) this.view).setImageBitmap(filtered);
                break;
            }
        }
    }
}
