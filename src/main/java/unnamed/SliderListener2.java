package unnamed;

/**
 * Listener for a slider with commit support.
 */
public interface SliderListener2 {
	/**
	 * Called while the slider value changes.
	 * @param value Slider value
	 * @param fromUser Flag passed by the slider
	 */
	void onValueChanged(int value, boolean fromUser);

	/**
	 * Called when the change is committed.
	 */
	void onCommit();
}
