/*
 * Holds the views of the clean-up screen's layout, each set once by the constructor and never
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
import com.google.android.material.tabs.TabLayout;

/** The views of activity_clean_up. */
public final class ActivityCleanUpBinding {
    /**
     * The layout's root, a separate view from contentLayout even though both are
     * ConstraintLayouts.
     */
    public final ConstraintLayout rootLayout;
    public final LinearLayout bottomContentContainer;
    public final ConstraintLayout contentLayout;
    public final RecyclerView cleanUpFileListView;
    public final TabLayout cleanUpTabLayout;
    public final MaterialToolbar cleanUpToolbar;
    public final FrameLayout cleanUpToolbarContainer;
    /**
     * One of two delete buttons held here; the other is deleteConfirmPanelButton.
     */
    public final Button deleteButton;
    public final LinearLayout deleteConfirmPanel;
    public final Button deleteConfirmPanelButton;
    public final TextView statusText;

    /**
     * Stores each argument in the field of the same name. Several arguments share a type, so
     * swapping two of them, such as the two buttons, still compiles but binds the wrong view.
     */
    public ActivityCleanUpBinding(ConstraintLayout rootLayout, LinearLayout bottomContentContainer,
            ConstraintLayout contentLayout, RecyclerView cleanUpFileListView, TabLayout cleanUpTabLayout,
            MaterialToolbar cleanUpToolbar, FrameLayout cleanUpToolbarContainer, Button deleteButton,
            LinearLayout deleteConfirmPanel, Button deleteConfirmPanelButton, TextView statusText) {
        this.rootLayout = rootLayout;
        this.bottomContentContainer = bottomContentContainer;
        this.contentLayout = contentLayout;
        this.cleanUpFileListView = cleanUpFileListView;
        this.cleanUpTabLayout = cleanUpTabLayout;
        this.cleanUpToolbar = cleanUpToolbar;
        this.cleanUpToolbarContainer = cleanUpToolbarContainer;
        this.deleteButton = deleteButton;
        this.deleteConfirmPanel = deleteConfirmPanel;
        this.deleteConfirmPanelButton = deleteConfirmPanelButton;
        this.statusText = statusText;
    }
}
