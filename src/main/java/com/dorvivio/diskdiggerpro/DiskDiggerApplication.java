package com.dorvivio.diskdiggerpro;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import unnamed.FileCategory;
import unnamed.FileEntry;
import unnamed.FileType;
import unnamed.FormatPreviewHandler;
import unnamed.JpegPreviewHandler;
import unnamed.Mp4PreviewHandler;
import unnamed.PreviewHandler;
import unnamed.RandomAccessSource;
import unnamed.ScanTarget;
import unnamed.ScanTask;
import unnamed.StatusListener;

/**
 * The application: holds the state that the screens share (scan, results, filters, options) and
 * hands status updates to every registered StatusListener on the main thread.
 */
public final class DiskDiggerApplication extends Application {
    /**
     * Set in onCreate; null until the Application has been created.
     */
    public static DiskDiggerApplication instance;

    /** Never set by the app itself: the store's answer is unpaid. */
    public boolean isPro;
    public boolean requiresStorageManager = true;
    public boolean wipeInProgress;
    public boolean allFilesAccessRequested;

    public String partitionExclusions = "";
    public int startPercentage;
    /** What the device enumeration read, shown by the debug info button. */
    public String debugInfo = "";

    public boolean useScanTarget;
    public ScanTarget scanTarget;
    public long scanLimit = 10000L;
    public boolean scanResumed;
    public boolean scanStarted;
    public boolean scanCompleted;
    public ScanTask scanTask;
    public Thread scanThread;
    public RandomAccessSource source;

    public final ArrayList<StatusListener> statusListeners = new ArrayList<>();
    public final ArrayList<FileEntry> foundFiles = new ArrayList<>();
    public final ArrayList<FileEntry> scanResults = new ArrayList<>();
    public final ArrayList<FileType> fileTypes = new ArrayList<>();
    public final ArrayList<PreviewHandler> handlers = new ArrayList<>();

    public String pathFilter = "";
    public FileCategory fileCategory = FileCategory.PHOTOS;
    public String nameFilter = "";
    public boolean sizeFilterEnabled;
    public long minFileSize;
    public boolean dateFromEnabled;
    public long dateFrom;
    public boolean dateToEnabled;
    public long dateTo;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RandomAccessSource reader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Index order is the one detectType uses for each handler's own fileTypes list.
        addHandler(new FormatPreviewHandler(0), FileCategory.PHOTOS, true,
                "TIFF", "tif", "CR2", "cr2", "ARW", "arw", "NEF", "nef", "SRW", "srw", "PEF", "pef", "DNG", "dng", "ORF", "orf");
        addHandler(new JpegPreviewHandler(), FileCategory.PHOTOS, false, "JPEG", "jpg");
        addHandler(new FormatPreviewHandler(4), FileCategory.PHOTOS, false, "PNG", "png");
        addHandler(new FormatPreviewHandler(2), FileCategory.PHOTOS, false, "GIF", "gif");
        addHandler(new Mp4PreviewHandler(), FileCategory.VIDEOS, false, "MP4", "mp4", "3GP", "3gp", "MOV", "mov");
        addHandler(new FormatPreviewHandler(1), FileCategory.OTHER, false, "DOC", "doc", "XLS", "xls", "PPT", "ppt");
        addHandler(new FormatPreviewHandler(3), FileCategory.OTHER, false, "OBML", "obml16");
        addHandler(new FormatPreviewHandler(5), FileCategory.OTHER, false, "RAR", "rar");
        addHandler(new FormatPreviewHandler(6), FileCategory.OTHER, false, "WAV", "wav");
        addHandler(new FormatPreviewHandler(7), FileCategory.OTHER, false, "SQLite", "db");
        addHandler(new FormatPreviewHandler(8), FileCategory.OTHER, false,
                "ZIP", "zip", "DOCX", "docx", "XLSX", "xlsx", "PPTX", "pptx", "XPS", "xps", "ODT", "odt",
                "ODS", "ods", "ODP", "odp", "ODG", "odg", "APK", "apk", "EPUB", "epub", "SNB", "snb");
    }

    /**
     * After hasDate the arguments come in pairs, name then extension; an odd count throws
     * ArrayIndexOutOfBoundsException. Each type goes into both the handler's list and the app-wide
     * fileTypes, in the same order.
     */
    private void addHandler(PreviewHandler handler, FileCategory category, boolean hasDate, String... namesAndExtensions) {
        handlers.add(handler);
        for (int i = 0; i < namesAndExtensions.length; i += 2) {
            FileType type = new FileType(namesAndExtensions[i], namesAndExtensions[i + 1], handler, category, hasDate);
            handler.fileTypes.add(type);
            fileTypes.add(type);
        }
    }

    /**
     * The runnable always runs later on the main thread, even when this is called from the main
     * thread.
     */
    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Runs the call for every listener registered at the time it runs, on the main thread. */
    private void notifyListeners(java.util.function.Consumer<StatusListener> call) {
        // The listener list is read when the posted runnable runs, not when the status was set.
        post(() -> {
            // Iterating a copy lets a listener register or unregister during its call without a
            // ConcurrentModificationException.
            for (StatusListener listener : new ArrayList<>(statusListeners)) {
                call.accept(listener);
            }
        });
    }

    public void setNotRooted(String message) { notifyListeners(l -> l.onNotRooted(message)); }
    public void setFinished() { notifyListeners(StatusListener::onFinished); }
    public void setScanFinished(boolean success) { notifyListeners(l -> l.onScanFinished(success)); }
    public void setProgress(float percent) { notifyListeners(l -> l.onProgress(percent)); }
    public void setBusy(boolean busy) { notifyListeners(l -> l.onBusyChanged(busy)); }

    public boolean isPaused() {
        // Read once into a local, so stopScan clearing scanTask between the check and the read
        // cannot cause a NullPointerException.
        ScanTask task = scanTask;
        return task != null && task.paused;
    }

    /** Asks the running scan to stop, waits for its thread and closes the device it read. */
    public void stopScan() {
        ScanTask task = scanTask;
        if (task != null) {
            // Pause is cleared along with the stop request, so isPaused reports false once a stop
            // is asked.
            task.stopRequested = true;
            task.paused = false;
        }
        Thread thread = scanThread;
        // Skipped when called from the scan thread itself, which would otherwise wait out the
        // whole timeout on itself.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                // Waits at most 5 seconds; the fields are cleared and the source closed below
                // whether or not the thread has ended.
                thread.join(5000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
        scanTask = null;
        scanThread = null;
        // Detached before closing, so later callers see null rather than a closed source.
        RandomAccessSource old = source;
        source = null;
        if (old != null) {
            old.close();
        }
    }

    /** Where an entry's bytes are: its own file after a basic scan (the caller closes it), else the device. */
    public RandomAccessSource sourceFor(FileEntry entry) throws java.io.IOException {
        // A path entry gets a new source on each call, which the caller owns and closes. Otherwise
        // this returns the shared scan source, which stopScan closes; it may be null.
        return entry.path != null ? new RandomAccessSource(entry.path, true) : source;
    }

    // The reader gives the preview its source: the device being scanned, else the entry's own file.
    public synchronized boolean isReaderOpen() {
        // Also true when only the scan's device source is open and no entry file is.
        return reader != null || source != null;
    }

    /** Opens the entry's own file, for an entry that a basic scan found in storage. */
    public synchronized void openReader(FileEntry entry) {
        try {
            // An entry without a path, or a file that fails to open, leaves reader null, so
            // getReader falls back to the device source.
            reader = entry.path != null ? new RandomAccessSource(entry.path, true) : null;
        } catch (java.io.IOException e) {
            reader = null;
        }
    }

    public synchronized RandomAccessSource getReader() {
        return reader != null ? reader : source;
    }

    public synchronized void closeReader() {
        // Only the entry's own file is closed; the device source belongs to the scan and stopScan
        // closes it.
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }
}
