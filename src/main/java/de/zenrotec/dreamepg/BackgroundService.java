/*
 * Runs one data refresh as an Android foreground service: each start command posts or reuses a
 * progress notification, works out from intent extras and profile preferences which content to
 * refresh, and queues tasks on the TaskManager in a fixed order. Status-step NotificationTasks at
 * 10 to 100 percent are interleaved with the bouquet, EPG, timer, movie, tag, cover, link and
 * provider tasks, and a DataUpdateFinishedTask closes the work. On every exit path the refresh
 * alarm is rescheduled and a ServiceTask holding this service is queued. The static running,
 * progress and maxProgress fields expose the run's state to other classes.
 */
package de.zenrotec.dreamepg;

import static de.zenrotec.dreamepg.tasks.Task.TaskPriority.BACKGROUND;
import static de.zenrotec.dreamepg.tasks.Task.TaskPriority.NORMAL;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.tasks.ActiveAction;
import de.zenrotec.dreamepg.tasks.AutoTimerRefreshAction;
import de.zenrotec.dreamepg.tasks.BouquetsChangedTask;
import de.zenrotec.dreamepg.tasks.CoverUpdateTask;
import de.zenrotec.dreamepg.tasks.DataUpdateFinishedTask;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.PlainTask2;
import de.zenrotec.dreamepg.tasks.MessageAction;
import de.zenrotec.dreamepg.tasks.MovieUpdateAction;
import de.zenrotec.dreamepg.tasks.NotificationTask;
import de.zenrotec.dreamepg.tasks.ProviderReloadTask;
import de.zenrotec.dreamepg.tasks.RefreshAction;
import de.zenrotec.dreamepg.tasks.RequestCodeAction;
import de.zenrotec.dreamepg.tasks.ServiceTask;
import de.zenrotec.dreamepg.tasks.TagsUpdatedTask;
import de.zenrotec.dreamepg.tasks.TimerRefreshAction;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BackgroundService extends Service {

    /**
     * Kept as a field so the NotificationTasks and scheduleEpgUpdate all receive the same builder
     * and update the one foreground notification it built.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Guards against building the notification twice: onCreate and then onStartCommand both call
     * showForegroundNotification, so the second call only logs; onStartCommand resets it
     * afterwards so the next start command rebuilds the notification.
     */
    private boolean foregroundStarted = false;

    /**
     * Set true when runDataUpdate begins and cleared on both early returns and in onDestroy; it is
     * not cleared when scheduling ends normally, since tasks are still queued then.
     */
    public static boolean running = false;
    /**
     * Reset to 0 when EPG scheduling starts; maxProgress holds the total channel count that
     * progress is measured against.
     */
    public static int progress = 0;
    public static int maxProgress = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        EpgManager.logDebug("BackgroundService onCreate");
        showForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        EpgManager.logDebug("BackgroundService - onStartCommand()");
        showForegroundNotification();
        runDataUpdate(intent);
        // Reset after the update is queued so a later start command posts a fresh notification
        // instead of logging "ignore foreground".
        foregroundStarted = false;
        return START_NOT_STICKY;
    }


    /**
     * Overridable so a subclass can choose which activity the notification opens; the same class
     * is used for the intent and its parent stack.
     */
    protected Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // If applyLanguage throws, the error is only logged.
        try {
            super.attachBaseContext(EpgManager.applyLanguage(newBase));
        } catch (Exception ex) {
            EpgManager.logError("Exception in attachBaseContext", ex);
        }
    }

    // **********************************
    // **** Notification Handling    ****
    // **********************************
    private void showForegroundNotification() {

        // Android 8 and later require notification channels; the builder below posts on the
        // channel id "default".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            EpgManager.getInstance(this).createNotificationChannel(this);
        }

        if (!foregroundStarted) {
            foregroundStarted = true;
            // A new builder is created on each first call, so the fields set below start from a
            // clean state.
            notificationBuilder = new NotificationCompat.Builder(this, "default");

            try {

                notificationBuilder.setContentTitle(this.getResources().getString(R.string.app_name))
                        .setContentText(this.getResources().getString(R.string.autoupdate_start_msg));

                notificationBuilder.setSmallIcon(R.drawable.ic_swap_vertical_circle_white_24dp);

                // Clicking the notification or its cancel action opens the main activity with a data update intent
                if (!EpgManager.getInstance(this).isAndroidTv()) {
                    Intent intent = new Intent(this, this.getMainActivityClass());
                    intent.setAction("DATAUPDATE");
                    intent.putExtra("DATAUPDATE", true);
                    // The timestamp makes each run's extras distinct; with request code 0 and
                    // FLAG_UPDATE_CURRENT, an existing PendingIntent has its extras replaced by
                    // these.
                    intent.putExtra("INTENTID", EpgDatabase.getDateTimeFormat().format(new Date()));
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addParentStack(this.getMainActivityClass());
                    stackBuilder.addNextIntent(intent);
                    PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.addAction(R.drawable.ic_close_white_18dp, getString(R.string.cancel), pIntent);
                    notificationBuilder.setContentIntent(pIntent);
                }

                // Start with an empty progress bar
                notificationBuilder.setProgress(100, 0, false);
                Notification notification = notificationBuilder.build();
                // FLAG_NO_CLEAR stops the user from swiping the notification away while the update
                // runs.
                notification.flags |= Notification.FLAG_NO_CLEAR;
                // Notification id 1000; stopForeground(true) in onDestroy removes it again.
                startForeground(1000, notification);
            } catch (Exception e) {
                // Any failure while building or starting the notification is logged and the update
                // still proceeds.
                EpgManager.logError("Backgroundservice showNotification error", e);
            }
        } else {
            EpgManager.logDebug("Backgroundservice ignore foreground");
        }
    }

    // **********************************
    // **** Data Update Handling     ****
    // **********************************

    protected void runDataUpdate(Intent intent) {
        // Decides what to refresh, then only queues tasks; the finally block runs on every path,
        // including the two early returns and any caught exception.
        running = true;
        boolean autoUpdate = false;

        try {
            EpgManager.logDebug("BackgroundService: Start dataupdate");
            // Cleared at the start and set true again only when an automatic update exits early,
            // so the flag reflects only the latest run.
            PreferenceProfiles.getInstance(this).putBoolean("lastUpdateFailed", false);

            // The wake lock is released in this method only on the two early-exit paths.
            EpgManager.getInstance(this).acquireWakeLock(this, false);
            try {
                // Trace of the zap_before values: "3" sets savedProfile and "7" sets
                // recordingProfile for any run; for automatic runs "2" and "6" also set them; "4"
                // sets savedProfile only when standby is allowed and the device is not Android TV.
                boolean savedProfile = "3".equals(PreferenceProfiles.getInstance(this).getString("zap_before", "0"));
                boolean recordingProfile = "7".equals(PreferenceProfiles.getInstance(this).getString("zap_before", "0"));
                // AUTO_UPDATE is read as a string and counts only when it equals "true"; its value
                // also becomes the default for most flags below.
                autoUpdate = "true".equals(intent.getStringExtra("AUTO_UPDATE"));
                // For automatic runs these intent values are overwritten from the
                // DATAUPDATE_CONTENT preferences below, so they only matter for manual runs;
                // updateMLL is the one flag that is not overwritten.
                boolean updateBouquets = intent.getBooleanExtra("UPDATE_BOUQUETS", autoUpdate);
                boolean updateT = intent.getBooleanExtra("UPDATE_TIMER", autoUpdate);
                boolean updateE = intent.getBooleanExtra("UPDATE_EPG", autoUpdate);
                boolean updateC = intent.getBooleanExtra("UPDATE_COVER", false);
                boolean updateM = intent.getBooleanExtra("UPDATE_MOVIES", autoUpdate && !EpgManager.getInstance(this).isAndroidTv());
                // check_autoupdatedirs forces the movie-location refresh on whatever the intent or
                // preferences say, on both manual and automatic runs.
                boolean updateML = intent.getBooleanExtra("UPDATE_MOVIELOCATIONS", autoUpdate && !EpgManager.getInstance(this).isAndroidTv()) || PreferenceProfiles.getInstance().getBoolean("check_autoupdatedirs", false);
                boolean updateMLL = intent.getBooleanExtra("UPDATE_MOVIELINK", autoUpdate && !EpgManager.getInstance(this).isAndroidTv());
                boolean updateTAGS = intent.getBooleanExtra("UPDATE_TAGS", autoUpdate && !EpgManager.getInstance(this).isAndroidTv());
                boolean updateProvider = intent.getBooleanExtra("UPDATE_PROVIDER", autoUpdate && !EpgManager.getInstance(this).isAndroidTv());
                // Both default to true, so an intent without these extras is treated as connected
                // and allowed to go to standby.
                boolean autoStandby = intent.getBooleanExtra("STANDBY", true);
                boolean isConnected = intent.getBooleanExtra("CONNECTED", true);
                // Profile ids arrive as strings; a non-numeric value makes Integer.valueOf throw,
                // which the outer catch records as updateStatus "Failed".
                String profileBeforeAuto = intent.getStringExtra("PROFILE_BEFORE");
                String profileUseAuto = intent.getStringExtra("PROFILE_USED");
                EpgManager.logDebug("BackgroundService isConnected: " + isConnected);

                // Cleared so that any error stored later belongs to this run.
                PreferenceProfiles.getInstance(this).putString("updateError", "");

                // Use a specific profile for autoupdates
                if (autoUpdate && profileUseAuto != null && profileUseAuto.length() > 0) {
                    EpgManager.logDebug("Setting profile to use for autoupdate to: " + Integer.valueOf(profileUseAuto));
                    PreferenceProfiles.getInstance(this).setActiveProfileId(Integer.valueOf(profileUseAuto));
                }

                if (autoUpdate) {
                    updateT = PreferenceProfiles.getInstance(this).getBoolean("DATAUPDATE_CONTENT_TIMER", true);
                    updateBouquets = PreferenceProfiles.getInstance(this).getBoolean("DATAUPDATE_CONTENT_BOUQUETS", true);
                    updateE = PreferenceProfiles.getInstance(this).getBoolean("DATAUPDATE_CONTENT_EPG", true);
                    updateC = PreferenceProfiles.getInstance(this).getBoolean("DATAUPDATE_CONTENT_COVER", false);
                    updateM = PreferenceProfiles.getInstance(this).getBoolean("DATAUPDATE_CONTENT_MOVIES", !EpgManager.getInstance(this).isAndroidTv());
                    updateML = PreferenceProfiles.getInstance(this).getBoolean("DATAUPDATE_CONTENT_MOVIELOCATIONS", false) || PreferenceProfiles.getInstance().getBoolean("check_autoupdatedirs", false);
                    updateTAGS = PreferenceProfiles.getInstance(this).getBoolean("DATAUPDATE_CONTENT_TAGS", !EpgManager.getInstance(this).isAndroidTv());
                    updateProvider = PreferenceProfiles.getInstance(this).getBoolean("DATAUPDATE_CONTENT_PROVIDER", false);
                }

                PreferenceProfiles.getInstance(this).putString("updateStatus", "Started");
                PreferenceProfiles.getInstance(this).putString("updateStatusStart", EpgDatabase.getShortDateTimeFormat().format(new Date()));

                if (!savedProfile && autoUpdate) {
                    savedProfile = "2".equals(PreferenceProfiles.getInstance(this).getString("zap_before", "0"));
                }

                if (!recordingProfile && autoUpdate) {
                    recordingProfile = "6".equals(PreferenceProfiles.getInstance(this).getString("zap_before", "0"));
                }

                if (!savedProfile && autoStandby) {
                    savedProfile = "4".equals(PreferenceProfiles.getInstance(this).getString("zap_before", "0")) && !EpgManager.getInstance(this).isAndroidTv();
                }

                // Check connection first
                if (!isConnected) {
                    EpgManager.logDebug("Not connected to receiver. Skipping update.");
                    TaskManager.getInstance(this).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED " + new Date().getTime(), BACKGROUND, false, 0));
                    EpgManager.getInstance(this).removeWakeLock();
                    if (autoUpdate) {
                        PreferenceProfiles.getInstance(this).putBoolean("lastUpdateFailed", true);
                    }
                    running = false;
                    return;
                }

                // Check profile; a failure here is recorded and the update goes on
                boolean skipUpdate = false;
                try {
                    // For an automatic run with hideActiveMarker set, the active profile id is
                    // reset to 0 and the marker cleared before the profile check below.
                    if (autoUpdate && (PreferenceProfiles.getInstance(this).hideActiveMarker || !isConnected)) {
                        // Reset the offline state for the autoupdate
                        EpgManager.logDebug("Ignoring Offline state Offline: " + PreferenceProfiles.getInstance(this).hideActiveMarker);
                        PreferenceProfiles.getInstance(this).setActiveProfileId(0);
                        PreferenceProfiles.getInstance(this).hideActiveMarker = false;
                    }
                    // With check_autoupdate_onlystandard (default true), an automatic run on any
                    // active profile other than 0 is skipped.
                    if (autoUpdate && PreferenceProfiles.getInstance(this).getBoolean("check_autoupdate_onlystandard", true) && PreferenceProfiles.getInstance(this).activeProfile != 0) {
                        EpgManager.logDebug("Skipping autoupdate because not connected to default profile: " + PreferenceProfiles.getInstance(this).activeProfile + " Offline: " + PreferenceProfiles.getInstance(this).hideActiveMarker);
                        if (PreferenceProfiles.getInstance(this).hideActiveMarker) {
                            PreferenceProfiles.getInstance(this).putString("updateStatus", "Skipped (Offline)");
                        } else {
                            PreferenceProfiles.getInstance(this).putString("updateStatus", "Skipped (Profile)");
                        }
                        skipUpdate = true;
                    }
                } catch (Exception e) {
                    PreferenceProfiles.getInstance(this).putString("updateStatus", "Failed");
                    PreferenceProfiles.getInstance(this).putString("updateError", e.getMessage());
                }
                if (skipUpdate) {
                    EpgManager.logDebug("Not connected to receiver. Skipping update.");
                    TaskManager.getInstance(this).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED " + new Date().getTime(), BACKGROUND, false, 0));
                    EpgManager.getInstance(this).removeWakeLock();
                    if (autoUpdate) {
                        PreferenceProfiles.getInstance(this).putBoolean("lastUpdateFailed", true);
                    }
                    running = false;
                    return;
                }

                // Activate Standby
                boolean powerChanged = false;
                // powerChanged becomes true only if setPowerState returns without throwing; it is
                // passed on to EPG scheduling and to the finished task. A failure is stored in
                // updateError and the update continues.
                if (savedProfile && autoStandby) {
                    // Set power to Standby
                    try {
                        DeviceClient.getInstance().setPowerState(DeviceClient.Kind.STANDBY);
                        powerChanged = true;
                    } catch (Exception e) {
                        PreferenceProfiles.getInstance(this).putString("updateError", e.getMessage());
                    }
                }

                // Show the first progress step
                TaskManager.getInstance(this).addTask(new NotificationTask("Status Update 1", BACKGROUND, getString(R.string.update_bq), notificationBuilder, 10));

                // Bouquets are always updated on Android TV
                if (updateBouquets || EpgManager.getInstance(this).isAndroidTv()) {
                    TaskManager.getInstance(this).addTask(new BouquetsChangedTask("Bouquet Update", BACKGROUND, false));
                }

                TaskManager.getInstance(this).addTask(new NotificationTask("Status Update 2", BACKGROUND, getString(R.string.update_channels), notificationBuilder, 20));

                // Update epg
                if (updateE) {

                    // Determine which bouquets get an EPG update
                    List<String> selectedEpg = new ArrayList<String>();
                    if (autoUpdate) {
                        String[] selected = PreferenceProfiles.getInstance(this).getString("DATAUPDATE_CONTENT_EPG_DETAILS", "ALL").split(",");
                        for (String entry : selected) {
                            selectedEpg.add(entry.replace("#31#", ","));
                        }
                    }

                    List<Bouquet> favorites = EpgManager.getInstance(this).getBouquets();
                    int maxValue = 0;
                    // Counts playable channels over the selected bouquets only: two selected
                    // bouquets with 30 and 12 playable entries give maxValue 42.
                    for (Bouquet bouquet : favorites) {
                        if (intent.getBooleanExtra(bouquet.title, false) || selectedEpg.indexOf(bouquet.title) >= 0 || selectedEpg.indexOf("ALL") >= 0) {
                            maxValue += bouquet.playable.size();
                        }
                    }

                    // Show determinate indicator
                    progress = 0;
                    maxProgress = maxValue;
                    // Listeners receive the same total that the notification's determinate bar
                    // uses as its maximum.
                    EpgManager.getInstance(this).notifyListeners("START_DATA_UPDATE", maxValue);
                    notificationBuilder.setContentTitle(getString(R.string.update_channels));
                    notificationBuilder.setProgress(maxProgress, 0, false);

                    // Left at -1 except on Android TV, where 20 is passed to each
                    // scheduleEpgUpdate call.
                    int refreshThreshold = -1;
                    if (EpgManager.getInstance(this).isAndroidTv()) {
                        refreshThreshold = 20;
                    }

                    // Schedule the EPG update for each selected bouquet
                    for (Bouquet bouquet : favorites) {
                        // Reset before every bouquet, including ones that are not selected, so
                        // each scheduled bouquet starts its count at 0.
                        TaskManager.progressCounter = 0;
                        if (intent.getBooleanExtra(bouquet.title, false) || selectedEpg.indexOf(bouquet.title) >= 0 || selectedEpg.indexOf("ALL") >= 0) {
                            TaskManager.getInstance(this).scheduleEpgUpdate(bouquet, savedProfile, recordingProfile, powerChanged, notificationBuilder, refreshThreshold);
                        }
                    }
                }

                // The timer status step is left out for DreamPlayer; the timer tasks below still
                // depend only on updateT.
                if (!EpgManager.getInstance(this).isDreamPlayer()) {
                    TaskManager.getInstance(this).addTask(new NotificationTask("Status Update 3", BACKGROUND, getString(R.string.update_timer), notificationBuilder, 50));
                }

                // Remember the time of the last autoupdate
                if (autoUpdate) {
                    // Written when the work is queued, not when it finishes, so it is set even if
                    // later tasks fail.
                    PreferenceProfiles.getInstance(this).putString("last_autoupdate", EpgDatabase.getDateTimeFormat().format(new Date()));
                }

                if (autoUpdate && PreferenceProfiles.getInstance().getBoolean("check_timercleanup", false)) {
                    // Timer cleanup is queued only for automatic runs with check_timercleanup
                    // enabled.
                    TaskManager.getInstance(this).addTask(new MessageAction("Timer Cleanup", BACKGROUND));
                }

                // Update timers
                if (updateT) {
                    TaskManager.getInstance(this).addTask(new TimerRefreshAction("Timer Update", BACKGROUND));
                    // AutoTimer refresh follows the timer refresh only when check_autotimer is on
                    // (default true).
                    if (PreferenceProfiles.getInstance().getBoolean("check_autotimer", true)) {
                        TaskManager.getInstance(this).addTask(new AutoTimerRefreshAction("AutoTimer Update", BACKGROUND));
                    }
                }

                TaskManager.getInstance(this).addTask(new NotificationTask("Status Update 4", BACKGROUND, getString(R.string.update_recordings), notificationBuilder, 70));
                if (autoUpdate) {
                    TaskManager.getInstance(this).addTask(new RequestCodeAction("Notification stop auto update", BACKGROUND, "", ""));
                }

                // NO_MOVIES_UPDATE suppresses both the movie-location and the movie update,
                // whatever updateML and updateM say.
                if (updateML && !intent.getBooleanExtra("NO_MOVIES_UPDATE", false)) {
                    TaskManager.getInstance(this).addTask(new ActiveAction("Movie Locations Update", BACKGROUND));
                }

                if (updateM && !intent.getBooleanExtra("NO_MOVIES_UPDATE", false)) {
                    TaskManager.getInstance(this).addTask(new MovieUpdateAction("Movie Update", BACKGROUND, null, true));
                }

                TaskManager.getInstance(this).addTask(new NotificationTask("Status Update 5", BACKGROUND, getString(R.string.update_tags), notificationBuilder, 80));
                if (updateTAGS) {
                    TaskManager.getInstance(this).addTask(new TagsUpdatedTask("Tags Update", BACKGROUND));
                }

                TaskManager.getInstance(this).addTask(new NotificationTask("Status Update 6", BACKGROUND, getString(R.string.update_cover), notificationBuilder, 90));
                if (updateC) {
                    TaskManager.getInstance(this).addTask(new CoverUpdateTask("Cover Update", BACKGROUND));
                }

                TaskManager.getInstance(this).addTask(new NotificationTask("Status Update 8", BACKGROUND, getString(R.string.update_recordings), notificationBuilder, 95));
                if (updateMLL) {
                    // The flags are derived from earlier choices: a run that refreshes only the
                    // EPG passes false, true; one that refreshes movies passes true, true.
                    TaskManager.getInstance(this).addTask(new RefreshAction("Movie Link", BACKGROUND, updateT || updateM, updateE || updateM, false));
                }

                TaskManager.getInstance(this).addTask(new NotificationTask("Status Update 9", BACKGROUND, getString(R.string.update_complete), notificationBuilder, 100));

                if (updateProvider) {
                    TaskManager.getInstance(this).addTask(new ProviderReloadTask("Provider Update", BACKGROUND));
                }

                // An empty or missing PROFILE_BEFORE gives 0; the value and powerChanged go to the
                // finished task after all content tasks.
                int profileBeforeAutoUpdate = profileBeforeAuto != null && profileBeforeAuto.length() > 0 ? Integer.valueOf(profileBeforeAuto) : 0;
                TaskManager.getInstance(this).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED " + new Date().getTime(), BACKGROUND, powerChanged, profileBeforeAutoUpdate));

                // A movie_freespace value of "-1" turns the free-space check off; it is queued at
                // NORMAL priority, unlike the BACKGROUND tasks above.
                if(!PreferenceProfiles.getInstance().getString("movie_freespace", "10").equals("-1") && !EpgManager.getInstance(this).isAndroidTv()) {
                    TaskManager.getInstance(this).addTask(new PlainTask2("FreeSpaceCheck", NORMAL));
                }

            } catch (Exception e) {
                // An exception stops any further queuing; the status is recorded as "Failed", and
                // the finally block still reschedules the alarm and queues the stop task.
                EpgManager.logDebug(e.getMessage());
                PreferenceProfiles.getInstance(this).putString("updateStatus", "Failed");
                PreferenceProfiles.getInstance(this).putString("updateError", e.getMessage());
            }
        } finally {
            // Reschedules the refresh alarm from check_dataupdate, update_interval and update_time
            // on every exit path, passing whether this run was automatic.
            AlarmManagerReceiver.setupAlarm(this, PreferenceProfiles.getInstance(this).getBoolean("check_dataupdate", false), PreferenceProfiles.getInstance().getString("update_interval", "0"), PreferenceProfiles.getInstance(this).getLong("update_time", 0L), autoUpdate);
            // Stop the service
            TaskManager.getInstance(this).addTask(new ServiceTask("Stop Service " + new Date().getTime(), BACKGROUND, this));
        }
    }

    @Override
    public void onDestroy() {
        try {
            running = false;
            EpgManager.logDebug("BackgroundService: Stop dataupdate");
            stopForeground(true);
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
