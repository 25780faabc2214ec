/*
 * Click handler for the automatic-removal choice of the delete-options dialog. It first notifies
 * LOCATIONS_DATA_SEARCH_STARTED, which makes the fragment open a progress dialog. It then queues a
 * TimerFlagAction named "Location Remove Old" at NORMAL_BEFORE priority with its last flag set to
 * true. The fragment closes the progress dialog on a folder-finished event.
 */
package de.zenrotec.dreamepg.dialog;

import android.content.DialogInterface;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.TimerFlagAction;

final class RemoveOldLocationsListener implements DialogInterface.OnClickListener {
    final RecordingPathDialogFragment fragment;

    RemoveOldLocationsListener(RecordingPathDialogFragment paramRecordingPathDialogFragment) {
        this.fragment = paramRecordingPathDialogFragment;
    }

    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        // Sent before the task is queued, so the progress dialog is requested before the task can
        // report back.
        EpgManager.getInstance(this.fragment.getHostActivity()).notifyListeners("LOCATIONS_DATA_SEARCH_STARTED", null);
        TimerFlagAction localTimerFlagAction = new TimerFlagAction("Location Remove Old", Task.TaskPriority.NORMAL_BEFORE, true, null, true);
        TaskManager.getInstance(this.fragment.getHostActivity()).addTask(localTimerFlagAction);
    }
}
