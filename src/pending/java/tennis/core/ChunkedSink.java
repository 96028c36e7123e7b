/*
 * Writes a body in HTTP/1.1 chunked transfer encoding to the output held in the codec's e field,
 * and wraps that output's timeout. Each r0 call emits one complete chunk. close runs once: it
 * writes the terminating chunk, swaps the timeout delegate for ff4.d, and sets the codec's a field
 * to 3.
 */
package tennis.core;

public final class ChunkedSink implements tz3 {
    public boolean closed;
    public final nr codec;
    public final yi1 timeout;

    public ChunkedSink(nr nrVar) {
        this.codec = nrVar;
        this.timeout = new yi1(((oy) nrVar.e).timeout());
    }

    // Writes the bytes as one chunk: hex length, CRLF, data, CRLF.
    @Override
    public final void r0(fy source, long j) {
        nr nrVar = this.codec;
        oy out = (oy) nrVar.e;
        if (!this.closed) {
            // Zero-length writes are skipped, because an empty chunk would be read as the end of
            // the body.
            if (j == 0) {
                return;
            }
            out.writeHexadecimalUnsignedLong(j);
            out.writeUtf8("\r\n");
            out.r0(source, j);
            out.writeUtf8("\r\n");
            return;
        }
        p11.r("closed");
    }

    @Override
    public final ff4 timeout() {
        return this.timeout;
    }

    @Override
    public final synchronized void flush() {
        if (this.closed) {
            return;
        }
        ((oy) this.codec.e).flush();
    }

    @Override
    public final synchronized void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        // Terminating zero-length chunk.
        ((oy) this.codec.e).writeUtf8("0\r\n\r\n");
        yi1 yi1Var = this.timeout;
        ff4 delegate = yi1Var.e;
        // The replacement is stored before a() and b() run on the old delegate, so later timeout
        // calls never reach the old one.
        yi1Var.e = ff4.d;
        delegate.a();
        delegate.b();
        this.codec.a = 3;
    }
}
