/*
 * Runnable that thresholds the owner's bitmap off the UI thread. On success it reposts itself with
 * mode 1 through the owner's handler; that second step closes the progress dialog and passes the
 * bitmap to the callback.
 */
package unnamed;

import android.os.Handler;

public final class BackgroundTask3 implements Runnable {

    public final int mode;
    public final ImageAnalyzer owner;


    public BackgroundTask3(ImageAnalyzer owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }


    @Override
    public void run() {
        switch(this.mode) {

            case 0: { //Threshold change in background
                Handler handler = owner.handler;
                try {
                    owner.bitmap = ImageAnalyzer.threshold(owner.bitmap, owner.level, owner.mode);
                    // Mode 1 runs on the handler's thread. Any mode other than 0 falls into the
                    // finishing branch, so the threshold step runs only for mode 0.
                    handler.post(new BackgroundTask3(owner, 1));
                } catch(Throwable ex) {
                    Logger.error(ex);
                    // On failure, DispatchTask2 code 10 is posted instead of the result step, so
                    // callback.applyBitmap is not reached.
                    handler.post(new DispatchTask2(owner, ex, 10));
                }
                break;
            }

            default: //Finished
                owner.progressDialog.complete();
                owner.callback.applyBitmap(owner.bitmap);
                break;

        }
    }

}
