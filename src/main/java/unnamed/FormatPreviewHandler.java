/*
 * Recognises a set of container and image formats from their leading bytes, measures how many
 * bytes each one occupies from a given start offset, and builds a short text summary or a bitmap
 * preview for it. The kind value chosen at construction selects the format, and detectType,
 * readSize, buildInfo and decodeBitmap each switch on it: 0 TIFF, 1 OLE, 2 GIF, 3 OBML, 4 PNG, 5
 * RAR, 6 RIFF, 7 SQLite, and any other value ZIP. The static scanners walk each format's own
 * record structure, either through a RandomAccessSource or through an OffsetSource stream. They
 * all share the static scratch buffer, so its contents last only until the next read by any
 * scanner. readSize stores the measured length in FileEntry.size, and the TIFF, GIF and PNG info
 * and bitmap builders later read only that many bytes.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * One instance serves one format. Its kind picks the branch that every dispatcher runs, and
 * detectType reads the inherited fileTypes list through index positions that differ from format to
 * format.
 */
public final class FormatPreviewHandler extends PreviewHandler {
    /**
     * Byte size of one value of each TIFF field type, indexed by the entry's type code 0..12, with
     * index 0 mapping to 0. A type code above 12 makes the lookup throw
     * ArrayIndexOutOfBoundsException, and neither parseIfd nor scanTiffEnd catches it.
     */
    public static final int[] typeSizes = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};
    /**
     * Format selector read by each dispatcher. Values 0..7 name specific formats, and any other
     * value falls to the ZIP branch.
     */
    public final int kind;

    /**
     * Stores the selector without checking it, so any value outside 0..7 produces a ZIP handler.
     */
    public FormatPreviewHandler(int kind) {
        this.kind = kind;
    }

    /**
     * Decodes a PNG preview only when the measured size is below 5,000,000 bytes, and returns null
     * otherwise or on any exception. The OffsetSource limits decoding to the entry's own bytes.
     * The lock on source keeps other code that synchronizes on the same source from moving its
     * position during the decode.
     */
    private final Bitmap decodePngBitmap(RandomAccessSource source, FileEntry file) {
        Bitmap found = null;
        try {
            synchronized (source) {
                if (file.size < 5000000) {
                    found = decodeBitmapFrom(
                            new OffsetSource(source, file.offset, file.size));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    // ── TIFF scanning ─────────────────────────────────────────────────────────

    public static long scanTiffEnd(InputStream in, ArrayList tags) throws IOException {
        // Finds the byte length of a TIFF image by taking the furthest byte referenced by any
        // directory, out-of-line value or strip, tile or free block, and fills tags with a
        // TagValue for each ordinary field. The stream must support reset(), because every
        // directory and value is reached by reset() followed by skip(offset). All file offsets are
        // therefore counted from the point reset() returns to.
        TiffScanState state = new TiffScanState(0);
        // nextOffset holds the directory that parseIfd reads next, and end holds the running
        // maximum. Both start at zero, so a scan inherits nothing.
        state.nextOffset = 0;
        state.end = 0;
        in.reset();
        byte[] buf = PreviewHandler.scratch;

        // The eight header bytes hold the byte-order marker in bytes 0-1 and the first directory
        // offset in bytes 4-7. Only the two marker bytes are checked here, while detectType tests
        // the full four-byte signature.
        in.read(buf, 0, 8);
        boolean bigEndian;
        // Two equal marker bytes of either accepted value pick the byte order. Any other pair
        // returns 0, meaning the length is unknown.
        if (buf[0] == 73 && buf[1] == 73) {
            bigEndian = false;
        } else if (buf[0] == 77 && buf[1] == 77) {
            bigEndian = true;
        } else {
            return state.end;
        }

        // The first directory offset is decoded in the order just chosen and becomes parseIfd's
        // starting point.
        state.nextOffset = bigEndian ? PreviewHandler.readUInt32Be(4, buf) : PreviewHandler.readUInt32Le(4, buf);

        // Follows the main directory chain for at most 32 directories. parseIfd leaves the next
        // directory's offset in state.nextOffset, and 0 ends the chain early, whether that 0 came
        // from the file or from one of parseIfd's guards.
        for (int i = 0; i < 32; i++) {
            parseIfd(in, state, 0, bigEndian, tags, 0);
            if (state.nextOffset == 0) {
                break;
            }
        }
        // A thumbnail described by tags 513 (offset) and 514 (length) also extends the end.
        // parseIfd stored their values as strings, so a field with several values joins them with
        // spaces and parseInt throws. The empty catch then leaves the end as the directories gave
        // it.
        int jpegOffset = 0;
        int jpegLength = 0;
        try {
            for (int it = 0, n = tags.size(); it < n; it++) {
                TagValue tv = (TagValue) tags.get(it);
                int t = tv.tag;
                if (t == 513) {
                    jpegOffset = Integer.parseInt(tv.value);
                } else if (t == 514) {
                    jpegLength = Integer.parseInt(tv.value);
                }
            }
            // Worked case: offset 8000 and length 2000 give 10000, which replaces any smaller end.
            long afterJpeg = jpegOffset + jpegLength;
            if (afterJpeg > state.end) {
                state.end = afterJpeg;
            }
        } catch (Exception e) {
        }

        // The length is rounded up to an even count, so an end of 10001 becomes 10002.
        if (state.end % 2 != 0) {
            state.end++;
        }
        return state.end;
    }

    /**
     * Reads one directory at state.nextOffset and widens state.end over it and its out-of-line
     * values. It then recurses into sub-directories and maker notes, appends ordinary fields to
     * tags, and finally leaves the following directory's offset in state.nextOffset. offsetStart
     * is added to out-of-line value offsets, so a maker note whose offsets count from its own
     * start can be read with the same reset()/skip() scheme. Beyond depth 8 nothing is read and
     * the chain is ended by zeroing nextOffset.
     */
    public static void parseIfd(InputStream in, TiffScanState state, long offsetStart, boolean bigEndian, ArrayList tags, int depth) throws IOException {
        if (depth > 8) {
            state.nextOffset = 0L;
            return;
        }

        // reset() then skip(nextOffset) lands on the directory, because directory offsets are
        // absolute within the stream. offsetStart is not applied here, so the maker-note branches
        // compute nextOffset themselves before recursing.
        in.reset();
        in.skip(state.nextOffset);
        byte[] buf = PreviewHandler.scratch;

        // A directory opens with a 16-bit entry count. Counts above 1024 are treated as garbage
        // and end the chain without touching state.end.
        in.read(buf, 0, 2);
        int value = bigEndian ? PreviewHandler.readUInt16Be(0, buf) : PreviewHandler.readUInt16Le(0, buf);
        if (value > 1024) {
            state.nextOffset = 0L;
            return;
        }

        // A directory spans the count, twelve bytes per entry and a four-byte link to the next
        // directory. For example, 10 entries take 2 + 120 + 4 = 126 bytes, so a directory at
        // offset 8 reaches byte 134.
        int dirSize = 2 + value * 12 + 4;
        long ifdEnd = state.nextOffset + dirSize;
        if (ifdEnd > state.end) {
            state.end = ifdEnd;
        }

        // All entries are read into memory before any value is looked up. Fetching values and
        // recursing both reposition the stream, and doing either earlier would lose the place in
        // this directory.
        ArrayList ifdEntries = new ArrayList<>();
        for (int i = 0; i < value; i++) {
            // Each 12-byte entry holds the tag (2 bytes), type (2), count (4), and either the
            // value itself or its offset (4), all in the file's byte order.
            in.read(buf, 0, 12);
            IfdEntry ifdEntry = new IfdEntry();
            ifdEntry.tag = 0;
            ifdEntry.type = 0;
            ifdEntry.count = 0;
            ifdEntry.valueOffset = 0;
            ifdEntries.add(ifdEntry);
            ifdEntry.tag = bigEndian ? PreviewHandler.readUInt16Be(0, buf) : PreviewHandler.readUInt16Le(0, buf);
            ifdEntry.type = bigEndian ? PreviewHandler.readUInt16Be(2, buf) : PreviewHandler.readUInt16Le(2, buf);
            ifdEntry.count = (int) (bigEndian ? PreviewHandler.readUInt32Be(4, buf) : PreviewHandler.readUInt32Le(4, buf));
            ifdEntry.valueOffset = (int) (bigEndian ? PreviewHandler.readUInt32Be(8, buf) : PreviewHandler.readUInt32Le(8, buf));
            int size = typeSizes[ifdEntry.type];
            // Values that do not fit inline are stored at an offset
            if ((size != 1 || ifdEntry.count > 4) && ((size != 2 || ifdEntry.count > 2) && (size != 4 || ifdEntry.count != 1))) {
                // A value counts as inline only when it fits in the four offset bytes: up to four
                // 1-byte items, up to two 2-byte items, or one 4-byte item. Everything else,
                // including every 8-byte type, points elsewhere. For those values offsetStart
                // rebases the offset, and the value's end can raise state.end; for example, three
                // 2-byte items at offset 500 reach 506. The rebased offset is what the value
                // readers later skip to.
                ifdEntry.valueOffset = (int) (ifdEntry.valueOffset + offsetStart);
                long valueEnd = ifdEntry.valueOffset + ifdEntry.count * typeSizes[ifdEntry.type];
                if (valueEnd > state.end) {
                    state.end = valueEnd;
                }
            }
        }

        // The four bytes after the last entry link to the next directory. The link is held locally
        // because the recursion below overwrites state.nextOffset, and it is written back only at
        // the very end.
        in.read(buf, 0, 4);
        long nextIfdOffset = bigEndian ? PreviewHandler.readUInt32Be(0, buf) : PreviewHandler.readUInt32Le(0, buf);
        // Offset and length lists for three kinds of data blocks. A pair widens state.end only
        // when both halves were present in this directory.
        ArrayList jpegOffsets = null;
        ArrayList jpegLengths = null;
        ArrayList tileOffsets = null;
        ArrayList tileLengths = null;
        ArrayList freeOffsets = null;
        ArrayList freeLengths = null;

        // Tags 273/279, 324/325 and 288/289 are gathered as offset/length lists. The four tags
        // 330, 34853, 40965 and 34665 are followed as sub-directory pointers, and tag 37500 is
        // examined as a maker note. Every other tag becomes a TagValue string.
        for (int it = 0, n = ifdEntries.size(); it < n; it++) {
            IfdEntry entry = (IfdEntry) ifdEntries.get(it);
            int tag = entry.tag;
            if (tag == 273) {
                jpegOffsets = readTagValues(entry, in, bigEndian);
            } else if (tag == 279) {
                jpegLengths = readTagValues(entry, in, bigEndian);
            } else if (tag == 324) {
                tileOffsets = readTagValues(entry, in, bigEndian);
            } else if (tag == 325) {
                tileLengths = readTagValues(entry, in, bigEndian);
            } else if (tag == 288) {
                freeOffsets = readTagValues(entry, in, bigEndian);
            } else if (tag == 289) {
                freeLengths = readTagValues(entry, in, bigEndian);
            } else if (tag != 330 && tag != 34853 && tag != 40965 && tag != 34665) {
                if (tag == 37500) {
                    // Maker note
                    byte[] makerNoteData = new byte[1];
                    // Maker note bytes are fetched only for counts 1..64000. Counts up to four
                    // come from the four inline bytes, which are fewer than the 17 bytes the
                    // signature tests need, so such short notes are never parsed.
                    if (entry.count != 0 && entry.count <= 64000) {
                        if (entry.count <= 4) {
                            makerNoteData = ByteBuffer.allocate(4).putInt(entry.valueOffset).array();
                            if (!bigEndian) {
                                swapBytes(4, makerNoteData);
                            }
                        } else {
                            in.reset();
                            in.skip(entry.valueOffset);
                            // The length is count times item size, so a note whose type has size 0
                            // yields an empty array and fails the length test below.
                            makerNoteData = new byte[entry.count * typeSizes[entry.type]];
                            in.read(makerNoteData, 0, makerNoteData.length);
                        }
                    }
                    if (makerNoteData.length > 16) {
                        // When the note opens with one fixed four-byte signature, its own
                        // directory sits at the 32-bit offset stored at note byte 8, counted from
                        // the note's start. That offset is decoded in the outer file's byte order.
                        // offsetStart becomes the note's start, so the inner value offsets are
                        // read relative to it as well.
                        if (makerNoteData[0] == 70 && makerNoteData[1] == 85 && makerNoteData[2] == 74 && makerNoteData[3] == 73) {
                            state.nextOffset = entry.valueOffset + (bigEndian ? PreviewHandler.readUInt32Be(8, makerNoteData) : PreviewHandler.readUInt32Le(8, makerNoteData));
                            parseIfd(in, state, entry.valueOffset, bigEndian, tags, depth + 1);
                        }
                        // A second, five-byte signature, followed by bytes 5-6 equal to 0 and then
                        // 2, marks a note that carries its own TIFF header at byte 10. That header
                        // decides the byte order for the recursive call. The directory offset
                        // stored at note byte 14 is added to the note start plus 10 to reach the
                        // directory.
                        if ((makerNoteData[0] == 78 && makerNoteData[1] == 105 && makerNoteData[2] == 107 && makerNoteData[3] == 111 && makerNoteData[4] == 110)) {
                            if ((makerNoteData[5] != 0 || makerNoteData[6] != 1) && makerNoteData[5] == 0 && makerNoteData[6] == 2) {
                                // Embedded TIFF header: only "MM\0*" is read as big-endian
                                boolean makerBigEndian = false;
                                if (makerNoteData[10] == 77 && makerNoteData[11] == 77 && makerNoteData[12] == 0 && makerNoteData[13] == 42) {
                                    makerBigEndian = true;
                                }
                                long tiffOffset = makerBigEndian
                                        ? PreviewHandler.readUInt32Be(14, makerNoteData)
                                        : PreviewHandler.readUInt32Le(14, makerNoteData);

                                state.nextOffset = entry.valueOffset + 10 + tiffOffset;
                                parseIfd(in, state, tiffOffset + (entry.valueOffset + 2), makerBigEndian, tags, depth + 1);
                            }
                        }
                    }
                } else {
                    // Ordinary fields: values are collected into one list according to the entry
                    // type, then joined into a single string for a TagValue.
                    ArrayList values = new ArrayList();
                    String tagValue;
                    // Type 2 is text whose count includes one trailing byte, which is dropped:
                    // count 6 yields five characters and count 1 yields an empty string. Counts of
                    // 0 or above 4096 give an empty value. Text of up to four bytes comes from the
                    // inline field, longer text from its offset.
                    if (entry.type == 2) {
                        if (entry.count == 0 || entry.count > 4096) {
                            tagValue = "";
                        } else {
                            byte[] nameBuf;
                            if (entry.count <= 4) {
                                nameBuf = ByteBuffer.allocate(4).putInt(entry.valueOffset).array();
                                if (!bigEndian) {
                                    swapBytes(4, nameBuf);
                                }
                            } else {
                                in.reset();
                                in.skip(entry.valueOffset);
                                nameBuf = new byte[entry.count];
                                in.read(nameBuf, 0, entry.count);
                            }
                            tagValue = new String(nameBuf, 0, entry.count - 1, "ASCII");
                        }
                        values.add(tagValue);
                    } else if (entry.type == 5) {
                        // Type 5 values are 8-byte numerator/denominator pairs read from the
                        // offset and stored as doubles. A zero denominator is treated as 1, so 7/0
                        // becomes 7.0, and more than 1024 values give none.
                        ArrayList rationals = new ArrayList();
                        if (entry.count <= 1024) {
                            byte[] rationalOffsetBuf = ByteBuffer.allocate(4).putInt(entry.valueOffset).array();
                            if (!bigEndian) {
                                swapBytes(4, rationalOffsetBuf);
                            }
                            in.reset();
                            in.skip(entry.valueOffset);
                            for (int j = 0; j < entry.count; j++) {
                                in.read(buf, 0, 8);
                                long numerator = (bigEndian
                                        ? PreviewHandler.readUInt32Be(0, buf)
                                        : PreviewHandler.readUInt32Le(0, buf)) & 0xffffffffL;
                                long denominator = (bigEndian
                                        ? PreviewHandler.readUInt32Be(4, buf)
                                        : PreviewHandler.readUInt32Le(4, buf)) & 0xffffffffL;
                                if (denominator == 0L) {
                                    denominator = 1L;
                                }
                                rationals.add((double) numerator / (double) denominator);
                            }
                        }
                        values.addAll(rationals);
                    } else if (entry.type == 1 || entry.type == 3 || entry.type == 4) {
                        // Types 1, 3 and 4 are unsigned and go through readTagValues, which
                        // returns Long values.
                        values.addAll(readTagValues(entry, in, bigEndian));
                    } else if (entry.type == 6 || entry.type == 7 || entry.type == 8 || entry.type == 9) {
                        // Signed integer values
                        ArrayList numbers = new ArrayList();
                        // Types 6-9 follow the same inline rule as the entry loop: up to four
                        // 1-byte items, up to two 2-byte items, a single 4-byte item taken
                        // straight from the offset field, and anything else read from the offset.
                        // 1-byte items keep their sign because the byte is widened without
                        // masking. More than 10000 values give none.
                        if (entry.count <= 10000) {
                            byte[] inlineBuf = ByteBuffer.allocate(4).putInt(entry.valueOffset).array();
                            if (!bigEndian) {
                                swapBytes(4, inlineBuf);
                            }
                            int typeSize = typeSizes[entry.type];
                            if (typeSize == 1 && entry.count <= 4) {
                                for (int j = 0; j < entry.count; j++) {
                                    numbers.add(Long.valueOf(inlineBuf[j]));
                                }
                            } else if (typeSize == 2 && entry.count <= 2) {
                                for (int j = 0; j < entry.count; j++) {
                                    numbers.add(Long.valueOf(bigEndian
                                            ? PreviewHandler.readUInt16Be(j * 2, inlineBuf)
                                            : PreviewHandler.readUInt16Le(j * 2, inlineBuf)));
                                }
                            } else if (typeSize == 4 && entry.count == 1) {
                                // A single 4-byte value is the offset field itself, already
                                // decoded in the file's byte order, so no buffer is needed.
                                numbers.add(Long.valueOf(entry.valueOffset));
                            } else {
                                in.reset();
                                in.skip(entry.valueOffset);
                                for (int j = 0; j < entry.count; j++) {
                                    int itemSize = typeSizes[entry.type];
                                    if (itemSize == 1) {
                                        in.read(buf, 0, 1);
                                        numbers.add(Long.valueOf(buf[0]));
                                    } else if (itemSize == 2) {
                                        in.read(buf, 0, 2);
                                        numbers.add(Long.valueOf(bigEndian
                                                ? PreviewHandler.readUInt16Be(0, buf)
                                                : PreviewHandler.readUInt16Le(0, buf)));
                                    } else if (itemSize == 4) {
                                        in.read(buf, 0, 4);
                                        numbers.add(Long.valueOf(bigEndian
                                                ? PreviewHandler.readUInt32Be(0, buf)
                                                : PreviewHandler.readUInt32Le(0, buf)));
                                    }
                                }
                            }
                        }
                        values.addAll(numbers);
                    } else if (entry.type == 10) {
                        // Type 10 is read the same way as type 5: 8-byte pairs from the offset,
                        // with a zero denominator treated as 1.
                        ArrayList numbers = new ArrayList();
                        int itemCount = entry.count;
                        if (itemCount <= 1024) {
                            byte[] dataCountBuf = ByteBuffer.allocate(4).putInt(entry.valueOffset).array();
                            if (!bigEndian) {
                                swapBytes(4, dataCountBuf);
                            }
                            in.reset();
                            in.skip(entry.valueOffset);
                            for (int j = 0; j < entry.count; j++) {
                                in.read(buf, 0, 8);
                                long num = bigEndian
                                        ? PreviewHandler.readUInt32Be(0, buf)
                                        : PreviewHandler.readUInt32Le(0, buf);
                                long den = bigEndian
                                        ? PreviewHandler.readUInt32Be(4, buf)
                                        : PreviewHandler.readUInt32Le(4, buf);
                                if (den == 0L) {
                                    den = 1L;
                                }
                                numbers.add((double) num / (double) den);
                            }
                        }
                        values.addAll(numbers);
                    } else if (entry.type == 11) {
                        // Type 11 holds 4-byte floats. A single float comes from the inline field,
                        // several from the offset.
                        ArrayList floats = new ArrayList();

                        // Limit read count
                        if (entry.count <= 1024) {
                            byte[] floatOffsetBuf = ByteBuffer.allocate(4).putInt(entry.valueOffset).array();
                            if (!bigEndian) {
                                swapBytes(4, floatOffsetBuf);
                            }
                            if (entry.count == 1) {
                                floats.add(Double.valueOf(ByteBuffer.wrap(floatOffsetBuf)
                                        .order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).getFloat()));
                            } else {
                                in.reset();
                                in.skip(entry.valueOffset);
                                for (int j = 0; j < entry.count; j++) {
                                    // swapBytes is applied for little-endian files because
                                    // ByteBuffer.wrap reads big-endian by default.
                                    in.read(buf, 0, 4);
                                    if (!bigEndian) {
                                        swapBytes(4, buf);
                                    }
                                    floats.add(Double.valueOf(ByteBuffer.wrap(
                                            buf, 0, 4).getFloat()));
                                }
                            }
                        }
                        values.addAll(floats);
                    } else if (entry.type == 12) {
                        // Type 12 doubles never fit inline, so they are always read from the
                        // offset, eight bytes each, with the same swap before the big-endian
                        // ByteBuffer read.
                        ArrayList doubles = new ArrayList();
                        if (entry.count <= 1024) {
                            in.reset();
                            in.skip(entry.valueOffset);
                            for (int j = 0; j < entry.count; j++) {
                                in.read(buf, 0, 8);
                                if (!bigEndian) {
                                    swapBytes(8, buf);
                                }
                                doubles.add(Double.valueOf(ByteBuffer.wrap(
                                        buf, 0, 8).getDouble()));
                            }
                        }
                        values.addAll(doubles);
                    }
                    // Only the first 128 values are joined, with single spaces. One value gives
                    // its plain toString, so Long 3 gives "3" and Double 0.5 gives "0.5", and an
                    // empty list gives an empty string. The per-item catch stops joining at the
                    // first value that fails instead of dropping the whole field.
                    int listSize = values.size();
                    if (listSize > 128) {
                        listSize = 128;
                    }
                    String valueString;
                    if (listSize == 1) {
                        valueString = values.get(0).toString();
                    } else if (listSize > 1) {
                        valueString = "";
                        for (int k = 0; k < listSize; k++) {
                            try {
                                if (k > 0) {
                                    valueString = valueString + " ";
                                }
                                valueString = valueString + values.get(k).toString();
                            } catch (Exception e) {
                                break;
                            }
                        }
                    } else {
                        valueString = "";
                    }
                    // Every ordinary field produces exactly one TagValue, even with an empty value
                    // string. Code that parses these values, as the builders do with parseInt, has
                    // to expect empty strings.
                    TagValue tagValue2 = new TagValue();
                    tagValue2.tag = entry.tag;
                    tagValue2.value = valueString;
                    tags.add(tagValue2);
                }
            } else {
                // Sub-IFD pointers
                ArrayList exifOffsets = readTagValues(entry, in, bigEndian);
                // Each pointer tag may list several directories, and up to 32 of them are
                // followed. Each one starts its own chain of up to 32 directories one level
                // deeper, all feeding the same tags list and end. readTagValues returns Long
                // objects, which the cast relies on.
                int subIfdCount = exifOffsets.size();
                if (subIfdCount > 32) {
                    subIfdCount = 32;
                }
                for (int j = 0; j < subIfdCount; j++) {
                    state.nextOffset = (Long) exifOffsets.get(j);
                    for (int k = 0; k < 32; k++) {
                        parseIfd(in, state, 0, bigEndian, tags, depth + 1);
                        if (state.nextOffset == 0) {
                            break;
                        }
                    }
                }
            }
        }

        // Offsets and lengths pair up by index. Each block's end can raise state.end; for example,
        // offset 4096 plus length 2048 gives 6144.
        if (jpegOffsets != null && jpegLengths != null) {
            for (int it = 0; it < jpegOffsets.size(); it++) {
                long jpegOffset = (Long) jpegOffsets.get(it);
                long jpegLength = (Long) jpegLengths.get(it);
                long end = jpegOffset + jpegLength;
                if (end > state.end) {
                    state.end = end;
                }
            }
        }

        // Tile blocks are measured the same way.
        if (tileOffsets != null && tileLengths != null) {
            for (int it = 0; it < tileOffsets.size(); it++) {
                long tileOffset = (Long) tileOffsets.get(it);
                long tileLength = (Long) tileLengths.get(it);
                long end = tileOffset + tileLength;
                if (end > state.end) {
                    state.end = end;
                }
            }
        }

        // Blocks from the 288/289 pair are measured the same way.
        if (freeOffsets != null && freeLengths != null) {
            for (int i = 0; i < freeOffsets.size(); i++) {
                long freeOffset = (Long) freeOffsets.get(i);
                long freeLength = (Long) freeLengths.get(i);
                long end = freeOffset + freeLength;
                if (end > state.end) {
                    state.end = end;
                }
            }
        }

        // Restores the link read after the entries, so the caller's loop continues with this
        // directory's successor whatever the recursion left behind. A value of 0 ends the chain.
        state.nextOffset = nextIfdOffset;
    }


    // ── GIF scanning ──────────────────────────────────────────────────────────

    public static int scanGifEnd(RandomAccessSource source, long offset, ArrayList tags) {
        // Measures a GIF from offset by walking the header and the optional global colour table,
        // then the extension and image blocks, until a byte that is neither block introducer. When
        // tags is given, it also adds "label: text" strings for comment, text and application
        // blocks. The count includes every byte consumed, the final introducer byte among them. On
        // an exception the count reached so far is returned, so a truncated file yields the bytes
        // read before the failure.
        byte[] buf = scratch;
        int end = 0;

        try {
            source.seek(offset);
            source.read(buf, 0, 6);
            // The six header bytes only need to contain "GIF" somewhere; otherwise the length is
            // 0.
            if (!new String(buf, 0, 6).contains("GIF")) {
                return 0;
            }
            end = 6;
            // Seven bytes follow the header. Their byte 4 is the packed flags byte whose top bit
            // announces a global colour table.
            source.read(buf, 0, 7);
            PreviewHandler.readUInt16Le(0, buf);
            PreviewHandler.readUInt16Le(2, buf);
            byte hdr = buf[4];
            end = 13;

            // Global color table
            if ((hdr & 128) != 0) {
                // The table holds 2^(1 + low three bits) entries of three bytes. For example, low
                // bits 7 give 256 × 3 = 768 bytes, making the end 781, so the scratch buffer must
                // hold at least 768 bytes for this read.
                int tableSize = (1 << (1 + (hdr & 7))) * 3;
                source.read(buf, 0, tableSize);
                end = 13 + tableSize;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return end;
        }

        try {
            while (true) {
                // Each loop turn consumes one introducer byte: 33 starts an extension, 44 an
                // image, and any other value returns the end with that byte already counted.
                source.read(buf, 0, 1);
                int separator = buf[0] & 255;
                end++;
                if (separator == 33) {
                    // Extension block
                    source.read(buf, 0, 1);
                    end++;
                    int kind = buf[0] & 255;
                    // This extension kind has a fixed-size block whose length byte is read first.
                    // A sub-block chain follows, which is counted but not recorded.
                    if (kind == 249) {
                        source.read(buf, 0, 1);
                        end++;
                        int blockSize = buf[0] & 255;
                        source.read(buf, 0, blockSize);
                        end += blockSize;
                        end += readGifSubBlocks(source, null, null);
                    } else if (kind == 254) {
                        // A comment extension is only a sub-block chain, recorded as "Comment:
                        // text".
                        end += readGifSubBlocks(source, tags, "Comment");
                    } else if (kind == 1) {
                        // Plain text and application extensions also start with a sized block
                        // before their sub-blocks. For the application kind, the first eight bytes
                        // of that block are reported as its ID.
                        source.read(buf, 0, 1);
                        end++;
                        int blockSize = buf[0] & 255;
                        source.read(buf, 0, blockSize);
                        end += blockSize;
                        end += readGifSubBlocks(source, tags, "Text data");
                    } else if (kind == 255) {
                        source.read(buf, 0, 1);
                        end++;
                        int blockSize = buf[0] & 255;
                        source.read(buf, 0, blockSize);
                        end += blockSize;
                        if (tags != null) {
                            tags.add("Application ID: " + new String(buf, 0, 8));
                        }
                        end += readGifSubBlocks(source, tags, "Application data");
                    } else {
                        // An unknown extension kind ends the walk.
                        return end;
                    }
                } else if (separator == 44) {
                    // Image descriptor
                    source.read(buf, 0, 9);
                    // The image descriptor is nine bytes. Its last byte is a packed byte that
                    // follows the same colour-table rule as the header.
                    readUInt16Le(4, buf);
                    readUInt16Le(6, buf);
                    byte packed = buf[8];
                    end += 9;
                    if ((packed & 128) != 0) {
                        int tableSize = (1 << (1 + (packed & 7))) * 3;
                        source.read(buf, 0, tableSize);
                        end += tableSize;
                    }

                    // One byte precedes the image data sub-blocks, which are skipped through
                    // readGifSubBlocks without being recorded.
                    source.read(buf, 0, 1);
                    end++;
                    end += readGifSubBlocks(source, null, null);
                } else {
                    return end;
                }

                // The walk stops once more than 5,000,000 bytes have been counted.
                if (end > 5000000) {
                    return end;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return end;
    }

    /**
     * Helper to read GIF sub-block chain.
     */
    public static int readGifSubBlocks(RandomAccessSource RandomAccess, List tags, String label) throws IOException {
        // Reads sequentially from the source's current position, so the caller must have
        // positioned it at the start of the chain. Each sub-block is a length byte followed by
        // that many bytes, and a zero length ends the chain. The returned count includes every
        // length byte and the terminator, so blocks of 3 and then 0 give 1 + 3 + 1 = 5. Text is
        // appended only while the collected text is shorter than 1024 characters, so it can end up
        // to one block longer than that.
        String txt = "";
        int len = 0;
        int ptr;

        do {
            byte[] buf = scratch;
            RandomAccess.read(buf, 0, 1);
            len++;
            ptr = buf[0] & 255;
            if (ptr > 0) {
                RandomAccess.read(buf, 0, ptr);
                len += ptr;
                if (txt.length() < 1024) {
                    txt = txt.concat(new String(buf, 0, ptr));
                }
            }
        } while (len <= 5000000 && ptr > 0);

        if (tags != null) {
            tags.add(label + ": " + txt);
        }
        return len;
    }

    // ── ZIP scanning ──────────────────────────────────────────────────────────

    /**
     * Walks the ZIP records starting at the given offset to find the archive length,
     * optionally collecting the names of local file entries.
     *
     * @param RandomAccess File to scan
     * @param position     Archive start offset
     * @param entryNames   Output list for entry names (null to skip)
     * @param maxEntries   Stop after this many names (0 = no limit)
     * @return Archive length in bytes, or 0 if no central directory record was reached
     */
    public static int scanZipEntries(RandomAccessSource RandomAccess, long position, ArrayList entryNames, int maxEntries) {
        // pos counts the bytes consumed from position and becomes the archive length. isOkay
        // becomes true only on a central directory entry or an end-of-directory record, so an
        // archive cut off before its directory reports 0. A typical run reads the local headers,
        // then the central entries and end record, then stops at the first unrecognised signature
        // or an exception, returning the bytes counted up to there.
        int pos = 0;
        boolean isOkay = false;
        byte[] buf = scratch;

        try {
            RandomAccess.seek(position);

            while (true) {
                // Every record starts with a four-byte little-endian signature that selects the
                // branch below.
                RandomAccess.read(buf, 0, 4);
                long signature = readUInt32Le(0, buf);

                if (signature == 67324752L) {
                    // Local file header
                    pos += 4;
                    // Among the 26 bytes after the signature are the flag bits at 2, the data size
                    // at 14, and the name and extra-field lengths at 22 and 24.
                    RandomAccess.read(buf, 0, 26);
                    pos += 26;

                    readUInt16Le(0, buf);
                    int flagBits = readUInt16Le(2, buf);
                    readUInt16Le(4, buf);
                    readUInt16Le(6, buf);
                    readUInt16Le(8, buf);
                    readUInt32Le(10, buf);
                    long size = readUInt32Le(14, buf);
                    readUInt32Le(18, buf);
                    int address = readUInt16Le(22, buf);
                    int address2 = readUInt16Le(24, buf);

                    // Bad entry?
                    if (address > 10000) {
                        // A name longer than 10000 bytes counts as corruption. The whole scan then
                        // reports 0, even if directory records were seen earlier.
                        isOkay = false;
                        break;
                    }

                    RandomAccess.read(buf, 0, address);
                    pos += address;

                    // Names are collected as they are met, and the scan stops as soon as
                    // maxEntries names exist. That break leaves isOkay false, so a caller that
                    // passes a limit gets 0 back and uses only the names.
                    if (entryNames != null) {
                        entryNames.add(new String(buf, 0, address));

                        if (maxEntries > 0 && entryNames.size() >= maxEntries) {
                            break;
                        }
                    }

                    // The extra field is read and discarded.
                    RandomAccess.read(buf, 0, address2);
                    pos += address2;

                    if (size < 0) {
                        break;
                    }

                    // Seek past compressed data
                    pos = (int) (pos + size);
                    RandomAccess.skip(size);

                    // Has data descriptor?
                    if ((flagBits & 8) == 0) {
                        continue;
                    }

                    // With flag bit 3 set, the data is followed by a descriptor, so the code
                    // searches for the descriptor's four-byte signature 1024 bytes at a time, for
                    // at most 10000 chunks. buf acts as a 2048-byte window: the old chunk moves to
                    // the front and the new chunk is read behind it. This needs scratch to hold at
                    // least 2048 bytes.
                    byte[] startSig = {80, 75, 7, 8};
                    // Zeroing the window first keeps bytes from earlier reads out of the first
                    // search.
                    Arrays.fill(buf, (byte) 0);

                    // Scan forward for the data descriptor signature
                    int scanned = 0;
                    boolean found = false;
                    for (int i = 0; i < 10000; i++) {
                        // Forward buffer
                        System.arraycopy(buf, 1024, buf, 0, 1024);
                        // Fill with data; a short read at the source's end still counts a whole chunk
                        RandomAccess.skip(1024 - RandomAccess.read(buf, 1024, 1024));
                        scanned += 1024;

                        // The search starts at 1019, a few bytes before the new chunk. A signature
                        // split across two reads is then still found in the tail copied to the
                        // front.
                        int pos2 = indexOfBytes(buf, startSig, 1019, 2048);
                        if (pos2 >= 0) {
                            // Rewind to the signature
                            if ((RandomAccess.position -= (long) (2048 - pos2)) < 0L) {
                                RandomAccess.position = 0L;
                            }
                            scanned -= 2048 - pos2;
                            found = true;
                            break;
                        }
                    }

                    // Finding no signature within 10000 chunks makes the scan report 0.
                    if (!found) {
                        scanned = -1;
                    }

                    if (scanned >= 0) {
                        pos += scanned;
                        continue;
                    }
                    isOkay = false;
                    break;

                } else if (signature == 134695760L) {
                    // Data descriptor (with signature)
                    pos += 4;
                    // Data descriptor: the 12 bytes after the signature are only counted.
                    RandomAccess.read(buf, 0, 12);
                    pos += 12;

                    readUInt32Le(0, buf);
                    readUInt32Le(4, buf);
                    readUInt32Le(8, buf);

                } else if (signature == 134630224L) {
                    // Archive extra data record
                    pos += 4;
                    // Archive extra data record: a 32-bit length follows, and that many bytes are
                    // skipped and counted.
                    RandomAccess.read(buf, 0, 4);
                    pos += 4;

                    long pos2 = readUInt32Le(0, buf);

                    // Bad entry?
                    if (pos2 < 0) {
                        break;
                    }

                    // Seek past data
                    pos = (int) (pos + pos2);
                    RandomAccess.skip(pos2);

                } else if (signature == 33639248L) {
                    // Central directory entry
                    pos += 4;

                    // Read header data
                    RandomAccess.read(buf, 0, 42);
                    // Central directory entry: 42 fixed bytes, with the name, extra and comment
                    // lengths at 24, 26 and 28. All three variable parts are read and counted, and
                    // reaching any such entry makes the accumulated length reportable.
                    pos += 42;

                    readUInt16Le(0, buf);
                    readUInt16Le(2, buf);
                    readUInt16Le(4, buf);
                    readUInt16Le(6, buf);
                    readUInt16Le(8, buf);
                    readUInt16Le(10, buf);
                    readUInt32Le(12, buf);
                    readUInt32Le(16, buf);
                    readUInt32Le(20, buf);
                    int address = readUInt16Le(24, buf);
                    int address2 = readUInt16Le(26, buf);
                    int address3 = readUInt16Le(28, buf);
                    readUInt16Le(30, buf);
                    readUInt16Le(32, buf);
                    readUInt32Le(34, buf);
                    readUInt32Le(38, buf);

                    // Read past name, extra field and comment
                    RandomAccess.read(buf, 0, address);
                    pos += address;
                    RandomAccess.read(buf, 0, address2);
                    pos += address2;
                    RandomAccess.read(buf, 0, address3);
                    pos += address3;
                    isOkay = true;

                } else if (signature == 84233040L) {
                    // Digital signature
                    pos += 4;
                    // Digital signature record: a 16-bit length followed by that many bytes.
                    RandomAccess.read(buf, 0, 2);
                    pos += 2;

                    int length = readUInt16Le(0, buf);

                    // Bad entry?
                    if (length < 0) {
                        break;
                    }

                    // Seek past data
                    RandomAccess.skip(length);
                    pos += length;

                } else if (signature == 101075792L) {
                    // Zip64 end of central directory record
                    pos += 4;
                    // Zip64 end record: an 8-byte size gives the rest of the record, which is
                    // skipped when the size is positive.
                    RandomAccess.read(buf, 0, 8);
                    pos += 8;

                    long size = readInt64Le(0, buf);

                    // Seek past remaining record data
                    if (size > 0) {
                        RandomAccess.skip(size);
                        pos = (int) (pos + size);
                    }

                } else if (signature == 117853008L) {
                    // Zip64 end of central directory locator
                    pos += 4;
                    // Zip64 locator: 16 fixed bytes.
                    RandomAccess.read(buf, 0, 16);
                    pos += 16;

                    readUInt32Le(0, buf);
                    readInt64Le(4, buf);
                    readUInt32Le(12, buf);

                } else if (signature == 101010256L) {
                    // End of central directory record
                    pos += 4;
                    // End of central directory: 18 fixed bytes, the last two giving the comment
                    // length. The comment is skipped and counted, so pos then covers the archive
                    // through its comment. The loop then reads on and normally ends on whatever
                    // follows.
                    RandomAccess.read(buf, 0, 18);
                    pos += 18;

                    readUInt16Le(0, buf);
                    readUInt16Le(2, buf);
                    readUInt16Le(4, buf);
                    readUInt16Le(6, buf);
                    readUInt32Le(8, buf);
                    readUInt32Le(12, buf);
                    int commentSize = readUInt16Le(16, buf);

                    // Bad entry?
                    if (commentSize < 0) {
                        break;
                    }

                    pos += commentSize;
                    RandomAccess.skip(commentSize);
                    isOkay = true;

                } else {
                    // Any unrecognised signature ends the walk and keeps whatever isOkay already
                    // holds.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After an exception, the bytes counted so far are still returned if a directory record
        // was already seen.
        return isOkay ? pos : 0;
    }


    /**
     * Returns the values of an unsigned 1-, 2- or 4-byte field as Long objects masked to their
     * unsigned range, or an empty list when count exceeds 10000. Values that fit in the four-byte
     * offset field are taken from it without touching the stream. Others are read from valueOffset
     * via reset() and skip(), which moves the stream. Item sizes other than 1, 2 and 4 add
     * nothing, so such a field yields an empty list.
     */
    public static ArrayList readTagValues(IfdEntry ifdEntry, InputStream in, boolean bigEndian) throws IOException {
        ArrayList values = new ArrayList();
        if (ifdEntry.count > 10000) {
            return values;
        }
        // The offset field was decoded into an int in the file's byte order. putInt writes it back
        // big-endian, and swapBytes is applied for little-endian files, so the order-aware readers
        // below can pick out the individual inline items.
        byte[] offsetBuf = ByteBuffer.allocate(4).putInt(ifdEntry.valueOffset).array();
        if (!bigEndian) {
            swapBytes(4, offsetBuf);
        }
        if (typeSizes[ifdEntry.type] == 1 && ifdEntry.count <= 4) {
            for (int i = 0; i < ifdEntry.count; i++) {
                values.add(Long.valueOf(offsetBuf[i] & 255));
            }
        } else if (typeSizes[ifdEntry.type] == 2 && ifdEntry.count <= 2) {
            for (int i = 0; i < ifdEntry.count; i++) {
                values.add(Long.valueOf((bigEndian ? readUInt16Be(i * 2, offsetBuf) : readUInt16Le(i * 2, offsetBuf)) & 65535));
            }
        } else {
            // A single 4-byte item is the offset field itself. Masking with 0xffffffffL turns a
            // negative int back into its unsigned value, so -1 becomes 4294967295.
            if (typeSizes[ifdEntry.type] == 4 && ifdEntry.count == 1) {
                values.add(Long.valueOf(ifdEntry.valueOffset & 0xffffffffL));
                return values;
            }
            in.reset();
            in.skip(ifdEntry.valueOffset);
            for (int i = 0; i < ifdEntry.count; i++) {
                int typeSize = typeSizes[ifdEntry.type];
                byte[] buf = scratch;
                if (typeSize == 1) {
                    in.read(buf, 0, 1);
                    values.add(Long.valueOf(buf[0] & 255));
                } else if (typeSize == 2) {
                    in.read(buf, 0, 2);
                    values.add(Long.valueOf((bigEndian ? readUInt16Be(0, buf) : readUInt16Le(0, buf)) & 65535));
                } else if (typeSize == 4) {
                    in.read(buf, 0, 4);
                    values.add(Long.valueOf((bigEndian ? readUInt32Be(0, buf) : readUInt32Le(0, buf)) & 0xffffffffL));
                }
            }
        }
        return values;
    }

    // ── OLE scanning ──────────────────────────────────────────────────────────

    public static long scanOleLength(RandomAccessSource source, long offset) throws IOException {
        // Computes a compound file's length as the header sector plus every sector up to the last
        // allocation entry that is not 4294967295L. It returns 0 when the shift at header byte 30
        // is neither 9 nor 12, or when the size checks fail. Sector n is found at offset + one
        // sector + n × sector size, because the header fills the first sector.
        source.seek(offset);
        byte[] buf = PreviewHandler.scratch;
        source.read(buf, 0, 512);

        PreviewHandler.readUInt16Le(24, buf);
        PreviewHandler.readUInt16Le(26, buf);
        PreviewHandler.readUInt16Le(28, buf);
        int shortSectorShift = PreviewHandler.readUInt16Le(30, buf);
        PreviewHandler.readUInt16Le(32, buf);

        // The shift gives the sector size: 512 for 9 and 4096 for 12. baseLength is the one header
        // sector that precedes sector 0.
        int sectSize = 1 << shortSectorShift;
        long baseLength = sectSize;

        // Don't read further unless running CFB
        if (shortSectorShift == 9 || shortSectorShift == 12) {
            // The allocation sector count at byte 44, the first extra-table sector at 68 and the
            // extra-table sector count at 72 drive the rest. The checks below reject a zero
            // allocation count, more than 50 extra sectors, counts above 100000, and an allocation
            // table larger than the bytes left in the source.
            long sectsInFAT = PreviewHandler.readUInt32Le(44, buf);
            PreviewHandler.readUInt32Le(48, buf);
            PreviewHandler.readUInt32Le(52, buf);
            PreviewHandler.readUInt32Le(56, buf);
            PreviewHandler.readUInt32Le(60, buf);
            PreviewHandler.readUInt32Le(64, buf);
            long firstDIFAT = PreviewHandler.readUInt32Le(68, buf);
            long sectsInDIFAT = PreviewHandler.readUInt32Le(72, buf);

            // Sanity check the header fields
            if (sectsInFAT != 0
                    && (sectsInDIFAT <= 50
                    && (sectsInFAT <= (baseLength - 1) * sectsInDIFAT + 109
                    && (sectsInFAT <= 100000
                    && (sectsInDIFAT <= 100000)
                    && (sectsInFAT << shortSectorShift) <= source.size - offset)))) {

                // Read DIFAT (MSAT)
                byte[] DIFAT = new byte[(int) ((sectsInDIFAT << shortSectorShift) + 436)];
                // The header's 109 four-byte sector numbers (436 bytes from header byte 76) start
                // the table of allocation sector numbers. Numbers from extra sectors are appended
                // behind them.
                int difatPos = 436;
                System.arraycopy(buf, 76, DIFAT, 0, 436);

                if (sectsInDIFAT > 0) {
                    // The extra sectors form a chain starting at firstDIFAT. The loop stops after
                    // sectsInDIFAT sectors or at either of the two values it treats as a chain
                    // end.
                    for (int i = 0; i < sectsInDIFAT && firstDIFAT != 4294967295L && firstDIFAT != 4294967294L; i++) {
                        source.seek(offset);
                        source.skip((firstDIFAT << shortSectorShift) + baseLength);
                        source.read(DIFAT, difatPos, (int) ((i < sectsInDIFAT ? 128 : ((sectsInFAT - 109) % 127)) * 4));
                        int entriesPerSect = sectSize / 4 - 1;
                        difatPos += entriesPerSect * 4;
                        firstDIFAT = PreviewHandler.readUInt32Le((entriesPerSect * i + 236) * 4, DIFAT);
                    }
                }

                // Read FAT
                long fatLength = sectsInFAT << shortSectorShift;
                byte[] FAT = new byte[(int) fatLength];

                // Each allocation sector's number is taken from that table in order, and the whole
                // sector is copied into FAT, so FAT holds the allocation table laid out
                // contiguously.
                for (int i = 0; i < sectsInFAT; i++) {
                    long nextFatSect = PreviewHandler.readUInt32Le(i * 4, DIFAT);
                    source.seek(offset);
                    source.skip((nextFatSect << shortSectorShift) + baseLength);
                    source.read(FAT, i << shortSectorShift, sectSize);
                }

                // Find last used sector
                long fatEntries = fatLength / 4;
                long maxFatSector = fatEntries - 1;
                int skip = 0;

                while (true) {
                    if (maxFatSector <= (sectsInFAT - 1 << shortSectorShift) / 4
                            || PreviewHandler.readUInt32Le((int) (maxFatSector * 4), FAT) != 4294967295L) {
                        return baseLength + (fatEntries - skip << shortSectorShift);
                    }
                    skip++;
                    maxFatSector--;
                }
            }
        }

        return 0L;
    }

    // ======================================================================
    // Helpers
    // ======================================================================

    /**
     * Detect OLE container subformat (.doc/.xls/.ppt) by reading CFB directory.
     */
    public FileType detectOleType(RandomAccessSource source, long offset) throws IOException {
        // Reads the compound file's directory entry names. It returns fileTypes entry 0 when one
        // name is "WordDocument", entry 1 for "Workbook" and entry 2 when any name contains
        // "PowerPoint". It returns null otherwise, or when the header checks fail.
        ArrayList nameList = new ArrayList();

        // Read fields from the CFB header
        source.seek(offset);
        byte[] buf = PreviewHandler.scratch;
        source.read(buf, 0, 512);

        PreviewHandler.readUInt16Le(24, buf);
        PreviewHandler.readUInt16Le(26, buf);
        PreviewHandler.readUInt16Le(28, buf);
        int shortSectorShift = PreviewHandler.readUInt16Le(30, buf);
        PreviewHandler.readUInt16Le(32, buf);

        // As in scanOleLength, only sector shifts 9 and 12 are accepted. The first directory
        // sector number is at header byte 48.
        long sectSize = 1 << shortSectorShift;

        // Don't read further unless running CFB
        if (shortSectorShift == 9 || shortSectorShift == 12) {
            long sectsInFAT = PreviewHandler.readUInt32Le(44, buf);
            long firstSectInDir = PreviewHandler.readUInt32Le(48, buf);
            PreviewHandler.readUInt32Le(52, buf);
            PreviewHandler.readUInt32Le(56, buf);
            PreviewHandler.readUInt32Le(60, buf);
            PreviewHandler.readUInt32Le(64, buf);
            PreviewHandler.readUInt32Le(68, buf);
            long sectsInDIFAT = PreviewHandler.readUInt32Le(72, buf);

            // Sanity check the header fields
            if (sectsInFAT <= 100000 && sectsInDIFAT <= 100000) {
                // Position of the first FAT sector
                long difatPos;
                int maxFatEntries;
                // difatPos is where the allocation table is read from. Normally that is the first
                // allocation sector named at header byte 76, positioned at its number times the
                // sector size plus the header sector. With a zero allocation count it stays at
                // header byte 76, and maxFatEntries is set to 109. Otherwise maxFatEntries is the
                // number of four-byte entries in all allocation sectors, so 2 sectors of 512 bytes
                // give 256.
                if (sectsInFAT == 0) {
                    difatPos = 76;
                    maxFatEntries = 109;
                } else {
                    difatPos = (PreviewHandler.readUInt32Le(76, buf) << shortSectorShift) + sectSize;
                    maxFatEntries = (int) ((sectsInFAT << shortSectorShift) / 4);
                }

                // Tables of more than 65535 entries are not walked, and the method returns null.
                if (maxFatEntries <= 0xFFFF) {
                    // Walk the directory sector chain and read entry names
                    boolean foundEnd = false;
                    int firstAssigned = 0;

                    // Follows the directory chain while three conditions hold: the sector number
                    // lies within the table, fewer sectors than table entries have been visited
                    // (so a looping chain still ends), and the number is not 4294967294L.
                    while (firstSectInDir < maxFatEntries && firstAssigned < maxFatEntries
                            && firstSectInDir != 4294967294L) {
                        long sectPos = sectSize + (firstSectInDir << shortSectorShift);

                        // Each sector holds sectSize / 128 entries of 128 bytes, which is 4 for
                        // 512-byte sectors. Each entry is fetched with seek plus skip, so no read
                        // depends on where the previous one left off.
                        for (long i = 0; i < sectSize / 128; i++) {
                            source.seek(offset);
                            source.skip(sectPos);
                            source.read(buf, 0, 128);

                            // Get entry name
                            String name = new String(buf, 0, 64, "UTF-16LE");

                            // The name length at entry byte 64 counts bytes, including a two-byte
                            // terminator, so 26 means 12 characters. Only lengths of 1 to 39
                            // characters add a name, and a length above 2048 characters stops the
                            // whole walk.
                            int charsInName = (PreviewHandler.readUInt16Le(64, buf) / 2) - 1;

                            if (charsInName > 2048) {
                                foundEnd = true;
                                break;
                            }

                            if (charsInName > 0 && charsInName < 40) {
                                name = name.substring(0, charsInName);
                                // An entry without object type ends this sector
                                if (buf[66] == 0) {
                                    break;
                                }
                                PreviewHandler.readUInt32Le(68, buf);
                                PreviewHandler.readUInt32Le(72, buf);
                                PreviewHandler.readUInt32Le(76, buf);
                                nameList.add(name);
                            }

                            sectPos += 128;
                        }

                        if (foundEnd) {
                            break;
                        }

                        // Follow the FAT chain to the next directory sector
                        source.seek(offset);
                        // The next directory sector number is the four-byte entry at index
                        // firstSectInDir of the allocation table, read from difatPos onward.
                        source.skip((int) (firstSectInDir * 4 + difatPos));
                        source.read(buf, 0, 4);
                        firstSectInDir = PreviewHandler.readUInt32Le(0, buf);
                        firstAssigned++;
                    }

                    // The checks run in this order, so a file listing both "WordDocument" and
                    // "Workbook" gets entry 0. The indexes are positions in the inherited
                    // fileTypes list.
                    if (nameList.contains("WordDocument")) {
                        return (FileType) fileTypes.get(0);

                    } else if (nameList.contains("Workbook")) {
                        return (FileType) fileTypes.get(1);

                    } else {
                        for (int j = 0, count = nameList.size(); j < count; j++) {
                            if (((String) nameList.get(j)).contains("PowerPoint")) {
                                return (FileType) fileTypes.get(2);
                            }
                        }
                    }
                    return null;
                }
            }
        }
        return null;
    }

    // ======================================================================
    // Polymorphic type detection dispatcher
    // ======================================================================

    @Override
    public final FileType detectType(byte[] h, RandomAccessSource source, long offset) {
        // Compares the header bytes h with this kind's signature and returns the matching
        // fileTypes entry, or null when nothing matches. h is read at fixed positions up to byte
        // 14, and for TIFF it is searched over its first 512 bytes. TIFF and ZIP refine the match
        // from the header content, and OLE and ZIP also read from source at offset.
        FileType type = null;
        // detectedTypes is the inherited fileTypes list. Each branch uses its own layout of
        // indexes into it.
        ArrayList detectedTypes = this.fileTypes;

        switch (this.kind) {

            case 0: { // TIFF
                // Either byte-order form of the TIFF signature starts the refinement. Entry 0 is
                // assigned first, so it remains when no later test matches or when one of them
                // throws.
                if ((h[0] == 73 && h[1] == 73 && h[2] == 42 && h[3] == 0)
                        || (h[0] == 77 && h[1] == 77 && h[2] == 0 && h[3] == 42)) {

                    android.util.Log.d("FileTypeTiff", "Tiff detected. Processing...");

                    try {
                        type = (FileType) detectedTypes.get(0);

                        // Bytes 8-10 matching a fixed pattern select entry 1 before any other test
                        // runs.
                        if (h[8] == 67 && h[9] == 82 && h[10] == 2) {
                            type = (FileType) detectedTypes.get(1);

                        } else if (indexOfBytes(h, new byte[]{18, -58, 1, 0}, 0, 512) >= 0
                                || indexOfBytes(h, new byte[]{-58, 18, 0, 1}, 0, 512) >= 0) {
                            // Either byte order of one four-byte pattern within the first 512
                            // bytes selects entry 6. This test runs before the manufacturer
                            // strings, so a header containing both gets entry 6.
                            type = (FileType) detectedTypes.get(6);

                        } else if (indexOf(h, 0, 512, "SONY") >= 0) {
                            // Otherwise the first of "SONY", "NIKON", "SAMSUNG" and "PENTAX" found
                            // in the first 512 bytes picks entries 2 to 5, tested in that order.
                            type = (FileType) detectedTypes.get(2);

                        } else if (indexOf(h, 0, 512, "NIKON") >= 0) {
                            type = (FileType) detectedTypes.get(3);

                        } else if (indexOf(h, 0, 512, "SAMSUNG") >= 0) {
                            type = (FileType) detectedTypes.get(4);

                        } else if (indexOf(h, 0, 512, "PENTAX") >= 0) {
                            type = (FileType) detectedTypes.get(5);
                        }

                    } catch (Exception e) {
                    }

                } else if (h[0] == 73 && h[1] == 73 && h[2] == 82 && h[3] == 79) {
                    // A four-byte signature that shares its first two bytes with the little-endian
                    // TIFF form maps to entry 7 without refinement.
                    type = (FileType) detectedTypes.get(7);
                }
                break;
            }

            case 1: { // OLE
                // Six signature bytes are checked. The subtype then comes from the directory
                // names, and any exception there leaves null.
                if (h[0] == -48 && h[1] == -49 && h[2] == 17 && h[3] == -32
                        && h[4] == -95 && h[5] == -79) {
                    try {
                        android.util.Log.d("FileTypeDoc", "OLE detected. Processing...");
                        type = detectOleType(source, offset);
                    } catch (Exception e) {
                    }
                }
                break;
            }

            case 2: { // GIF
                // Bytes 0-3 and 5 are compared; byte 4 is not checked.
                if (h[0] == 71 && h[1] == 73 && h[2] == 70
                        && h[3] == 56 && h[5] == 97) {
                    type = (FileType) detectedTypes.get(0);
                    android.util.Log.d("FileTypeGif", "Gif detected. Processing...");
                }
                break;
            }

            case 3: { // OBML
                if (h[0] == 2 && h[1] == -45 && h[2] == 85 && h[3] == 16) {
                    android.util.Log.d("FileTypeObml", "OBML16 detected!");
                    type = (FileType) detectedTypes.get(0);
                }
                break;
            }

            case 4: { // PNG
                if (h[0] == -119 && h[1] == 80 && h[2] == 78 && h[3] == 71) {
                    type = (FileType) detectedTypes.get(0);
                }
                break;
            }

            case 5: { // RAR
                if (h[0] == 82 && h[1] == 97 && h[2] == 114
                        && h[3] == 33 && h[4] == 26 && h[5] == 7 && h[6] == 0) {
                    android.util.Log.d("FileTypeRar", "Rar detected...");
                    type = (FileType) detectedTypes.get(0);
                }
                break;
            }

            case 6: { // RIFF
                if (h[0] == 82 && h[1] == 73 && h[2] == 70 && h[3] == 70) {
                    try {
                        // Bytes 8-11 name the RIFF form. After trimming and lower-casing, only
                        // "wave" is recognised, so every other RIFF file returns null.
                        String riffType = new String(h, 8, 4, "ASCII").trim().toLowerCase(Locale.ENGLISH);
                        android.util.Log.d("FileTypeRiff", "RIFF detected! type: " + riffType);
                        if (riffType.equals("wave")) {
                            type = (FileType) detectedTypes.get(0);
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            }

            case 7: { // SQLite
                // Six leading bytes and byte 14 must match.
                if (h[0] == 83 && h[1] == 81 && h[2] == 76 && h[3] == 105
                        && h[4] == 116 && h[5] == 101 && h[14] == 51) {
                    android.util.Log.d("FileTypeSqlite", "SQLite detected!");
                    type = (FileType) detectedTypes.get(0);
                }
                break;
            }

            default: { // ZIP
                if (h[0] == 80 && h[1] == 75 && h[2] == 3 && h[3] == 4) {
                    try {
                        android.util.Log.d("FileTypeZip", "Zip detected. Processing...");

                        // A media-type string found in the header picks entries 5-8 or 10, tested
                        // in the order shown. indexOf must return more than 0, and none of these
                        // strings can start at byte 0, which holds a signature byte.
                        if (indexOf(h, 0, h.length, "opendocument.text") > 0) {
                            type = (FileType) detectedTypes.get(5);
                        } else if (indexOf(h, 0, h.length, "opendocument.spreadsheet") > 0) {
                            type = (FileType) detectedTypes.get(6);
                        } else if (indexOf(h, 0, h.length, "opendocument.presentation") > 0) {
                            type = (FileType) detectedTypes.get(7);
                        } else if (indexOf(h, 0, h.length, "opendocument.graphics") > 0) {
                            type = (FileType) detectedTypes.get(8);
                        } else if (indexOf(h, 0, h.length, "application/epub") > 0) {
                            type = (FileType) detectedTypes.get(10);
                        }

                        // Without such a string, the archive defaults to entry 0. Specific names
                        // among its first 64 entries then pick entries 1-4, 9 or 11, in the order
                        // listed; names beyond the first 64 are never seen.
                        if (type == null) {
                            type = (FileType) detectedTypes.get(0);

                            ArrayList entryNames = new ArrayList();
                            scanZipEntries(source, offset, entryNames, 64);

                            if (entryNames.contains("word/document.xml")) {
                                type = (FileType) detectedTypes.get(1);
                            } else if (entryNames.contains("xl/workbook.xml")) {
                                type = (FileType) detectedTypes.get(2);
                            } else if (entryNames.contains("ppt/presentation.xml")) {
                                type = (FileType) detectedTypes.get(3);
                            } else if (entryNames.contains("FixedDocSeq.fdseq")) {
                                type = (FileType) detectedTypes.get(4);
                            } else if (entryNames.contains("AndroidManifest.xml")) {
                                type = (FileType) detectedTypes.get(9);
                            } else if (entryNames.contains("snote/snote.xml")) {
                                type = (FileType) detectedTypes.get(11);
                            }
                        }

                    } catch (Exception e) {
                    }
                }
                break;
            }
        }

        return type;
    }

    // ======================================================================
    // Polymorphic readSize dispatcher
    // ======================================================================

    @Override
    public final void readSize(final RandomAccessSource source, final FileEntry fileEntry) {
        // Measures the entry starting at fileEntry.offset with this kind's method and stores the
        // result in fileEntry.size. Each format catches its own failures. Most then store the
        // partial count or 0, while the TIFF branch leaves size unchanged if scanning throws.
        byte[] buf = scratch;

        switch (this.kind) {

            case 0: { // TIFF
                try {
                    ArrayList tags = new ArrayList();
                    // The stream covers everything from the offset to the end of the source,
                    // because the TIFF length is not yet known.
                    InputStream in = new OffsetSource(source, fileEntry.offset,
                            source.size - fileEntry.offset);

                    fileEntry.size = scanTiffEnd(in, tags);

                    // Parse tiff info
                    TagValue dateValue = null;
                    // The first tag in list order that is 36867, 36868 or 306 supplies the date.
                    // List order follows the directory walk, not any ranking of the three tags.
                    for (int it = 0, n = tags.size(); it < n; it++) {
                        TagValue tv = (TagValue) tags.get(it);
                        int t = tv.tag;
                        if ((t == 36867 && dateValue == null) || (t == 36868 && dateValue == null)
                                || (t == 306 && dateValue == null)) {
                            dateValue = tv;
                        }
                    }

                    if (dateValue != null) {
                        // Colons are replaced with dashes throughout the value, time part
                        // included, before parseDate sees it.
                        String s = dateValue.value.replace(":", "-");
                        fileEntry.date = FileEntryUtils.parseDate(s);
                    }

                } catch (Exception e) {
                    android.util.Log.e("FileTypeTiff", "Error processing TIFF:");
                    e.printStackTrace();
                }
                break;
            }

            case 1: { // OLE
                int byteSize = 0;
                try {
                    // An exception leaves 0 as the stored size.
                    byteSize = (int) scanOleLength(source, fileEntry.offset);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fileEntry.size = byteSize;
                break;
            }

            case 2: { // GIF
                // Passing null tags only measures; an unrecognised header gives 0.
                fileEntry.size = scanGifEnd(source, fileEntry.offset, null);
                break;
            }

            case 3: { // OBML
                int byteSize = 0;
                try {
                    long position = fileEntry.offset;
                    source.seek(position);
                    source.read(buf, 0, 16);

                    // The length is the 24-bit big-endian value in bytes 4-6 plus 7, obtained by
                    // shifting the 32-bit value at byte 4 right by 8. For example, bytes 00 01 00
                    // give 256 + 7 = 263.
                    byteSize = ((int) readUInt32Be(4, buf) >> 8) + 7;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                fileEntry.size = byteSize;
                break;
            }

            case 4: { // PNG
                int byteSize = 0;
                try {
                    // Counts the 8 signature bytes, then for each chunk 4 length bytes, 4 type
                    // bytes, the data and a 4-byte checksum; one 13-byte chunk followed by an
                    // empty final chunk gives 8 + 25 + 12 = 45. The first chunk must carry one
                    // fixed type, and later types must have every byte in 65..122. A chunk over
                    // 10,000,000 bytes stops the walk, and on any such stop the 8 length and type
                    // bytes just read stay counted.
                    final byte[] head = new byte[4];
                    boolean isHeader = false;
                    source.seek(fileEntry.offset);
                    source.read(buf, 0, 8);
                    byteSize = 8;
                    while (true) {
                        source.read(head, 0, 4);
                        byteSize += 4;
                        long chunkSize = PreviewHandler.readUInt32Be(0, head);

                        source.read(head, 0, 4);
                        byteSize += 4;
                        if (isHeader) {
                            if (head[0] < 65 || head[0] > 122 || head[1] < 65 || head[1] > 122 || head[2] < 65 || head[2] > 122 || head[3] < 65 || head[3] > 122) {
                                break;
                            }
                        } else if (head[0] != 73 || head[1] != 72 || head[2] != 68 || head[3] != 82) {
                            break;
                        } else {
                            isHeader = true;
                        }
                        if (chunkSize > 10000000) {
                            break;
                        }
                        if (chunkSize > 0) {
                            source.skip(chunkSize);
                            byteSize = (int) (byteSize + chunkSize);
                        }
                        // Skip CRC
                        source.skip(4);
                        byteSize += 4;
                        // The walk ends after the chunk whose type matches the fixed closing type,
                        // checksum included.
                        if (head[0] == 73 && head[1] == 69 && head[2] == 78 && head[3] == 68) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                fileEntry.size = byteSize;
                break;
            }

            case 5: { // RAR
                int byteSize = 0;
                try {
                    long position = fileEntry.offset;
                    source.seek(position);

                    while (true) {
                        source.read(buf, 0, 7);

                        // Each block starts with 7 bytes: a 16-bit check value, a type byte,
                        // 16-bit flags and a 16-bit header size.
                        int crc = readUInt16Le(0, buf);
                        int HEAD_TYPE = (int) buf[2];
                        int flags = readUInt16Le(3, buf);
                        long headSize = readUInt16Le(5, buf);

                        // End of records?
                        if (HEAD_TYPE == 0x7B && crc == 0x3DC4) {
                            // The closing block is recognised by its type together with a fixed
                            // check value, and it adds only its 7 bytes. Types outside 0x72..0x78
                            // stop the walk without being counted. The type byte is read as
                            // signed, so byte values of 0x80 and above fall outside the range.
                            byteSize += 7;
                            break;
                        } else if (HEAD_TYPE < 0x72 || HEAD_TYPE > 0x78) {
                            break;
                        }

                        // Read additional data size?
                        int addSize = 0;
                        // With flag 0x8000, a 32-bit added size follows, and the block covers the
                        // header plus that data. 11 bytes have then been read, otherwise 7. For
                        // example, header size 13 with added size 1000 adds 1013 to the total and
                        // skips 1002 more bytes.
                        if ((flags & 0x8000) != 0) {
                            source.read(buf, 0, 4);
                            headSize += readUInt32Le(0, buf);
                            addSize = 11;
                        } else {
                            addSize = 7;
                        }

                        byteSize = (int) (byteSize + headSize);
                        headSize -= addSize;

                        // Bad entry?
                        if (headSize < 0) {
                            // A header size smaller than the bytes already read ends the walk,
                            // after it has been added to the total.
                            break;
                        }

                        // Seek past additional header size
                        source.skip(headSize);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                fileEntry.size = byteSize;
                break;
            }

            case 6: { // RIFF
                int byteSize = 0;
                try {
                    long position = fileEntry.offset;
                    source.seek(position);
                    source.read(buf, 0, 16);
                    // The size at byte 4 is little-endian and excludes the 8-byte tag-and-size
                    // header, so 8 is added; 36 gives 44.
                    long size = (long) readUInt32Le(4, buf);
                    byteSize = (int) size + 8;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fileEntry.size = byteSize;

                break;
            }

            case 7: { // SQLite
                int byteSize = 0;
                try {
                    long position = fileEntry.offset;
                    source.seek(position);
                    source.read(buf, 0, 512);

                    // The length is the 16-bit value at byte 16 times the 32-bit value at byte 28,
                    // both big-endian, where a 16-bit value of 1 stands for 65536. For example,
                    // 4096 × 10 = 40960.
                    int size = (int) readUInt16Be(16, buf);
                    if (size == 1) {
                        size = 65536;
                    }
                    size = (int) readUInt32Be(28, buf) * size;
                    byteSize = size;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fileEntry.size = byteSize;
                break;
            }

            default: { // ZIP
                // No names are collected and there is no limit, so the full record walk decides
                // the size.
                fileEntry.size = scanZipEntries(source, fileEntry.offset, null, 0);
                break;
            }
        }
    }

    // ======================================================================
    // Polymorphic buildInfo dispatcher
    // ======================================================================

    @Override
    public final android.os.Bundle buildInfo(final RandomAccessSource source, final FileEntry f) {
        // Returns a Bundle whose "info" string starts with the stored size and adds format
        // details. RAR, RIFF and ZIP are built inline, and the other kinds by the helpers below.
        // Every branch catches its own exceptions, so a Bundle is always returned with whatever
        // text was built.
        switch (this.kind) {

            case 0: // TIFF
                return buildTiffInfo(source, f);

            case 1: // OLE
                return buildOleInfo(source, f);

            case 2: // GIF
                return buildGifInfo(source, f);

            case 3: // OBML
                return buildObmlInfo(source, f);

            case 4: // PNG
                return buildPngInfo(source, f);

            case 5: // RAR
            {
                android.os.Bundle extras = new android.os.Bundle();
                String t = "File size: " + Long.toString(f.size) + " bytes";

                try {
                    describe(null);
                    // RAR gets only the size and a line saying no preview is available.
                    t = t.concat("\n(Preview unavailable)");
                } catch (Exception e) {
                }

                extras.putString("info", t);
                return extras;
            }

            case 6: // RIFF
            {
                android.os.Bundle extras = new android.os.Bundle();
                String t = "File size: " + Long.toString(f.size) + " bytes";

                try {
                    // RIFF gets nothing beyond the size.
                    describe(null);
                } catch (Exception e) {
                }

                extras.putString("info", t);
                return extras;
            }

            case 7: // SQLite
                return buildSqliteInfo(source, f);

            default: // ZIP
            {
                android.os.Bundle extras = new android.os.Bundle();
                String t = "File size: " + Long.toString(f.size) + " bytes";

                try {
                    describe(null);
                    synchronized (source) {
                        try {
                            // Up to 16 names are collected and the first 8 are shown. "...more..."
                            // appears whenever more than 8 were found, which also covers archives
                            // with more than 16 entries.
                            ArrayList list = new ArrayList();

                            // Seek for ZIP data
                            scanZipEntries(source, f.offset, list, 16);

                            int numFiles = list.size();
                            // numFiles becomes the smaller of the list size and 8.
                            if (numFiles < 8) {
                                numFiles = list.size();
                            } else {
                                numFiles = 8;
                            }
                            if (numFiles > 0) {
                                t = t.concat("\nFiles in archive:");
                                for (int i = 0; i < numFiles; i++) {
                                    t = t + "\n" + (String) list.get(i);
                                }
                                if (list.size() > numFiles) {
                                    t = t + "\n...more...";
                                }
                            }
                        } catch (Exception e) {
                            // A failed listing clears the inherited cache and keeps the text built
                            // so far.
                            cache = null;
                        }
                    }
                } catch (Exception e) {
                }

                extras.putString("info", t);
                return extras;
            }
        }
    }

    /**
     * GIF and PNG entries under 5,000,000 bytes are decoded from a stream bounded to the entry
     * while source is locked. Larger entries and failures give null, and other kinds use the
     * inherited decoder.
     */
    @Override
    public Bitmap decodeBitmap(final RandomAccessSource source, final FileEntry fileEntry) {
        switch (this.kind) {

            case 2: { // GIF
                Bitmap found = null;

                try {
                    synchronized (source) {
                        if (fileEntry.size < 5000000) {
                            InputStream in = new OffsetSource(source, fileEntry.offset, fileEntry.size);
                            found = PreviewHandler.decodeBitmapFrom(in);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return found;
            }

            case 4: // PNG
                return decodePngBitmap(source, fileEntry);

            default:
                return super.decodeBitmap(source, fileEntry);
        }
    }

    // ======================================================================
    // Polymorphic info-builder helper methods
    // ======================================================================

    private final Bundle buildTiffInfo(final RandomAccessSource source, final FileEntry f) {
        // Rescans the TIFF within its stored size to list camera model, date and dimensions. When
        // an embedded preview of positive size under 5,000,000 bytes is tagged, its bytes are
        // passed to describe. Lines are appended as tags are met, so a value that fails parseInt
        // ends the loop, keeps the earlier lines and clears cache.
        android.os.Bundle extras = new android.os.Bundle();
        String t = "File size: " + Long.toString(f.size) + " bytes";

        try {
            describe(null);
            synchronized (source) {
                try {
                    ArrayList tags = new ArrayList();
                    InputStream in = new OffsetSource(source, f.offset, f.size);
                    scanTiffEnd(in, tags);

                    // As in readSize, the first date tag in list order wins. The offset, size and
                    // dimension values must be single integers for parseInt to accept them.
                    TagValue dateValue = null;
                    int previewOffset = 0;
                    int previewSize = 0;
                    int width = 0;
                    int height = 0;
                    for (int it = 0, n = tags.size(); it < n; it++) {
                        TagValue tag = (TagValue) tags.get(it);
                        int t2 = tag.tag;
                        if (t2 == 272) {
                            t = t + "\nCamera model: " + tag.value;
                        } else if (t2 == 513) {
                            previewOffset = Integer.parseInt(tag.value);
                        } else if (t2 == 514) {
                            previewSize = Integer.parseInt(tag.value);
                        } else if (t2 == 256) {
                            width = Integer.parseInt(tag.value);
                        } else if (t2 == 257) {
                            height = Integer.parseInt(tag.value);
                        } else if ((t2 == 36867 && dateValue == null)
                                || (t2 == 36868 && dateValue == null)
                                || (t2 == 306 && dateValue == null)) {
                            dateValue = tag;
                        }
                    }

                    if (dateValue != null) {
                        t = t + "\nDate/time: " + dateValue.value;
                    }
                    if (width > 0 && height > 0) {
                        t = t + "\nDimensions: " + Integer.toString(width)
                                + "x" + Integer.toString(height);
                    }

                    // Embedded JPEG preview
                    if (previewOffset > 0 && previewSize > 0 && previewSize < 5000000) {
                        in = new OffsetSource(source,
                                f.offset + previewOffset, previewSize);
                        // The preview offset is relative to the TIFF start, so the entry's offset
                        // is added to it.
                        describe(in);
                    }
                } catch (Exception e) {
                    cache = null;
                }
            }
        } catch (Exception e) {
        }

        extras.putString("info", t);
        return extras;
    }

    /**
     * Adds only a no-preview line after the size.
     */
    private final Bundle buildOleInfo(final RandomAccessSource source, final FileEntry f) {
        android.os.Bundle extras = new android.os.Bundle();
        String t = "File size: " + Long.toString(f.size) + " bytes";

        try {
            describe(null);
            synchronized (source) {
                try {
                    t = t.concat("\n(Preview unavailable)");
                } catch (Exception e) {
                    cache = null;
                }
            }
        } catch (Exception e) {
        }

        extras.putString("info", t);
        return extras;
    }

    /**
     * Rescans the GIF to collect comment, text and application strings. When describe returns
     * non-empty text for the bounded stream and cache is set, that text is shown as dimensions;
     * otherwise a no-preview line is added. The collected strings follow, one per line.
     */
    private final Bundle buildGifInfo(final RandomAccessSource source, final FileEntry f) {
        android.os.Bundle extras = new android.os.Bundle();
        String t = "File size: " + Long.toString(f.size) + " bytes";

        try {
            describe(null);
            synchronized (source) {
                try {
                    ArrayList list = new ArrayList();
                    scanGifEnd(source, f.offset, list);

                    String str = "";
                    InputStream in = null;
                    if (f.size < 5000000) {
                        in = new OffsetSource(source, f.offset, f.size);
                        str = describe(in);
                    }
                    t = str.length() > 0 && cache != null
                            ? t + "\nDimensions: " + str
                            : t.concat("\n(Preview unavailable)");

                    for (int it = 0, n = list.size(); it < n; it++) {
                        t = t + "\n" + (String) list.get(it);
                    }
                } catch (Exception e) {
                    cache = null;
                }
            }
        } catch (Exception e) {
        }

        extras.putString("info", t);
        return extras;
    }

    /**
     * Uses the same dimension rule as the GIF builder, without the extra strings. Entries of
     * 5,000,000 bytes or more always get the no-preview line, because str stays empty.
     */
    private final Bundle buildPngInfo(final RandomAccessSource source, final FileEntry f) {
        android.os.Bundle extras = new android.os.Bundle();
        String t = "File size: " + Long.toString(f.size) + " bytes";

        try {
            describe(null);
            synchronized (source) {
                try {
                    String str = "";
                    InputStream in = null;
                    if (f.size < 5000000) {
                        in = new OffsetSource(source, f.offset, f.size);
                        str = describe(in);
                    }
                    t = str.length() > 0 && cache != null
                            ? t + "\nDimensions: " + str
                            : t.concat("\n(Preview unavailable)");
                } catch (Exception e) {
                    cache = null;
                }
            }
        } catch (Exception e) {
        }

        extras.putString("info", t);
        return extras;
    }

    /**
     * Adds only a no-preview line after the size.
     */
    private final Bundle buildObmlInfo(final RandomAccessSource source, final FileEntry f) {
        android.os.Bundle extras = new android.os.Bundle();
        String t = "File size: " + Long.toString(f.size) + " bytes";

        try {
            describe(null);
            synchronized (source) {
                try {
                    t = t.concat("\n(Preview unavailable)");
                } catch (Exception e) {
                    cache = null;
                }
            }
        } catch (Exception e) {
        }

        extras.putString("info", t);
        return extras;
    }

    /**
     * Adds only a line saying database files cannot be previewed.
     */
    private final Bundle buildSqliteInfo(final RandomAccessSource source, final FileEntry f) {
        android.os.Bundle extras = new android.os.Bundle();
        String t = "File size: " + Long.toString(f.size) + " bytes";

        try {
            describe(null);
            synchronized (source) {
                try {
                    t = t.concat("\n(Cannot preview database files)");
                } catch (Exception e) {
                    cache = null;
                }
            }
        } catch (Exception e) {
        }

        extras.putString("info", t);
        return extras;
    }

}
