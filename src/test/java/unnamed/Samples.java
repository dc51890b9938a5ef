package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small real sample files of every kind, built in code, and sources that hold them among random bytes. */
final class Samples {
    /**
     * Samples sit PAD bytes into each source, so a reader must find them away from offset 0.
     */
    static final int PAD = 777;
    static final String DATE = "2021:06:07 08:09:10";
    /**
     * The fixed seed gives the same bytes on every run; the shared generator still gives each call
     * different bytes.
     */
    private static final Random RND = new Random(7);

    /** A temp file: PAD random bytes, the sample, then `after` random bytes. */
    static RandomAccessSource source(byte[] sample, int after) throws IOException {
        File f = File.createTempFile("sample", ".bin");
        // Removed only when the JVM exits, since the returned source still reads the file.
        f.deleteOnExit();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(random(PAD));
        o.write(sample);
        o.write(random(after));
        Files.write(f.toPath(), o.toByteArray());
        return new RandomAccessSource(f.getPath(), true);
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    /** Integers as bytes, strings as ASCII. */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Object p : parts) {
            // Anything that is not a String must be an Integer, or the cast fails; write(int)
            // keeps only the low 8 bits, so 255 and 0xC4 come out as single bytes.
            if (p instanceof String) {
                o.writeBytes(((String) p).getBytes(StandardCharsets.US_ASCII));
            } else {
                o.write((Integer) p);
            }
        }
        return o.toByteArray();
    }

    /** A noisy picture compressed by Android's own encoder. */
    static byte[] image(Bitmap.CompressFormat format, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Seeding with the width gives the same picture for the same size; the noise stops the
        // encoder from shrinking it to almost nothing.
        Random r = new Random(w);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                b.setPixel(x, y, 0xFF000000 | r.nextInt(0x1000000));
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(format, 90, o);
        return o.toByteArray();
    }

    private static ByteBuffer buffer(int n, boolean bigEndian) {
        return ByteBuffer.allocate(n).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * A 12-byte IFD entry. A type 3 value is left-justified in the 4-byte value field and padded
     * with a zero short.
     */
    private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
        b.putShort((short) tag).putShort((short) type).putInt(count);
        if (type == 3) {
            b.putShort((short) value).putShort((short) 0);
        } else {
            b.putInt(value);
        }
    }

    /**
     * A TIFF / camera RAW: IFD0 (3000x2000, Make, Model = Make + " M1", a 100-byte strip, the JPEG
     * preview via tags 513/514, Exif pointer, DNGVersion for "DNG"), an Exif IFD with
     * DateTimeOriginal and the maker note; variant "CR2" and "ORF" set their own headers.
     */
    static byte[] tiff(boolean bigEndian, String variant, String make, byte[] maker, byte[] jpeg) {
        boolean dng = "DNG".equals(variant);
        // With the default header, ifd0 = 8 and n0 = 9. Each IFD takes 2 count bytes, 12 per entry
        // and a 4-byte next offset, so exif = 8 + 6 + 108 = 122 and, with no maker note, makeOff =
        // 122 + 6 + 12 = 140.
        int ifd0 = "CR2".equals(variant) ? 16 : 8, n0 = dng ? 10 : 9, n1 = maker == null ? 1 : 2;
        int exif = ifd0 + 6 + 12 * n0, makeOff = exif + 6 + 12 * n1;
        String model = make + " M1";
        // DATE is 19 characters plus its NUL, hence the 20 here and the count of 20 in tag 36867.
        int modelOff = makeOff + make.length() + 1, dateOff = modelOff + model.length() + 1, makerOff = dateOff + 20;
        // The preview and the strip are rounded up to even offsets.
        int jpegOff = (makerOff + (maker == null ? 0 : maker.length) + 1) & ~1, stripOff = (jpegOff + jpeg.length + 1) & ~1;
        ByteBuffer b = buffer(stripOff + 100, bigEndian);
        b.put(bytes(bigEndian ? "MM" : "II"));
        if ("ORF".equals(variant)) {
            b.put(bytes("RO"));
        } else {
            b.putShort((short) 42);
        }
        b.putInt(ifd0);
        // CR2 puts "CR", 2, 0 and four zero bytes in bytes 8 to 15, so IFD0 starts at 16.
        if (ifd0 == 16) {
            b.put(bytes("CR", 2, 0)).putInt(0);
        }
        b.putShort((short) n0);
        entry(b, 256, 3, 1, 3000);
        entry(b, 257, 3, 1, 2000);
        entry(b, 271, 2, make.length() + 1, makeOff);
        entry(b, 272, 2, model.length() + 1, modelOff);
        entry(b, 273, 4, 1, stripOff);
        entry(b, 279, 4, 1, 100);
        entry(b, 513, 4, 1, jpegOff);
        entry(b, 514, 4, 1, jpeg.length);
        entry(b, 34665, 4, 1, exif);
        // Entries stay in ascending tag order, so DNGVersion comes after 34665. Its four bytes fit
        // inline in the value field.
        if (dng) {
            b.putShort((short) 0xC612).putShort((short) 1).putInt(4).put(bytes(1, 4, 0, 0));
        }
        b.putInt(0).putShort((short) n1);
        entry(b, 36867, 2, 20, dateOff);
        if (maker != null) {
            entry(b, 37500, 7, maker.length, makerOff);
        }
        // The strings go in the same order as the offsets computed above. After the Exif IFD's
        // next offset, the position is exactly makeOff.
        b.putInt(0).put(bytes(make, 0, model, 0, DATE, 0));
        if (maker != null) {
            b.put(maker);
        }
        b.position(jpegOff);
        b.put(jpeg).position(stripOff);
        b.put(random(100));
        return b.array();
    }

    /** Nikon type-3 maker note: "Nikon\0\2..", then a big-endian TIFF header and IFD with tag 4 = "FINE ". */
    static byte[] nikonMakerNote() {
        // 10 header bytes, then an 8-byte TIFF header, 2 + 12 + 4 bytes of IFD, and "FINE \0" at
        // 36. Its offset 26 counts from the inner "MM" at 10.
        return buffer(42, true).put(bytes("Nikon", 0, 2, 16, 0, 0, "MM")).putShort((short) 42).putInt(8)
                .putShort((short) 1).putShort((short) 4).putShort((short) 2).putInt(6).putInt(26).putInt(0)
                .put(bytes("FINE ", 0)).array();
    }

    /** Fujifilm maker note: "FUJIFILM", IFD offset 12, tag 0x1000 = "NORMAL " (offsets from the note's start). */
    static byte[] fujiMakerNote() {
        // 12 header bytes, 2 + 12 + 4 bytes of IFD, and the 8-byte string at 30, for 38 bytes in
        // all.
        return buffer(38, false).put(bytes("FUJIFILM")).putInt(12)
                .putShort((short) 1).putShort((short) 0x1000).putShort((short) 2).putInt(8).putInt(30).putInt(0)
                .put(bytes("NORMAL ", 0)).array();
    }

    /**
     * A compound file (OLE2, 512-byte sectors): fatSectors FAT sectors (past 109 the rest are listed
     * in DIFAT sectors), one directory sector (root + streams), then the first stream's dataSectors.
     */
    static byte[] cfb(int fatSectors, int dataSectors, String... streams) {
        // The header lists 109 FAT sectors and each DIFAT sector lists 127 more plus a next
        // pointer. For 300 FAT sectors, nDif = (191 + 126) / 127 = 2.
        int nDif = fatSectors > 109 ? (fatSectors - 109 + 126) / 127 : 0, dir = fatSectors + nDif, n = dir + 1 + dataSectors;
        // The header takes the first 512 bytes, so sector s starts at 512 + s * 512.
        ByteBuffer b = buffer(512 + n * 512, false);
        b.putLong(0xE11AB1A1E011CFD0L).position(24);
        // A sector shift of 9 gives the 512-byte sectors.
        b.putShort((short) 0x3E).putShort((short) 3).putShort((short) 0xFFFE).putShort((short) 9).putShort((short) 6);
        b.position(44);
        // The first DIFAT sector follows the FAT sectors directly, and is -2 when there is none.
        b.putInt(fatSectors).putInt(dir).putInt(0).putInt(4096).putInt(-2).putInt(0).putInt(nDif > 0 ? fatSectors : -2).putInt(nDif);
        for (int i = 0; i < 109; i++) {
            b.putInt(i < fatSectors ? i : -1);
        }
        // Each FAT sector holds 128 entries, and fatSectors * 128 must reach n. FAT sectors are
        // marked -3 and DIFAT sectors -4. The directory sector and the last data sector end their
        // chains with -2, data sectors chain to the next one, and the rest get -1.
        for (int s = 0; s < fatSectors * 128; s++) {
            b.putInt(s < fatSectors ? -3 : s < dir ? -4 : s == dir || s == n - 1 ? -2 : s < n ? s + 1 : -1);
        }
        for (int d = 0; d < nDif; d++) {
            b.position(512 + (fatSectors + d) * 512);
            for (int j = 109 + d * 127; j < 109 + (d + 1) * 127; j++) {
                b.putInt(j < fatSectors ? j : -1);
            }
            b.putInt(d + 1 < nDif ? fatSectors + d + 1 : -2);
        }
        for (int i = 0; i <= streams.length; i++) {
            int at = 512 + dir * 512 + i * 128;
            byte[] name = (i == 0 ? "Root Entry" : streams[i - 1]).getBytes(StandardCharsets.UTF_16LE);
            b.position(at);
            b.put(name).position(at + 64);
            // The name length counts the 2-byte terminator. The root's child is entry 1, and each
            // stream links the next one as its right sibling.
            b.putShort((short) (name.length + 2)).put((byte) (i == 0 ? 5 : 2)).put((byte) 1)
                    .putInt(-1).putInt(i > 0 && i < streams.length ? i + 1 : -1).putInt(i == 0 ? 1 : -1);
            b.position(at + 116);
            // Only the first stream gets data, starting right after the directory. The long keeps
            // the size from overflowing.
            b.putInt(i == 1 ? dir + 1 : -2).putLong(i == 1 ? dataSectors * 512L : 0);
        }
        return b.array();
    }

    /** A zip: a STORED "mimetype" entry (no data descriptor) when mime is given, then DEFLATED entries (with descriptors). */
    static byte[] zip(String mime, String... names) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(o)) {
            if (mime != null) {
                byte[] m = mime.getBytes(StandardCharsets.US_ASCII);
                ZipEntry e = new ZipEntry("mimetype");
                CRC32 crc = new CRC32();
                crc.update(m);
                // A STORED entry needs its size and CRC before putNextEntry, so they go into the
                // local header with no data descriptor. DEFLATED entries get descriptors because
                // their sizes are unknown until written.
                e.setMethod(ZipEntry.STORED);
                e.setSize(m.length);
                e.setCrc(crc.getValue());
                z.putNextEntry(e);
                z.write(m);
            }
            for (String name : names) {
                z.putNextEntry(new ZipEntry(name));
                z.write(random(1500));
            }
        }
        return o.toByteArray();
    }

    /** ftyp (brand), moov, free, mdat (a 64-bit "largesize" box when large). */
    static byte[] mp4(String brand, boolean large) {
        // The ftyp is 20 bytes, so brand must be 4 ASCII characters.
        ByteBuffer b = ByteBuffer.allocate(20 + 108 + 8 + (large ? 16 : 8) + 1000);
        b.putInt(20).put(bytes("ftyp", brand)).putInt(0).put(bytes("isom"));
        b.putInt(108).put(bytes("moov")).put(new byte[100]).putInt(8).put(bytes("free"));
        if (large) {
            // With a size field of 1, a 64-bit size follows: 16 header bytes + 1000 = 1016.
            b.putInt(1).put(bytes("mdat")).putLong(1016);
        } else {
            // 8 header bytes + 1000 = 1008.
            b.putInt(1008).put(bytes("mdat"));
        }
        return b.put(random(1000)).array();
    }

    /** A real database written by Android's SQLite. */
    static byte[] sqlite() throws IOException {
        File f = File.createTempFile("sample", ".db");
        // Deleted first so openOrCreateDatabase writes a new database into the empty name.
        f.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE t (a TEXT)");
        db.execSQL("INSERT INTO t VALUES ('hello')");
        // Closed before reading so the file holds everything written.
        db.close();
        byte[] b = Files.readAllBytes(f.toPath());
        f.delete();
        return b;
    }

    static final byte[] GIF = bytes("GIF89a", 1, 0, 1, 0, 0x80, 0, 0, 255, 255, 255, 0, 0, 0,
            0x21, 0xF9, 4, 1, 0, 0, 0, 0, 0x21, 0xFE, 5, "hello", 0,
            0x21, 0xFF, 11, "NETSCAPE2.0", 3, 1, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B);

    /** RAR 4: marker, archive header, one stored 10-byte file, end of archive. */
    static final byte[] RAR = bytes("Rar!", 0x1A, 7, 0, 0, 0, 0x73, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0x74, 0, 0x80, 37, 0, 10, 0, 0, 0, 10, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 29, 0x30, 5, 0,
            32, 0, 0, 0, "a.txt", "0123456789", 0xC4, 0x3D, 0x7B, 0, 0x40, 7, 0);

    /**
     * The RIFF size is the total of 52 bytes minus the 8-byte RIFF header.
     */
    static final byte[] WAV = bytes("RIFF", 44, 0, 0, 0, "WAVEfmt ", 16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1F, 0, 0,
            0x40, 0x1F, 0, 0, 1, 0, 8, 0, "data", 8, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8);

    /** OBML16: magic, 24-bit length of what follows the 7-byte head. */
    static final byte[] OBML = bytes(2, 0xD3, 0x55, 0x10, 0, 0, 9, "abcdefghi");

    private Samples() {
    }
}
