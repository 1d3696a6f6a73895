package org.osmdroid.tileprovider.b;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class d {
    private static final Logger a = LoggerFactory.getLogger(d.class);

    private d() {
    }

    /**
     * Copies the input stream to the output stream and returns the number of bytes copied.
     */
    public static long a(final InputStream in, final OutputStream out)
            throws IOException {
        final byte[] buffer = new byte[8 * 1024];
        long total = 0;
        int length = 0;
        // read returns -1 only at end of stream. Each chunk is written with its real length
        // because the last read usually fills only part of the buffer.
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
            total += length;
        }
        return total;
    }

    /**
     * Closes the stream, logging any error.
     */
    public static void a(final Closeable closeable) {
        try {
            // A null argument is ignored, and close failures are only logged, never rethrown.
            if (closeable != null) {
                closeable.close();
            }
        } catch (final IOException e) {
            a.error("IO: Could not close stream", e);
        }
    }
}
