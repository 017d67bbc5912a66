package unnamed;

import android.view.View;

public final class SwatchActionListener implements ViewEventListener {

    public final int mode;


    public SwatchActionListener(int mode) {
        this.mode = mode;
    }

    /**
     * Unlike PaletteMenuListener, the first argument here is the index.
     */
    @Override
    public final void onViewEvent(int index, int color, View anchor) {
        switch (this.mode) {
            case 0:
                AppSettings.selectPaletteItem(index);
                break;
            // Any mode other than 0 removes the swatch.
            default:
                AppSettings.removeSwatch(index);
                break;
        }
    }
}
