/*
 * When kind is not 0, the click gathers every ticked entry in the activity's currentItems. An
 * empty result shows a short toast and stops; a non-empty one goes to the delete confirmation
 * dialog.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import com.dorvivio.diskdiggerpro.CleanUpActivity;
import com.dorvivio.diskdiggerpro.R;

import java.util.ArrayList;

/** Clean-up buttons: kind 0 the panel's "I understand" hides the panel; kind 1 deletes the selection. */
public final class ClickListener implements View.OnClickListener {
    public final CleanUpActivity activity;
    public final int kind;

    public ClickListener(CleanUpActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            activity.binding.deleteConfirmPanel.setVisibility(View.GONE);
            return;
        }
        // Only entries in currentItems are checked, so ticks on entries outside that list are not
        // collected.
        ArrayList<FileEntry> selected = new ArrayList<>();
        for (Object item : activity.currentItems) {
            if (((FileEntry) item).selected) {
                selected.add((FileEntry) item);
            }
        }
        if (selected.isEmpty()) {
            Toast.makeText(activity, R.string.str_delete_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog gets this new list, so later changes to currentItems do not change which
        // entries are offered for deletion.
        activity.showDeleteConfirmDialog(selected);
    }
}
