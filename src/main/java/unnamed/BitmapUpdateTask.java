/*
 * Runs on the view's thread with a loaded tool bitmap: it stores the bitmap and its resource id on
 * the RegulatorView, clears the loader-thread reference and requests a redraw.
 */
package unnamed;

import android.graphics.Bitmap;

public final class BitmapUpdateTask implements Runnable {

    public final RegulatorView view;
    public final Bitmap bitmap;
    public final int index;

    public BitmapUpdateTask(RegulatorView instance, Bitmap bitmap, int resId) {
        this.view = instance;
        this.bitmap = bitmap;
        this.index = resId;
    }

    @Override
    public final void run() {
        view.toolBitmap = bitmap;
        view.toolBitmapResId = index;
        // Clearing the thread reference lets the view start a new load later.
        view.toolBitmapThread = null;
        view.invalidate();
    }

}
