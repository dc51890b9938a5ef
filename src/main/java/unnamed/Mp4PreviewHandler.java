/*
 * Recognises ISO base media files by "ftyp" at bytes 4–7 and picks one of three types from the
 * brand. A file's size is found by walking consecutive top-level boxes from its offset. The walk
 * stops at an unknown box type, a size below 8 or the end of the source.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/** MP4, 3GP and QuickTime MOV: an "ftyp" box first; the size is the sum of the top-level boxes. */
public final class Mp4PreviewHandler extends PreviewHandler {
    /**
     * Each word here is four characters with single spaces between, so any four-character window
     * without a space is exactly one listed box type.
     */
    private static final String TOP_LEVEL_BOXES = "ftyp moov mdat free skip wide uuid moof mfra meta pdin sidx styp pnot junk";

    @Override
    public FileType detectType(byte[] h, RandomAccessSource source, long offset) {
        if (h[4] != 'f' || h[5] != 't' || h[6] != 'y' || h[7] != 'p') {
            return null;
        }
        // The brand sits at bytes 8–11. A "qt" prefix gives type 2, a "3g" prefix type 1, and
        // anything else type 0; for example "isom" gives type 0.
        String brand = new String(h, 8, 4, StandardCharsets.US_ASCII);
        if (brand.startsWith("qt")) {
            return fileTypes.get(2);
        }
        return brand.startsWith("3g") ? fileTypes.get(1) : fileTypes.get(0);
    }

    @Override
    public void readSize(RandomAccessSource source, FileEntry fileEntry) {
        byte[] buf = scratch;
        long pos = 0;
        try {
            // A box needs its 8-byte header inside the source for the walk to continue.
            while (fileEntry.offset + pos + 8 <= source.size) {
                source.seek(fileEntry.offset + pos);
                // Sixteen bytes are read so that a large box's 64-bit size in bytes 8–15 is
                // already in the buffer.
                source.read(buf, 0, 16);
                long boxSize = readUInt32Be(0, buf);
                // Only a known top-level box continues the file: random bytes after it end it.
                String type = new String(buf, 4, 4, StandardCharsets.ISO_8859_1);
                // A window containing a space would only match across two words of
                // TOP_LEVEL_BOXES, so it is rejected.
                if (type.indexOf(' ') >= 0 || TOP_LEVEL_BOXES.indexOf(type) < 0) {
                    break;
                }
                // A size of 1 means the real size is the 64-bit value that follows; a size of 0
                // means the box runs to the end of the source.
                if (boxSize == 1) {
                    boxSize = (readUInt32Be(8, buf) << 32) | readUInt32Be(12, buf);
                } else if (boxSize == 0) {
                    boxSize = source.size - fileEntry.offset - pos;
                }
                // A box smaller than its own header is treated as garbage. Stopping here also
                // prevents a zero step that would loop forever.
                if (boxSize < 8) {
                    break;
                }
                pos += boxSize;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The total is capped at what remains of the source. For example, a 1000-byte source with
        // boxes of 24 and 2000 bytes ends at pos 2024, so the size is 1000.
        fileEntry.size = Math.min(pos, source.size - fileEntry.offset);
    }
}
