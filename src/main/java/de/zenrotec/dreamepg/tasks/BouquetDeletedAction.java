/*
 * Reports the outcome of deleting a bouquet. Success posts a SNACK_MESSAGE naming the deleted
 * bouquet, and failure shows the bouquet editor error dialog with the task's message.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dvbc.player.R;
import de.zenrotec.dreamepg.api.EpgManager;

public final class BouquetDeletedAction extends Task {
    private final boolean silent;
    final String bouquetName;
    final String oldName;

    public BouquetDeletedAction(String message, TaskPriority priority, String str, String serviceGroup, boolean silent) {
        super(message, priority);
        // The constructor's str argument is kept as oldName, and serviceGroup is kept as
        // bouquetName.
        this.oldName = str;
        this.bouquetName = serviceGroup;
        this.silent = silent;
    }

    @Override
    public final void execute(Activity activity) {
        if (this.success) {
            // The payload is the localized prefix, a space, then bouquetName.
            EpgManager.getInstance(activity).notifyListeners("SNACK_MESSAGE", activity.getString(R.string.bq_snack_deleted) + " " + this.bouquetName);
        } else {
            showDialog(activity, activity.getString(R.string.bq_editor_na_title), activity.getString(R.string.bq_editor_na_msg), this.message);
        }
    }
}
