/*
 * Carries one EpgEvent to be added as a timer; execute(Activity) reacts to the inherited success
 * flag and message once the add has been run. On success it shows a toast and either queues
 * TimerRefreshAction work with TaskManager or saves the timer into the local database itself. On
 * failure it picks a conflict dialog, a VPS retry prompt, an offline-save prompt or a generic
 * error dialog, based on the message text. The timerOnly variant skips the local save and the
 * special failure dialogs.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.dialog.TimerConflictDialog;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.EventPair;
import de.zenrotec.dreamepg.timer.TimerEntry;
import de.zenrotec.dvbc.player.R;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Task for adding a timer
 *
 */
public final class TimerAddTask extends Task {

    final EpgEvent timer;
    private boolean showToast = false;
    private boolean timerOnly = false;

    public final EpgEvent getTimer() {
        return timer;
    }

    /**
     * With showToast true, a successful add passes 0 as the last showToast argument and the Movie
     * Link refresh is not queued; with false it passes 1 and the refresh is queued.
     */
    public TimerAddTask(final String name, final TaskPriority priority, final EpgEvent timer, final boolean showToast) {
        super(name, priority);
        this.timer = timer;
        this.showToast = showToast;
    }

    /**
     * Timer-only variant: a successful add only queues a TimerRefreshAction carrying this timer,
     * and a failed add always ends in the generic error dialog.
     */
    public TimerAddTask(final String name, final TaskPriority priority, final EpgEvent timer) {
        super(name, priority);
        this.timer = timer;
        showToast = false;
        timerOnly = true;
    }

    @Override
    public final void execute(final Activity activity) {

        if (success) {
            showToast(activity, MessageFormat.format(activity.getString(R.string.timer_added_toas), timer.getTitleWithDate()), !showToast ? 1 : 0);

            if (timerOnly) {
                TaskManager.getInstance(activity).addTask(new TimerRefreshAction("Timer Update", TaskPriority.NORMAL, timer));
            } else {
                // A positive sequence number queues a plain timer refresh. Otherwise the timer is
                // stored locally as a single TimerEntry under the other profile id, timers are
                // reloaded, and listeners get TIMER_STATE_CHANGED with no previous event.
                if (timer.getSequenceNumber() > 0) {

                    TaskManager.getInstance(activity).addTask(new TimerRefreshAction("Timer Update", TaskPriority.NORMAL));
                } else {
                    final ArrayList<TimerEntry> timers = new ArrayList<TimerEntry>();
                    timers.add(new TimerEntry(timer));
                    EpgManager.getInstance(activity).database.saveTimers(timers, true, false, PreferenceProfiles.getInstance(activity).getOtherProfileId());
                    EpgManager.getInstance(activity).refreshTimers();

                    if (!showToast) {
                        TaskManager.getInstance(activity).addTask(new RefreshAction("Movie Link", TaskPriority.NORMAL, false, null));
                    }
                    EpgManager.getInstance(activity).notifyListeners("TIMER_STATE_CHANGED", new EventPair(null, timer));
                }
            }

            // Runs after every success path, including the timerOnly one.
            EpgManager.getInstance(activity).addAlarmsForTimers(null);
        } else {
            // Conflict detection is a case-insensitive search for conflicting or konflikt. On
            // Android TV the dialog is skipped and the checks below continue, so a plain conflict
            // message ends in the generic error dialog.
            if (message != null && (message.toLowerCase().contains("conflicting") || message.toLowerCase().contains("konflikt")) && !(timerOnly)) {
                // conflict dialog is not shown on Android TV
                if (!EpgManager.getInstance().isAndroidTv()) {
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    try {
                        TimerConflictDialog timerConflictDialog = new TimerConflictDialog();
                        timerConflictDialog.activity = activity;
                        timerConflictDialog.epgEvent = timer;
                        timerConflictDialog.show(fragmentManager, "fragment_conflict_dialog");
                    } catch (Exception e) {
                    }

                    return;
                }
            }

            if (message != null && message.toLowerCase().contains("vps") && !(timerOnly)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
                builder.setTitle(R.string.vps_failed_title);
                builder.setMessage(activity.getString(R.string.vps_failed_msg));
                builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes clears copied on the event and queues this same task again with
                        // TaskManager.
                        timer.copied = false;
                        TaskManager.getInstance(activity).addTask(TimerAddTask.this);
                    }
                });
                builder.setNegativeButton(activity.getString(R.string.no), null);

                try {
                    builder.create().show();
                } catch (Exception e) {
                }
                return;
            }

            // Unlike the checks above, OFFLINE must match exactly, including case.
            if ("OFFLINE".equals(message) && !(timerOnly)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
                builder.setTitle(R.string.question_offline_timer_title);
                builder.setMessage(activity.getString(R.string.question_offline_timer));
                builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final ArrayList<TimerEntry> timers = new ArrayList<TimerEntry>();
                        TimerEntry entry = new TimerEntry(timer);
                        // The entry is saved locally with result -100, and the
                        // offline_timer_available preference is set to true.
                        entry.setResult("-100");
                        timers.add(entry);
                        EpgManager.getInstance(activity).database.saveTimers(timers, true, false, PreferenceProfiles.getInstance(activity).getOtherProfileId());
                        EpgManager.getInstance(activity).refreshTimers();
                        EpgManager.getInstance(activity).notifyListeners("TIMER_STATE_CHANGED", new EventPair(null, timer));
                        PreferenceProfiles.getInstance(activity).putBoolean("offline_timer_available", true);
                    }
                });
                builder.setNegativeButton(activity.getString(R.string.no), null);

                try {
                    builder.create().show();
                } catch (Exception e) {
                }
                return;
            }

            // Fallback for any other failure, including a null message, which is passed unchanged
            // to localizeError.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
            builder.setTitle(R.string.timer_add_failed);
            builder.setMessage(MessageFormat.format(activity.getString(R.string.timer_add_msg), timer.getName(), EpgManager.localizeError(activity, message)));
            builder.setPositiveButton(activity.getString(R.string.close), null);


            try {
                builder.create().show();
            } catch (Exception e) {
            }
        }
    }

}
