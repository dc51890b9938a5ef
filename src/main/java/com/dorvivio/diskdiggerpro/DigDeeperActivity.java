/*
 * Runs the results screen of a recovery scan: it starts or resumes a scan of a storage source,
 * reports its progress, and shows the found files in a filterable thumbnail grid. onCreate binds
 * the views and starts two worker threads. If no scan has begun, it gets storage access and calls
 * startScan, which builds a ResumeScanTask or FullScanTask and runs it on a low-priority thread
 * kept in the shared app state from AppState.get(). Between onResume and onPause the activity is a
 * StatusListener, so scan callbacks update the progress text and controls. refreshFileList
 * rebuilds visibleFiles from the shared foundFiles under that list's lock, applying the path,
 * name, size, date and tab filters for the adapter. The shared flags scanStarted and scanCompleted
 * decide whether a new instance of the activity starts a scan.
 */
package com.dorvivio.diskdiggerpro;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.chrono.ChronoLocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

import unnamed.ActionHandler;
import unnamed.AdRequest;
import unnamed.AdRequestCallback;
import unnamed.AdSize;
import unnamed.AdView;
import unnamed.BannerAdView;
import unnamed.ActivityDigDeeperBinding;
import unnamed.AppState;
import unnamed.BackPressCallback;
import unnamed.DateCompat;
import unnamed.Errors;
import unnamed.ExitClickListener;
import unnamed.FileCategory;
import unnamed.FileEntry;
import unnamed.FileEntryUtils;
import unnamed.FileListAdapter;
import unnamed.FileType;
import unnamed.FullScanTask;
import unnamed.HideTooltipRunnable;
import unnamed.InsetsListener;
import unnamed.InterstitialAd;
import unnamed.InterstitialLoadCallback;
import unnamed.InterstitialLoader;
import unnamed.LinkMovementHandler;
import unnamed.MessageRunnable;
import unnamed.MonitorThread;
import unnamed.OnClickAction;
import unnamed.OptionsDialogFragment;
import unnamed.PathFilterDialog;
import unnamed.PreviewHandler;
import unnamed.RandomAccessSource;
import unnamed.RefreshRunnable;
import unnamed.ResultCallback;
import unnamed.ResumeScanTask;
import unnamed.ScanStats;
import unnamed.ScanTask;
import unnamed.ScanThread;
import unnamed.SortComparator;
import unnamed.SortKeyExtractor;
import unnamed.StatusListener;
import unnamed.Strings;
import unnamed.TabSelectedListener;
import unnamed.TextFormat;
import unnamed.ThemeHelper;
import unnamed.ThumbnailLruCache;
import unnamed.TooltipHelper;
import unnamed.ViewBindings;

/**
 * Implements StatusListener so the shared app state can push status text, progress, errors and
 * completion here; it is registered only between onResume and onPause.
 */
public final class DigDeeperActivity extends AppCompatActivity implements StatusListener {
    public static final int NONE;
    /**
     * Built by hand in onCreate from views looked up by ID; the other methods read it without
     * checks, so none of them may run before onCreate has set it.
     */
    public ActivityDigDeeperBinding binding;
    /**
     * True when the launching intent carries a non-empty "device" extra; it turns on file-type
     * tabs, keeps the cleanup button enabled during a scan, and turns off the path filter and its
     * menu item.
     */
    public boolean deviceMode;
    /**
     * The MonitorThread started in onCreate at minimum priority; stopWorkerThreads asks it to stop
     * and clears the field.
     */
    public MonitorThread scanThread;
    /**
     * The ScanThread started in onCreate beside scanThread; stopWorkerThreads stops and clears it
     * together with scanThread.
     */
    public ScanThread refreshThread;
    public GridLayoutManager fileListLayoutManager;
    /**
     * Loaded in onCreate only for non-pro users; showExitConfirmation shows it at most once and
     * then drops the reference.
     */
    public InterstitialAd interstitialAd;
    /**
     * Set only in device mode; when true, refreshFileList keeps only entries of the FileType
     * tagged on the selected tab, and updateTabTitles writes counts into the tab labels.
     */
    public boolean showTabs;
    /**
     * Thumbnail width in density-independent units, since updateGridSpanCount multiplies it by the
     * display density to get pixels; onSaveInstanceState saves it and onCreate restores it.
     */
    public int thumbnailSize = 140;
    
    /**
     * Files the grid shows, rebuilt by refreshFileList from the shared found files; the select-all
     * and unselect-all menu actions change only these entries.
     */
    public final ArrayList<FileEntry> visibleFiles = new ArrayList<>();

    /** How many found files pass the filters, over all tabs; set by refreshFileList. */
    public int filteredCount;
    
    /**
     * Holds the thumbnail LRU cache in its cache field; refreshFileList(true), onLowMemory and
     * onTrimMemory shrink or empty that cache.
     */
    public final RefreshRunnable thumbnailCache = new RefreshRunnable(10);
    
    public final ArrayList<Object> pendingItems = new ArrayList<>();

    /**
     * Adapter for the grid; refreshFileList, updateGridSpanCount and the selection actions notify
     * it after changing the data or layout.
     */
    public final FileListAdapter fileListAdapter = new FileListAdapter(1, this);

    public final ActionHandler actionHandler = new ActionHandler(4, this);
    /**
     * While this is false on Android 13 or later without notification permission, startScan asks
     * for that permission and returns without scanning.
     */
    public boolean notificationPermissionRequested;
    /**
     * Index of the help tooltip last shown; it starts at -1 so that the first press of the help
     * item yields step 0.
     */
    public int helpTooltipIndex = -1;
    
    /**
     * This launcher and the four below are registered in the constructor, each pairing a contract
     * with its own ResultCallback.
     */
    public final ActivityResultLauncher startActivityLauncher;
    
    public final ActivityResultLauncher pickerLauncher;
    
    /**
     * Launches AllFilesAccessActivity from onCreate on Android 11 and later when all-files access
     * is missing.
     */
    public final ActivityResultLauncher allFilesAccessLauncher;
    
    /**
     * Requests WRITE_EXTERNAL_STORAGE from onCreate on versions below Android 11 when it has not
     * been granted.
     */
    public final ActivityResultLauncher writeStoragePermissionLauncher;
    
    /**
     * Used by startScan to request POST_NOTIFICATIONS before the first scan.
     */
    public final ActivityResultLauncher notificationPermissionLauncher;
    
    public final BackPressCallback backPressedCallback;
    
    /**
     * Posted to run 5000 ms after a scan starts when help tooltips are enabled and the language is
     * English; startScan and onPause remove any pending post of it.
     */
    public final HideTooltipRunnable hideTooltipRunnable;

    static {
        NONE = 0;
    }

    /**
     * All result launchers are registered during construction because registerForActivityResult
     * must be called before the activity is started; registering them later, for example in a
     * click handler, throws. Each ResultCallback receives this activity and a distinct number.
     */
    public DigDeeperActivity() {
        ActivityResultContracts.StartActivityForResult startActivityContract = new ActivityResultContracts.StartActivityForResult();
        ResultCallback startActivityCallback = new ResultCallback(this, 2);
        this.startActivityLauncher = registerForActivityResult(startActivityContract, startActivityCallback);
        ActivityResultContracts.StartActivityForResult pickerContract = new ActivityResultContracts.StartActivityForResult();
        ResultCallback pickerCallback = new ResultCallback(this, 3);
        this.pickerLauncher = registerForActivityResult(pickerContract, pickerCallback);
        ActivityResultContracts.StartActivityForResult allFilesAccessContract = new ActivityResultContracts.StartActivityForResult();
        ResultCallback accessCallback = new ResultCallback(this, 4);
        this.allFilesAccessLauncher = registerForActivityResult(allFilesAccessContract, accessCallback);
        ActivityResultContracts.RequestPermission writeStorageContract = new ActivityResultContracts.RequestPermission();
        ResultCallback writeStorageCallback = new ResultCallback(this, 5);
        this.writeStoragePermissionLauncher = registerForActivityResult(writeStorageContract, writeStorageCallback);
        ActivityResultContracts.RequestPermission notificationContract = new ActivityResultContracts.RequestPermission();
        ResultCallback notificationCallback = new ResultCallback(this, 0);
        this.notificationPermissionLauncher = registerForActivityResult(notificationContract, notificationCallback);
        this.backPressedCallback = new BackPressCallback(this, 0);
        this.hideTooltipRunnable = new HideTooltipRunnable(this, 0);
    }
    
    /**
     * Walks the view tree depth first and appends, in pre-order, every view whose ID is
     * item_file_overflow; a matching view that is itself a group is still searched. Help step 4
     * uses it to find the overflow buttons of the grid items currently laid out.
     */
    public static void collectOverflowButtons(ViewGroup root, ArrayList<View> result) {
        int i = 0;
        int childCount = root.getChildCount();
        while (i < childCount) {
            int i2 = i + 1;
            View child = root.getChildAt(i);
            if (child.getId() == R.id.item_file_overflow) {
                result.add(child);
            }
            if (child instanceof ViewGroup) {
                collectOverflowButtons((ViewGroup) child, result);
            }
            i = i2;
        }
    }
    
    /**
     * Asks before leaving the results screen. When ads are on, the interstitial ad is shown once and
     * then dropped, so later calls skip it.
     */
    public final void showExitConfirmation() {
        if (!AppState.get().isPro && this.interstitialAd != null) {
            AppState.get();
            if (Build.VERSION.SDK_INT >= 26) {
                DateCompat.compare(LocalDate.now(), (ChronoLocalDate) DateCompat.getDate());
            }
            this.interstitialAd.show(this);
            this.interstitialAd = null;
        }
        // The positive button hands off to ExitClickListener; the negative button has no listener
        // and only closes the dialog.
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setMessage(R.string.str_confirmexit);
        dialog.setPositiveButton(R.string.exit_btn, new ExitClickListener(this, 1));
        dialog.setNegativeButton(R.string.str_cancel, null);
        dialog.show();
    }
    
    /**
     * Rebuilds visibleFiles and the per-type counts from the shared found-file list, then updates
     * the path-filter banner, tab titles, count text and adapter. Pass true to empty the thumbnail
     * cache first; the size sort does this.
     */
    public final void refreshFileList(boolean clearCache) {
        if (clearCache) {
            ((ThumbnailLruCache) this.thumbnailCache.cache).evictAll();
        }
        int totalCount;
        // The shared list is locked so this pass does not overlap with the size sort or any other
        // code holding the same lock.
        synchronized (AppState.get().foundFiles) {
            this.visibleFiles.clear();
            ArrayList fileTypes = AppState.get().fileTypes;
            int typeCount = fileTypes.size();
            int i = 0;
            // Counts are reset on every call and rebuilt below from the entries that pass the
            // filters, so they never carry over between refreshes.
            while (i < typeCount) {
                Object o = fileTypes.get(i);
                i++;
                ((FileType) o).count = 0;
            }
            FileType selectedType;
            // In device mode the selected tab's tag is the FileType it was created with in
            // onCreate; without tabs no type is selected and the tab test below is skipped.
            if (this.showTabs) {
                TabLayout tabLayout = this.binding.tabLayout;
                TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
                selectedType = (FileType) tab.getTag();
            } else {
                selectedType = null;
            }
            ArrayList foundFiles = AppState.get().foundFiles;
            int fileCount = foundFiles.size();
            totalCount = 0;
            int j = 0;
            while (j < fileCount) {
                Object o = foundFiles.get(j);
                j++;
                FileEntry entry = (FileEntry) o;
                // The path filter applies only outside device mode and compares the entry's
                // directory for exact equality, so files in subfolders of the chosen path are left
                // out; an empty filter lets every entry through.
                if (!this.deviceMode) {
                    if (AppState.get().pathFilter.length() > 0
                            && !Objects.equals(FileEntryUtils.getDirectory(entry), AppState.get().pathFilter)) {
                        continue;
                    }
                }
                // Skip entries excluded by the name, size or date filters.
                if (AppState.get().fileCategory == FileCategory.OTHER && AppState.get().nameFilter.length() > 0
                        && !Strings.contains(entry.name, AppState.get().nameFilter)
                        || (AppState.get().sizeFilterEnabled && entry.size <= AppState.get().minFileSize
                        || entry.fileType.hasDate
                        && (AppState.get().dateFromEnabled && entry.date < AppState.get().dateFrom - 86400000L
                        || AppState.get().dateToEnabled && entry.date >= AppState.get().dateTo))) {
                    // Because && binds tighter than ||, an entry is dropped if any one of three
                    // tests holds: the name filter, checked only in the OTHER category; the size
                    // filter, which also drops a size equal to minFileSize; or the date range,
                    // checked only for types with hasDate. The lower bound is widened by 86400000
                    // ms, one day, so an entry 23 hours before dateFrom still passes, while dateTo
                    // is exclusive.
                    continue;
                }
                FileType type = entry.fileType;
                // Counting happens before the tab check, so each type's count and totalCount
                // include entries on hidden tabs: 30 images and 5 videos that pass the filters
                // give totalCount 35 even while the video tab shows only its 5 files.
                type.count++;
                totalCount++;
                if (this.showTabs && type != selectedType) {
                    continue;
                }
                this.visibleFiles.add(entry);
            }
        }
        // Kept so updateScanControls can redraw the count text without filtering again.
        this.filteredCount = totalCount;
        // Both branches update tab titles, count text and adapter. They differ only in the
        // path-filter banner, which is shown with the filter text (visibility 0, VISIBLE) or
        // hidden (8, GONE).
        if (!this.deviceMode) {
            if (AppState.get().pathFilter.length() != 0) {
                this.binding.pathFilterStatus.setText(
                        getString(R.string.path_filter_status, AppState.get().pathFilter));
                this.binding.pathFilterStatus.setVisibility(0);
                this.updateTabTitles();
                this.updateFilesFoundText(totalCount);
                this.fileListAdapter.notifyDataSetChanged();
                return;
            }
        }
        this.binding.pathFilterStatus.setVisibility(8);
        this.updateTabTitles();
        this.updateFilesFoundText(totalCount);
        this.fileListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Starts a scan of the source named by the intent's "device" extra and drops any previous scan
     * and its results. An intent without both the "device" and "mount" extras finishes the
     * activity instead.
     */
    public final void startScan() {
        // A checkSelfPermission result of 0 is PERMISSION_GRANTED. When the permission is missing
        // and notificationPermissionRequested is still false, the request is launched and this
        // call returns without scanning.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0
                && !this.notificationPermissionRequested) {
            this.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
            return;
        }
        if (this.getIntent() != null && this.getIntent().hasExtra("device") && this.getIntent().hasExtra("mount")) {
            BaseBundle extras = this.getIntent().getExtras();
            String device = extras.getString("device");
            BaseBundle mountExtras = this.getIntent().getExtras();
            mountExtras.getString("mount");
            // The tooltip timer runs only when the preference is on, which is the default, and the
            // language code contains "en".
            if (PreferenceManager.getDefaultSharedPreferences(AppState.get()).getBoolean("helpTooltipEnabled", true)) {
                Locale locale = this.getResources().getConfiguration().locale;
                String language;
                if (locale != null) {
                    language = locale.getLanguage();
                } else {
                    language = null;
                }
                if (Strings.contains(language == null ? "" : language, "en")) {
                    View rootLayout = this.binding.rootLayout;
                    // Removing the callback before posting keeps at most one pending run of
                    // hideTooltipRunnable.
                    rootLayout.removeCallbacks(this.hideTooltipRunnable);
                    this.binding.rootLayout.postDelayed(this.hideTooltipRunnable, 5000L);
                }
            }
            DiskDiggerApplication application = AppState.get();
            try {
                // Stops any earlier scan and clears its found files, results, path filter and
                // completion flag before the new task is built, so entries from the old scan never
                // mix with the new ones.
                application.stopScan();
                application.foundFiles.clear();
                application.scanResults.clear();
                application.pathFilter = "";
                application.scanCompleted = false;
                // A non-empty device path scans that source from a resume offset; a null or empty
                // path runs a FullScanTask instead.
                if (device != null && device.length() != 0) {
                    RandomAccessSource source = new RandomAccessSource(device, true);
                    long length = source.size;
                    application.source = source;
                    // Resume from the stored percentage of the device, clamped to its bounds.
                    long startOffset = (long) (length / 100.0 * application.startPercentage);
                    // Worked example: a size of 1,000,000 with startPercentage 25 gives 250,000. A
                    // percentage of 100 gives 1,000,000, which is not below the size and so
                    // becomes 999,999, the last offset. A negative percentage gives a negative
                    // product, which becomes 0.
                    if (startOffset < 0L) {
                        startOffset = 0L;
                    }
                    if (startOffset >= length) {
                        startOffset = application.source.size - 1L;
                    }
                    application.scanTask = new ResumeScanTask(application, startOffset);
                } else {
                    application.scanTask = new FullScanTask(application);
                }
                (application.scanThread = new Thread(application.scanTask)).setPriority(Thread.MIN_PRIORITY);
                // The thread is held by the shared app state, not by this activity, and stopScan
                // on that state is called on it from here and from stopScanAndFinish.
                application.scanThread.start();
                return;
            } catch (Exception e) {
                // A failure while opening the source or building the task is printed and reported,
                // and its message goes to a MessageRunnable posted on the application; no scan
                // thread is started then.
                e.printStackTrace();
                AppState.reportException(e);
                String message = e.getMessage();
                application.post(new MessageRunnable(application, message, 1));
                return;
            }
        }
        this.finish();
    }
    
    /**
     * Calls stopScan only when a task exists; both flags are then reset in every case before the
     * activity finishes.
     */
    public final void stopScanAndFinish() {
        if (AppState.get().scanTask != null) {
            AppState.get().stopScan();
        }
        // Clearing scanStarted and scanCompleted lets the next launch of this activity start a new scan.
        AppState.get().scanStarted = false;
        AppState.get().scanCompleted = false;
        this.finish();
    }
    
    /**
     * Sets each thread's stopRequested flag, skipping a null field, before passing both to
     * TooltipHelper.stopThread, then nulls both fields. onCreate calls this before starting new
     * threads, and onDestroy calls it on teardown.
     */
    public final void stopWorkerThreads() {
        MonitorThread monitor = this.scanThread;
        if (monitor != null) {
            monitor.stopRequested = true;
        }
        ScanThread refresh = this.refreshThread;
        if (refresh != null) {
            refresh.stopRequested = true;
        }
        TooltipHelper.stopThread(this.scanThread);
        TooltipHelper.stopThread(this.refreshThread);
        this.scanThread = null;
        this.refreshThread = null;
    }
    
    /**
     * The column count is the usable width divided by the thumbnail width in pixels, truncated. A
     * 1080-pixel-wide screen at density 2.625 with thumbnailSize 140 gives (1080 - 32) / 367.5 =
     * 2.85, so 2 columns. onCreate and onConfigurationChanged both call this.
     */
    public final void updateGridSpanCount() {
        int spanCount = (int) ((this.getResources().getDisplayMetrics().widthPixels - 32)
                / (this.thumbnailSize * this.getResources().getDisplayMetrics().density));
        GridLayoutManager manager = this.fileListLayoutManager;
        manager.setSpanCount(spanCount);
        FileListAdapter adapter = this.fileListAdapter;
        // Every item is marked changed so the cells already on screen rebind for the new column
        // width; change animations were turned off in onCreate, so this does not cross-fade.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }
    
    /**
     * Uses the filtered wording when some found files are hidden: with 120 found and 100 passing,
     * it shows 100 and the hidden 20; with all 120 passing, only the plain count. The text goes
     * through TextFormat.fromHtml, and the LinkMovementHandler set in onCreate handles links in
     * it.
     */
    public final void updateFilesFoundText(int filteredCount) {
        String text;
        if (AppState.get().foundFiles.size() - filteredCount > 0) {
            text = this.getString(R.string.str_files_found_filtered, String.valueOf(filteredCount),
                    String.valueOf(AppState.get().foundFiles.size() - filteredCount));
        } else {
            text = this.getString(R.string.str_files_found, String.valueOf(filteredCount));
        }
        this.binding.txtFilesFound.setText(TextFormat.fromHtml(text));
    }
    
    /**
     * Writes each tab's label from its FileType tag: a type with 12 passing files reads "name
     * (12)" and a type with none shows just its name. It does nothing unless showTabs is set, and
     * the counts come from the last refreshFileList.
     */
    public final void updateTabTitles() {
        if (this.showTabs) {
            int tabCount = this.binding.tabLayout.getTabCount();
            for (int i = 0; i < tabCount; i++) {
                TabLayout.Tab tab = this.binding.tabLayout.getTabAt(i);
                FileType type = (FileType) tab.getTag();
                String name = type.name;
                if (type.count > 0) {
                    tab.setText(String.format("%s (%d)", name, Integer.valueOf(type.count)));
                } else {
                    tab.setText(name);
                }
            }
        }
    }

    /**
     * Sets the progress bar, status text and cleanup button from the shared scan state in order:
     * completed, then paused, then a task present, otherwise done. The cleanup button is enabled
     * when the scan is completed or in device mode; otherwise it is enabled only while paused and
     * drawn at half opacity when not. The closing invalidateOptionsMenu makes onPrepareOptionsMenu
     * redraw the pause icon and the visible menu items.
     */
    public final void updateScanControls() {
        if (AppState.get().scanCompleted) {
            this.binding.mainProgressbar.setVisibility(8);
            this.binding.txtScanProgress.setText(this.getString(R.string.str_scancompleted));
            this.binding.cleanupButton.setEnabled(true);
            this.binding.cleanupButton.setAlpha(1.0F);
        } else {
            if (this.deviceMode) {
                this.binding.cleanupButton.setEnabled(true);
                this.binding.cleanupButton.setAlpha(1.0F);
            } else {
                this.binding.cleanupButton.setEnabled(AppState.get().isPaused());
                this.binding.cleanupButton.setAlpha(!AppState.get().isPaused() ? 0.5F : 1.0F);
            }
            if (AppState.get().isPaused()) {
                this.binding.mainProgressbar.setVisibility(8);
                this.binding.txtScanProgress.setText(this.getString(R.string.str_paused));
            } else if (AppState.get().scanTask != null) {
                this.binding.mainProgressbar.setVisibility(0);
                this.binding.txtScanProgress.setText(this.getString(R.string.str_scanning));
            } else {
                this.binding.mainProgressbar.setVisibility(8);
                this.binding.txtScanProgress.setText(this.getString(R.string.str_done));
            }
        }
        this.updateFilesFoundText(this.filteredCount);
        this.invalidateOptionsMenu();
    }
    
    @Override
    public final void onStatusText(String message) {
        this.binding.txtScanProgress.setText(message);
    }
    
    @Override
    public final void onNotRooted(String message) {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setTitle(R.string.str_error);
        dialog.setMessage(R.string.str_notrooted_device);
        dialog.setPositiveButton(R.string.str_ok, null);
        dialog.show();
        Toast.makeText(AppState.get(), message, Toast.LENGTH_LONG).show();
    }
    
    @Override
    public final void onFinished() {
    }
    
    @Override
    public final void onScanFinished(boolean success) {
        this.updateScanControls();
        String message;
        if (AppState.get().foundFiles.size() > 0) {
            if (AppState.get().foundFiles.size() == 1) {
                message = this.getString(R.string.str_files_finished_singular);
            } else {
                message = this.getString(R.string.str_files_finished_plural,
                        String.valueOf(AppState.get().foundFiles.size()));
            }
            if (ScanStats.fragmentedCount > 0) {
                message = message.concat("\n\n") +
                        this.getString(R.string.str_files_finished_fragmented,
                        String.valueOf(ScanStats.fragmentedCount));
            }
        } else {
            message = this.getString(R.string.str_nofilesfound);
        }
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setTitle(R.string.str_scancompleted);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.str_ok, null);
        dialog.show();
    }
    
    @Override
    public final void onProgress(float percent) {
        // Formats with at most two decimals and no trailing zeros: 12.3456 gives "12.35" and 50.0
        // gives "50"; the decimal separator follows the default locale.
        NumberFormat format = new DecimalFormat("#.##");
        this.binding.txtScanProgress.setText(this.getString(R.string.str_scanning_percent, format.format(percent)));
    }
    
    @Override
    public final void onBusyChanged(boolean busy) {
        // 0 is VISIBLE and 8 is GONE.
        this.binding.mainProgressbar.setVisibility(busy ? 0 : 8);
    }
    
    @Override
    public final void onScanError(String message) {
        // The error is shown in the status line inside the error string, not as a dialog.
        this.binding.txtScanProgress.setText(this.getString(R.string.str_error_during_scan, message));
    }
    
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.updateGridSpanCount();
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.apply(this);
        Window window = this.getWindow();
        View decorView = this.getWindow().getDecorView();
        new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(false);
        View view = this.getLayoutInflater().inflate(R.layout.activity_dig_deeper, null, false);
        // Each lookup stores its ID in id before searching, so when a view is missing the chain
        // falls through to the final line with id naming that view.
        int id = R.id.bottomContentContainer;
        LinearLayout bottomContentContainer = (LinearLayout) ViewBindings.findChildViewById(view, R.id.bottomContentContainer);
        if (bottomContentContainer != null) {
            id = R.id.cleanup_button;
            Button cleanupButton = (Button) ViewBindings.findChildViewById(view, R.id.cleanup_button);
            if (cleanupButton != null) {
                id = R.id.file_list_view;
                RecyclerView fileListView = (RecyclerView) ViewBindings.findChildViewById(view, R.id.file_list_view);
                if (fileListView != null) {
                    id = R.id.main_progressbar;
                    LinearProgressIndicator progressBar = (LinearProgressIndicator) ViewBindings.findChildViewById(view,
                            R.id.main_progressbar);
                    if (progressBar != null) {
                        id = R.id.main_toolbar;
                        MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(view, R.id.main_toolbar);
                        if (toolbar != null) {
                            id = R.id.main_toolbar_container;
                            FrameLayout toolbarContainer = (FrameLayout) ViewBindings.findChildViewById(view, R.id.main_toolbar_container);
                            if (toolbarContainer != null) {
                                id = R.id.pathFilterStatus;
                                TextView pathFilterStatus = (TextView) ViewBindings.findChildViewById(view, R.id.pathFilterStatus);
                                if (pathFilterStatus != null) {
                                    id = R.id.recover_button;
                                    MaterialButton recoverButton = (MaterialButton) ViewBindings.findChildViewById(view, R.id.recover_button);
                                    if (recoverButton != null) {
                                        ConstraintLayout root = (ConstraintLayout) view;
                                        id = R.id.tab_layout;
                                        TabLayout tabLayout = (TabLayout) ViewBindings.findChildViewById(view, R.id.tab_layout);
                                        if (tabLayout != null) {
                                            id = R.id.txtFilesFound;
                                            TextView txtFilesFound = (TextView) ViewBindings.findChildViewById(view, R.id.txtFilesFound);
                                            if (txtFilesFound != null) {
                                                id = R.id.txtScanProgress;
                                                TextView txtScanProgress = (TextView) ViewBindings.findChildViewById(view,
                                                        R.id.txtScanProgress);
                                                if (txtScanProgress != null) {
                                                    // root fills two binding slots, because the rest of
                                                    // the code uses both binding.root and
                                                    // binding.rootLayout.
                                                    this.binding = new ActivityDigDeeperBinding(root,
                                                            bottomContentContainer, cleanupButton, fileListView,
                                                            progressBar, toolbar, toolbarContainer, pathFilterStatus,
                                                            recoverButton, root, tabLayout, txtFilesFound,
                                                            txtScanProgress);
                                                    this.setContentView(root);
                                                    Intent intent = this.getIntent();
                                                    BaseBundle extras;
                                                    String device;
                                                    // An intent with extras but no "device" key yields
                                                    // "", so only a non-empty value turns on device
                                                    // mode.
                                                    if (intent != null && (extras = intent.getExtras()) != null) {
                                                        device = extras.getString("device", "");
                                                    } else {
                                                        device = null;
                                                    }
                                                    this.deviceMode = (device == null ? "" : device).length() > 0;
                                                    setSupportActionBar(this.binding.mainToolbar);
                                                    ActionBar actionBar = this.getSupportActionBar();
                                                    if (actionBar != null) {
                                                        // The up button arrives as android.R.id.home, which
                                                        // onOptionsItemSelected answers with the exit
                                                        // confirmation.
                                                        actionBar.setDisplayHomeAsUpEnabled(true);
                                                    }
                                                    ActionBar titleBar = this.getSupportActionBar();
                                                    if (titleBar != null) {
                                                        titleBar.setTitle("");
                                                    }
                                                    this.getOnBackPressedDispatcher().addCallback(this.backPressedCallback);
                                                    this.binding.recoverButton.setOnClickListener(
                                                            new OnClickAction(this, 0));
                                                    this.binding.cleanupButton.setOnClickListener(
                                                            new OnClickAction(this, 1));
                                                    this.binding.txtFilesFound.setMovementMethod(
                                                            new LinkMovementHandler(new ResultCallback(this, 1)));
                                                    // Restores the thumbnail width saved by
                                                    // onSaveInstanceState; on a first launch the default
                                                    // of 140 stays.
                                                    if (savedInstanceState != null) {
                                                        this.thumbnailSize = savedInstanceState.getInt("thumbnailSize");
                                                    }
                                                    // Pick the maximum bitmap size from the VM memory class.
                                                    Object systemService = this.getSystemService("activity");
                                                    int memoryClass = ((ActivityManager) systemService).getMemoryClass();
                                                    // The memory class is in megabytes: 8 or less gives
                                                    // 512, up to 12 gives 640, up to 24 gives 800, and
                                                    // anything above gives 1024.
                                                    if (memoryClass <= 8) {
                                                        PreviewHandler.maxBitmapSize = 512;
                                                    } else if (memoryClass <= 12) {
                                                        PreviewHandler.maxBitmapSize = 640;
                                                    } else if (memoryClass <= 24) {
                                                        PreviewHandler.maxBitmapSize = 800;
                                                    } else {
                                                        PreviewHandler.maxBitmapSize = 1024;
                                                    }
                                                    Display display = this.getWindowManager().getDefaultDisplay();
                                                    Point size = new Point();
                                                    display.getSize(size);
                                                    int maxDimension = size.x;
                                                    int height = size.y;
                                                    if (height > maxDimension) {
                                                        maxDimension = height;
                                                    }
                                                    // The limit is then lowered to the screen's longer
                                                    // side if that side is smaller: memory class 32
                                                    // gives 1024, which becomes 480 on a 320 by 480
                                                    // screen and stays 1024 on a 1080 by 2340 screen.
                                                    // maxDimension is reassigned so the log reports the
                                                    // final value.
                                                    int limit = PreviewHandler.maxBitmapSize;
                                                    if (maxDimension < limit) {
                                                        PreviewHandler.maxBitmapSize = maxDimension;
                                                    } else {
                                                        maxDimension = limit;
                                                    }
                                                    Log.d("DigDeeperActivity",
                                                            "Max VM size of " + memoryClass
                                                            + "MB, so max bitmap size will be " + maxDimension);
                                                    // The grid starts with one column;
                                                    // updateGridSpanCount at the end of onCreate sets
                                                    // the real count.
                                                    GridLayoutManager manager = this.fileListLayoutManager =
                                                            new GridLayoutManager(this, 1);
                                                    this.binding.fileListView.setLayoutManager(manager);
                                                    this.binding.fileListView.setAdapter(this.fileListAdapter);
                                                    RecyclerView.ItemAnimator itemAnimator = this.binding.fileListView.getItemAnimator();
                                                    ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                                                    // Any threads still held in these fields are stopped
                                                    // first. A failure while starting the threads is
                                                    // only printed, so the screen still opens.
                                                    try {
                                                        this.stopWorkerThreads();
                                                        (this.scanThread = new MonitorThread(this)).setPriority(Thread.MIN_PRIORITY);
                                                        this.scanThread.start();
                                                        (this.refreshThread = new ScanThread(this)).start();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    // A scan starts only when no task exists, none has
                                                    // completed and none was started, so a new instance
                                                    // of this activity attaches to the existing scan
                                                    // instead of restarting it. On Android 11 and later
                                                    // this needs all-files access, and below that
                                                    // WRITE_EXTERNAL_STORAGE; when it is missing, the
                                                    // matching launcher asks for it and startScan is not
                                                    // called here.
                                                    if (AppState.get().scanTask == null && !AppState.get().scanCompleted
                                                            && !AppState.get().scanStarted) {
                                                        if (Build.VERSION.SDK_INT >= 30) {
                                                            if (Environment.isExternalStorageManager()) {
                                                                this.startScan();
                                                            } else {
                                                                AppState.get().allFilesAccessRequested = true;
                                                                Intent accessIntent = new Intent(this,
                                                                        AllFilesAccessActivity.class);
                                                                this.allFilesAccessLauncher.launch(accessIntent);
                                                            }
                                                        } else if (ContextCompat.checkSelfPermission(this,
                                                                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                                                            this.writeStoragePermissionLauncher.launch(
                                                                    "android.permission.WRITE_EXTERNAL_STORAGE");
                                                        } else {
                                                            this.startScan();
                                                        }
                                                    }
                                                    // Set on every path, including while a permission
                                                    // request is pending, so later instances do not
                                                    // repeat the request; stopScanAndFinish clears it.
                                                    AppState.get().scanStarted = true;
                                                    if (this.deviceMode) {
                                                        // Tabs exist only in device mode; the counts are
                                                        // zeroed before the tab titles are first drawn.
                                                        this.showTabs = true;
                                                        ArrayList fileTypes = AppState.get().fileTypes;
                                                        int typeCount = fileTypes.size();
                                                        int i = 0;
                                                        while (i < typeCount) {
                                                            Object o = fileTypes.get(i);
                                                            i++;
                                                            ((FileType) o).count = 0;
                                                        }
                                                        ArrayList tabTypes = AppState.get().fileTypes;
                                                        int tabTypeCount = tabTypes.size();
                                                        int j = 0;
                                                        while (j < tabTypeCount) {
                                                            Object o = tabTypes.get(j);
                                                            j++;
                                                            FileType type = (FileType) o;
                                                            // Only enabled file types get a tab, each tagged
                                                            // with its FileType so refreshFileList and
                                                            // updateTabTitles can read the type back.
                                                            if (type.enabled) {
                                                                // Add a tab for this file type, as TabLayout.addTab does.
                                                                TabLayout typeTabs = this.binding.tabLayout;
                                                                TabLayout.Tab tab = typeTabs.newTab();
                                                                tab.setText(type.name);
                                                                tab.setTag(type);
                                                                typeTabs.addTab(tab);
                                                            }
                                                        }
                                                        this.updateTabTitles();
                                                        TabLayout typeTabs = this.binding.tabLayout;
                                                        // The tab bar is hidden (8, GONE) when there are
                                                        // fewer than two tabs; a single tab is still
                                                        // selected, so refreshFileList filters by it.
                                                        typeTabs.setVisibility(typeTabs.getTabCount() < 2 ? 8 : 0);
                                                        TabLayout listenerTabs = this.binding.tabLayout;
                                                        TabSelectedListener listener = new TabSelectedListener(this, 1);
                                                        // Registered after the tabs are added, so
                                                        // TabLayout's selection of the first added tab does
                                                        // not reach this listener.
                                                        listenerTabs.addOnTabSelectedListener(listener);
                                                    } else {
                                                        this.binding.tabLayout.setVisibility(8);
                                                    }
                                                    this.binding.root.setOnApplyWindowInsetsListener(
                                                            new InsetsListener(this, 3));
                                                    // For non-pro users a banner becomes the first child
                                                    // of bottomContentContainer, and an interstitial
                                                    // load is started with InterstitialLoadCallback;
                                                    // showExitConfirmation shows interstitialAd when it
                                                    // is set.
                                                    if (!AppState.get().isPro) {
                                                        AdView adView = new BannerAdView(this);
                                                        adView.setAdSize(AdSize.bannerSize);
                                                        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                                                        this.binding.bottomContentContainer.addView(adView, 0);
                                                        AdRequest bannerRequest = new AdRequest(1);
                                                        adView.loadAd(new AdRequestCallback(bannerRequest));
                                                        AdRequest interstitialRequest = new AdRequest(1);
                                                        InterstitialLoader.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID",
                                                                new AdRequestCallback(interstitialRequest), new InterstitialLoadCallback(this, 0));
                                                    }
                                                    // Grid columns and controls are drawn last, once the
                                                    // mode, tabs and scan state are settled.
                                                    this.updateGridSpanCount();
                                                    this.updateScanControls();
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a required view is missing; id then names the first one not found.
        Errors.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
    
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_deeper, menu);
        return true;
    }
    
    @Override
    public final void onDestroy() {
        // Stops only this activity's worker threads; the shared scan task is not stopped here.
        this.stopWorkerThreads();
        super.onDestroy();
    }
    
    @Override
    public final void onLowMemory() {
        // On low memory the thumbnail cache is emptied outright.
        super.onLowMemory();
        ((ThumbnailLruCache) this.thumbnailCache.cache).evictAll();
    }
    
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Each branch returns true once it handles its item; any other ID goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.showExitConfirmation();
            return true;
        }
        if (itemId == R.id.menu_select_all) {
            // Only visibleFiles are marked, so files on other tabs or hidden by filters keep their
            // selection state.
            ArrayList<FileEntry> files = this.visibleFiles;
            int size = files.size();
            int i = 0;
            while (i < size) {
                FileEntry entry = files.get(i);
                i++;
                entry.selected = true;
            }
            FileListAdapter adapter = this.fileListAdapter;
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            return true;
        }
        if (itemId == R.id.menu_unselect_all) {
            ArrayList<FileEntry> files = this.visibleFiles;
            int size = files.size();
            int i = 0;
            while (i < size) {
                FileEntry entry = files.get(i);
                i++;
                entry.selected = false;
            }
            FileListAdapter adapter = this.fileListAdapter;
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            return true;
        }
        if (itemId == R.id.menu_sort_size) {
            // Sorts the shared list in place, under its lock, with a SortComparator over
            // SortKeyExtractor(5); lists of 0 or 1 entries are not sorted. refreshFileList(true)
            // then rebuilds visibleFiles in the new order and empties the thumbnail cache.
            synchronized (AppState.get().foundFiles) {
                ArrayList files = AppState.get().foundFiles;
                SortKeyExtractor keyExtractor = new SortKeyExtractor(5);
                SortComparator comparator = new SortComparator(0, keyExtractor);
                if (files.size() > 1) {
                    Collections.sort(files, comparator);
                }
            }
            this.refreshFileList(true);
            return true;
        }
        if (itemId == R.id.menu_about) {
            this.startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        if (itemId == R.id.menu_pause) {
            // Toggles the paused flag of the shared task, and nothing changes when there is no
            // task. updateScanControls then updates the status text, the cleanup button and,
            // through invalidateOptionsMenu, the play or pause icon.
            if (AppState.get().scanTask != null) {
                if (AppState.get().isPaused()) {
                    ScanTask task = AppState.get().scanTask;
                    if (task != null) {
                        task.paused = false;
                    }
                } else {
                    ScanTask task = AppState.get().scanTask;
                    if (task != null) {
                        task.paused = true;
                    }
                }
                this.updateScanControls();
            }
            return true;
        }
        if (itemId == R.id.menu_settings) {
            new OptionsDialogFragment().show(this.getSupportFragmentManager(), "options");
            return true;
        }
        if (itemId == R.id.menu_delete) {
            // The delete item only shows a hint dialog.
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
            dialog.setMessage(R.string.delete_items_hint);
            dialog.setPositiveButton(R.string.str_ok, null);
            dialog.show();
            return true;
        }
        // Each press shows the next of seven steps, 0 to 6. Step 1 is skipped when the pause item
        // has no view, and step 6 when the filter item has no view or the grid is empty. Past 6
        // the index wraps to 0: at index 5 with no filter item, the next press gives 6, then 7,
        // which resets to 0 and shows step 0.
        if (itemId == R.id.menu_help) {
            // Advance to the next help tooltip, skipping ones whose anchor is unavailable.
            if (++this.helpTooltipIndex == 1 && this.findViewById(R.id.menu_pause) == null) {
                this.helpTooltipIndex++;
            }
            if (this.helpTooltipIndex == 6 && this.findViewById(R.id.menu_filter) == null) {
                this.helpTooltipIndex++;
            }
            if (this.helpTooltipIndex == 6 && this.fileListAdapter.getItemCount() == 0) {
                this.helpTooltipIndex++;
            }
            // step stays 0 when the index wrapped, so the press that wraps shows step 0 instead of
            // nothing.
            int step = 0;
            int index = this.helpTooltipIndex;
            if (index > 6) {
                this.helpTooltipIndex = 0;
            } else {
                step = index;
            }
            View anchor;
            int titleRes;
            int bodyRes;
            switch (step) {
                // Each case picks an anchor view and title and body strings. Cases 1, 2 and 6 look
                // up menu item views, which are null when the item has no view on screen.
                case 0:
                    anchor = this.binding.recoverButton;
                    titleRes = R.string.tooltip_title_recover;
                    bodyRes = R.string.tooltip_body_recover;
                    break;
                case 1:
                    anchor = this.findViewById(R.id.menu_pause);
                    titleRes = R.string.tooltip_title_pause;
                    bodyRes = R.string.tooltip_body_pause;
                    break;
                case 2:
                    anchor = this.findViewById(R.id.menu_settings);
                    titleRes = R.string.tooltip_title_settings;
                    bodyRes = R.string.tooltip_body_settings;
                    break;
                case 3:
                    {
                        // The toolbar's overflow button is the last child of its last child group.
                        if (this.binding.mainToolbar.getChildCount() != 0) {
                            // If any level is missing (a toolbar with no children, a last child
                            // that is not a group, or an empty group), anchor stays null and no
                            // tooltip shows, but the step still counts.
                            ViewGroup toolbar = this.binding.mainToolbar;
                            if (toolbar.getChildAt(toolbar.getChildCount() - 1) instanceof ViewGroup) {
                                ViewGroup toolbarGroup = this.binding.mainToolbar;
                                View lastChild = toolbarGroup.getChildAt(toolbarGroup.getChildCount() - 1);
                                ViewGroup group = (ViewGroup) lastChild;
                                if (group.getChildCount() != 0) {
                                    anchor = group.getChildAt(group.getChildCount() - 1);
                                } else {
                                    anchor = null;
                                }
                            } else {
                                anchor = null;
                            }
                        } else {
                            anchor = null;
                        }
                        titleRes = R.string.tooltip_title_overflow;
                        bodyRes = R.string.tooltip_body_overflow;
                        break;
                    }
                case 4:
                    {
                        // Step 4 anchors on the middle overflow button among the grid items now in
                        // the view tree: with 5 buttons it uses index 2, and with 4 it also uses
                        // index 2. It uses its own tooltip call and returns directly, skipping the
                        // shared anchor check below.
                        ArrayList<View> overflowButtons = new ArrayList<>();
                        collectOverflowButtons(this.binding.fileListView, overflowButtons);
                        View button;
                        if (overflowButtons.size() > 0) {
                            button = overflowButtons.get(overflowButtons.size() / 2);
                        } else {
                            button = null;
                        }
                        if (button != null) {
                            ConstraintLayout rootLayout = this.binding.rootLayout;
                            TooltipHelper.showItemOverflowTooltip(this, rootLayout, button);
                            return true;
                        }
                        return true;
                    }
                case 5:
                    anchor = this.binding.cleanupButton;
                    titleRes = R.string.tooltip_title_cleanup;
                    bodyRes = R.string.tooltip_body_cleanup;
                    break;
                case 6:
                    anchor = this.findViewById(R.id.menu_filter);
                    titleRes = R.string.tooltip_title_path_filter;
                    bodyRes = R.string.tooltip_body_path_filter;
                    break;
                default:
                    return true;
            }
            // A null anchor shows nothing, but helpTooltipIndex has already advanced, so the next
            // press moves on.
            if (anchor != null) {
                TooltipHelper.showTooltip(this, anchor, titleRes, bodyRes, null);
                return true;
            }
            return true;
        }
        if (itemId == R.id.menu_filter) {
            // Opens the path filter dialog; onPrepareOptionsMenu shows this item only after the
            // scan completes and outside device mode.
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            PathFilterDialog dialog = new PathFilterDialog();
            dialog.show(fragmentManager, "pathFilter");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public final void onPause() {
        // Removing the listener here and adding it in onResume means status callbacks reach the
        // activity only while it is in the foreground; updateScanControls in onResume picks up
        // changes made in between.
        AppState.get().statusListeners.remove(this);
        // Also cancels a pending hideTooltipRunnable so it does not run while the activity is
        // paused.
        this.binding.rootLayout.removeCallbacks(this.hideTooltipRunnable);
        super.onPause();
    }
    
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu. It shows a play icon while paused and a
        // pause icon otherwise, hides the pause item once the scan completes, and shows the path
        // filter only after completion and outside device mode.
        super.onPrepareOptionsMenu(menu);
        MenuItem pauseItem = menu.findItem(R.id.menu_pause);
        pauseItem.setIcon(AppState.get().isPaused() ? R.drawable.ic_play_circle_outline_white_24dp
                : R.drawable.ic_pause_circle_outline_white_24dp);
        menu.findItem(R.id.menu_pause).setVisible(!AppState.get().scanCompleted);
        menu.findItem(R.id.menu_filter).setVisible(AppState.get().scanCompleted && !this.deviceMode);
        return true;
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        AppState.get().statusListeners.add(this);
        this.updateScanControls();
    }
    
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back, so the chosen thumbnail width survives recreation.
        outState.putInt("thumbnailSize", this.thumbnailSize);
    }
    
    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LruCache cache = (ThumbnailLruCache) this.thumbnailCache.cache;
        // Levels are the ComponentCallbacks2 constants. TRIM_MEMORY_MODERATE (60) and above,
        // including COMPLETE at 80, empties the cache. BACKGROUND (40) up to 59 halves it, and
        // RUNNING_CRITICAL (15) also halves it. Other levels, such as 5, 10 and 20, leave it
        // unchanged. Halving a cache of size 40 trims it to 20, counted in the cache's own size
        // units.
        if (level >= 60) {
            cache.evictAll();
            return;
        }
        if (level >= 40) {
            cache.trimToSize(cache.size() / 2);
            return;
        }
        if (level == 15) {
            cache.trimToSize(cache.size() / 2);
        }
    }
}
