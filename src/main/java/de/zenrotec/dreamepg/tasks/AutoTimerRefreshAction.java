/*
 * Ends an autotimer list refresh. On success it posts two notifications tagged "AutoTimer" so
 * listeners know the data is ready. On failure it shows an error dialog only when showError is
 * set.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dvbc.player.R;
import de.zenrotec.dreamepg.api.EpgManager;

public final class AutoTimerRefreshAction extends Task {
    /**
     * This stays false when the two-argument constructor is used, which makes failures silent.
     */
    private boolean showError;

    public AutoTimerRefreshAction(String message, TaskPriority priority, boolean showError) {
        super(message, priority);
        this.showError = showError;
    }

    public AutoTimerRefreshAction(String message, TaskPriority priority) {
        super(message, priority);
    }

    @Override
    public final void execute(Activity activity) {
        if (this.success) {
            // DATA_UPDATE_FINISH_OTHER is sent before AUTOTIMER_DATA_AVAILABLE, and both carry the
            // string "AutoTimer" as payload.
            EpgManager.getInstance(activity).notifyListeners("DATA_UPDATE_FINISH_OTHER", "AutoTimer");
            EpgManager.getInstance(activity).notifyListeners("AUTOTIMER_DATA_AVAILABLE", "AutoTimer");
        } else if (this.showError) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
            builder.setTitle(R.string.autotimer_refresh_failed_title);
            builder.setMessage(activity.getString(R.string.autotimer_refresh_failed_msg) + "\n" + this.message);
            // The click listener does nothing, because the dialog closes on its own when the
            // button is pressed.
            builder.setPositiveButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            AlertDialog dialog = builder.create();
            try {
                dialog.show();
            } catch (Exception e) {
            }
        }
    }
}
