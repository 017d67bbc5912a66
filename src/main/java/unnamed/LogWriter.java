/*
 * Collects written characters into lines and sends each completed line to the Android log at debug
 * level under the tag "FragmentManager". A newline ends a line and is not itself logged; flush and
 * close send any partial line that is still buffered. An empty buffer is never logged, so
 * consecutive newlines produce no blank entries.
 */
package unnamed;

import android.util.Log;

import java.io.Writer;

public final class LogWriter extends Writer {

    public final StringBuilder buffer;

    public LogWriter() {
        this.buffer = new StringBuilder(128);
    }

    public final void flushLine() {
        final StringBuilder buffer = this.buffer;
        // The buffer is cleared after each send so the next line starts empty.
        if (this.buffer.length() > 0) {
            Log.d("FragmentManager", buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }

    @Override
    public final void close() {
        this.flushLine();
    }

    @Override
    public final void flush() {
        this.flushLine();
    }

    @Override
    public final void write(final char[] array, final int off, final int len) {
        for (int i = 0; i < len; ++i) {
            final char c = array[off + i];
            if (c == '\n') {
                this.flushLine();
            }
            else {
                this.buffer.append(c);
            }
        }
    }
}
