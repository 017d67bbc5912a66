/*
 * Single-method callback that hands its receiver an integer code.
 */
package unnamed;

public interface IntCallback {
	void onEvent(int code);
}
