package unnamed;

import android.content.DialogInterface;

import com.dorvivio.diskdiggerpro.DigDeeperActivity;

/** Kind 1: the exit confirmation's exit button stops the scan and leaves the results screen. */
public final class ExitClickListener implements DialogInterface.OnClickListener {
    public final DigDeeperActivity activity;
    public final int kind;

    public ExitClickListener(DigDeeperActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /**
     * The dialog and button are ignored: any click stops the scan and closes the screen.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.stopScanAndFinish();
    }
}
