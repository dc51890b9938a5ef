package com.dorvivio.diskdiggerpro.wipe;

import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvivio.diskdiggerpro.R;
import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.AppState;

/**
 * Wipes the free space of the device's storage: a background thread fills it with a file of zeros,
 * then deletes that file. Existing files are not touched. While it runs,
 * DiskDiggerApplication.wipeInProgress is true (the main screen reopens this screen then).
 */
public final class WipeActivity extends AppCompatActivity {
    public static final String FILLER_NAME = "wipe_filler.tmp";
    /**
     * Each write is 1 MiB of zeros; the last one is cut short so the total hits the target
     * exactly.
     */
    private static final int CHUNK_SIZE = 1024 * 1024;

    private TextView freeSpaceText;
    private TextView statusText;
    private ProgressBar progressBar;
    private Button startButton;
    private Button cancelButton;
    /** The running wipe, or null. Updates posted by a wipe that is no longer this one are ignored. */
    private WipeTask wipeTask;
    private Thread wipeThread;
    /** Bytes the running or last wipe had written, as last shown. */
    long bytesWritten;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_wipe);
        this.setSupportActionBar((MaterialToolbar) this.findViewById(R.id.wipe_toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.freeSpaceText = this.findViewById(R.id.wipe_free_space_text);
        this.statusText = this.findViewById(R.id.wipe_status_text);
        this.progressBar = this.findViewById(R.id.wipe_progress);
        this.startButton = this.findViewById(R.id.wipe_start_button);
        this.cancelButton = this.findViewById(R.id.wipe_cancel_button);
        this.startButton.setOnClickListener(v -> this.startWipe());
        this.cancelButton.setOnClickListener(v -> this.cancelWipe());
        this.setRunning(false);
        this.showFreeSpace();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Back and home finish the screen: a running wipe is cancelled before the main screen
        // resumes, so it does not see wipeInProgress and reopen this screen.
        if (this.isFinishing()) {
            this.cancelWipe();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Also covers destruction without finishing, such as a configuration change. After onPause
        // has cancelled, this returns at once.
        this.cancelWipe();
        super.onDestroy();
    }

    private static File storageDir() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * StatFs throws IllegalArgumentException for an unusable path; free space then shows as 0, and
     * a wipe started then writes nothing and reports done.
     */
    private static long availableBytes() {
        try {
            return new StatFs(storageDir().getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private void showFreeSpace() {
        this.freeSpaceText.setText(this.getString(R.string.str_wipe_free_space,
                Formatter.formatFileSize(this, availableBytes())));
    }

    private void setRunning(boolean running) {
        this.startButton.setEnabled(!running);
        this.cancelButton.setEnabled(running);
    }

    private void startWipe() {
        // A second tap while a wipe runs is ignored.
        if (this.wipeTask != null) {
            return;
        }
        // The target is the free space StatFs reports now; the fill stops there or at a failed write.
        WipeTask task = new WipeTask(new File(storageDir(), FILLER_NAME), availableBytes());
        this.wipeTask = task;
        AppState.get().wipeInProgress = true;
        this.bytesWritten = 0;
        this.progressBar.setProgress(0);
        this.statusText.setText(this.getString(R.string.str_wipe_progress, Formatter.formatFileSize(this, 0)));
        this.setRunning(true);
        this.wipeThread = new Thread(task, "WipeFreeSpace");
        this.wipeThread.start();
    }

    /** Stops the running wipe (if any), waits for its thread and deletes the filler. */
    private void cancelWipe() {
        WipeTask task = this.wipeTask;
        Thread thread = this.wipeThread;
        // Nothing runs, nothing to do; this keeps the calls from onPause and onDestroy harmless.
        if (task == null) {
            return;
        }
        // Cleared before the join, so updates the old task has already posted fail the task checks
        // and are dropped.
        this.wipeTask = null;
        this.wipeThread = null;
        task.cancelled = true;
        try {
            // Blocks the main thread for at most 5 seconds; the filler is deleted below even if
            // the thread is still writing.
            thread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Deleted here as well as by the task, which may not reach its own delete within the wait.
        task.filler.delete();
        AppState.get().wipeInProgress = false;
        this.setRunning(false);
        this.statusText.setText(R.string.str_wipe_cancelled);
        this.showFreeSpace();
    }

    /**
     * Runs on the main thread; updates from a cancelled or replaced task are dropped.
     */
    private void onWipeProgress(WipeTask task, int percent, long written) {
        if (task != this.wipeTask) {
            return;
        }
        this.bytesWritten = written;
        this.progressBar.setProgress(percent);
        this.statusText.setText(this.getString(R.string.str_wipe_progress, Formatter.formatFileSize(this, written)));
    }

    /**
     * Same check as for progress, so a cancelled task cannot overwrite the cancelled status.
     */
    private void onWipeFinished(WipeTask task, String error) {
        if (task != this.wipeTask) {
            return;
        }
        this.wipeTask = null;
        this.wipeThread = null;
        AppState.get().wipeInProgress = false;
        this.setRunning(false);
        if (error != null) {
            this.statusText.setText(this.getString(R.string.str_wipe_failed, error));
        } else {
            this.statusText.setText(R.string.str_wipe_done);
        }
        this.showFreeSpace();
    }

    private final class WipeTask implements Runnable {
        final File filler;
        final long target;
        /**
         * Set on the main thread and read by the wipe thread before each chunk; volatile makes the
         * write visible there.
         */
        volatile boolean cancelled;

        WipeTask(File filler, long target) {
            this.filler = filler;
            this.target = target;
        }

        @Override
        public void run() {
            String error = null;
            FileOutputStream out = null;
            try {
                // If the filler cannot be created, its message is the reported error and nothing
                // is written.
                out = new FileOutputStream(this.filler);
            } catch (IOException e) {
                error = e.getMessage();
            }
            if (out != null) {
                byte[] zeros = new byte[CHUNK_SIZE];
                long written = 0;
                // Progress is posted only when the whole percent changes: a 5 GiB target takes
                // 5120 writes but at most 100 posts.
                int shownPercent = 0;
                try {
                    while (!this.cancelled && written < this.target) {
                        // A 2.5 MiB target gives writes of 1 MiB, 1 MiB and 0.5 MiB.
                        int size = (int) Math.min(CHUNK_SIZE, this.target - written);
                        out.write(zeros, 0, size);
                        written += size;
                        // The loop runs only while target exceeds written, which starts at 0, so
                        // target is positive here and the division is defined.
                        int percent = (int) (written * 100 / this.target);
                        if (percent != shownPercent) {
                            shownPercent = percent;
                            final int p = percent;
                            final long w = written;
                            WipeActivity.this.runOnUiThread(() -> WipeActivity.this.onWipeProgress(this, p, w));
                        }
                    }
                } catch (IOException e) {
                    // A full disk ends the fill; it is not an error.
                }
                try {
                    // The zeros must reach the disk before the filler is deleted.
                    if (!this.cancelled) {
                        // Skipped on cancel, since the filler is deleted anyway.
                        out.getFD().sync();
                    }
                } catch (IOException e) {
                    // The filler is deleted below either way.
                }
                try {
                    out.close();
                } catch (IOException e) {
                    // As above.
                }
            }
            // Reached on every outcome, including a filler that could not be opened.
            this.filler.delete();
            final String message = error;
            // A null error means done, even when the fill stopped early on a failed write.
            WipeActivity.this.runOnUiThread(() -> WipeActivity.this.onWipeFinished(this, message));
        }
    }
}
