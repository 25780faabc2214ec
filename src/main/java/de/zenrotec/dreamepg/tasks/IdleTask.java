/*
 * Task whose Activity execute does nothing. It only carries the name and priority it was given.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

public final class IdleTask extends Task {
    public IdleTask(final String name, final TaskPriority priority) {
        super(name, priority);
    }

    @Override
    public final void execute(final Activity src) {
    }
}
