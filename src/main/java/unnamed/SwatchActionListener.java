package unnamed;

import android.view.View;

public final class SwatchActionListener implements ViewEventListener {

    public final int mode;


    public SwatchActionListener(int mode) {
        this.mode = mode;
    }

    /**
     * The first argument is the picked colour (0 from the transparent button, which turns the
     * outline or frame off). Mode 0 sets the text outline colour, any other mode the frame colour.
     */
    @Override
    public final void onViewEvent(int color, int index, View anchor) {
        switch (this.mode) {
            case 0:
                AppSettings.setOutlineColor(color);
                break;
            default:
                AppSettings.setFillColor(color);
                break;
        }
    }
}
