/*
 * Runs one UI action on a target picked by mode. Modes 0 and 1 open a ColorPickerDialog on a
 * SettingsScreen. Any other mode rebuilds a RegulatorView's tool bitmap and posts the update back
 * to that view.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class ViewActionRunnable implements Runnable {
    public final KeyEvent.Callback target;
    public final int pointX;
    public final int pointY;
    public final int mode;


    public ViewActionRunnable(KeyEvent.Callback target, int pointX, int pointY, int mode) {
        this.mode = mode;
        this.target = target;
        this.pointX = pointX;
        this.pointY = pointY;
    }

    @Override
    public final void run() {
        SettingsValueListener settingsValueListener;
        int iconSize;
        int mode = this.mode;
        int pointY = this.pointY;
        int pointX = this.pointX;
        KeyEvent.Callback callback = this.target;
        ColorPickerDialog colorPickerDialog;
        RegulatorView regulatorView;
        Bitmap bitmap;
        BitmapUpdateTask bitmapUpdateTask;
        // Each branch casts target to the type it needs, so a mode that does not match the
        // target's type fails with ClassCastException.
        switch (mode) {
            case 0:
                iconSize = SettingsScreen.iconSize;
                // The mode number and pointX go into SettingsValueListener, while pointY goes to
                // the dialog; case 1 differs only in that mode argument.
                settingsValueListener = new SettingsValueListener((SettingsScreen) callback, pointX, 0);
                colorPickerDialog = new ColorPickerDialog((SettingsScreen) callback, settingsValueListener, pointY);
                colorPickerDialog.show();
                return;
            case 1:
                iconSize = SettingsScreen.iconSize;
                settingsValueListener = new SettingsValueListener((SettingsScreen) callback, pointX, 1);
                colorPickerDialog = new ColorPickerDialog((SettingsScreen) callback, settingsValueListener, pointY);
                colorPickerDialog.show();
                return;
            default:
                regulatorView = (RegulatorView) callback;
                bitmap = regulatorView.loadToolBitmap(pointX, pointY, Utils.dp(1));
                bitmapUpdateTask = new BitmapUpdateTask(regulatorView, bitmap, pointX);
                // View.post queues the BitmapUpdateTask on the view's UI thread, so the bitmap
                // made here is applied there.
                regulatorView.post(bitmapUpdateTask);
                return;
        }
    }
}
