/*
 * Click listener for the color picker dialog. Types 0 and 1 switch the picker mode. Any other type
 * reports the active picker's value to the dialog's listener and then cancels the dialog.
 */
package unnamed;

import android.view.View;

public final class PopupClickListener implements View.OnClickListener {
    public final ColorPickerDialog data;
    public final int type;

    public PopupClickListener(ColorPickerDialog data, int type) {
        this.type = type;
        this.data = data;
    }

    @Override
    public void onClick(View view) {
        switch (type) {
            case 0:
                data.setPickerMode(0);
                break;
            case 1:
                data.setPickerMode(1);
                break;
            // Accept the color change
            default:
                ColorChangeListener listener = data.listener;
                // When no picker is active, the dialog still closes but no color is reported.
                if (data.activePicker != null) listener.onColorChanged(data.activePicker.getValue());

                // Close the dialog
                data.cancel();
                break;
        }
    }
}
