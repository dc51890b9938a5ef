/*
 * Presents bytes start to start+length of a RandomAccessSource as an InputStream with its own
 * position. Each read seeks the shared source first, under the source's lock, so several streams
 * over one source keep separate positions. Marks are not tracked: reset always returns to the
 * window's start.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** A window of a source as a stream; reset() returns to the window's start. */
public final class OffsetSource extends InputStream {
    private final RandomAccessSource source;
    private final long start;
    private final long length;
    private long pos;

    public OffsetSource(RandomAccessSource source, long start, long length) {
        this.source = source;
        this.start = start;
        this.length = length;
    }

    @Override
    public int read() throws IOException {
        // A single byte is read through the array method and returned as 0–255, or -1 at the end.
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] buf, int offset, int count) throws IOException {
        long left = length - pos;
        // A negative position, reachable by skipping backwards, also reads as end of stream.
        if (left <= 0 || pos < 0) {
            return -1;
        }
        // Reads never cross the window's end. With length 100, pos 90 and count 32, for example,
        // only 10 bytes are requested.
        if (count > left) {
            count = (int) left;
        }
        int n;
        // Seek and read happen under one lock, so no other user of the source can move it in
        // between.
        synchronized (source) {
            source.seek(start + pos);
            try {
                n = source.read(buf, offset, count);
            } catch (java.io.EOFException e) {
                return -1;
            }
        }
        pos += n;
        return n;
    }

    @Override
    public long skip(long count) {
        // Skip only moves the position and reports the full count, even past the end; later reads
        // then return -1.
        pos += count;
        return count;
    }

    @Override
    public int available() {
        // The bytes left are clamped to at least 0 and at most Integer.MAX_VALUE.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, length - pos));
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * The limit is ignored, because reset does not depend on a mark.
     */
    @Override
    public synchronized void mark(int limit) {
    }

    @Override
    public synchronized void reset() {
        pos = 0;
    }
}
