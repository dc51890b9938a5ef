/*
 * Shows a preview panel for one file entry inside a host container that slides up and down. The
 * fragment builds its own view and toolbar first. Once the activity exists, it finds the host
 * container, hides it and swallows its clicks; the container methods do nothing until then.
 * loadPreview shows a spinner and builds the preview info on a background thread, then posts the
 * result to the UI thread, where showResult reveals the image and any info text.
 */
package com.dorvivio.diskdiggerpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import unnamed.AppState;
import unnamed.FileEntry;

public class PreviewFragment extends Fragment {
    private ImagePreviewView previewImage;
    private TextView infoText;
    private ProgressBar progressBar;
    /**
     * Host container from the activity's layout, not this fragment's own view; stays null until
     * onActivityCreated, and each method that touches it checks for null first.
     */
    private View container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview, container, false);
        previewImage = (ImagePreviewView) view.findViewById(R.id.preview_image);
        progressBar = (ProgressBar) view.findViewById(R.id.preview_progress_bar);
        infoText = (TextView) view.findViewById(R.id.info_text);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.preview_toolbar);
        toolbar.inflateMenu(R.menu.menu_preview);
        // The lambda returns handleMenuItem's result, so only the close item counts as handled.
        toolbar.setOnMenuItemClickListener((item) -> handleMenuItem(item));
        // Removes the navigation icon, so the panel is closed only through the menu.
        toolbar.setNavigationIcon(null);

        return view;
    }

    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_close_preview:
                animateOut();
                return true;
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up in the activity's layout, so this must run after the activity's view exists
        // rather than in onCreateView.
        container = requireActivity().findViewById(R.id.preview_fragment_container);
        // The empty handler consumes taps so they don't fall through to views under the panel.
        container.setOnClickListener((v) -> onContainerClick(v));
        container.setVisibility(View.GONE);
    }

    public void setContainerHeight(int height) {
        if (container == null)
            return;

        // The cast assumes the container sits in a FrameLayout; any other parent type throws a
        // ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        params.height = height;
        container.setLayoutParams(params);
    }

    public void animateIn() {
        // Returns early when the panel is already shown, so repeated calls don't restart the
        // slide.
        if (container == null || container.getVisibility() == View.VISIBLE)
            return;

        Animation anim = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_vert_up);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The container starts out GONE, so it is made visible as the slide begins;
                // otherwise nothing would be drawn.
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(anim);
    }

    public void setContainerVisibility(int visibility) {
        if (container == null)
            return;

        container.setVisibility(visibility);
    }

    public void animateOut() {
        // Returns early when the panel is already hidden, so the slide-down doesn't replay.
        if (container == null || container.getVisibility() == View.GONE)
            return;

        Animation anim = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_vert_down);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden only after the slide ends, so the panel stays drawn while it moves out.
                container.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(anim);
    }

    public boolean isContainerVisible() {
        // A null container reports true, so the panel counts as visible before onActivityCreated
        // has run.
        return container == null || container.getVisibility() == View.VISIBLE;
    }

    public void loadPreview(final FileEntry file) {
        try {
            // Old content is hidden and only the spinner shows until showResult runs.
            previewImage.setVisibility(View.INVISIBLE);
            infoText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            Thread thread = new Thread() {
                @Override
                public void run() {
                    // One preview at a time: a later one waits until this one has closed its reader
                    // and posted its result.
                    synchronized (PreviewFragment.class) {

                        // open the reader only for this preview if nothing else has it open
                        boolean starterThread = !AppState.get().isReaderOpen();
                        // If another user already holds the reader open, this preview borrows it
                        // and leaves it open for that user.
                        if (starterThread)
                            AppState.get().openReader(file);

                        // The handler for the file's type builds the info off the UI thread.
                        final Bundle result = file.fileType.handler.buildInfo(AppState.get().getReader(), file);

                        if (starterThread)
                            AppState.get().closeReader();

                        // View changes must happen on the UI thread, so the result is posted
                        // there; the post is made while the lock is still held.
                        previewImage.post(() -> deliverResult(result));
                    }
                }

                private void deliverResult(final Bundle result) {
                    PreviewFragment.this.showResult(result);
                }

            };

            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showResult(Bundle result) {
        try {
            // The "info" key is optional; when it is missing, the info text stays invisible from
            // loadPreview.
            String info = result.getString("info");
            if (info != null) {
                infoText.setText(info);
                infoText.setVisibility(View.VISIBLE);
            }
            // The image is shown even without info, and invalidate forces a redraw with the new
            // content.
            previewImage.setVisibility(View.VISIBLE);
            previewImage.invalidate();
            progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void onContainerClick(View v) {
        // consume clicks
    }
}
