/*
 * Installs the result of a layer mirror that was computed earlier, after checking that nothing
 * changed in the meantime. The checks cover the activity (same and not finishing), the project,
 * the current page, the layer (present and not deleted), the page size, and the layer's tiles and
 * lastModified stamp against the values captured when the work began. Only when all of them hold
 * does it record a history step from the old bitmap and swap the new tiles into the layer. Buffers
 * that were not handed over are recycled, and the progress dialog completes on every path.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.zalverio.FP_sDraw.R;

public final class LayerMirrorTask implements Runnable {
   public final LayerMenuPopup activityHolder;
   public final Activity activity;
   public final Project document;
   public final Page layerStack;
   public final Layer layer;
   public final int width;
   public final int height;
   /**
    * These are the tiles the layer had when the mirror began; a different object at run time means
    * the layer was replaced and the result is dropped.
    */
   public final TiledBitmap sourceLayerData;
   /**
    * Compared with layer.lastModified, so any edit to the layer after the snapshot also cancels
    * the update.
    */
   public final long layerId;
   public final Bitmap bitmap;
   /**
    * The mirrored tiles to install; recycled here unless setTiles took them.
    */
   public final TiledBitmap adapterData;
   public final JobDialog progressTask;

   public LayerMirrorTask(LayerMenuPopup activityHolder, Activity activity, Project document, Page layerStack, Layer layer, int width, int height, TiledBitmap sourceLayerData, long layerId, Bitmap bitmap, TiledBitmap adapterData, JobDialog progressTask) {
      this.activityHolder = activityHolder;
      this.activity = activity;
      this.document = document;
      this.layerStack = layerStack;
      this.layer = layer;
      this.width = width;
      this.height = height;
      this.sourceLayerData = sourceLayerData;
      this.layerId = layerId;
      this.bitmap = bitmap;
      this.adapterData = adapterData;
      this.progressTask = progressTask;
   }

   @Override
   public final void run() {
      LayerMenuPopup popup = this.activityHolder;
      Activity activity = this.activity;
      Layer layer = this.layer;
      Bitmap bitmap = this.bitmap;
      TiledBitmap tiles = this.adapterData;
      JobDialog progress = this.progressTask;
      // set once the bitmap or the tiles are owned by the page or the layer and must not be recycled here
      boolean bitmapHandedOver = false;
      boolean tilesHandedOver = false;
      try {
         // If any check fails, nothing is applied and no error is shown; only the buffers are
         // recycled and the dialog completed.
         if (popup.core.activity == activity && !activity.isFinishing() && popup.core.project == this.document && this.document.getCurrentPage() == this.layerStack && this.layerStack.layers.contains(layer) && !layer.deleted && this.layerStack.getWidth() == this.width && this.layerStack.getHeight() == this.height && layer.getTiles() == this.sourceLayerData && layer.lastModified == this.layerId) {
            // The bitmap counts as handed over as soon as addHistoryStep is called, even if it
            // returns false, so it is never recycled here after being offered.
            bitmapHandedOver = true;
            if (this.layerStack.addHistoryStep(bitmap, new Rect(0, 0, this.width, this.height), layer.getLayerId())) {
               // The new tiles are installed only after the history step succeeds; on failure they
               // are recycled and an error dialog is shown instead.
               layer.setTiles(tiles);
               tilesHandedOver = true;
               this.document.onEditFinished(true);
               popup.core.refreshUi();
               LayerListAdapter items = (LayerListAdapter) popup.items;
               if (items != null) {
                  items.notifyDataSetChanged();
               }
            } else {
               popup.showErrorDialog(activity, R.string.layer_mirror_failed);
            }
         }
      } catch (Exception | OutOfMemoryError e) {
         Logger.error(e);
         popup.showErrorDialog(activity, R.string.layer_mirror_failed);
      } finally {
         // The isRecycled check avoids recycling a bitmap twice.
         if (!bitmapHandedOver && !bitmap.isRecycled()) {
            bitmap.recycle();
         }

         if (!tilesHandedOver) {
            tiles.recycle();
         }

         progress.complete();
      }
   }
}
