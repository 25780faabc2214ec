/*
 * Task carrying a bouquet that, when executed, tells the EpgManager listeners that bouquet loading
 * has finished and that bouquet data is available.
 */
package de.zenrotec.dreamepg.tasks;

import android.content.Context;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;

public final class BouquetsAvailableTask extends Task {
    final Bouquet service;

    public BouquetsAvailableTask(final String name, final TaskPriority priority, final Bouquet service) {
        super(name, priority);
        this.service = service;
    }

    @Override
    public final void execute(final Context context) {
        // The finish event, tagged "Bouquets", is sent before the availability event.
        EpgManager.getInstance(context).notifyListeners("DATA_UPDATE_FINISH_OTHER", "Bouquets");
        EpgManager.getInstance(context).notifyListeners("BOUQUET_DATA_AVAILABLE", null);
    }
}
