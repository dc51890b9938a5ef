/*
 * Binds found-file entries to grid cells for two screens, choosing the list, the thumbnail source
 * and the tap behaviour from kind. With kind 0 (clean-up), each created holder is registered with
 * the activity, and thumbnails come from a map keyed by the entry's identity hash. Any other kind
 * (results) reads bitmaps from an LRU cache and queues entries without one in pendingItems.
 * Ticking a checkbox writes straight into the entry's selected flag.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvivio.diskdiggerpro.CleanUpActivity;
import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.PreviewFragment;
import com.dorvivio.diskdiggerpro.R;

import java.util.ArrayList;

/** The grid of found files: kind 0 the clean-up screen's current tab, kind 1 the results screen's visible files. */
public final class FileListAdapter extends RecyclerView.Adapter<ThumbnailViewHolder> {
    public final int kind;
    public final Activity activity;

    public FileListAdapter(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * The list is fetched from the activity on every call and never stored. The casts require kind
     * 0 to come with the clean-up activity and any other kind with the results activity.
     */
    private ArrayList items() {
        return kind == 0 ? ((CleanUpActivity) activity).currentItems : ((DigDeeperActivity) activity).visibleFiles;
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ThumbnailViewHolder holder = new ThumbnailViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false));
        // Clean-up holders are added to the activity's thumbnailHolders while holding the
        // thumbnailCache monitor.
        if (kind == 0) {
            CleanUpActivity cleanUp = (CleanUpActivity) activity;
            synchronized (cleanUp.thumbnailCache) {
                cleanUp.thumbnailHolders.add(holder);
            }
        }
        // Each listener captures the holder rather than a position and reads holder.entry at click
        // time, so a recycled cell acts on the entry it shows now.
        holder.itemView.setOnClickListener(v -> onItemClick(holder));
        holder.check.setOnClickListener(v -> toggle(holder));
        holder.overflow.setOnClickListener(v -> {
            // holder.entry is null until the first bind, and then no menu appears. Kind 1 reuses
            // the activity's actionHandler; other kinds build a new ActionHandler(0, activity) on
            // each click.
            if (holder.entry != null) {
                (kind == 1 ? ((DigDeeperActivity) activity).actionHandler : new ActionHandler(0, activity))
                        .showItemActions(v, holder.entry);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
        FileEntry entry = (FileEntry) items().get(position);
        holder.entry = entry;
        holder.name.setText(entry.name);
        holder.size.setText(TextFormat.formatSize(entry.size));
        holder.check.setChecked(entry.selected);
        if (kind == 0) {
            CleanUpActivity cleanUp = (CleanUpActivity) activity;
            // Keying by identityHashCode ties a thumbnail to the entry object itself. A key that
            // is not in the map yields null, and the cell shows no thumbnail.
            holder.cacheKey = System.identityHashCode(entry);
            holder.setThumbnail((Drawable) cleanUp.thumbnailCache.get(holder.cacheKey));
        } else {
            DigDeeperActivity results = (DigDeeperActivity) activity;
            // A null bitmap from the LRU cache leaves the cell without a picture for now.
            Bitmap bitmap = ((ThumbnailLruCache) results.thumbnailCache.cache).get(entry);
            holder.setThumbnail(bitmap != null ? new BitmapDrawable(activity.getResources(), bitmap) : null);
            // The contains check and the add run under pendingItems' lock, so an entry bound many
            // times before its bitmap arrives is queued only once.
            if (bitmap == null) {
                synchronized (results.pendingItems) {
                    if (!results.pendingItems.contains(entry)) {
                        results.pendingItems.add(entry);
                    }
                }
            }
        }
    }

    private void toggle(ThumbnailViewHolder holder) {
        if (holder.entry == null) {
            return;
        }
        // Selection is kept on the entry, not the cell, so it survives scrolling and rebinding.
        holder.entry.selected = !holder.entry.selected;
        holder.check.setChecked(holder.entry.selected);
        // Only the clean-up screen's status text reflects the selection.
        if (kind == 0) {
            ((CleanUpActivity) activity).updateStatusText();
        }
    }

    /** Clean-up: a tap selects; results: a tap opens the preview pane. */
    private void onItemClick(ThumbnailViewHolder holder) {
        if (kind == 0) {
            toggle(holder);
            return;
        }
        PreviewFragment preview = (PreviewFragment) ((DigDeeperActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.preview_fragment);
        // Nothing happens when the fragment is missing or the cell has not been bound yet.
        if (preview != null && holder.entry != null) {
            preview.loadPreview(holder.entry);
            preview.animateIn();
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the live list, so the activity must notify the adapter after
        // changing that list.
        return items().size();
    }
}
