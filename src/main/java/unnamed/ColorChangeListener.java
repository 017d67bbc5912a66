package unnamed;

/**
 * Receives the colour picked in a ColorPickerDialog.
 */
public interface ColorChangeListener {
    void onColorChanged(int color);
}
