/*
 * Consumes volume up and down key events only while the volume-keys setting is on; every other key
 * passes through.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

public final class VolumeKeyListener implements View.OnKeyListener {
    @Override
    public final boolean onKey(View view, int k, KeyEvent e) {
        return (Boolean) AppSettings.get(AppSettings.volumeKeysKey())
			&& (e.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
			|| e.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN);
    }
}
