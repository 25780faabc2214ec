/*
 * Task that, when executed, tells the EpgManager listeners that EPG loading has finished. Its
 * constructor passes null for both name and priority.
 */
package de.zenrotec.dreamepg.tasks;

import android.content.Context;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;

public final class EpgUpdateTask extends Task {
    Bouquet service;

    protected EpgUpdateTask() {
        super(null, null);
    }

    @Override
    public final void execute(final Context context) {
        EpgManager.getInstance(context).notifyListeners("DATA_UPDATE_FINISH_OTHER", "EPG");
    }
}
