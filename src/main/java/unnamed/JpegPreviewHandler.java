package unnamed;

/** JPEG: found by its start-of-image marker; its size runs to the end-of-image marker. */
public final class JpegPreviewHandler extends PreviewHandler {
    /**
     * 100 << 20 = 104,857,600 bytes, the most searched for the end marker.
     */
    private static final long MAX_SIZE = 100L << 20;

    @Override
    public FileType detectType(byte[] h, RandomAccessSource source, long offset) {
        // FF D8 is start of image, and a further FF must begin the next marker.
        if (h[0] == (byte) 0xFF && h[1] == (byte) 0xD8 && h[2] == (byte) 0xFF) {
            return fileTypes.get(0);
        }
        return null;
    }

    @Override
    public void readSize(RandomAccessSource source, FileEntry fileEntry) {
        byte[] buf = scratch;
        long size = 0;
        try {
            // Skips the 2-byte start marker; pos counts from the file's start.
            source.seek(fileEntry.offset + 2);
            long pos = 2;
            // Marker segments up to the start of scan, each with its own length.
            while (true) {
                source.read(buf, 0, 4);
                // A byte other than FF where a marker should be ends the walk, leaving size 0.
                if ((buf[0] & 0xFF) != 0xFF) {
                    break;
                }
                int marker = buf[1] & 0xFF;
                int length = readUInt16Be(2, buf);
                // The length counts itself but not the marker, hence the 2: length 16 at pos 2
                // moves to 20.
                pos += 2 + length;
                source.seek(fileEntry.offset + pos);
                if (marker != 0xDA) {
                    continue;
                }
                // Entropy-coded data: ends at FF D9; FF 00 and restart markers belong to the data.
                // No end within MAX_SIZE: not a whole JPEG (size stays 0).
                int prev = 0;
                while (size == 0 && pos < MAX_SIZE) {
                    // scratch must hold at least 65536 bytes.
                    int n = source.read(buf, 0, 65536);
                    for (int i = 0; i < n; i++) {
                        int b = buf[i] & 0xFF;
                        // prev carries across reads, so an FF D9 split between two reads is still
                        // found.
                        if (prev == 0xFF && b == 0xD9) {
                            // pos is the offset of buf[0], and the size includes the D9 byte.
                            size = pos + i + 1;
                            break;
                        }
                        prev = b;
                    }
                    pos += n;
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        fileEntry.size = size;
    }
}
