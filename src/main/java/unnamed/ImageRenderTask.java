/*
 * Brightens or darkens one layer by the given scale as an undoable step, then reports the outcome
 * through the view. The layer is prepared first, and the adjustment is recorded on a CanvasDrawer
 * over its tiles and added to the page history with its dirty rectangle and layer id. On success a
 * DispatchTask with mode 3 is posted to the view; on any error a message is shown and a DialogTask
 * with mode 0 is posted instead.
 */
package unnamed;

import com.zalverio.FP_sDraw.R;

public final class ImageRenderTask implements Runnable {
  public final LayerMenuPopup owner;
  public final Page drawer;
  public final Layer state;
  public final float scale;
  public final JobDialog callback;

  public ImageRenderTask(LayerMenuPopup owner, Page drawer, Layer state, float scale, JobDialog callback) {
      this.owner = owner;
      this.drawer = drawer;
      this.state = state;
      this.scale = scale;
      this.callback = callback;
   }

   @Override
   public final void run() {
      Page drawer = this.drawer;
      Layer state = this.state;
      float scale = this.scale;
      JobDialog callback = this.callback;
      LayerMenuPopup owner = this.owner;
      DrawCore host = owner.core;

      try {
         drawer.prepareLayer(state);
         TiledBitmap activeSnapshot = state.getTiles();
         CanvasDrawer redoCanvas = new CanvasDrawer(activeSnapshot);
         redoCanvas.startRecording();
         redoCanvas.adjustBrightness(scale);
         redoCanvas.stopRecording();
         drawer.addHistoryStep(redoCanvas.makeSnapshot(), redoCanvas.dirtyRect, state.getLayerId());
         redoCanvas.clearSnapshots();
         host.view.post(new DispatchTask(owner, callback, 3));
      } catch (Throwable e) {
         Logger.showMessage(R.string.error, host.activity);
         Logger.error(e);
         host.view.post(new DialogTask(callback, 0));
      }
   }
}
