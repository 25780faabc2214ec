/*
 * Finishes changing a timer, and on success takes one of three paths. A state-only change flips
 * the disabled column of the local row, a timer with a positive sequence number queues a full
 * timer refresh, and any other timer has its local row overwritten with the changed values. Every
 * success path ends with a toast and addAlarmsForTimers. On failure, a message containing
 * "conflicting" opens a conflict dialog; any other failure shows an error.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentValues;

import de.zenrotec.dvbc.player.R;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.dialog.TimerConflictDialog;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.EventPair;

import java.text.MessageFormat;

public final class TimerUpdateAction extends Task {
    private final EpgEvent timer;
    /**
     * The timer as it was before the change; its name, start and service identify the row that
     * gets overwritten.
     */
    private final EpgEvent originalTimer;
    private final boolean stateOnly;
    private boolean silent = false;

    public TimerUpdateAction(String message, TaskPriority priority, EpgEvent timer, EpgEvent originalTimer, boolean stateOnly, boolean silent) {
        super(message, priority);
        this.timer = timer;
        this.originalTimer = originalTimer;
        this.stateOnly = stateOnly;
        this.silent = silent;
    }

    public final EpgEvent getTimer() {
        return this.timer;
    }

    public final EpgEvent getOriginalTimer() {
        return this.originalTimer;
    }

    @Override
    public final void execute(Activity activity) {
        if (this.success) {
            // This is the default toast text, which only the state-only branch replaces.
            String str = MessageFormat.format(activity.getString(R.string.timer_changed), this.timer.getTitleWithDate());
            if (this.stateOnly) {
                // When isRecording is true, the disabled text is chosen and disabled is set to "1"
                // below; when false, the enabled text and "0" are used.
                str = this.timer.isRecording() ? MessageFormat.format(activity.getString(R.string.timer_state_disabled), this.timer.getName()) : MessageFormat.format(activity.getString(R.string.timer_state_enabled), this.timer.getName());
                // Only the enabled/disabled flag of the stored timer is updated
                EpgDatabase epgDatabase = EpgManager.getInstance(activity).database;
                EpgEvent changedTimer = this.timer;
                epgDatabase.database.beginTransactionNonExclusive();
                ContentValues values = new ContentValues();
                if (changedTimer.isRecording()) {
                    values.put("disabled", "1");
                } else {
                    values.put("disabled", "0");
                }
                // The match uses title and start only, with no service condition, so every row
                // sharing both is updated.
                String selection = "title IN(\"" + EpgDatabase.escapeQuotes((Object) changedTimer.getName()) + "\") AND start IN (\""
                        + EpgDatabase.dateTimeFormat.format(changedTimer.startTime) + "\")";
                epgDatabase.database.update("timer", values, selection, null);
                epgDatabase.database.setTransactionSuccessful();
                epgDatabase.database.endTransaction();
                EpgManager.getInstance(activity).refreshTimers();
                EpgManager.getInstance(activity).notifyListeners("TIMER_STATE_CHANGED", new EventPair(this.originalTimer, this.timer));
            } else if (this.timer.getSequenceNumber() > 0) {
                // Nothing is written locally here; the two-argument TimerRefreshAction posts the
                // refresh-finished notifications when it runs.
                TaskManager.getInstance(activity).addTask(new TimerRefreshAction("Timer Update", TaskPriority.NORMAL));
            } else {
                // The stored row of the original timer is overwritten with the changed timer
                EpgDatabase epgDatabase = EpgManager.getInstance(activity).database;
                // The match uses the old timer's values because title, start and service may all
                // differ in the changed timer.
                EpgEvent oldTimer = this.originalTimer;
                EpgEvent changedTimer = this.timer;
                epgDatabase.database.beginTransactionNonExclusive();
                ContentValues values = new ContentValues();
                if (changedTimer.isRecording()) {
                    values.put("disabled", "1");
                } else {
                    values.put("disabled", "0");
                }
                values.put("title", changedTimer.getName());
                values.put("description", changedTimer.shortText);
                values.put("start", EpgDatabase.dateTimeFormat.format(changedTimer.startTime));
                values.put("end", EpgDatabase.dateTimeFormat.format(changedTimer.endTime));
                values.put("afterevent", changedTimer.getRecordType());
                values.put("justplay", changedTimer.getLiveFlag());
                values.put("location", changedTimer.path);
                values.put("tags", changedTimer.getSubtitle());
                values.put("alwayszap", changedTimer.ownerId);
                // vps and vpsoverwrite are written as "1" or SQL NULL, never as "0".
                values.put("vps", changedTimer.isCopied() ? "1" : null);
                values.put("vpsoverwrite", changedTimer.locked ? "1" : null);
                // Whole minutes by integer division: 5430 seconds gives 90, and the remaining 30
                // seconds are dropped.
                values.put("duration", Integer.valueOf(changedTimer.durationSeconds / 60));
                values.put("servicename", changedTimer.getServiceName());
                values.put("serviceref", changedTimer.getServiceRef());
                // A row matches when title and start equal the old ones and either the old service
                // reference or the old service name matches.
                String selection = "title IN(\"" + EpgDatabase.escapeQuotes((Object) oldTimer.getName()) + "\") AND start IN (\""
                        + EpgDatabase.dateTimeFormat.format(oldTimer.startTime) + "\") AND (serviceref = \""
                        + EpgDatabase.escapeQuotes(oldTimer.getServiceRef()) + "\" OR servicename = \""
                        + EpgDatabase.escapeQuotes(oldTimer.getServiceName()) + "\")";
                epgDatabase.database.update("timer", values, selection, null);
                epgDatabase.database.setTransactionSuccessful();
                epgDatabase.database.endTransaction();
                EpgManager.getInstance(activity).refreshTimers();
                // Unlike the state-only path, this posts TIMER_CONTENT_CHANGED, pairing the
                // original timer with the changed one.
                EpgManager.getInstance(activity).notifyListeners("TIMER_CONTENT_CHANGED", new EventPair(this.originalTimer, this.timer));
            }
            Task.showToast(activity, str, this.silent ? 0 : 1);
            EpgManager.getInstance(activity).addAlarmsForTimers(null);
        } else if (this.message != null && this.message.toLowerCase().contains("conflicting")) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            TimerConflictDialog timerConflictDialog = new TimerConflictDialog();
            timerConflictDialog.activity = activity;
            // The dialog receives the changed timer, not the original.
            timerConflictDialog.epgEvent = this.timer;
            timerConflictDialog.show(fragmentManager, "fragment_conflict_dialog");
        } else {
            EpgManager.getInstance(activity).showMessage(activity, activity.getString(R.string.timer_couldnot_changed), this.message, true);
        }
    }
}
