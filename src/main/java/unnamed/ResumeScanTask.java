/*
 * Walks the device sector by sector from the start offset, reading it in 1 MB chunks and offering
 * a 1 KB header at each sector to each distinct enabled handler. The first handler that returns an
 * enabled type and a positive size gives a found entry, and the walk then jumps to the sector
 * boundary after that file. Progress is sent to the app each time the whole percentage changes,
 * and keepGoing covers pause, stop and the result limit.
 */
package unnamed;

import com.dorvivio.diskdiggerpro.DiskDiggerApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The device scan: asks every enabled handler at the start of each sector of the device, from the
 * start offset on, and skips past each file it finds.
 */
public final class ResumeScanTask extends ScanTask {
    public static final int SECTOR = 512;
    private static final int CHUNK = 1 << 20;
    public final long startOffset;

    public ResumeScanTask(DiskDiggerApplication app, long startOffset) {
        super(app);
        this.startOffset = startOffset;
    }

    @Override
    protected void scan() throws IOException {
        RandomAccessSource source = app.source;
        ArrayList<PreviewHandler> handlers = new ArrayList<>();
        for (FileType type : app.fileTypes) {
            if (type.enabled && !handlers.contains(type.handler)) {
                handlers.add(type.handler);
            }
        }
        byte[] chunk = new byte[CHUNK + 1024];
        byte[] header = new byte[1024];
        long chunkStart = -1;
        // Rounds down to a sector, so an offset of 1000 starts at 512.
        long pos = startOffset / SECTOR * SECTOR;
        int lastPercent = -1;
        while (pos < source.size && keepGoing()) {
            // Reloads when the 1 KB header would cross the end of the buffer; the extra 1024 bytes
            // past CHUNK keep the copy below in bounds. The zero fill makes bytes past the device
            // end read as zero.
            if (chunkStart < 0 || pos + header.length > chunkStart + chunk.length) {
                chunkStart = pos;
                java.util.Arrays.fill(chunk, (byte) 0);
                synchronized (source) {
                    source.seek(chunkStart);
                    source.read(chunk, 0, (int) Math.min(chunk.length, source.size - chunkStart));
                }
            }
            System.arraycopy(chunk, (int) (pos - chunkStart), header, 0, header.length);
            long next = pos + SECTOR;
            // The handlers move the source's position; the preview and the thumbnails read it under its lock.
            synchronized (source) {
                synchronized (PreviewHandler.scratch) {
                    for (PreviewHandler handler : handlers) {
                        FileType type = handler.detectType(header, source, pos);
                        // One handler can serve several types, so the type it detects may still be
                        // switched off.
                        if (type == null || !type.enabled) {
                            continue;
                        }
                        FileEntry entry = new FileEntry();
                        entry.offset = pos;
                        entry.fileType = type;
                        handler.readSize(source, entry);
                        if (entry.size <= 0) {
                            continue;
                        }
                        if (entry.size > source.size - pos) {
                            // The file runs past the end of the device: only a part of it is there.
                            entry.size = source.size - pos;
                            ScanStats.fragmentedCount++;
                        }
                        // The offset is zero-padded to ten digits; a file at 4096 gets the type
                        // name, "_0000004096" and the extension.
                        entry.name = String.format(Locale.US, "%s_%010d.%s", type.name, pos, type.extension);
                        addFound(entry);
                        // Rounds the file's end up to a sector: a 1000-byte file at 1024 moves the
                        // walk to 2048.
                        next = (pos + entry.size + SECTOR - 1) / SECTOR * SECTOR;
                        break;
                    }
                }
            }
            pos = next;
            int percent = (int) (pos * 100 / source.size);
            if (percent != lastPercent) {
                lastPercent = percent;
                // Capped at 100 because rounding up can put pos past the device size.
                app.setProgress(Math.min(100f, pos * 100f / source.size));
            }
        }
    }
}
