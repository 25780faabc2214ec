/*
 * Task that tells the EpgManager listeners that bouquet loading has finished, that bouquet data is
 * available and that it has changed. Two public constructors fill in the notifyChange and refresh
 * flags through one private constructor.
 */
package de.zenrotec.dreamepg.tasks;

import android.content.Context;

import de.zenrotec.dreamepg.api.EpgManager;

public final class BouquetsChangedTask extends Task {
    private boolean quiet = false;
    final boolean notifyChange;
    boolean refresh = false;

    private BouquetsChangedTask(final String name, final TaskPriority priority, final boolean notifyChange, final boolean refresh) {
        super(name, priority);
        this.notifyChange = notifyChange;
        this.refresh = refresh;
        this.quiet = false;
    }

    public BouquetsChangedTask(final String name, final TaskPriority priority, final boolean notifyChange) {
        // In this form refresh defaults to false.
        this(name, priority, notifyChange, false);
    }

    public BouquetsChangedTask(final String s, TaskPriority priority) {
        // The two-argument form sets both notifyChange and refresh to true.
        this(s, priority, true, true);
    }

    @Override
    public final void execute(final Context context) {
        EpgManager.getInstance(context).notifyListeners("DATA_UPDATE_FINISH_OTHER", "Bouquets");
        EpgManager.getInstance(context).notifyListeners("BOUQUET_DATA_AVAILABLE", null);
        // The change event follows the two notifications above, so listeners hear that data is
        // available before they hear that it changed.
        if (!this.quiet) {
            EpgManager.getInstance(context).notifyListeners("BOUQUET_DATA_CHANGED", null);
        }

    }
}
