/*
 * Robolectric tests of the data-update alarm: they set the update preferences, send system
 * broadcasts or drive the settings dialog, then read the shadow AlarmManager for alarms whose
 * PendingIntent targets AlarmReceiver. The second test fires that alarm and runs the started
 * BackgroundServicePlayer by hand. The helpers select, sort and check those alarms by time of day.
 */
package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import de.zenrotec.dreamepg.database.EpgDatabase;

/** Boot, time change and the settings reschedule the update alarm; the alarm runs the player's update. */
public class AlarmTest extends AppTest {

    @Test
    public void bootTimeChangeAndTheSettingsRescheduleTheUpdateAlarm() throws Exception {
        connectToBox();
        PreferenceProfiles prefs = PreferenceProfiles.getInstance(context);
        prefs.putBoolean("check_dataupdate", true);
        // today() keeps the current date and seconds, so the stored time may already be past; only
        // hour and minute are checked later.
        prefs.putLong("update_time", today(3, 17).getTimeInMillis());
        // The time-change broadcast reschedules from the preferences; idle lets the receiver run
        // first.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();
        assertNextAt(update(context), 3, 17);

        // Settings › data update › update time: 04:41
        PlayerSettingsActivity settings = Robolectric.buildActivity(PlayerSettingsActivity.class, new Intent(context, PlayerSettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.DataUpdateFragment.class.getName())).setup().get();
        PreferenceFragment screen = null;
        // Searches the activity's fragments for the data-update screen; if it is missing, screen
        // stays null and the click below throws.
        for (Fragment fragment : settings.getFragmentManager().getFragments())
            if (fragment instanceof SettingsActivity.DataUpdateFragment)
                screen = (PreferenceFragment) fragment;
        screen.findPreference("update_time").performClick(screen.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = findShown(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(4);
        picker.setMinute(41);
        // Pressing OK alone must reschedule: the alarm is checked right after, with no broadcast.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertNextAt(update(context), 4, 41);

        // booted after a missed update: a retry in a minute
        prefs.putString("last_autoupdate", EpgDatabase.getDateTimeFormat().format(new Date(System.currentTimeMillis() - 2 * 86400000L)));
        prefs.putString("next_autoupdate", EpgDatabase.getDateTimeFormat().format(new Date(System.currentTimeMillis() - 86400000L)));
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<ScheduledAlarm> alarms = updates(context);
        // Sorted earliest first, the retry within a minute comes before the regular 4:41 alarm.
        assertEquals(2, alarms.size());
        assertTrue(alarms.get(0).getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        assertNextAt(alarms.get(1), 4, 41);
    }

    @Test
    public void theAlarmRunsThePlayersUpdateAndSetsTheNextOne() throws Exception {
        connectToBox();
        new ProcessBuilder("logcat", "-c").start().waitFor();
        Calendar now = Calendar.getInstance();
        PreferenceProfiles prefs = PreferenceProfiles.getInstance(context);
        prefs.putBoolean("check_dataupdate", true);
        // Update time set to now, so after the run the next alarm lands one day later at this
        // minute.
        prefs.putLong("update_time", now.getTimeInMillis());
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();

        // Request count before the alarm fires, so only the update's own requests are searched
        // below.
        int asked = box.getRequests().size();
        prefs.setActiveProfileId(2); // the user's second profile: the update runs on the first
        alarms(context).fireAlarm(update(context));
        awaitBackgroundWork();
        // Firing only starts the service; the test builds and runs it itself through create and
        // startCommand.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundServicePlayer.class.getName(), service.getComponent().getClassName());
        BackgroundServicePlayer player = Robolectric.buildService(BackgroundServicePlayer.class, service).create().startCommand(0, 1).get();
        awaitBackgroundWork();
        assertEquals("OK", prefs.getString("updateStatus", ""));
        // the radio channels, which nothing else reads
        assertTrue(box.getRequests().subList(asked, box.getRequests().size()).toString().contains("pids=0,16,17,18,20,5200,5201"));
        now.add(Calendar.DATE, 1);
        // now moved a day ahead: the next alarm keeps hour and minute and must lie over 23 hours
        // away.
        assertNextAt(update(player), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        assertTrue(update(player).getTriggerAtMs() > System.currentTimeMillis() + 23 * 3600000L);
        assertEquals(2, prefs.activeProfile);
    }

    private static Calendar today(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        return at;
    }

    private static org.robolectric.shadows.ShadowAlarmManager alarms(Context of) {
        return shadowOf((AlarmManager) of.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm that starts AlarmReceiver next, as set through the given context. */
    private static ScheduledAlarm update(Context of) {
        List<ScheduledAlarm> alarms = updates(of);
        assertFalse(alarms.isEmpty());
        return alarms.get(0);
    }

    /** The alarms that start AlarmReceiver, earliest first. */
    private static List<ScheduledAlarm> updates(Context of) {
        List<ScheduledAlarm> updates = new ArrayList<ScheduledAlarm>();
        for (ScheduledAlarm alarm : alarms(of).getScheduledAlarms())
            if (AlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                updates.add(alarm);
        // ScheduledAlarm compares by trigger time, so index 0 is the earliest.
        Collections.sort(updates);
        return updates;
    }

    /** The alarm is at that time of day, in the coming day. */
    private static void assertNextAt(ScheduledAlarm alarm, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Compares unpadded text, e.g. "4:41", so 04:05 is written "4:5".
        assertEquals(hour + ":" + minute, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        // Allows up to a minute in the past for an alarm at the current minute, and at most one
        // day ahead.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() - 60000);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 86400000L);
    }
}
