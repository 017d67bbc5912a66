package unnamed;

/**
 * Receives one int value from a brush-settings slider (ValueListener).
 */
public interface ValueSetter {
    void set(int value);
}
