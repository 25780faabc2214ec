/*
 * Runs a data update as a foreground service for the player app. It posts a progress notification
 * and sums the per-bouquet channel work into a progress maximum. It then queues EPG refresh tasks
 * on TaskManager2, interleaved with notification status tasks, so the update itself is done by the
 * queued tasks. In every case the finally block reschedules the repeat alarm and queues a
 * ServiceTask on TaskManager that stops the service. The inherited running, progress and
 * maxProgress fields carry state beyond this method.
 */
package de.zenrotec.dreamepg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.DataUpdateFinishedTask;
import de.zenrotec.dreamepg.tasks.NotificationTask;
import de.zenrotec.dreamepg.tasks.ServiceTask;
import de.zenrotec.dreamepg.tasks.SilentAction;
import de.zenrotec.dreamepg.tasks.Task.TaskPriority;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.TaskManager2;
import de.zenrotec.dvbc.player.R;

import java.util.Date;
import java.util.List;

public class BackgroundServicePlayer extends BackgroundService {

    @Override
    protected final Class<?> getMainActivityClass() {
        // Overrides the base hook with the player's main activity class.
        return MainActivityPlayer.class;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        EpgManager.logDebug("BackgroundService - onStartCommand()");
        // Android calls onStartCommand on the main thread, so everything up to the queued tasks
        // runs on it.
        runDataUpdate(intent);
        // If the system kills the process, the service is not recreated until another start
        // request arrives; the next run comes from the alarm set in runDataUpdate's finally block.
        return START_NOT_STICKY;
    }

    @Override
    protected final void runDataUpdate(Intent intent) {
        // Stays true until onDestroy clears it.
        running = true;

        try {
            EpgManager.logDebug("BackgroundServicePlayer: Start dataupdate");
            EpgManager.getInstance(this).acquireWakeLock(this, false);
            // The failure flag is cleared at the start of each run, and the inner catch below does
            // not set it again.
            PreferenceProfiles.getInstance(this).putBoolean("lastUpdateFailed", false);
            NotificationManager mNotifyManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "default");

            mBuilder.setContentTitle(getResources().getString(R.string.autoupdate_start_title))
                    .setContentText(getResources().getString(R.string.autoupdate_start_msg))
                    .setSmallIcon(R.drawable.ic_swap_vertical_circle_white_24dp);
            Intent resultIntent = new Intent(this, MainActivityPlayer.class);
            resultIntent.setAction("DATAUPDATE");
            resultIntent.putExtra("DATAUPDATE", true);
            // The timestamp extra gives each run distinct data; with FLAG_UPDATE_CURRENT an
            // existing matching PendingIntent keeps its identity but takes these new extras.
            resultIntent.putExtra("INTENTID", EpgDatabase.getDateTimeFormat().format(new Date()));

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(MainActivityPlayer.class);

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            // The cancel button and a tap on the notification share this pending intent, so both
            // open MainActivityPlayer with action DATAUPDATE.
            mBuilder.addAction(R.drawable.ic_close_white_18dp, getString(R.string.cancel),
                    resultPendingIntent);

            mBuilder.setContentIntent(resultPendingIntent); // Durch Klick auf Notification Activity aufrufen
            mBuilder.setProgress(100, 0, false);
            Notification notification = mBuilder.build();
            // The user cannot swipe the running notification away.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            // Id 1000 is also passed to notify below, so the progress update replaces this
            // foreground notification instead of adding a second one.
            startForeground(1000, notification);

            try {
                PreferenceProfiles.getInstance(this).putString("updateError", "");
                PreferenceProfiles.getInstance(this).putString("updateStatus", "Started");
                PreferenceProfiles.getInstance(this).putString("updateStatusStart",
                        EpgDatabase.getShortDateTimeFormat().format(new Date()));
                // The first queued status step sets the bar to 20 before any EPG task runs.
                TaskManager2.getInstance(this).addTask(
                        new NotificationTask("Status Update 2" + "", TaskPriority.BACKGROUND,
                                getString(R.string.update_channels), mBuilder, 20));
                int maxProgress = 0;
                List<Bouquet> bouquets = EpgManager.getInstance(this).getBouquets();
                // Non-premium example: bouquets with 12 and 3 playable channels give 5 + 3 = 8,
                // while premium gives 12 + 3 = 15.
                for (Bouquet bouquet : bouquets) {
                    int progress = bouquet.playable.size();

                    AdManager.getInstance();
                    if (!AdManager.isPremium() && progress > 5)
                        progress = 5;

                    maxProgress = maxProgress + progress;
                }
                // Resets the inherited progress counter and stores the new total in the field for
                // use outside this method.
                progress = 0;
                this.maxProgress = maxProgress;

                // Listeners receive the total before any queued task has run.
                EpgManager.getInstance(this).notifyListeners("START_DATA_UPDATE", maxProgress);
                mBuilder.setContentTitle(getString(R.string.update_channels));
                mBuilder.setProgress(this.maxProgress, 0, false);
                mNotifyManager.notify(1000, mBuilder.build());

                int done = 0;
                for (Bouquet bouquet : bouquets) {
                    // The static counter restarts for every bouquet.
                    TaskManager.progressCounter = 0;
                    TaskManager2.getInstance(this).refreshWidget(bouquet);

                    // EPG work per playable channel, capped like maxProgress above; read as the
                    // missing-EPG check reads it (retry: running event found, at most 15 s a channel)
                    int queued = 0;
                    for (Service2 service : bouquet.playable) {
                        if (!AdManager.isPremium() && queued >= 5)
                            break;
                        TaskManager2.getInstance(this).addTask(new SilentAction(
                                "EPG Update " + service.serviceName2, TaskPriority.BACKGROUND, service, false, true));
                        queued++;
                        // The notification follows the channels between 20 and 99 percent
                        done++;
                        // Example with maxProgress 8: done 4 gives 20 + 316 / 8 = 59, and done 8
                        // gives 99. Multiplying before the integer division keeps small steps from
                        // rounding to zero.
                        TaskManager2.getInstance(this).addTask(new NotificationTask("Status Update EPG " + done,
                                TaskPriority.BACKGROUND, service.serviceName2, mBuilder, 20 + 79 * done / Math.max(1, maxProgress)));
                    }
                }

                // The stamp is written when the tasks are queued, not when they finish.
                PreferenceProfiles.getInstance(this).putString("last_autoupdate",
                        EpgDatabase.getDateTimeFormat().format(new Date()));

                // Queued after every EPG task, so 100 percent shows only once they are through.
                TaskManager2.getInstance(this).addTask(
                        new NotificationTask("Status Update 9" + "", TaskPriority.BACKGROUND,
                                getString(R.string.update_complete), mBuilder, 100));
                // An update alarm hands on the profile that was active before it; it is active again
                // afterwards. Without one, profile 0 is.
                String profileBefore = intent.getStringExtra("PROFILE_BEFORE");
                TaskManager2.getInstance(this).addTask(
                        new DataUpdateFinishedTask("DATA_UPDATE_FINISHED " + new Date().getTime(),
                                TaskPriority.BACKGROUND, false, profileBefore != null && profileBefore.length() > 0 ? Integer.valueOf(profileBefore) : 0));
            } catch (Exception e) {
                EpgManager.logDebug(e.getMessage());
                PreferenceProfiles.getInstance(this).putString("updateStatus", "Failed");
                PreferenceProfiles.getInstance(this).putString("updateError", e.getMessage());
            }
        } finally {
            // Wiederholung setzen
            AlarmManagerReceiver
                    .setupAlarm(this, PreferenceProfiles.getInstance(this).getBoolean(
                                    "check_dataupdate", false),
                            PreferenceProfiles.getInstance().getString(
                                    "update_interval", "0"),
                            PreferenceProfiles.getInstance(this).getLong(
                                    "update_time", 0L), true);
            // The alarm is reset and the stop task is queued even when setup throws, so a failed
            // run still schedules the next update.
            TaskManager.getInstance(this).addTask(
                    new ServiceTask("Stop Service " + new Date().getTime(), TaskPriority.BACKGROUND, this));
        }
    }

    @Override
    public void onDestroy() {
        try {
            running = false;

            EpgManager.logDebug("BackgroundService: Stop dataupdate");
            // Removes the foreground notification. Any exception is swallowed so that destruction
            // goes on.
            stopForeground(true);
        } catch (Exception e) {
            // NOP
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind; the service is only ever started.
        return null;
    }

}
