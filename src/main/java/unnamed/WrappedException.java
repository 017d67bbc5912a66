/*
 * Unchecked exception that carries a message plus the exception it wraps as its cause.
 */
package unnamed;

public final class WrappedException
extends RuntimeException {

    public WrappedException(String message, Exception ex) {
        super(message, ex);
    }

}
