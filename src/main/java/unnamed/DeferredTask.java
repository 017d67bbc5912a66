/*
 * Runnable whose step number picks one stage of the background-removal flow of a
 * BackgroundColorDetector. Step 0 processes the bitmap and then queues the other stages on the
 * detector's handler. Step 1 hands the result to the callback, and every other step closes the
 * progress dialog.
 */
package unnamed;

import android.os.Handler;

public final class DeferredTask implements Runnable {
    public final int step;
    public final BackgroundColorDetector detector;

    public DeferredTask(BackgroundColorDetector detector, int step) {
        this.step = step;
        this.detector = detector;
    }

    @Override
    public void run() {
        switch (this.step) {
            case 0:
                try {
                    BackgroundColorDetector detector = this.detector;
                    // The processed bitmap replaces the detector's own, so step 1 later reads the
                    // result from the same field.
                    detector.bitmap = detector.removeBackgroundFromBorders(detector.bitmap);
                    Handler handler = detector.handler;
                    if (handler != null) {
                        // Both tasks go to the same handler, so they run in post order: the dialog
                        // is completed (step 2) before the callback receives the bitmap (step 1).
                        handler.post(new DeferredTask(detector, 2));
                        detector.handler.post(new DeferredTask(detector, 1));
                    }
                } catch (Throwable th) {
                    Logger.error(th);
                    BackgroundColorDetector detector2 = this.detector;
                    Handler handler2 = detector2.handler;
                    // With no handler, the error is only logged and nothing else is notified.
                    if (handler2 != null) {
                        handler2.post(new DispatchTask2(detector2, th, 3));
                        return;
                    }
                    return;
                }
                break;
            case 1:
                BitmapCallback bitmapCallback = this.detector.callback;
                if (bitmapCallback != null) {
                    bitmapCallback.applyBitmap(this.detector.bitmap);
                    return;
                }
                return;
            // Reached for step 2 and any other value besides 0 and 1.
            default:
                this.detector.progressDialog.complete();
                return;
        }
    }
}
