/*
 * Reports a finished timer refresh. It holds whether the result was valid and changed, plus an
 * optional detail text, and posts refresh-finished notifications only when notify is set.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.timer.TimerFragment;

public final class RefreshAction extends Task {
    private boolean changed;
    private String detailMessage;
    private String title;
    private boolean valid;
    private boolean notify;

    public RefreshAction(String message, TaskPriority priority, boolean valid, boolean changed, boolean notify) {
        super(message, priority);
        this.valid = valid;
        this.changed = changed;
        this.notify = notify;
    }

    /**
     * This sets valid to true and leaves notify false, so execute does nothing for tasks built
     * this way.
     */
    public RefreshAction(String message, TaskPriority priority, boolean changed, String detailMessage) {
        super(message, priority);
        this.valid = true;
        this.changed = changed;
        this.title = null;
        this.detailMessage = detailMessage;
    }

    public final boolean isChanged() {
        return this.changed;
    }

    /**
     * Returns detailMessage, not the inherited message; it is null for tasks built with the
     * five-argument constructor.
     */
    public final String getMessage() {
        return this.detailMessage;
    }

    /**
     * No constructor sets title to a non-null value, so this returns null.
     */
    public final String getTitle() {
        return this.title;
    }

    public final boolean isValid() {
        return this.valid;
    }

    @Override
    public final void execute(Activity activity) {
        if (this.notify) {
            EpgManager.getInstance(activity).notifyListeners("DATA_UPDATE_FINISH_OTHER", "Timer");
            EpgManager.getInstance(activity).notifyListeners("REFRESH_FINISHED", TimerFragment.class.toString());
        }
    }
}
