/*
 * Finds a receiver profile that answers and makes it the active one, by probing profiles in the
 * background and then reacting on the main thread. The single ProfileAutoSwitcher listens to
 * EpgManager events. A check starts from scheduleCheck, from checkAutoSwitchProfile, five seconds
 * after a Wi-Fi event, or on a PROFILE_CHANGE_REQUESTED event that names a profile. Each check is
 * a ConnectionCheckTask on its own one-thread executor: doInBackground probes power states through
 * DeviceClient and writes the chosen profile into PreferenceProfiles. onPostExecute copies the
 * results into powerState and connectionInfo, broadcasts events and may show an error dialog;
 * after a reconnect or a switch it queues offline timers, a retried update and timer refreshes.
 */
package de.zenrotec.dreamepg;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.tasks.AutoTimerRefreshAction;
import de.zenrotec.dreamepg.tasks.NoOpTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.TimerAddAction;
import de.zenrotec.dreamepg.tasks.TimerRefreshAction;
import de.zenrotec.dreamepg.timer.TimerEntry;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * getInstance keeps one instance, and its constructor registers that instance with EpgManager so
 * that EpgManager events reach propertyChange.
 */
public final class ProfileAutoSwitcher implements PropertyChangeListener {

    /**
     * Set by checkAutoSwitchProfile when it starts a task and cleared at the end of a
     * non-cancelled onPostExecute. While it is true no automatic check starts, and a
     * PROFILE_CHANGE_REQUESTED event cancels the running task.
     */
    public static boolean profileCheckRunning = false;
    private static ProfileAutoSwitcher instance;
    private ConnectionCheckTask checkTask;
    /**
     * Power state from the last completed check, copied from the task in onPostExecute. -1 is both
     * the start value and a failed-probe result; either way the task constructor treats it like a
     * hidden active marker.
     */
    public int powerState = -1;
    /**
     * Device name from the last completed check; it is set only when that check ended with power
     * state 1 and is otherwise empty.
     */
    public String connectionInfo = "";
    /**
     * Context from the first getInstance call; later calls with other contexts do not replace it,
     * and the dialogs and the Help intent use it.
     */
    Context context;
    /**
     * Active profile id recorded by the most recently constructed ConnectionCheckTask;
     * onPostExecute compares it with the current active profile to detect a switch.
     */
    int activeProfileId;

    private ProfileAutoSwitcher(Context ctx) {
        context = ctx;

        // Register listener
        EpgManager.getInstance(ctx).addListener(this);
    }

    public static ProfileAutoSwitcher getInstance(Context ctx) {
        if (instance == null)
            instance = new ProfileAutoSwitcher(ctx);

        return instance;
    }

    /**
     * Runs checkAutoSwitchProfile once, about one second later, on the Timer's own thread: the
     * task is scheduled with a 1000 ms period but cancels its Timer after the first run. Each call
     * creates a new Timer and so a new thread.
     */
    public void scheduleCheck() {
        final Timer timer = new Timer();
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkAutoSwitchProfile();
                    timer.cancel();
                }
            }, 1000, 1000);
        } catch (Exception e) {
            EpgManager.logError("Exception in delayed task", e);
        }
    }

    public void checkAutoSwitchProfile() {
        try {
            // Searching for another working profile is allowed only while BackgroundService is not
            // running and check_autoprofileswitch is on (default true). Otherwise the task probes
            // only the current profile.
            boolean autoSwitch = !BackgroundService.running
                    && PreferenceProfiles.getInstance(context).getBoolean("check_autoprofileswitch", true);

            // No check starts while EpgManager is restarting, while another automatic check runs,
            // or in either DVB player mode. Only the restarting case is logged.
            if (!EpgManager.restarting && !profileCheckRunning && !EpgManager.getInstance(context).isDvbPlayer() && !EpgManager.getInstance(context).isDvbPlayerAlt()) {
                EpgManager.logDebug("checkAndAutoSwitchProfile");
                profileCheckRunning = true;

                // showDialog is false, so a failing automatic check shows no dialog and sets the
                // offline title instead.
                checkTask = new ConnectionCheckTask(context, this, false, autoSwitch, null);
                // A new executor with one thread and a one-slot queue runs just this task, so it
                // does not wait behind AsyncTasks on a shared executor. shutdown accepts no more
                // work but lets the submitted task finish, after which the thread ends.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(1, true));
                checkTask.executeOnExecutor(executor, null);
                executor.shutdown();
            } else if (EpgManager.restarting)
                EpgManager.logDebug("Skipping check because dialogOpen");

        } catch (Exception e) {
            EpgManager.logDebug("ERROR: Exception in checkAndAutoSwitchProfile " + e.getMessage());
        } catch (OutOfMemoryError e) {

            EpgManager.logDebug("ERROR: OutOfMemory checkAndAutoSwitchProfile");
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Both Wi-Fi events schedule checkAutoSwitchProfile 5000 ms later on the Looper of the
        // thread handling the event. Several events give several delayed calls, and any call that
        // comes while an earlier check is running is skipped.
        if ("WIFI_CONNECTION_AVAILABLE".equals(event.getPropertyName()) || "WIFI_CONNECTION_GONE".equals(event.getPropertyName())) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAutoSwitchProfile();
                }
            }, 5000);
        } else if ("PROFILE_CHANGE_REQUESTED".equals(event.getPropertyName()) && !EpgManager.restarting) {
            // A user-requested switch replaces a running automatic check. cancel(true) may
            // interrupt the probe, and the cancelled task does not apply its results in
            // onPostExecute.
            if (profileCheckRunning && checkTask != null) {
                EpgManager.logDebug("Profile check cancelled");
                checkTask.cancel(true);
            }
            EpgManager.logDebug("Profile change requested to: " + event.getNewValue());
            // The event's new value is the profile name to look up. showDialog is true, so a
            // failure shows the connection-error dialog, and findWorking is false, so no other
            // profile is tried.
            checkTask = new ConnectionCheckTask(context, this, true, false, (String) event.getNewValue());
            ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(1, true));
            checkTask.executeOnExecutor(executor, null);
            executor.shutdown();
        }
    }

    /**
     * Keeps one check's results in its own fields and writes them to the parent only in
     * onPostExecute, so a cancelled run leaves the parent's powerState and connectionInfo
     * unchanged.
     */
    final class ConnectionCheckTask extends AsyncTask {
        private final Context context;
        private final boolean showDialog;
        /**
         * When true and targetProfile is null, doInBackground may try the default profile and
         * other profiles instead of only the current one.
         */
        private final boolean findWorking;
        private ProfileAutoSwitcher parent;
        private boolean connected = false;
        private boolean profileChanged = false;
        /**
         * Name of the profile to probe, matched against getProfileName; null means no specific
         * profile was requested.
         */
        private String targetProfile;
        private int powerState = -1;
        private String connectionInfo = "";
        private boolean markerWasHiddenAtStart;

        public ConnectionCheckTask(Context context, ProfileAutoSwitcher parent, boolean showDialog, boolean find, String profileName) {
            this.context = context;
            this.showDialog = showDialog;
            this.findWorking = find;
            this.parent = parent;
            targetProfile = profileName;
            // Writes the enclosing switcher's activeProfileId, not a task field, recording which
            // profile was active before this task may change it.
            activeProfileId = PreferenceProfiles.getInstance(context).activeProfile;
            // Because a parent powerState of -1 counts as a hidden marker, the first successful
            // check after start-up or after a failed probe also runs the reconnect work.
            markerWasHiddenAtStart = PreferenceProfiles.getInstance(context).hideActiveMarker || parent.powerState == -1;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Object doInBackground(Object[] params) {
            EpgManager.logDebug("Checkconnection: Started, profile: " + targetProfile + " Find working: " + findWorking);

            // Search mode tries the preferred default profile first, then the active profile, then
            // profiles that are not of type Other in key order, then Other profiles. checkList
            // holds the ids already probed so later steps skip them. A successful probe leaves
            // that profile active with hideActiveMarker cleared.
            if (findWorking && targetProfile == null) {
                int profileId = PreferenceProfiles.getInstance().activeProfile;

                List<Integer> checkList = new ArrayList<Integer>();

                // Prefer the default profile if enabled
                if (PreferenceProfiles.getInstance(context).getBoolean("check_preferdefaultprofile", true)) {
                    // Entered when the marker is hidden or a profile other than 0 is active. The
                    // active profile is probed only if its type is Other; any other type falls
                    // back to profile 0. Example: an active profile 5 that is not Other probes 0,
                    // while an active profile 5 of type Other probes 5, and if that fails the next
                    // step probes 0.
                    if (PreferenceProfiles.getInstance().hideActiveMarker || PreferenceProfiles.getInstance().activeProfile != 0) {
                        profileId = PreferenceProfiles.getInstance().activeProfile;

                        // Fallback check
                        if (!PreferenceProfiles.getInstance(context).getProfileString(
                                "profile_type", "", profileId).equals("Other"))
                            profileId = 0;

                        powerState = DeviceClient.getInstance().probePowerState(profileId);

                        // Every probe counts as connected unless the state is -1 or 2 or the task was cancelled.
                        connected = !isCancelled() && powerState != -1 && powerState != 2;
                        checkList.add(profileId);

                        // Notify listeners regardless of the result
                        EpgManager.getInstance(context).notifyListeners("PROFILE_CHANGED",
                                PreferenceProfiles.getInstance().getActiveProfileName());
                    }

                    // Probes profile 0 unless the step above already did.
                    if (!connected && !checkList.contains(0)) {
                        profileId = 0;

                        powerState = DeviceClient.getInstance().probePowerState(profileId);
                        connected = !isCancelled() && powerState != -1 && powerState != 2;
                    }

                    // Switches only when the connected profile is not already active or the marker
                    // was hidden; only this case sets profileChanged for onPostExecute.
                    if (connected && (PreferenceProfiles.getInstance().activeProfile != profileId || PreferenceProfiles.getInstance()
                            .hideActiveMarker)) {
                        profileChanged = true;
                        PreferenceProfiles.getInstance(context).setActiveProfileId(profileId);
                        PreferenceProfiles.getInstance(context).hideActiveMarker = false;
                        EpgManager.logDebug("CheckConnectionTask: Changed to: " + profileId);

                        EpgManager.getInstance(context).notifyListeners("PROFILE_CHANGED",
                                PreferenceProfiles.getInstance().getActiveProfileName());
                    }

                    checkList.add(profileId);
                }

                // Probes the active profile when the default-profile step did not run (checkList
                // is empty) or when a non-zero profile is active. With profile 0 active after that
                // step, 0 has already been tried and this step is skipped.
                if (!connected && (checkList.size() == 0 || PreferenceProfiles.getInstance().activeProfile != 0)) {
                    profileId = PreferenceProfiles.getInstance().activeProfile;
                    powerState = DeviceClient.getInstance().probePowerState(profileId);
                    connected = !isCancelled() && powerState != -1 && powerState != 2;
                    checkList.add(profileId);

                    if (connected) {
                        PreferenceProfiles.getInstance(context).setActiveProfileId(profileId);
                        PreferenceProfiles.getInstance(context).hideActiveMarker = false;
                        EpgManager.logDebug("CheckConnectionTask: Active connection is fine: "
                                + PreferenceProfiles.getInstance().activeProfile);

                        EpgManager.getInstance(context).notifyListeners("PROFILE_CHANGED",
                                PreferenceProfiles.getInstance().getActiveProfileName());
                    }
                }

                // Last resort: probe the remaining profiles in getProfileKeys order, first those
                // not of type Other and then Other profiles while the autoswitch preference is on
                // (default true), stopping at the first that connects. Profile keys are parsed as
                // integer ids.
                if (!connected) {
                    // Find the first available profile
                    for (String profileStr : PreferenceProfiles.getInstance().getProfileKeys()) {
                        if (!checkList.contains(Integer.valueOf(profileStr))) {
                            if (!PreferenceProfiles.getInstance(context).getProfileString(
                                    "profile_type", "", Integer.valueOf(profileStr)).equals("Other")) {
                                powerState = DeviceClient.getInstance().probePowerState(Integer.valueOf(profileStr));
                                connected = !isCancelled() && powerState != -1 && powerState != 2;

                                if (connected) {
                                    EpgManager.logDebug("CheckConnectionTask: Changed to: " + profileStr);
                                    profileChanged = true;
                                    PreferenceProfiles.getInstance(context).setActiveProfileId(Integer.valueOf(profileStr));
                                    PreferenceProfiles.getInstance(context).hideActiveMarker = false;

                                    EpgManager.getInstance(context).notifyListeners("PROFILE_CHANGED",
                                            PreferenceProfiles.getInstance().getActiveProfileName());
                                    break;
                                }
                            }
                        }
                    }

                    // Find the first available profile of type "Other"
                    for (String profileStr : PreferenceProfiles.getInstance().getProfileKeys()) {
                        // The !connected test also skips every remaining Other profile once the
                        // first loop has connected.
                        if (!connected && !checkList.contains(Integer.valueOf(profileStr))) {
                            if (PreferenceProfiles.getInstance(context).getProfileString("profile_type", "",
                                    Integer.valueOf(profileStr)).equals("Other")
                                    && PreferenceProfiles.getInstance(context).getBoolean("autoswitch", true)) {
                                powerState = DeviceClient.getInstance().probePowerState(Integer.valueOf(profileStr));
                                connected = !isCancelled() && powerState != -1 && powerState != 2;

                                if (connected) {
                                    EpgManager.logDebug("CheckConnectionTask: Changed to: " + profileStr);
                                    profileChanged = true;
                                    PreferenceProfiles.getInstance(context).setActiveProfileId(Integer.valueOf(profileStr));
                                    PreferenceProfiles.getInstance(context).hideActiveMarker = false;
                                    EpgManager.getInstance(context).notifyListeners("PROFILE_CHANGED",
                                            PreferenceProfiles.getInstance().getActiveProfileName());
                                    break;
                                }
                            }
                        }
                    }
                }
            } else
                // Check selected profile
                if (targetProfile != null) {
                    // Probes the first profile whose name equals targetProfile and stops there
                    // whether it answers or not. If no name matches, connected stays false and
                    // powerState stays -1. profileChanged is not set on this path.
                    for (String profileStr : PreferenceProfiles.getInstance().getProfileKeys()) {
                        if (PreferenceProfiles.getInstance().getProfileName(Integer.valueOf(profileStr)).equals(targetProfile)) {
                            powerState = DeviceClient.getInstance().probePowerState(Integer.valueOf(profileStr));
                            connected = !isCancelled() && powerState != -1 && powerState != 2;

                            if (connected) {
                                PreferenceProfiles.getInstance(context).setActiveProfileId(Integer.valueOf(profileStr));
                                PreferenceProfiles.getInstance(context).hideActiveMarker = false;

                                EpgManager.getInstance(context).notifyListeners("PROFILE_CHANGED",
                                        PreferenceProfiles.getInstance().getActiveProfileName());
                            }
                            break;
                        }
                    }
                } else {
                    // Only check current profile
                    powerState = DeviceClient.getInstance().probePowerState(PreferenceProfiles.getInstance().activeProfile);
                    connected = !isCancelled() && powerState != -1 && powerState != 2;

                    // Only the current profile is probed and the active profile id is never
                    // changed here; success just clears the hidden marker.
                    if (connected) {
                        PreferenceProfiles.getInstance(context).hideActiveMarker = false;
                    }
                }

            // Only a final power state of 1 records the device name; any other value leaves
            // connectionInfo empty.
            if (powerState == 1)
                connectionInfo = DeviceClient.getInstance().getDeviceName();

            return null;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread. A cancelled task only logs, so
            // profileCheckRunning and the parent's fields keep their values.
            if (!isCancelled()) {
                EpgManager.logDebug("Profile check finished, powerstate: " + powerState + " Result: " + connected + " Activated: "
                        + PreferenceProfiles.getInstance(parent.context).getActiveProfileName());
                // The parent fields are updated before POWERSTATE_AVAILABLE is sent, so listeners
                // read this check's values.
                parent.powerState = powerState;
                parent.connectionInfo = connectionInfo;
                EpgManager.getInstance(parent.context).notifyListeners("POWERSTATE_AVAILABLE", null);

                // Taken when the task was created, before the background part may clear it, so the
                // block further down runs only on an offline-to-online change or a profile switch.
                boolean markerWasHidden = markerWasHiddenAtStart;
                // A failure hides the active marker and sends the offline string as the profile
                // name; the next task's constructor then sees a hidden marker.
                if (!connected) {
                    PreferenceProfiles.getInstance(parent.context).hideActiveMarker = true;
                    EpgManager.getInstance(parent.context).notifyListeners("PROFILE_CHANGED",
                            parent.context.getString(R.string.offline));
                }

                // The error dialog appears only for user-requested checks. Next broadcasts
                // SHOW_PROFILE_SWITCH_DIALOG, and Details opens a second dialog holding these
                // details.
                if (showDialog && !connected) {
                    String details = EpgManager.getErrorMessage(parent.context);
                    // An underscore in the internal host preference replaces the generic error
                    // text with the underscore message.
                    if (!connected && PreferenceProfiles.getInstance(parent.context).getString("edittext_host_internal", "").contains("_"))
                        details = parent.context.getString(R.string.underscore_not_allowed);

                    AlertDialog.Builder builder = new AlertDialog.Builder(parent.context,
                            EpgManager.getInstance(parent.context).getDialogTheme());
                    builder.setTitle(R.string.connection_error);
                    builder.setMessage(R.string.connection_error_msg);
                    builder.setPositiveButton(R.string.next, new ShowProfileSwitchListener(parent));
                    builder.setNegativeButton(R.string.details, new ConnectionErrorDetailsListener(parent, details, connected));
                    // Exceptions from show() are ignored, so the rest of onPostExecute still runs,
                    // including clearing profileCheckRunning.
                    try {
                        builder.create().show();
                    } catch (Exception e) {
                    }
                }

                // When the connected profile's name differs from the remembered title, profile
                // data is reset and PROFILE_CHANGED is sent with null before the title is updated.
                // Example: the title is the offline title and profile A connects, so the data is
                // reset once and the title becomes A.
                if (connected && !ProfileState.currentTitle.equals(PreferenceProfiles.getInstance(parent.context).getActiveProfileName())) {
                    EpgManager.getInstance(parent.context).resetProfileData();
                    EpgManager.getInstance(parent.context).notifyListeners("PROFILE_CHANGED", null);
                }
                if (connected) {
                    ProfileState.currentTitle = PreferenceProfiles.getInstance(parent.context).getActiveProfileName();
                }
                if (connected && profileChanged) {
                    if (!ProfileState.currentTitle.equals(PreferenceProfiles.getInstance(parent.context).getActiveProfileName())) {
                        ProfileState.currentTitle = PreferenceProfiles.getInstance(parent.context).getActiveProfileName();
                    }
                } else if (!showDialog && !connected
                        && !ProfileState.currentTitle.equals(parent.context.getString(R.string.offline_title))) {
                    // Only a failing automatic check sets the offline title; a failed
                    // user-requested switch keeps the previous title.
                    ProfileState.currentTitle = parent.context.getString(R.string.offline_title);
                }

                // Reconnect work runs when the check succeeded and either the marker was hidden
                // when the task started or the active profile differs from the one recorded by the
                // task constructor.
                if (connected && (markerWasHidden || parent.activeProfileId != PreferenceProfiles.getInstance(parent.context).activeProfile)) {
                    EpgManager.logDebug("onConnectionCheckTaskCompleted: Result " + connected + " Active profile: "
                            + PreferenceProfiles.getInstance().activeProfile);

                    // Re-send timers that were created while offline
                    if (PreferenceProfiles.getInstance(parent.context).getBoolean("offline_timer_available", false)) {
                        // The flag is cleared before the query, so the stored timers are queued
                        // once for each time the flag is set.
                        PreferenceProfiles.getInstance(parent.context).putBoolean("offline_timer_available", false);
                        EpgDatabase database = EpgManager.getInstance(parent.context).database;
                        // Selects enabled timers that have not yet ended and whose state is -100.
                        // The end column is compared as a string with the current time, formatted
                        // in the EpgDatabase date-time format.
                        String selection = "disabled = 0  AND end > \"" + EpgDatabase.getDateTimeFormat().format(new Date())
                                + "\" AND state = -100";
                        // An Other profile id of 0 matches rows with no pid, and any other id
                        // matches rows with that pid. Results are ordered by start, so the timers
                        // are queued in start order.
                        String where = PreferenceProfiles.getInstance(database.context).getOtherProfileId() == 0 ? selection + " AND pid IS NULL"
                                : selection + " AND pid = " + PreferenceProfiles.getInstance(database.context).getOtherProfileId();
                        List<TimerEntry> timers = EpgDatabase.parseTimers(database.database.query("timer",
                                null, where, null, null, null, "start"));
                        if (timers.size() > 0) {
                            List<Object> keys = new ArrayList<Object>();
                            // Each timer is queued as a HIGH priority TimerAddAction.
                            for (TimerEntry timer : timers) {
                                TaskManager.getInstance(parent.context).addTask(
                                        new TimerAddAction("Offline timer", Task.TaskPriority.HIGH, timer));
                                if (!keys.contains(timer.hashKey())) {
                                    keys.add(timer.hashKey());
                                }
                            }
                        }
                    }

                    // With check_resumeupdate on (default true), an update is retried when
                    // lastUpdateFailed is set or when the planned update time has passed with no
                    // newer completed update.
                    if (PreferenceProfiles.getInstance(parent.context).getBoolean("check_resumeupdate", true)) {
                        boolean updateFailed = PreferenceProfiles.getInstance(parent.context).getBoolean("lastUpdateFailed", false);
                        String lastUpdate = PreferenceProfiles.getInstance(parent.context).getString("last_autoupdate", null);
                        String nextUpdate = PreferenceProfiles.getInstance(parent.context).getString("next_autoupdate", null);
                        EpgManager.logDebug("Last update: " + lastUpdate + " Next update: " + nextUpdate);
                        if (!updateFailed && nextUpdate != null && nextUpdate.length() > 0 && lastUpdate != null && lastUpdate.length() > 0) {
                            try {
                                Date nextDate = EpgDatabase.getDateTimeFormat().parse(nextUpdate);
                                Date lastDate = EpgDatabase.getDateTimeFormat().parse(lastUpdate);
                                Date now = new Date();
                                // Example: last update 08:00, next planned 12:00 and now 13:00
                                // give last before next before now, so the 12:00 update counts as
                                // missed. Dates that cannot be parsed leave updateFailed as it was
                                // read.
                                if (lastDate.before(nextDate) && nextDate.before(now)) {
                                    EpgManager.logDebug("Skipped update. Retrying.");
                                    updateFailed = true;
                                }
                            } catch (ParseException e) {
                            }
                        }
                        if (updateFailed) {
                            EpgManager.logDebug("Last update failed. Trying again");
                            Calendar calendar = Calendar.getInstance();
                            // The retry alarm is set one minute from now with request code 124,
                            // using the current data-update and interval preferences.
                            calendar.add(Calendar.MINUTE, 1);
                            AlarmManagerReceiver.setupAlarmWithRequestCode(parent.context,
                                    PreferenceProfiles.getInstance(parent.context).getBoolean("check_dataupdate", false),
                                    PreferenceProfiles.getInstance(parent.context).getString("update_interval", "0"),
                                    calendar.getTimeInMillis(), false, 124);
                        }
                    }

                    // previousIsOther uses the profile recorded at task creation. A switch to or
                    // from an Other profile queues a BACKGROUND_CUSTOM NoOpTask unless
                    // isVariantOne is true.
                    boolean previousIsOther = PreferenceProfiles.getInstance(parent.context)
                            .getProfileString("profile_type", "", parent.activeProfileId).equals("Other");
                    boolean activeIsOther = PreferenceProfiles.getInstance(parent.context).getString("profile_type", "").equals("Other");
                    if (parent.activeProfileId != PreferenceProfiles.getInstance(parent.context).activeProfile
                            && (previousIsOther || activeIsOther)) {
                        EpgManager.logDebug("Other receiver switch happened");
                        if (!EpgManager.getInstance(parent.context).isVariantOne()) {
                            TaskManager.getInstance(parent.context).addTask(
                                    new NoOpTask("Receiver switch", Task.TaskPriority.BACKGROUND_CUSTOM));
                        }
                    }

                    if (PreferenceProfiles.getInstance(parent.context).getBoolean("check_timer_autoupdate", true)
                            && !EpgManager.getInstance(parent.context).isVariantOne()
                            && !EpgManager.getInstance(parent.context).isDreamPlayer()) {
                        // With timer auto-update on and neither mode flag set, timers are
                        // refreshed only when profile 0 is active or the switch involves an Other
                        // profile. noOtherProfile is true when neither side is Other, and an
                        // AutoTimer refresh follows when check_autotimer is on (default true).
                        if (PreferenceProfiles.getInstance(parent.context).activeProfile == 0 || previousIsOther || activeIsOther) {
                            TaskManager taskManager = TaskManager.getInstance(parent.context);
                            boolean noOtherProfile = !previousIsOther && !activeIsOther;
                            taskManager.addTask(new TimerRefreshAction("Timer Update", Task.TaskPriority.BACKGROUND_CUSTOM, true, noOtherProfile));
                            if (PreferenceProfiles.getInstance(parent.context).getBoolean("check_autotimer", true)) {
                                TaskManager.getInstance(parent.context).addTask(
                                        new AutoTimerRefreshAction("AutoTimer", Task.TaskPriority.NORMAL, false));
                            }
                        }
                    } else if (EpgManager.getInstance(parent.context).isDreamPlayer()
                            || EpgManager.getInstance(parent.context).isVariantOne()) {
                        // In Dream player or variant-one mode a plain BACKGROUND timer refresh is
                        // queued whatever check_timer_autoupdate says. With auto-update off and
                        // neither mode set, no refresh is queued.
                        TaskManager.getInstance(parent.context).addTask(
                                new TimerRefreshAction("Timer Update", Task.TaskPriority.BACKGROUND, false, false));
                    }
                }

                if (markerWasHidden && !connected) {
                    boolean offlineActive = OfflineState.active;
                }
                // The flag is cleared only here, after all follow-up work, so that a new automatic
                // check can start; PROFILE_SEARCHING_DONE then tells listeners that the check is
                // over.
                ProfileAutoSwitcher.profileCheckRunning = false;
                EpgManager.getInstance(parent.context).notifyListeners("PROFILE_SEARCHING_DONE", null);
            } else
                EpgManager.logDebug("Profile check skipped");
        }
    }
}
