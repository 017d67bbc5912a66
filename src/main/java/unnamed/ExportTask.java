/*
 * Background job that prepares one layer, applies a hue adjustment to its tiles through a
 * recording canvas, and stores the result as a history step keyed by that layer's id. It then
 * posts a DispatchTask with code 2 to the view's thread to finish the job dialog. On any throwable
 * it shows an error toast, logs, and posts a DialogTask with code 0 instead.
 */
package unnamed;

import com.zalverio.FP_sDraw.R;

public final class ExportTask
implements Runnable {

    public final Page processor;
    public final Layer request;
    public final float scale;
    public final int maxSize;
    public final JobDialog callback;
    public final LayerMenuPopup owner;


    public ExportTask(LayerMenuPopup owner, Page processor, Layer request, float scale, int maxSize, JobDialog callback) {
        this.owner = owner;
        this.processor = processor;
        this.request = request;
        this.scale = scale;
        this.maxSize = maxSize;
        this.callback = callback;
    }


    @Override
    public void run() {
        Page processor = this.processor;
        Layer request = this.request;
        // The scale field is what gets passed to adjustHue as the hue amount.
        float hue = this.scale;
        int maxSize = this.maxSize;
        JobDialog callback = this.callback;
        LayerMenuPopup owner = this.owner;
        DrawCore drawCore = owner.core;

        try {
            processor.prepareLayer(request);
            TiledBitmap array = request.getTiles();
            CanvasDrawer canvas = new CanvasDrawer(array);

            // The adjustment runs between startRecording and stopRecording, so the snapshot and
            // dirtyRect handed to addHistoryStep cover exactly this change.
            canvas.startRecording();
            canvas.adjustHue(hue, maxSize);
            canvas.stopRecording();

            processor.addHistoryStep(canvas.makeSnapshot(), canvas.dirtyRect, request.getLayerId());
            // Snapshots are cleared only after addHistoryStep has received the snapshot made from
            // them.
            canvas.clearSnapshots();

            //Switch to UI thread to remove dialog and notify user
            drawCore.view.post(new DispatchTask(owner, callback, 2));

        } catch (Throwable ex) {
            Logger.showToast(R.string.error, drawCore.activity);
            Logger.error(ex);
            drawCore.view.post(new DialogTask(callback, 0));
            return; //Execution does not continue from here
        }

    }

}
