/*
 * Click handler for the reset choice of the delete-options dialog: it queues a TimerFlagAction
 * named "Location Reinit" at NORMAL_BEFORE priority through the TaskManager of the fragment's host
 * activity. Unlike the automatic-removal handler, it sends no search-started event, so no progress
 * dialog opens, and its last flag is false.
 */
package de.zenrotec.dreamepg.dialog;

import android.content.DialogInterface;

import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.TimerFlagAction;

final class ReinitLocationsListener implements DialogInterface.OnClickListener {
    final RecordingPathDialogFragment fragment;

    ReinitLocationsListener(RecordingPathDialogFragment paramRecordingPathDialogFragment) {
        this.fragment = paramRecordingPathDialogFragment;
    }

    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        TimerFlagAction localTimerFlagAction = new TimerFlagAction("Location Reinit", Task.TaskPriority.NORMAL_BEFORE, true, null, false);
        TaskManager.getInstance(this.fragment.getHostActivity()).addTask(localTimerFlagAction);
    }
}
