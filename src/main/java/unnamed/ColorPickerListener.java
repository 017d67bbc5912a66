/*
 * Writes a newly picked color into the stored background color and brings the related controls up
 * to date. The RGB comes from the picked color while the alpha already stored in AppSettings is
 * kept. The preview, the icon and the alpha slider are then updated, and finally the panel's core
 * is asked to refresh its UI.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;

////////////////////////////////////////////////////////////////////////////////
public final class ColorPickerListener implements ColorChangeListener
{

public final LayerMenuPopup panel;
public final View previewView;
public final RippleLayout iconView;
public final RangeSlider alphaSeekBar;


////////////////////////////////////////////////////////////////////////////////
public ColorPickerListener(LayerMenuPopup uiPanel, View colorPreview, RippleLayout iconButton, RangeSlider seekBar)
{
	super();
	panel = uiPanel;
	previewView = colorPreview;
	iconView = iconButton;
	alphaSeekBar = seekBar;
}


////////////////////////////////////////////////////////////////////////////////
@Override
public void onColorChanged(int selectedColor) {
	// Only the alpha channel of the stored color is used; its RGB is discarded.
	int old = AppSettings.getBackgroundColor();
	int a = Color.alpha(old);
	int r = Color.red(selectedColor);
	int g = Color.green(selectedColor);
	int b = Color.blue(selectedColor);

	// keep the current alpha, take the new RGB
	old = Color.argb(a, r, g, b);

	AppSettings.setBackgroundColor(old);
	// The preview shows the picked color as it arrived, with the picked color's own alpha, not the
	// merged value saved above.
	previewView.setBackgroundColor(selectedColor);
	iconView.setContrastingImageColor(selectedColor);
	// The slider receives the preserved alpha, in the range 0 to 255 that Color.alpha returns.
	alphaSeekBar.setProgress(a);

	final LayerMenuPopup _panel = panel;
	_panel.core.refreshUi();
}


}
