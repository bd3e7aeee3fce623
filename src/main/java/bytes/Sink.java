package bytes;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * A sink accepts a stream of bytes.
 */
public interface Sink extends Closeable, Flushable {
    void write(Buffer source, long byteCount);

    /**
     * Narrows Closeable.close so it declares no IOException, and callers need not catch one.
     */
    @Override void close();

    @Override void flush() throws IOException;

    /** Returns the timeout for this sink. */
    Timeout timeout();
}
