/*
 * Finishes deleting a timer. On success it removes the local row, refreshes timers, posts
 * TIMER_REMOVED with the event, shows a toast and then calls addAlarmsForTimers. On failure it
 * shows an error with the task's message.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dvbc.player.R;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;

import java.text.MessageFormat;

public final class TimerDeleteAction extends Task {
    private final EpgEvent timer;
    private boolean silent = false;

    public TimerDeleteAction(String message, TaskPriority priority, EpgEvent timer, boolean silent) {
        super(message, priority);
        this.timer = timer;
        this.silent = silent;
    }

    public final EpgEvent getTimer() {
        return this.timer;
    }

    @Override
    public final void execute(Activity activity) {
        if (this.success) {
            // The text is built from the event before its row is removed.
            String str = MessageFormat.format(activity.getString(R.string.timer_deleted), this.timer.getTitleWithDate());
            EpgManager.getInstance(activity).database.deleteTimer(this.timer);
            EpgManager.getInstance(activity).refreshTimers();
            EpgManager.getInstance(activity).notifyListeners("TIMER_REMOVED", this.timer);
            // silent passes 0 as the toast's third argument; otherwise 1 is passed.
            Task.showToast(activity, str, this.silent ? 0 : 1);
            // This runs last, after the timer list has been refreshed.
            EpgManager.getInstance(activity).addAlarmsForTimers(null);
            return;
        }
        EpgManager.getInstance(activity).showMessage(activity, activity.getString(R.string.timer_couldnot_deleted), this.message, true);
    }
}
