/*
 * Calls owner.applyHexInput after every edit to a ColorPickerDialog text field, while the before
 * and during callbacks call an empty helper. Both switch branches run the same code, so index does
 * not change behavior.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeWatcher implements TextWatcher {
    public final int index;
    public final ColorPickerDialog owner;

    public TextChangeWatcher(ColorPickerDialog owner, int index) {
        this.index = index;
        this.owner = owner;
    }
    private void noopExtra(CharSequence s, int start, int count, int after) {
        
    }

    private void noopBefore(CharSequence s, int start, int count, int after) {
        
    }

    private void noopAfter(CharSequence s, int start, int count, int after) {
        
    }

    private void noopChange(CharSequence s, int start, int count, int after) {
        
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (index) {
            case 0:
                noopChange(s, start, count, after);
                break;
            default:
                noopChange(s, start, count, after);
        }
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (index) {
            case 0:
                noopChange(s, before, start, count);
                break;
            default:
                noopChange(s, before, start, count);
        }
    }

    /**
     * Runs once per change, after the Editable has been updated, so applyHexInput sees the new
     * text.
     */
    public void afterTextChanged(Editable editable) {
        switch (index) {
            case 0:
                owner.applyHexInput();
                break;
            default:
                owner.applyHexInput();
        }
    }
}
