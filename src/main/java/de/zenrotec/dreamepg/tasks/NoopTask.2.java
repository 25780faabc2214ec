/*
 * Task created with null name and priority whose Activity execute does nothing.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

public final class NoopTask extends Task {
    protected NoopTask() {
        super(null, null);
    }

    @Override
    public final void execute(final Activity src) {
    }
}
