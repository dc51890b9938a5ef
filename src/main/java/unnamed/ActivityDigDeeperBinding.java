/*
 * Holds the views of the dig-deeper screen's layout, each set once by the constructor and never
 * changed; the class has no logic of its own.
 */
package unnamed;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;

/** The views of activity_dig_deeper. */
public final class ActivityDigDeeperBinding {
    /**
     * root and rootLayout are two separate fields of the same type, passed as the first and tenth
     * arguments.
     */
    public final ConstraintLayout root;
    public final LinearLayout bottomContentContainer;
    public final Button cleanupButton;
    public final RecyclerView fileListView;
    /**
     * A Material LinearProgressIndicator, not a plain ProgressBar.
     */
    public final LinearProgressIndicator mainProgressbar;
    public final MaterialToolbar mainToolbar;
    public final FrameLayout mainToolbarContainer;
    public final TextView pathFilterStatus;
    /**
     * A MaterialButton, while cleanupButton is a plain Button.
     */
    public final MaterialButton recoverButton;
    public final ConstraintLayout rootLayout;
    public final TabLayout tabLayout;
    public final TextView txtFilesFound;
    public final TextView txtScanProgress;

    /**
     * Stores each of the 13 arguments in the field of the same name. Arguments of one type, such
     * as the three TextViews, can be swapped without a compile error and would bind the wrong
     * view.
     */
    public ActivityDigDeeperBinding(ConstraintLayout root, LinearLayout bottomContentContainer, Button cleanupButton,
            RecyclerView fileListView, LinearProgressIndicator mainProgressbar, MaterialToolbar mainToolbar,
            FrameLayout mainToolbarContainer, TextView pathFilterStatus, MaterialButton recoverButton,
            ConstraintLayout rootLayout, TabLayout tabLayout, TextView txtFilesFound, TextView txtScanProgress) {
        this.root = root;
        this.bottomContentContainer = bottomContentContainer;
        this.cleanupButton = cleanupButton;
        this.fileListView = fileListView;
        this.mainProgressbar = mainProgressbar;
        this.mainToolbar = mainToolbar;
        this.mainToolbarContainer = mainToolbarContainer;
        this.pathFilterStatus = pathFilterStatus;
        this.recoverButton = recoverButton;
        this.rootLayout = rootLayout;
        this.tabLayout = tabLayout;
        this.txtFilesFound = txtFilesFound;
        this.txtScanProgress = txtScanProgress;
    }
}
