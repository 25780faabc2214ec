/*
 * Task that, when executed, tells the EpgManager listeners first that cover loading finished and
 * then that movie data is available.
 */
package de.zenrotec.dreamepg.tasks;

import android.content.Context;

import de.zenrotec.dreamepg.api.EpgManager;

public final class CoverUpdateTask extends Task {
    public CoverUpdateTask(final String name, final TaskPriority priority) {
        super(name, priority);
    }

    @Override
    public final void execute(final Context context) {
        EpgManager.getInstance(context).notifyListeners("DATA_UPDATE_FINISH_OTHER", "Cover");
        EpgManager.getInstance(context).notifyListeners("MOVIE_DATA_AVAILABLE", null);
    }
}
