/*
 * Static helpers that make an edit field show the soft keyboard on focus and give popup windows a
 * fixed elevation of 20 pixels.
 */
package unnamed;

import android.widget.EditText;
import android.widget.PopupWindow;

public abstract class ViewUtils {
	
	public static void showSoftInputOnFocus(EditText editText) {
		editText.setShowSoftInputOnFocus(true);
	}
	
	public static void setPopupElevation(PopupWindow window) {
		window.setElevation(20f);
	}
	
	public static void setPopupElevationAlt(PopupWindow window) {
		window.setElevation(20f);
	}
}
