package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Base of the format handlers: detects a file type in a header, reads the file's size from the
 * source, builds its info text and decodes its picture. Also holds the byte helpers the handlers
 * share and the preview bitmap that ImagePreviewView draws.
 */
public abstract class PreviewHandler {
    /** Shared read buffer: large enough for the largest single read a handler makes (64 KB fields). */
    public static final byte[] scratch = new byte[131072];
    /** The preview picture that describe() decoded; guarded by cacheLock. */
    public static Bitmap cache;
    public static final Object cacheLock = new Object();
    /**
     * Upper limit in pixels for each side of a decoded bitmap; decodeBitmapFrom halves the size
     * until both sides fit.
     */
    public static int maxBitmapSize = 1024;

    /** The file types this handler finds, in the index order detectType uses. */
    public final ArrayList<FileType> fileTypes = new ArrayList<>();

    public abstract FileType detectType(byte[] header, RandomAccessSource source, long offset);

    public abstract void readSize(RandomAccessSource source, FileEntry fileEntry);

    /**
     * Files of 5000000 bytes or more are not decoded, and their preview is cleared. Any failure
     * also clears it and leaves "(Preview unavailable)".
     */
    public Bundle buildInfo(RandomAccessSource source, FileEntry f) {
        Bundle extras = new Bundle();
        String t = "File size: " + f.size + " bytes";
        String dimensions = "";
        try {
            synchronized (source) {
                dimensions = f.size < 5000000 ? describe(new OffsetSource(source, f.offset, f.size)) : describe(null);
            }
        } catch (Exception e) {
            describe(null);
        }
        t = dimensions.length() > 0 ? t + "\nDimensions: " + dimensions : t + "\n(Preview unavailable)";
        extras.putString("info", t);
        return extras;
    }

    /**
     * Null for files of 5000000 bytes or more, and when decoding fails.
     */
    public Bitmap decodeBitmap(RandomAccessSource source, FileEntry fileEntry) {
        try {
            synchronized (source) {
                if (fileEntry.size < 5000000) {
                    return decodeBitmapFrom(new OffsetSource(source, fileEntry.offset, fileEntry.size));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Decodes the picture in the stream, down-sampled so neither side exceeds maxBitmapSize. */
    public static Bitmap decodeBitmapFrom(InputStream in) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Powers of two only: 4000x3000 with a limit of 1024 goes to sample 4, which gives
        // 1000x750.
        while (options.outWidth / sample > maxBitmapSize || options.outHeight / sample > maxBitmapSize) {
            sample *= 2;
        }
        in.reset();
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeStream(in, null, options);
    }

    /**
     * Decodes the picture into the preview bitmap and returns its size as "WxH", or "" when it
     * cannot be decoded; null clears the preview.
     */
    public static String describe(InputStream in) {
        Bitmap bitmap = null;
        String size = "";
        if (in != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    in.reset();
                    bitmap = decodeBitmapFrom(in);
                    if (bitmap != null) {
                        size = options.outWidth + "x" + options.outHeight;
                    }
                }
            } catch (Exception e) {
                bitmap = null;
            }
        }
        synchronized (cacheLock) {
            cache = bitmap;
        }
        return size;
    }

    /**
     * Bytes 0x12 0x34 read as 0x1234; the Le form reads the same bytes as 0x3412.
     */
    public static int readUInt16Be(int offset, byte[] buf) {
        return ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
    }

    public static int readUInt16Le(int offset, byte[] buf) {
        return ((buf[offset + 1] & 0xFF) << 8) | (buf[offset] & 0xFF);
    }

    public static long readUInt32Be(int offset, byte[] buf) {
        return ((long) readUInt16Be(offset, buf) << 16) | readUInt16Be(offset + 2, buf);
    }

    public static long readUInt32Le(int offset, byte[] buf) {
        // The low half is widened to a long before the OR, so bit 31 cannot sign-extend into the
        // result.
        return ((long) readUInt16Le(offset + 2, buf) << 16) | readUInt16Le(offset, buf);
    }

    public static long readInt64Le(int offset, byte[] buf) {
        return (readUInt32Le(offset + 4, buf) << 32) | readUInt32Le(offset, buf);
    }

    /** Reverses the order of the first count bytes. */
    public static void swapBytes(int count, byte[] buf) {
        for (int i = 0, j = count - 1; i < j; i++, j--) {
            byte b = buf[i];
            buf[i] = buf[j];
            buf[j] = b;
        }
    }

    /** Position of the ASCII text within buf[from, to), or -1. */
    public static int indexOf(byte[] buf, int from, int to, String text) {
        return indexOfBytes(buf, text.getBytes(StandardCharsets.US_ASCII), from, to);
    }

    /** Position of the pattern within buf[from, to), or -1. */
    public static int indexOfBytes(byte[] buf, byte[] pattern, int from, int to) {
        // Searches no further than buf.length, even when `to` goes past it; a negative `from`
        // starts at 0.
        int last = Math.min(to, buf.length) - pattern.length;
        for (int i = Math.max(from, 0); i <= last; i++) {
            int j = 0;
            while (j < pattern.length && buf[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
