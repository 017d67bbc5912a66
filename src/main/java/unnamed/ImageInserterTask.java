/*
 * Inserts an image into the active layer of the current page in two phases chosen by mode. Mode 0
 * reads the image bounds and decodes the image, shrinking the decode size on failure. It may
 * remove the background and threshold the image, then crops it and draws it into the layer tiles
 * through a scale, translate and rotate matrix, and records a history step. It then posts a copy
 * of itself with mode 1 to the editor handler. Any other mode finishes the edit, completes the job
 * dialog, and may switch the tool and shift the stored insert position.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.zalverio.FP_sDraw.R;

import java.io.InputStream;

public final class ImageInserterTask implements Runnable {
  /**
   * 0 selects the decode-and-draw phase; any other value selects the finishing phase.
   */
  public final int mode;
  public final ImageInserter request;
  public final JobDialog callback;
  public final boolean applyStyle;
  public final boolean applyOffset;

  public ImageInserterTask(ImageInserter inserter, JobDialog jobDialog, boolean applyStyle, boolean applyOffset, int mode) {
    this.mode = mode;
    this.request = inserter;
    this.callback = jobDialog;
    this.applyStyle = applyStyle;
    this.applyOffset = applyOffset;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0: {
        ImageInserter inserter = this.request;
        JobDialog callback = this.callback;
        boolean applyStyle = this.applyStyle;
        boolean applyOffset = this.applyOffset;

        try {
          // With no inserter bitmap, the dialog is completed before the error message so that
          // nothing is decoded or drawn.
          if (inserter.bitmap == null) {
            callback.complete();
            Logger.log("ImageInserter: кажется, у нас проблемы... Холст исчез!!!");
            Logger.showMessage(R.string.errorWhileInserting, inserter.editor.activity);
            return;
          }

          // Read only the image bounds first
          BitmapFactory.Options opts = new BitmapFactory.Options();
          opts.inJustDecodeBounds = true;
          try (InputStream is = inserter.editor.activity.getContentResolver().openInputStream(inserter.imageUri)) {
            BitmapFactory.decodeStream(is, null, opts);
          }

          float drawWidth = opts.outWidth;
          float drawHeight = opts.outHeight;
          TouchPoint size = inserter.imageSize;
          // The requested imageSize is used only when neither side exceeds the source. For
          // example, a 4000x3000 source with imageSize 800x600 decodes at 800x600, while imageSize
          // 5000x600 keeps 4000x3000.
          if (!(size.x > drawWidth) && !(size.y > drawHeight)) {
            drawWidth = size.x;
            drawHeight = size.y;
          }

          Layer layer = inserter.editor.project.getCurrentPage().getActiveLayer();
          // Forces the active layer visible before the image is drawn into it.
          if (!layer.visible) {
            layer.visible = true;
          }

          // Halve the target size and retry when decoding fails or runs out of memory
          int attempts = 0;
          // Each retry halves both sides, for example 2000x1000 to 1000x500. The attempt count
          // rises on null decodes and on out-of-memory, and either path gives up once it passes
          // five.
          while (true) {
            Bitmap croppedBitmap = null;
            Bitmap decodedBitmap = null;

            try {
              Logger.log("ImageInserter: Decoding " + drawWidth + "x" + drawHeight + "...");
              decodedBitmap = Utils.decodeUri(inserter.editor.activity, inserter.imageUri, (int) drawWidth, (int) drawHeight);
              if (decodedBitmap == null) {
                drawWidth /= 2.0F;
                drawHeight /= 2.0F;
                if (++attempts > 5) {
                  throw new IllegalStateException("ImageInserter: image could not be decoded");
                }
                continue;
              }

              // Background removal runs only when removeBgButton exists and its cancelled flag is
              // set. The previous bitmap is recycled only when a different object came back, so
              // the bitmap still in use is never recycled.
              if (inserter.removeBgButton != null && inserter.removeBgButton.cancelled) {
                Bitmap processedBitmap = new BackgroundColorDetector(inserter.defaultSize, inserter.cropRect).removeBackgroundFromBorders(decodedBitmap);
                if (decodedBitmap != processedBitmap) {
                  Bitmap sourceBitmap = decodedBitmap;
                  decodedBitmap = processedBitmap;
                  if (!sourceBitmap.isRecycled()) {
                    sourceBitmap.recycle();
                  }
                }
              }

              // Thresholding follows the same pattern on the result of the previous step, using
              // the inserter's skew and mode.
              if (inserter.binarizeButton != null && inserter.binarizeButton.cancelled) {
                Bitmap processedBitmap = ImageAnalyzer.threshold(decodedBitmap, inserter.skew, inserter.mode);
                if (decodedBitmap != processedBitmap) {
                  Bitmap sourceBitmap = decodedBitmap;
                  decodedBitmap = processedBitmap;
                  if (!sourceBitmap.isRecycled()) {
                    sourceBitmap.recycle();
                  }
                }
              }

              CanvasDrawer tiledCanvas = new CanvasDrawer(layer.getTiles());
              Paint paint = new Paint();
              paint.setAntiAlias(false);
              float imageWidth = inserter.imageSize.x;
              // Filtering is on only when imageSize.x divided by the inserter bitmap width is
              // below 25. For example, 500/100 = 5 turns it on, while 3000/100 = 30 turns it off.
              paint.setFilterBitmap(imageWidth / (float) inserter.bitmap.getWidth() < 25.0F);
              paint.setAlpha(255);
              TouchPoint position = inserter.imagePosition;
              // These scales map the decoded bitmap back to imageSize, so a retry at half size is
              // still drawn at the same size in the image, with fewer pixels.
              float scaleX = inserter.imageSize.x / (float) decodedBitmap.getWidth();
              float scaleY = inserter.imageSize.y / (float) decodedBitmap.getHeight();
              paint.setAlpha(inserter.opacity);
              croppedBitmap = Utils.cropBitmap(decodedBitmap, inserter.cropRect, inserter.cornerRadius);

              Matrix matrix = new Matrix();
              // The bitmap is first scaled, then moved so that its origin sits at imagePosition,
              // then rotated about that point by rotationSpring.value converted from radians to
              // degrees.
              matrix.setScale(scaleX, scaleY);
              matrix.postTranslate(position.x, position.y);
              matrix.postRotate((float) Math.toDegrees(inserter.rotationSpring.value), position.x, position.y);
              // Drawing between startRecording and stopRecording becomes one history step with the
              // recorder's dirty rectangle and the layer id.
              tiledCanvas.startRecording();
              // Locks the tile set so that other code synchronizing on the same object does not
              // touch the tiles during the draw.
              synchronized (layer.getTiles()) {
                tiledCanvas.drawBitmapMatrix(croppedBitmap, matrix, paint);
              }

              tiledCanvas.stopRecording();
              inserter.editor.project.getCurrentPage().addHistoryStep(tiledCanvas.makeSnapshot(), tiledCanvas.dirtyRect, layer.getLayerId());
              tiledCanvas.clearSnapshots();
              break;
            } catch (OutOfMemoryError e) {
              Logger.error(e);
              // On out-of-memory, garbage collection is requested and the loop retries at half the
              // size.
              System.gc();
              drawWidth /= 2.0F;
              drawHeight /= 2.0F;
              if (++attempts > 5) {
                throw new OutOfMemoryError();
              }
            } finally {
              // Runs after every attempt, including the successful one, so neither bitmap outlives
              // its attempt. The crop is recycled separately only when it is a distinct object.
              if (croppedBitmap != null && croppedBitmap != decodedBitmap && !croppedBitmap.isRecycled()) {
                croppedBitmap.recycle();
              }

              if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
                decodedBitmap.recycle();
              }
            }
          }

          // Finish the insertion on the editor's handler
          inserter.editor.handler.post(new ImageInserterTask(inserter, callback, applyStyle, applyOffset, 1));
        } catch (Throwable e) {
          callback.complete();
          Logger.error(e);
          if (e instanceof OutOfMemoryError) {
            Logger.showMessage(R.string.image_processing_out_of_memory, inserter.editor.activity);
          } else {
            Logger.showMessage(R.string.errorWhileInserting, inserter.editor.activity);
          }
        }
        return;
      }

      default: {
        ImageInserter inserter = this.request;
        JobDialog callback = this.callback;
        boolean applyStyle = this.applyStyle;
        boolean applyOffset = this.applyOffset;
        TouchPoint scratchPoint = inserter.scratchPoint;
        DrawCore editor = inserter.editor;

        // Failures in the finishing phase are only logged, with no message shown to the user.
        try {
          Project project = editor.project;
          // The project may be null here, in which case the edit is not marked finished.
          if (project != null) {
            project.onEditFinished(true);
          }

          callback.complete();
          if (applyStyle) {
            // With applyStyle, the editor switches to nextTool, or to penTool when nextTool is
            // null.
            editor.setInstrument(inserter.nextTool != null ? inserter.nextTool : editor.penTool);
          }

          // With applyOffset, the insert position moves by a 20 dp view vector converted to image
          // units, and the view is redrawn.
          if (applyOffset) {
            // mapVectorToImage writes into scratchPoint, which is then added to the stored insert
            // position.
            editor.viewport.mapVectorToImage(Utils.dpToPx(20), Utils.dpToPx(20), scratchPoint);
            TouchPoint imagePosition = inserter.imagePosition;
            imagePosition.x += scratchPoint.x;
            imagePosition.y += scratchPoint.y;
            editor.invalidateView();
          }
        } catch (Throwable e) {
          Logger.log("Error in ImageInserter.apply(...): " + Utils.stackTraceOf(e));
          Logger.error(e);
        }
        return;
      }
    }
  }
}
