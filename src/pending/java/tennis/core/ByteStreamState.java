/*
 * Mutable read state tying a buffered source and chunk converter to a small byte buffer.
 */
package tennis.core;

public final class ByteStreamState {
    public final ByteBuffer buffer;
    public boolean isClosed;
    public boolean isFinished;
    public boolean isStarted;
    public long position;
    public final BufferedSource source;
    public final ChunkConverter converter;

    public ByteStreamState(BufferedSource bufferedSource, ChunkConverter chunkConverter) {
        this.source = bufferedSource;
        this.converter = chunkConverter;
        // Position starts at zero and the flags start false. The buffer starts at 64 bytes.
        this.buffer = new ByteBuffer(new byte[64], 64);
    }
}
