/*
 * Shows a popup for one found file with two items: recover or delete depending on kind, then
 * details, which opens a dialog. The kind must match the activity passed in, because kind 4 casts
 * it to DigDeeperActivity and any other kind casts it to CleanUpActivity.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;

import com.dorvivio.diskdiggerpro.CleanUpActivity;
import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;

/**
 * A found file's own actions (its overflow button): kind 4 on the results screen (recover this
 * file, details), kind 0 on the clean-up screen (delete this file, details).
 */
public final class ActionHandler {
    public final int kind;
    public final Activity activity;

    public ActionHandler(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    public void showItemActions(View anchor, FileEntry entry) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        // Item id 1 is the action and id 2 is details; the click handler tests only for id 2, so
        // any other id counts as the action.
        menu.getMenu().add(0, 1, 0, kind == 4 ? R.string.str_recover : R.string.delete_btn);
        menu.getMenu().add(0, 2, 1, R.string.str_details);
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 2) {
                showDetails(entry);
            } else if (kind == 4) {
                // The single entry is wrapped in a one-element list, the form that recover and the
                // delete dialog take.
                OnClickAction.recover((DigDeeperActivity) activity, Collections.singletonList(entry));
            } else {
                ((CleanUpActivity) activity).showDeleteConfirmDialog(Collections.singletonList(entry));
            }
            return true;
        });
        menu.show();
    }

    public void showDetails(FileEntry entry) {
        // An entry with a path is located by that path; one without a path is shown by its byte
        // offset.
        String where = entry.path != null ? entry.path : activity.getString(R.string.str_details_offset, entry.offset);
        // A date of 0 or less is shown as a dash instead of a formatted date.
        String text = activity.getString(R.string.str_details_text, entry.name, entry.fileType.name,
                TextFormat.formatSize(entry.size), where,
                entry.date > 0 ? DateFormat.getDateTimeInstance().format(new Date(entry.date)) : "-");
        new MaterialAlertDialogBuilder(activity).setTitle(R.string.str_details).setMessage(text)
                .setPositiveButton(R.string.str_ok, null).show();
    }
}
