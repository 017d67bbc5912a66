package unnamed;

/** A simple value holder. */
public final class IntValue
{
	/** The actual value */
	public final int value;
	
	/** Instantiates a new wrapper. */
	public IntValue(final int value)
	{
		// Immutable: the value is fixed here.
		this.value = value;
	}
}
