/*
 * Task run when a data update ends. It releases the wake lock, clears the background service's
 * running flag and notifies listeners. It then optionally puts the device to sleep and switches
 * the active profile, and finally schedules alarms for the timers.
 */
package de.zenrotec.dreamepg.tasks;

import android.content.Context;

import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;

public final class DataUpdateFinishedTask extends Task {
    private final boolean reloadAfter;
    /**
     * Profile id to activate afterwards. Any negative value, for example -1, leaves the active
     * profile unchanged.
     */
    private final int bouquetIndex;

    public DataUpdateFinishedTask(final String name, final TaskPriority priority, final boolean reload, final int bouquetIndex) {
        super(name, priority);
        this.reloadAfter = reload;
        this.bouquetIndex = bouquetIndex;
    }

    @Override
    public final void execute(Context mainActivity) {
        EpgManager.logDebug("doAfterTask DataUpdateFinishedTask");
        EpgManager.getInstance(mainActivity).removeWakeLock();
        BackgroundService.running = false;
        EpgManager.getInstance(mainActivity).notifyListeners("DATA_UPDATE_FINISHED", "");

        // When reloadAfter is set, the device is sent to sleep once the update is done.
        if (this.reloadAfter) {
            DeviceClient.getInstance().setPowerState(DeviceClient.Kind.SLEEP);
        }

        if (bouquetIndex >= 0) {
            PreferenceProfiles.getInstance(mainActivity).setActiveProfileId(bouquetIndex);
        }

        // Alarm scheduling runs last and its exceptions are only logged, so a failure here leaves
        // the steps above in effect.
        try {
            EpgManager.getInstance(mainActivity).addAlarmsForTimers((Integer) null);
        }
        catch (final Exception e) {
            EpgManager.logDebug("Exception DataUpdateFinishedTask: " + e.getMessage());
        }
    }
}
