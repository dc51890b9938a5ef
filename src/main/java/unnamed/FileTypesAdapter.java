/*
 * Shows each entry of the application's fileTypes list as a checkbox labelled like "JPEG (.jpg)".
 * The box is ticked from, and writes back to, that type's enabled flag. A position is used
 * directly as an index into fileTypes.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvivio.diskdiggerpro.R;

/** The file types a device scan can look for; a tick sets the type's enabled flag. */
public final class FileTypesAdapter extends RecyclerView.Adapter<FileTypesAdapter.Holder> {

    public static final class Holder extends RecyclerView.ViewHolder {
        public final CheckBox check;

        public Holder(View view) {
            super(view);
            check = view.findViewById(R.id.item_file_type_check);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_type, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        FileType type = AppState.get().fileTypes.get(position);
        // Removing the old listener before setChecked matters. Otherwise setting the state of a
        // recycled box would fire the listener for the type it showed before and overwrite that
        // type's flag.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setText(type.name + " (." + type.extension + ")");
        holder.check.setChecked(type.enabled);
        // The lambda captures this position's FileType, so a tick changes only that type.
        holder.check.setOnCheckedChangeListener((button, checked) -> type.enabled = checked);
    }

    @Override
    public int getItemCount() {
        return AppState.get().fileTypes.size();
    }
}
