/*
 * Reads an HTTP response body whose source, length and media type come from subclasses. readText
 * decodes the whole source into one string and closes the source whether decoding succeeds or
 * throws. close() closes the same source quietly.
 */
package tennis.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

import kotlin.io.CloseableKt;
import kotlin.text.Charsets;
import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.BufferedSource;

public abstract class ResponseBody implements Closeable {
    public Reader session;

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public void close() {
        Util.closeQuietly(source());
    }

    public abstract long contentLength();

    public abstract MediaType contentType();

    public abstract BufferedSource source();

    public final String readText() throws IOException {
        BufferedSource source = source();
        String readString;
        try {
            MediaType contentType = contentType();
            // The media type's charset parameter is used when present; with no media type or no
            // charset, UTF-8 is used.
            Charset charset = contentType != null ? contentType.charset(Charsets.UTF_8) : null;
            if (charset == null) {
                charset = Charsets.UTF_8;
            }
            // A byte-order mark at the start of the data, if present, overrides the chosen
            // charset.
            readString = source.readString(Util.readBomAsCharset(source, charset));
        } catch (Throwable thrown) {
            try {
                // The original failure is rethrown only after the source is closed, with any close
                // failure attached to it.
                throw thrown;
            } finally {
                CloseableKt.closeFinally(source, thrown);
            }
        }
        source.close();
        return readString;
    }
}
