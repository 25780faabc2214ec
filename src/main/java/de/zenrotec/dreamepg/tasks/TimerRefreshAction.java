/*
 * Posts the notifications that follow a timer refresh. It takes one of two paths depending on
 * dataAvailable and then may report one updated timer.
 */
package de.zenrotec.dreamepg.tasks;

import android.content.Context;

import de.zenrotec.dvbc.player.R;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.SnackbarEvent;
import de.zenrotec.dreamepg.timer.TimerFragment;

public final class TimerRefreshAction extends Task {
    private EpgEvent updatedTimer;
    /**
     * Only the four-argument constructor sets this; the other two leave it false, which selects
     * the refresh-finished path.
     */
    boolean dataAvailable = false;
    private boolean showSnackbar = false;

    public TimerRefreshAction(String message, TaskPriority priority, EpgEvent updatedTimer) {
        super(message, priority);
        this.updatedTimer = updatedTimer;
    }

    public TimerRefreshAction(String message, TaskPriority priority) {
        super(message, priority);
    }

    public TimerRefreshAction(String message, TaskPriority priority, boolean dataAvailable, boolean showSnackbar) {
        super(message, priority);
        this.dataAvailable = dataAvailable;
        this.showSnackbar = showSnackbar;
    }

    @Override
    public final void execute(Context context) {
        // With dataAvailable set, only success matters: it posts TIMER_DATA_AVAILABLE and, if
        // showSnackbar is set, a snackbar carrying a timer action.
        if (dataAvailable) {
            if (this.success) {
                EpgManager.getInstance(context).notifyListeners("TIMER_DATA_AVAILABLE", null);
                if (this.showSnackbar)
                    EpgManager.getInstance(context).notifyListeners("SHOW_SNACKBAR", new SnackbarEvent(context.getString(R.string.timer_list_updated), context.getString(R.string.snackbar_action_timer), "SNACKBAR_ACTION_TIMER"));
            }
        } else {
            // This path runs whatever the success flag is.
            EpgManager.getInstance(context).notifyListeners("DATA_UPDATE_FINISH_OTHER", "Timer");
            EpgManager.getInstance(context).notifyListeners("REFRESH_FINISHED", TimerFragment.class.toString());
        }
        // Only the three-argument constructor sets updatedTimer. Listeners receive the result of
        // findTimerFor, not the event that was passed in.
        if (this.updatedTimer != null)
            EpgManager.getInstance(context).notifyListeners("TIMER_UPDATED", EpgManager.getInstance(context).findTimerFor(this.updatedTimer));
    }
}
