package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.EOFException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Every file kind on real sample files built in code, each found among random bytes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormatPreviewHandlerTest {
    private RandomAccessSource src;

    /** Detects the sample at its offset the way a scan does (handlers in order) and reads its size. */
    private FileEntry found(byte[] sample, String typeName, RandomAccessSource source, long offset) throws Exception {
        src = source;
        byte[] header = new byte[1024];
        source.seek(offset);
        try {
            source.read(header, 0, 1024);
        } catch (EOFException e) {
            // zero-filled
        }
        FileEntry e = new FileEntry();
        e.offset = offset;
        for (PreviewHandler h : AppState.get().handlers) {
            if (e.fileType == null) {
                e.fileType = h.detectType(header, source, offset);
            }
        }
        assertEquals(typeName, e.fileType == null ? null : e.fileType.name);
        e.fileType.handler.readSize(source, e);
        assertEquals(typeName + " size", sample.length, e.size);
        return e;
    }

    private FileEntry found(byte[] sample, String typeName) throws Exception {
        return found(sample, typeName, Samples.source(sample, 3000), Samples.PAD);
    }

    private String info(FileEntry e) {
        return e.fileType.handler.buildInfo(src, e).getString("info");
    }

    private static void assertSize(Bitmap b, int w, int h) {
        assertNotNull(b);
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
    }

    @Test
    public void tiffAndCameraRaw() throws Exception {
        byte[] jpeg = Samples.image(CompressFormat.JPEG, 64, 48);
        Object[][] rows = {
                {"TIFF", true, null, "Kodak", null}, {"TIFF", false, null, "FUJIFILM", Samples.fujiMakerNote()},
                {"CR2", false, "CR2", "Canon", null}, {"ARW", false, null, "SONY", null},
                {"NEF", false, null, "NIKON CORPORATION", Samples.nikonMakerNote()}, {"SRW", false, null, "SAMSUNG", null},
                {"PEF", true, null, "PENTAX Corporation", null}, {"DNG", false, "DNG", "Leica", null},
                {"DNG", true, "DNG", "Leica", null}, {"ORF", false, "ORF", "OLYMPUS", null}};
        long date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(Samples.DATE).getTime();
        for (Object[] r : rows) {
            byte[] sample = Samples.tiff((Boolean) r[1], (String) r[2], (String) r[3], (byte[]) r[4], jpeg);
            FileEntry e = found(sample, (String) r[0]);
            assertEquals(date, e.date);
            assertEquals("File size: " + sample.length + " bytes\nCamera model: " + r[3] + " M1\nDate/time: "
                    + Samples.DATE + "\nDimensions: 3000x2000", info(e));
            assertSize(PreviewHandler.cache, 64, 48);
            if (r[4] != null) {
                // The maker note's own IFD: Nikon's in its embedded header's byte order (big-endian here, in a little-endian file).
                ArrayList<TagValue> tags = new ArrayList<>();
                FormatPreviewHandler.scanTiffEnd(new OffsetSource(src, e.offset, e.size), tags);
                String note = r[0].equals("NEF") ? "4=FINE " : "4096=NORMAL ";
                assertTrue(note, tags.stream().anyMatch(t -> (t.tag + "=" + t.value).equals(note)));
            }
        }
    }

    @Test
    public void jpegAndPng() throws Exception {
        FileEntry e = found(Samples.image(CompressFormat.JPEG, 64, 48), "JPEG");
        assertTrue(info(e).endsWith("\nDimensions: 64x48"));
        byte[] png = Samples.image(CompressFormat.PNG, 40, 30);
        e = found(png, "PNG");
        assertEquals("File size: " + png.length + " bytes\nDimensions: 40x30", info(e));
        assertSize(PreviewHandler.cache, 40, 30);
        assertSize(e.fileType.handler.decodeBitmap(src, e), 40, 30);
        PreviewHandler.maxBitmapSize = 16;
        try {
            assertSize(e.fileType.handler.decodeBitmap(src, e), 10, 7);
        } finally {
            PreviewHandler.maxBitmapSize = 1024;
        }
    }

    @Test
    public void gifWithComment() throws Exception {
        FileEntry e = found(Samples.GIF, "GIF");
        assertEquals("File size: 71 bytes\nDimensions: 1x1\nComment: hello\nApplication ID: NETSCAPE\n"
                + "Application data: \u0001\u0000\u0000", info(e));
        assertSize(e.fileType.handler.decodeBitmap(src, e), 1, 1);
    }

    @Test
    public void mp4With3gpAndMov() throws Exception {
        found(Samples.mp4("isom", true), "MP4");
        found(Samples.mp4("3gp4", false), "3GP");
        FileEntry e = found(Samples.mp4("qt  ", false), "MOV");
        assertEquals("File size: 1144 bytes\n(Preview unavailable)", info(e));
    }

    @Test
    public void oleDocuments() throws Exception {
        // 237 FAT sectors: two DIFAT sectors list those past the header's 109 (a 15 MB document).
        FileEntry e = found(Samples.cfb(237, 30000, "WordDocument", "\u0001CompObj"), "DOC");
        assertEquals("File size: 15483392 bytes\n(Preview unavailable)", info(e));
        found(Samples.cfb(1, 8, "Workbook"), "XLS");
        found(Samples.cfb(1, 8, "Current User", "PowerPoint Document"), "PPT");
    }

    @Test
    public void zipFamily() throws Exception {
        byte[] zip = Samples.zip("x", "a", "b", "c", "d", "e", "f", "g", "h");
        String list = "\nFiles in archive:\nmimetype\na\nb\nc\nd\ne\nf\ng\n...more...";
        assertEquals("File size: " + zip.length + " bytes" + list, info(found(zip, "ZIP")));
        // The archive as a file of its own: its last data descriptor lies in the final short read.
        Path own = Files.createTempFile("own", ".zip");
        Files.write(own, zip);
        FileEntry e = found(zip, "ZIP", new RandomAccessSource(own.toString(), true), 0);
        assertEquals("File size: " + zip.length + " bytes" + list, info(e));
        Map<String, byte[]> kinds = new LinkedHashMap<>();
        kinds.put("DOCX", Samples.zip(null, "[Content_Types].xml", "word/document.xml"));
        kinds.put("XLSX", Samples.zip(null, "[Content_Types].xml", "xl/workbook.xml"));
        kinds.put("PPTX", Samples.zip(null, "[Content_Types].xml", "ppt/presentation.xml"));
        kinds.put("XPS", Samples.zip(null, "FixedDocSeq.fdseq"));
        kinds.put("ODT", Samples.zip("application/vnd.oasis.opendocument.text", "content.xml"));
        kinds.put("ODS", Samples.zip("application/vnd.oasis.opendocument.spreadsheet", "content.xml"));
        kinds.put("ODP", Samples.zip("application/vnd.oasis.opendocument.presentation", "content.xml"));
        kinds.put("ODG", Samples.zip("application/vnd.oasis.opendocument.graphics", "content.xml"));
        kinds.put("APK", Samples.zip(null, "AndroidManifest.xml", "classes.dex"));
        kinds.put("EPUB", Samples.zip("application/epub+zip", "META-INF/container.xml"));
        kinds.put("SNB", Samples.zip(null, "snote/snote.xml"));
        for (Map.Entry<String, byte[]> k : kinds.entrySet()) {
            found(k.getValue(), k.getKey());
        }
    }

    @Test
    public void otherKinds() throws Exception {
        assertEquals("File size: 74 bytes\n(Preview unavailable)", info(found(Samples.RAR, "RAR")));
        assertEquals("File size: 52 bytes", info(found(Samples.WAV, "WAV")));
        assertEquals("File size: 16 bytes\n(Preview unavailable)", info(found(Samples.OBML, "OBML")));
        byte[] db = Samples.sqlite();
        assertEquals("File size: " + db.length + " bytes\n(Cannot preview database files)", info(found(db, "SQLite")));
    }

    @Test
    public void truncatedOrDamagedFiles() throws Exception {
        byte[][] samples = {Samples.tiff(true, null, "NIKON", Samples.nikonMakerNote(), Samples.image(CompressFormat.JPEG, 64, 48)),
                Samples.image(CompressFormat.JPEG, 64, 48), Samples.image(CompressFormat.PNG, 40, 30), Samples.GIF,
                Samples.mp4("isom", true), Samples.cfb(1, 8, "Workbook"), Samples.OBML, Samples.RAR, Samples.WAV,
                Samples.sqlite(), Samples.zip("x", "a", "b")};
        String[] names = {"NEF", "JPEG", "PNG", "GIF", "MP4", "XLS", "OBML", "RAR", "WAV", "SQLite", "ZIP"};
        for (int i = 0; i < samples.length; i++) {
            String name = names[i];
            FileType type = AppState.get().fileTypes.stream().filter(t -> t.name.equals(name)).findFirst().get();
            byte[] bad = samples[i].clone();
            for (int j = 12; j < bad.length; j += 7) {
                bad[j] ^= 0x5A;
            }
            byte[][] cases = {Arrays.copyOf(samples[i], samples[i].length / 2), bad};
            for (byte[] c : cases) {
                // The truncated copy ends the source; the damaged one sits among random bytes.
                src = Samples.source(c, c == bad ? 3000 : 0);
                byte[] header = Arrays.copyOf(c, 1024);
                FileEntry e = new FileEntry();
                e.offset = Samples.PAD;
                e.fileType = type;
                type.handler.detectType(header, src, e.offset);
                type.handler.readSize(src, e);
                if (c != bad) {
                    assertTrue(name + " " + e.size, e.size >= 0 && e.size <= samples[i].length);
                }
                assertNotNull(info(e));
                type.handler.decodeBitmap(src, e);
            }
        }
    }
}
