/*
 * Counts the found files per folder under the found-files lock, with folders sorted by name
 * through the TreeMap. It lists them after an "all" entry. Choosing one stores that folder as the
 * path filter and rebuilds the results list.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.TreeMap;

/** Lists the folders the found files came from, with their counts; picking one shows only its files. */
public final class PathFilterDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TreeMap<String, Integer> counts = new TreeMap<>();
        synchronized (AppState.get().foundFiles) {
            for (FileEntry entry : AppState.get().foundFiles) {
                counts.merge(FileEntryUtils.getDirectory(entry), 1, Integer::sum);
            }
        }
        ArrayList<String> folders = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // folders and labels are filled in step, so the clicked index picks the matching folder.
        // Index 0 holds "", the no-filter value. Example: three files in A and one in B give all,
        // "A (3)", "B (1)".
        folders.add("");
        labels.add(getString(R.string.str_path_filter_all));
        for (String folder : counts.keySet()) {
            folders.add(folder);
            labels.add(folder + " (" + counts.get(folder) + ")");
        }
        return new MaterialAlertDialogBuilder(requireActivity()).setTitle(R.string.str_path_filter_title)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    AppState.get().pathFilter = folders.get(which);
                    ((DigDeeperActivity) requireActivity()).refreshFileList(true);
                }).create();
    }
}
