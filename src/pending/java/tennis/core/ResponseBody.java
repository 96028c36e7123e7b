package tennis.core;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

public abstract class ResponseBody implements Closeable {
    public BodyReader session;

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public void close() {
        // Closes the underlying source returned by source().
        IoUtil.closeQuietly(source());
    }

    public abstract long contentLength();

    public abstract MediaKind contentType();

    public abstract ByteInput source();

    public final String readText() throws IOException {
        ByteInput source = source();
        String readString;
        try {
            MediaKind contentType = contentType();
            // Uses the content type's charset, falling back to the default. A byte order mark at
            // the start of the stream takes precedence over either.
            Charset charset = contentType != null ? contentType.charset(TextCharsets.DEFAULT) : null;
            if (charset == null) {
                charset = TextCharsets.DEFAULT;
            }
            readString = source.readString(IoUtil.readBomCharset(source, charset));
        } catch (Throwable thrown) {
            // On failure the source is closed with the original throwable, which is then rethrown.
            try {
                throw thrown;
            } finally {
                CloseHelper.closeFinally(source, thrown);
            }
        }
        // Reached only on success.
        source.close();
        return readString;
    }
}
