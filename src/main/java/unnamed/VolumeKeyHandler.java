/*
 * A dialog key listener that consumes the volume up and down keys while the volume-keys setting is
 * on. Every kind behaves the same way.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class VolumeKeyHandler implements DialogInterface.OnKeyListener {
    public final int kind;

    public VolumeKeyHandler(int i) {
        this.kind = i;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            default:
                // Key codes 24 and 25 are KEYCODE_VOLUME_UP and KEYCODE_VOLUME_DOWN. Returning
                // true marks the key as handled, and any other key returns false.
                return ((Boolean) AppSettings.get(AppSettings.volumeKeysKey())).booleanValue() && (keyEvent.getKeyCode() == 24 || keyEvent.getKeyCode() == 25);
        }
    }
}
