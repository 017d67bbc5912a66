/*
 * Declares a single no-argument, no-result action that callers run through apply.
 */
package unnamed;

public interface Applicable {
	void apply();
}
