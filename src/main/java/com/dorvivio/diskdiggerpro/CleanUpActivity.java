/*
 * Runs a clean-up screen that splits the app-wide list of found files into two lists,
 * thumbnail-cache entries and everything else, and shows one of them at a time in a RecyclerView
 * under a two-tab TabLayout. currentItems points at whichever list the selected tab shows, and the
 * adapter, status text, select-all menu actions and help tooltips all work on that list. onCreate
 * must build the view binding before anything else runs, because every other method reads views
 * through it. The activity listens for status updates only between onResume and onPause, and a
 * ScanThread started in onCreate is told to stop in onDestroy.
 */
package com.dorvivio.diskdiggerpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ActivityCleanUpBinding;
import unnamed.AdRequest;
import unnamed.AdRequestCallback;
import unnamed.AdSize;
import unnamed.AdView;
import unnamed.AppState;
import unnamed.BannerAdView;
import unnamed.ClickListener;
import unnamed.DeleteConfirmListener;
import unnamed.Errors;
import unnamed.FileEntry;
import unnamed.FileListAdapter;
import unnamed.InsetsListener;
import unnamed.ProFeatureHelper;
import unnamed.RefreshRunnable;
import unnamed.ScanThread;
import unnamed.StatusListener;
import unnamed.Strings;
import unnamed.TabSelectedListener;
import unnamed.ThemeHelper;
import unnamed.ThumbnailViewHolder;
import unnamed.TooltipHelper;
import unnamed.TooltipRunnable;
import unnamed.ViewBindings;

public final class CleanUpActivity extends AppCompatActivity implements StatusListener {
    /**
     * Position of the thumbnail-cache tab, set to 0 in the static block; position 1 is the photos
     * tab.
     */
    public static final int INITIAL_TAB_INDEX;
    /**
     * Target cell width in dp; updateSpanCount divides the screen width by this to get the number
     * of grid columns.
     */
    public final int thumbnailSizeDp = 140;
    public FileListAdapter adapter;
    /**
     * Always the same object as thumbnailItems or photoItems, as chosen by showTab, never a copy,
     * so selection changes made through it change that list's entries.
     */
    public ArrayList currentItems;
    public final ArrayList thumbnailItems;
    public final ArrayList thumbnailHolders;
    /**
     * Maps each holder's Integer cacheKey to its Drawable; the map itself is also the lock for
     * clearing and reading it here.
     */
    public final ConcurrentHashMap thumbnailCache;
    public final ArrayList photoItems;
    public GridLayoutManager fileListLayoutManager;
    public ActivityCleanUpBinding binding;
    public ScanThread scanThread;
    public final RefreshRunnable refreshRunnable;
    public final TooltipRunnable tooltipRunnable;
    /**
     * Starts at -1 so the first press of the help item shows tooltip 0.
     */
    public int helpTooltipIndex;
    public boolean scanInProgress;

    /**
     * Holds the cache lock for the whole pass, so clearThumbnailCache cannot run between the
     * containsKey check and the get. Each holder whose key is absent gets null.
     */
    public final void updateThumbnailHolders() {
        synchronized (thumbnailCache) {
            ArrayList holders = thumbnailHolders;
            int size = holders.size();
            for (int i = 0; i < size; i++) {
                ThumbnailViewHolder holder = (ThumbnailViewHolder) holders.get(i);
                holder.setThumbnail(thumbnailCache.containsKey(Integer.valueOf(holder.cacheKey))
                        ? (Drawable) thumbnailCache.get(Integer.valueOf(holder.cacheKey)) : null);
            }
        }
    }

    /**
     * Any index other than INITIAL_TAB_INDEX selects the photo list. currentItems must be set
     * first, because updateStatusText counts that list.
     */
    public final void showTab(int tabIndex) {
        if (tabIndex == INITIAL_TAB_INDEX) {
            currentItems = thumbnailItems;
            // On the thumbnail tab the delete confirm panel is always hidden.
            if (((LinearLayout) binding.deleteConfirmPanel).getVisibility() != View.GONE) {
                ((LinearLayout) binding.deleteConfirmPanel).setVisibility(View.GONE);
            }
        } else {
            currentItems = photoItems;
            // On the photos tab the panel is shown only when no scan is in progress; otherwise its
            // visibility stays as it was.
            if (!scanInProgress) {
                ((LinearLayout) binding.deleteConfirmPanel).setVisibility(View.VISIBLE);
            }
        }

        updateSpanCount();
        // A fresh adapter is set on every tab switch, so the list is rebound from scratch rather
        // than diffed.
        adapter = new FileListAdapter(0, this);
        ((RecyclerView) binding.cleanUpFileListView).setAdapter(adapter);
        updateStatusText();
    }

    public final void clearThumbnailCache() {
        synchronized (thumbnailCache) {
            thumbnailCache.clear();
        }
    }

    /**
     * Example: widthPixels 1080 and density 2.75 give (1080 - 32) / (140 * 2.75) = 1048 / 385 =
     * 2.72, truncated to 2 columns. The 32 is subtracted in raw pixels, not dp.
     */
    public final void updateSpanCount() {
        int spanCount = (int) ((getResources().getDisplayMetrics().widthPixels - 32)
                / (thumbnailSizeDp * getResources().getDisplayMetrics().density));
        // The thumbnail caches tab is shown as a single-column list
        if (((TabLayout) binding.cleanUpTabLayout).getSelectedTabPosition() == 0) {
            spanCount = 1;
        }

        fileListLayoutManager.setSpanCount(spanCount);
        FileListAdapter fileListAdapter = adapter;
        // Rebinds every item so existing cells pick up the new column width.
        fileListAdapter.notifyItemRangeChanged(0, fileListAdapter.getItemCount());
    }

    /**
     * Example: 12 entries with 3 selected shows the selected string with 3; with none selected it
     * shows the available string with 12.
     */
    public final void updateStatusText() {
        int size = currentItems.size();
        int selectedCount = 0;
        for (int i = 0; i < size; i++) {
            if (((FileEntry) currentItems.get(i)).selected) {
                selectedCount++;
            }
        }

        if (selectedCount == 0) {
            ((TextView) binding.statusText).setText(getString(R.string.delete_items_available,
                    Integer.valueOf(currentItems.size())));
        } else {
            ((TextView) binding.statusText).setText(getString(R.string.delete_items_selected,
                    Integer.valueOf(selectedCount)));
        }
    }

    /**
     * Also invalidates the options menu, so the menu is rebuilt whenever the counts change. Each
     * tab title gets its list size in parentheses, for example "(5)".
     */
    public final void updateTabTitles() {
        invalidateOptionsMenu();
        TabLayout.Tab tab = binding.cleanUpTabLayout.getTabAt(INITIAL_TAB_INDEX);
        tab.setText(getString(R.string.tab_thumbnail_caches) + " (" + thumbnailItems.size() + ")");
        tab = binding.cleanUpTabLayout.getTabAt(1);
        tab.setText(getString(R.string.tab_photos) + " (" + photoItems.size() + ")");
    }

    /**
     * onStatusText, onNotRooted and onScanError all write their text straight into the status
     * line, so the latest call wins.
     */
    @Override
    public final void onStatusText(String text) {
        ((TextView) binding.statusText).setText(text);
    }

    @Override
    public final void onNotRooted(String text) {
        ((TextView) binding.statusText).setText(text);
    }

    @Override
    public final void onScanError(String status) {
        ((TextView) binding.statusText).setText(status);
    }

    @Override
    public final void onBusyChanged(boolean busy) {
    }

    @Override
    public final void onProgress(float progress) {
    }

    @Override
    public final void onFinished() {
    }

    @Override
    public final void onScanFinished(boolean success) {
    }

    /**
     * Screen width changes on rotation, so the column count is recomputed.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSpanCount();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied after super.onCreate but before the layout is inflated, so the
        // inflated views use it.
        ThemeHelper.apply(this);
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        // The compat controller picks the implementation for the SDK level itself.
        new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(false);

        View view = getLayoutInflater().inflate(R.layout.activity_clean_up, null, false);
        ActivityCleanUpBinding inflatedBinding = null;
        // missingId always holds the ID of the view being looked up, so when a lookup returns null
        // the error names the first missing view. Each lookup runs only when all earlier ones
        // succeeded.
        int missingId = R.id.bottomContentContainer;
        LinearLayout bottomContentContainer = (LinearLayout) ViewBindings.findChildViewById(view, R.id.bottomContentContainer);
        if (bottomContentContainer != null) {
            ConstraintLayout rootLayout = (ConstraintLayout) view;
            missingId = R.id.clean_up_file_list_view;
            RecyclerView fileListView = (RecyclerView) ViewBindings.findChildViewById(view, R.id.clean_up_file_list_view);
            if (fileListView != null) {
                missingId = R.id.clean_up_tab_layout;
                TabLayout tabLayout = (TabLayout) ViewBindings.findChildViewById(view, R.id.clean_up_tab_layout);
                if (tabLayout != null) {
                    missingId = R.id.clean_up_toolbar;
                    MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(view, R.id.clean_up_toolbar);
                    if (toolbar != null) {
                        missingId = R.id.clean_up_toolbar_container;
                        FrameLayout toolbarContainer = (FrameLayout) ViewBindings.findChildViewById(view, R.id.clean_up_toolbar_container);
                        if (toolbarContainer != null) {
                            missingId = R.id.delete_button;
                            Button deleteButton = (Button) ViewBindings.findChildViewById(view, R.id.delete_button);
                            if (deleteButton != null) {
                                missingId = R.id.delete_confirm_panel;
                                LinearLayout deleteConfirmPanel = (LinearLayout) ViewBindings.findChildViewById(view, R.id.delete_confirm_panel);
                                if (deleteConfirmPanel != null) {
                                    missingId = R.id.delete_confirm_panel_button;
                                    Button deleteConfirmPanelButton = (Button) ViewBindings.findChildViewById(view,
                                            R.id.delete_confirm_panel_button);
                                    if (deleteConfirmPanelButton != null) {
                                        missingId = R.id.status_text;
                                        TextView statusText = (TextView) ViewBindings.findChildViewById(view, R.id.status_text);
                                        if (statusText != null) {
                                            // The root ConstraintLayout is passed twice, as both
                                            // rootLayout and contentLayout.
                                            inflatedBinding = new ActivityCleanUpBinding(rootLayout,
                                                    bottomContentContainer, rootLayout, fileListView, tabLayout,
                                                    toolbar, toolbarContainer, deleteButton, deleteConfirmPanel,
                                                    deleteConfirmPanelButton, statusText);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // If any lookup failed, creation stops here and nothing below runs, so binding is never
        // left null for later code in this method.
        if (inflatedBinding == null) {
            Errors.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
            return;
        }
        binding = inflatedBinding;

        setContentView((ConstraintLayout) binding.rootLayout);
        setSupportActionBar(binding.cleanUpToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.str_clean_up);
        }

        ((Button) binding.deleteConfirmPanelButton).setOnClickListener(new ClickListener(this, 0));
        ((Button) binding.deleteButton).setOnClickListener(new ClickListener(this, 1));

        // Split the found files into thumbnail caches and photos
        synchronized (AppState.get().foundFiles) {
            // Both lists are cleared before refilling, and the copy runs while holding the monitor
            // of foundFiles. Each entry goes to exactly one list, depending on isThumbnailCache.
            photoItems.clear();
            thumbnailItems.clear();
            ArrayList foundFiles = AppState.get().foundFiles;
            int size = foundFiles.size();
            for (int i = 0; i < size; i++) {
                FileEntry item = (FileEntry) foundFiles.get(i);
                if (item.isThumbnailCache()) {
                    thumbnailItems.add(item);
                } else {
                    photoItems.add(item);
                }
            }
        }

        // Starts with one column; updateSpanCount sets the real count once the tabs exist.
        fileListLayoutManager = new GridLayoutManager(this, 1);
        ((RecyclerView) binding.cleanUpFileListView).setLayoutManager(fileListLayoutManager);
        ((RecyclerView) binding.cleanUpFileListView).setAdapter(adapter);
        RecyclerView.ItemAnimator itemAnimator = binding.cleanUpFileListView.getItemAnimator();
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);

        // If creating or starting the thread throws, the trace is printed and the screen still
        // opens. scanThread may then be null, which onDestroy allows for.
        try {
            scanThread = new ScanThread(this);
            scanThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        TabLayout tabLayout = (TabLayout) binding.cleanUpTabLayout;
        TabSelectedListener tabListener = new TabSelectedListener(this, 0);
        // addOnTabSelectedListener guards against adding an equal listener twice.
        tabLayout.addOnTabSelectedListener(tabListener);

        // Run order matters here: span count, then tab titles, then tab choice, then showTab,
        // which reads the chosen tab.
        updateSpanCount();
        updateTabTitles();
        int initialTab;
        // When there are no thumbnail caches, the photos tab is selected through its parent
        // TabLayout, so the UI and the list agree. A tab with no parent ends creation through
        // Errors.fail.
        if (thumbnailItems.isEmpty()) {
            TabLayout.Tab tab = binding.cleanUpTabLayout.getTabAt(1);
            TabLayout parent = tab.parent;
            if (parent == null) {
                Errors.fail("Tab not attached to a TabLayout");
                return;
            }

            parent.selectTab(tab);
            initialTab = 1;
        } else {
            initialTab = INITIAL_TAB_INDEX;
        }

        showTab(initialTab);
        ((ConstraintLayout) binding.contentLayout).setOnApplyWindowInsetsListener(new InsetsListener(this, 2));
        // Non-pro users get a banner ad inserted at index 0 of the bottom container, above the
        // views already in it.
        if (!AppState.get().isPro) {
            AdView adView = new BannerAdView(this);
            adView.setAdSize(AdSize.bannerSize);
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            ((LinearLayout) binding.bottomContentContainer).addView(adView, 0);
            AdRequest requestBuilder = new AdRequest(1);
            adView.loadAd(new AdRequestCallback(requestBuilder));
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cleanup, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        // The stop flag is set before the thread is handed to TooltipHelper.stopThread, and the
        // reference is then dropped. A null thread skips the flag.
        ScanThread thread = scanThread;
        if (thread != null) {
            thread.stopRequested = true;
        }

        TooltipHelper.stopThread(scanThread);
        scanThread = null;
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow is routed through the back dispatcher, so it behaves the same as the back
        // button.
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        if (id == R.id.menu_select_all) {
            // Select all and unselect all are refused for non-pro users with a get-pro message,
            // and the item still counts as handled.
            if (!AppState.get().isPro) {
                ProFeatureHelper.showGetProMessage(this, R.string.str_getpro3);
                return true;
            }
            ArrayList items = currentItems;
            int size = items.size();
            for (int i = 0; i < size; i++) {
                ((FileEntry) items.get(i)).selected = true;
            }

            FileListAdapter fileListAdapter = adapter;
            // Every row is rebound so the checked state shows. The status text is not recomputed
            // here.
            fileListAdapter.notifyItemRangeChanged(0, fileListAdapter.getItemCount());
            return true;
        }
        if (id == R.id.menu_unselect_all) {
            if (!AppState.get().isPro) {
                ProFeatureHelper.showGetProMessage(this, R.string.str_getpro3);
                return true;
            }
            ArrayList items = currentItems;
            int size = items.size();
            for (int i = 0; i < size; i++) {
                ((FileEntry) items.get(i)).selected = false;
            }

            FileListAdapter fileListAdapter = adapter;
            fileListAdapter.notifyItemRangeChanged(0, fileListAdapter.getItemCount());
            return true;
        }
        if (id == R.id.menu_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            return true;
        }
        // The help item cycles through four tooltips, 0 to 3. When the list is empty, step 3 is
        // skipped: from 2 the index goes to 3, then 4, which wraps to 0.
        if (id == R.id.menu_help) {
            // Cycle through the help tooltips
            ++helpTooltipIndex;
            if (helpTooltipIndex == 3 && adapter.getItemCount() == 0) {
                ++helpTooltipIndex;
            }

            if (helpTooltipIndex > 3) {
                helpTooltipIndex = 0;
            }

            View anchorView;
            int body;
            int title;
            TabLayout.Tab tab;
            // Cases 0 to 2 show a tooltip only when their anchor view exists; otherwise the press
            // just advances the index.
            switch (helpTooltipIndex) {
            case 0:
                anchorView = (Button) binding.deleteButton;
                title = R.string.tooltip_title_delete_button;
                body = R.string.tooltip_body_delete_button;
                if (anchorView != null) {
                    TooltipHelper.showTooltip(this, anchorView, title, body, null);
                }
                break;
            case 1:
                tab = binding.cleanUpTabLayout.getTabAt(INITIAL_TAB_INDEX);
                anchorView = tab.view;
                title = R.string.tooltip_title_thumb_tab;
                body = R.string.tooltip_body_thumb_tab;
                if (anchorView != null) {
                    TooltipHelper.showTooltip(this, anchorView, title, body, null);
                }
                break;
            case 2:
                tab = binding.cleanUpTabLayout.getTabAt(1);
                anchorView = tab.view;
                title = R.string.tooltip_title_photo_tab;
                body = R.string.tooltip_body_photo_tab;
                if (anchorView != null) {
                    TooltipHelper.showTooltip(this, anchorView, title, body, null);
                }
                break;
            case 3:
                ArrayList overflowButtons = new ArrayList<>();
                collectOverflowButtons((RecyclerView) binding.cleanUpFileListView, overflowButtons);
                View middleButton;
                if (!overflowButtons.isEmpty()) {
                    // The middle visible overflow button is the anchor; for example, 5 buttons
                    // give index 5 / 2 = 2. With no visible rows nothing is shown.
                    middleButton = (View) overflowButtons.get(overflowButtons.size() / 2);
                } else {
                    middleButton = null;
                }

                if (middleButton != null) {
                    TooltipHelper.showOverflowTooltip(this, (ConstraintLayout) binding.rootLayout, middleButton);
                }

                return true;
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Walks the tree depth-first and collects, in child order, every view whose ID is the row
     * overflow ID. It also descends into matched views that are ViewGroups. Only currently
     * attached rows are seen, not off-screen items.
     */
    public static void collectOverflowButtons(ViewGroup group, ArrayList target) {
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);
            if (child.getId() == R.id.item_file_overflow) {
                target.add(child);
            }

            if (child instanceof ViewGroup) {
                collectOverflowButtons((ViewGroup) child, target);
            }
        }
    }

    @Override
    public final void onPause() {
        // Mirrors onResume: stops status callbacks and cancels a pending tooltip post, so neither
        // runs while the screen is paused.
        AppState.get().statusListeners.remove(this);
        ((ConstraintLayout) binding.rootLayout).removeCallbacks(tooltipRunnable);
        super.onPause();
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registration is paired with the removal in onPause, so the activity receives status
        // updates only while resumed.
        AppState.get().statusListeners.add(this);
        updateTabTitles();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppState.get());
        // The automatic tooltip runs only when the preference is on (default true) and Strings.contains
        // passes for the locale language and "en". A null locale is passed as an empty string.
        if (preferences.getBoolean("helpTooltipEnabled", true)) {
            Locale locale = getResources().getConfiguration().locale;
            String language;
            if (locale != null) {
                language = locale.getLanguage();
            } else {
                language = null;
            }
            if (Strings.contains(language == null ? "" : language, "en")) {
                View container = (ConstraintLayout) binding.rootLayout;
                // Removing the pending post before posting again stops repeated resumes from
                // queuing more than one tooltip run. The run fires 5000 ms after resume unless
                // onPause cancels it.
                container.removeCallbacks(tooltipRunnable);
                ((ConstraintLayout) binding.rootLayout).postDelayed(tooltipRunnable, 5000L);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The selected list is handed to the positive-button listener unchanged. The cancel button has
     * no listener and only closes the dialog.
     */
    public final void showDeleteConfirmDialog(List selectedItems) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(R.string.str_confirm_delete_multiple);
        builder.setPositiveButton(R.string.delete_btn, new DeleteConfirmListener(this, selectedItems, 0));
        builder.setNegativeButton(R.string.str_cancel, null);
        builder.show();
    }

    static {
        INITIAL_TAB_INDEX = 0;
    }

    /**
     * Every list and the cache are created here, before onCreate runs, and currentItems starts as
     * an empty list of its own. The adapter built here is the one onCreate first sets on the
     * RecyclerView, until showTab replaces it.
     */
    public CleanUpActivity() {
        helpTooltipIndex = -1;
        photoItems = new ArrayList<>();
        thumbnailItems = new ArrayList<>();
        currentItems = new ArrayList<>();
        thumbnailCache = new ConcurrentHashMap<>();
        thumbnailHolders = new ArrayList<>();
        adapter = new FileListAdapter(0, this);
        refreshRunnable = new RefreshRunnable(2, this);
        tooltipRunnable = new TooltipRunnable(3, this);
    }
}
