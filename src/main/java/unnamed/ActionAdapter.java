/*
 * Casts the one stored object to the type each call needs: apply refreshes it as a DrawCore, and
 * getSize reads its state as a LayoutSlot.
 */
package unnamed;

public final class ActionAdapter implements Applicable, SizeProvider {
	public final Object target;

	public ActionAdapter(final Object obj) {
		this.target = obj;
	}

	@Override
	public void apply() {
		((DrawCore) target).refreshUi();
	}

	@Override
	public int getSize() {
		return ((LayoutSlot) target).state;
	}
}
