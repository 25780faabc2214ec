/*
 * Finishes adding a timer. On success it toasts, resets the state column of the matching local
 * timer row to 0, refreshes timers and posts TIMER_STATE_CHANGED. On failure it toasts the
 * localized error, deletes the local timer row for the event, then refreshes and notifies in the
 * same way.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.content.ContentValues;

import de.zenrotec.dvbc.player.R;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.EventPair;
import de.zenrotec.dreamepg.timer.TimerEntry;

import java.text.MessageFormat;

public final class TimerAddAction extends Task {
    private final TimerEntry item;

    public TimerAddAction(String message, TaskPriority priority, TimerEntry item) {
        super(message, priority);
        this.item = item;
    }

    public final TimerEntry getItem() {
        return this.item;
    }

    @Override
    public final void execute(Activity activity) {
        if (this.success) {
            // The toast shows the event's title with its date as the pattern's only argument.
            Task.showToast(activity, MessageFormat.format(activity.getString(R.string.timer_added_toas), this.item.toEvent().getTitleWithDate()), -1);
            // Reset the state of the stored timer row that matches this entry
            EpgDatabase epgDatabase = EpgManager.getInstance(activity).database;
            TimerEntry entry = this.item;
            epgDatabase.database.beginTransactionNonExclusive();
            ContentValues values = new ContentValues();
            // Sets state to 0 on rows matching title, start and service reference; rows with
            // another service reference are left unchanged. The entry's fields are those that
            // saveTimers writes to these columns and parseTimers reads back.
            values.put("state", Integer.valueOf(0));
            // The title column is compared with the entry's folder field. Each value sits between
            // double quotes: title and service reference pass through escapeQuotes first, and the
            // start is formatted with the shared dateTimeFormat.
            String selection = "title IN(\"" + EpgDatabase.escapeQuotes((Object) entry.folder) + "\") AND start IN (\""
                    + EpgDatabase.dateTimeFormat.format(entry.begin) + "\") AND serviceref = \""
                    + EpgDatabase.escapeQuotes(entry.serviceRef) + "\"";
            epgDatabase.database.update("timer", values, selection, null);
            epgDatabase.database.setTransactionSuccessful();
            epgDatabase.database.endTransaction();
            EpgManager.getInstance(activity).refreshTimers();
            // The EventPair has no earlier event, only the added one.
            EpgManager.getInstance(activity).notifyListeners("TIMER_STATE_CHANGED", new EventPair(null, this.item.toEvent()));
            return;
        }
        // The two pattern arguments are the entry's name and the server message run through
        // localizeError.
        Task.showToast(activity, MessageFormat.format(activity.getString(R.string.timer_add_msg), this.item.name, EpgManager.localizeError(activity, this.message)), -1);
        EpgManager.getInstance(activity).database.deleteTimer(this.item.toEvent());
        EpgManager.getInstance(activity).refreshTimers();
        EpgManager.getInstance(activity).notifyListeners("TIMER_STATE_CHANGED", new EventPair(null, this.item.toEvent()));
    }
}
