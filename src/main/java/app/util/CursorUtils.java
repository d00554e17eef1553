package app.util;

import android.database.Cursor;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Closing cursors and streams, and copying streams.
 */
public final class CursorUtils {
    private static final int BUFFER_SIZE = 8192;

    private CursorUtils() {
    }

    /** Closes the cursor unless it is null or already closed. */
    public static void close(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /** Closes a cursor, stream or reader, ignoring null and any failure. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies all of in to out. The streams are left open.
     *
     * @param buffer the buffer to copy through, or null for a new one
     */
    public static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        if (buffer == null || buffer.length == 0) {
            buffer = new byte[BUFFER_SIZE];
        }
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }
}
