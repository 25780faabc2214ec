/*
 * Reports the outcome of creating a bouquet. Success posts a SNACK_MESSAGE with localized text and
 * the bouquet name. Failure shows the bouquet editor error dialog with the task's message.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dvbc.player.R;
import de.zenrotec.dreamepg.api.EpgManager;

public final class BouquetCreatedAction extends Task {
    final boolean silent;
    final String bouquetName;

    public BouquetCreatedAction(String message, TaskPriority priority, String serviceGroup, boolean silent) {
        super(message, priority);
        // The constructor's serviceGroup argument is stored as bouquetName.
        this.bouquetName = serviceGroup;
        this.silent = silent;
    }

    @Override
    public final void execute(Activity activity) {
        if (!this.success) {
            showDialog(activity, activity.getString(R.string.bq_editor_na_title), activity.getString(R.string.bq_editor_na_msg), this.message);
        } else {
            // The payload is a plain string: the localized prefix, one space, then bouquetName.
            EpgManager.getInstance(activity).notifyListeners("SNACK_MESSAGE", activity.getString(R.string.bq_snack_created) + " " + this.bouquetName);
        }
    }
}
