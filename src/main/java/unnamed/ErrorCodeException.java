/*
 * IOException that carries an integer code alongside its message, so a catch block can branch on
 * the code.
 */
package unnamed;

import java.io.IOException;

public final class ErrorCodeException extends IOException {
    public final int code;

    public ErrorCodeException(int code, String str) {
        super(str);
        this.code = code;
    }
}
