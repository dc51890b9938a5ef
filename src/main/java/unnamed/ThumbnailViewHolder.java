package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvivio.diskdiggerpro.R;

/** One found file in a grid: thumbnail, tick, name, size and its actions button. */
public final class ThumbnailViewHolder extends RecyclerView.ViewHolder {
    public final ImageView thumbnail;
    public final CheckBox check;
    public final TextView name;
    public final TextView size;
    public final View overflow;
    /** The key of this holder's thumbnail in the clean-up screen's cache. */
    public int cacheKey;
    public FileEntry entry;

    /**
     * Each id must exist in the item layout; a missing one leaves that field null and fails on
     * first use.
     */
    public ThumbnailViewHolder(View view) {
        super(view);
        thumbnail = view.findViewById(R.id.item_file_thumbnail);
        check = view.findViewById(R.id.item_file_check);
        name = view.findViewById(R.id.item_file_name);
        size = view.findViewById(R.id.item_file_size);
        overflow = view.findViewById(R.id.item_file_overflow);
    }

    /** Shows the thumbnail, or the placeholder for null. */
    public void setThumbnail(Drawable drawable) {
        // Null is shown as the help_32 placeholder, so a recycled holder never keeps a previous
        // file's picture.
        if (drawable != null) {
            thumbnail.setImageDrawable(drawable);
        } else {
            thumbnail.setImageResource(R.drawable.help_32);
        }
    }
}
