package unnamed;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A device or file read at a position that callers may move: seek, skip, or set position directly.
 * A block device's size comes from the kernel (/sys/class/block), since its file length is 0.
 */
public final class RandomAccessSource {
    public final String path;
    public final long size;
    /**
     * Public and moved without a lock. Callers that share a source must lock it around seek and
     * read.
     */
    public long position;
    private final RandomAccessFile file;

    public RandomAccessSource(String path, boolean readOnly) throws IOException {
        this.path = path;
        this.file = new RandomAccessFile(path, readOnly ? "r" : "rw");
        long length = file.length();
        // A block device reports length 0, so its size is read from the kernel instead.
        if (length == 0) {
            length = blockDeviceSize(path);
        }
        this.size = length;
    }

    /**
     * The size file counts 512-byte sectors: 1000 becomes 512000 bytes. The canonical name
     * resolves a symlinked device path to the real node's name. Any failure gives size 0.
     */
    private static long blockDeviceSize(String path) {
        try {
            File sys = new File("/sys/class/block/" + new File(path).getCanonicalFile().getName() + "/size");
            return Long.parseLong(new String(Files.readAllBytes(Paths.get(sys.getPath()))).trim()) * 512L;
        } catch (Exception e) {
            return 0;
        }
    }

    public void seek(long position) {
        this.position = position;
    }

    public void skip(long count) {
        this.position += count;
    }

    /** Reads up to count bytes at the position and moves past them; EOFException when none are left. */
    public synchronized int read(byte[] buf, int offset, int count) throws IOException {
        if (count <= 0) {
            return 0;
        }
        // Seeks on every call, because position can be changed by seek and skip in between.
        file.seek(position);
        int total = 0;
        while (total < count) {
            int n = file.read(buf, offset + total, count - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        if (total == 0) {
            throw new EOFException("End of " + path + " at " + position);
        }
        position += total;
        return total;
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
