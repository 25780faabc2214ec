/*
 * Finishes deleting an autotimer. On success it removes the matching local row, tells listeners
 * and shows a toast. On failure it shows an error with the task's message.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dvbc.player.R;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.autotimer.AutoTimer;
import de.zenrotec.dreamepg.database.EpgDatabase;

import java.text.MessageFormat;

public final class AutoTimerDeleteAction extends Task {
    private final AutoTimer autoTimer;

    public AutoTimerDeleteAction(String message, TaskPriority priority, AutoTimer autoTimer) {
        super(message, priority);
        this.autoTimer = autoTimer;
    }

    public final AutoTimer getAutoTimer() {
        return this.autoTimer;
    }

    @Override
    public final void execute(Activity activity) {
        if (this.success) {
            // The toast text is built before the row is removed, with the autotimer's name filled
            // into the localized pattern.
            String str = MessageFormat.format(activity.getString(R.string.autotimer_deleted), this.autoTimer.getName());
            EpgDatabase epgDatabase = EpgManager.getInstance(activity).database;
            // The row is matched on its aid column using the autotimer's label, not its name.
            String id = EpgDatabase.escapeQuotes((Object) this.autoTimer.label);
            epgDatabase.database.beginTransactionNonExclusive();
            epgDatabase.database.delete("autotimer", "aid = \"" + id + "\"", null);
            epgDatabase.database.setTransactionSuccessful();
            epgDatabase.database.endTransaction();
            // Listeners get AUTOTIMER_REMOVED, with no payload, only after the transaction has
            // ended.
            EpgManager.getInstance(activity).notifyListeners("AUTOTIMER_REMOVED", null);
            Task.showToast(activity, str, -1);
            return;
        }
        EpgManager.getInstance(activity).showMessage(activity, activity.getString(R.string.autotimer_couldnot_deleted), this.message, true);
    }
}
