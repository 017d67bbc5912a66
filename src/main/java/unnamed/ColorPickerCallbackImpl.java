/*
 * Stores each picked color as the brush color in app settings, then refreshes the document
 * editor's UI.
 */
package unnamed;

public final class ColorPickerCallbackImpl implements ColorChangeListener {
    public final Document2 document;

    public ColorPickerCallbackImpl(Document2 document) {
        this.document = document;
    }

    @Override
    public void onColorChanged(int mPrimaryColor) {
        AppSettings.setBrushColor(mPrimaryColor);
        this.document.editor.refreshUi();
    }
}
