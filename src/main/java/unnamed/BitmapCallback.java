/*
 * Stores a new bitmap on an ImageInserter and invalidates its editor so the next draw shows it.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * Hands a bitmap to the inserter and asks its editor to redraw. Every result code does the same
 * thing.
 */
public final class BitmapCallback {

    /**
     * Any int works: codes outside 0–2 fall through to the default branch of applyBitmap.
     */
    public final int result;
    public final ImageInserter inserter;

    public BitmapCallback(ImageInserter imageInserter, int result) {
        this.result = result;
        this.inserter = imageInserter;
    }

    public final void applyBitmap(Bitmap bitmap) {
        switch (result) {
            case 0: {
                inserter.bitmap = bitmap;
                inserter.editor.invalidateView();
                break;
            }
            case 1: {
                inserter.bitmap = bitmap;
                inserter.editor.invalidateView();
                break;
            }
            case 2: {
                inserter.bitmap = bitmap;
                inserter.editor.invalidateView();
                break;
            }
            default: {
                inserter.bitmap = bitmap;
                inserter.editor.invalidateView();
                break;
            }
        }
    }
}
