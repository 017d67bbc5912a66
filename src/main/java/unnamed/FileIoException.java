/*
 * IOException subtype that carries only a message.
 */
package unnamed;

import java.io.IOException;

public final class FileIoException extends IOException {
    public FileIoException(String message) {
        super(message);
    }
}
