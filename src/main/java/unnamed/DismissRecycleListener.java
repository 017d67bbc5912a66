/*
 * Releases a preview bitmap when its dialog is dismissed.
 */
package unnamed;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ImageView;

public final class DismissRecycleListener implements DialogInterface.OnDismissListener {
    public final ImageView imageView;
    public final Bitmap bitmap;

    public DismissRecycleListener(ImageView imageView, Bitmap bitmap) {
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // The view is detached first so that it never draws a recycled bitmap, and the bitmap must
        // not be used anywhere after dismissal.
        this.imageView.setImageBitmap(null);
        this.bitmap.recycle();
    }
}
