/*
 * Keeps the automatic data update and the daily widget refresh scheduled through AlarmManager. The
 * update alarm fires AlarmReceiver, and the widget alarm sends the PrimeWidgetProvider refresh
 * broadcast. onReceive handles boot, clock and timezone broadcasts by reading the update settings
 * from PreferenceProfiles and passing them to setupAlarm. On boot it first lets checkLastUpdate
 * schedule a one-minute retry if the last update failed or was missed. SettingsListener
 * reschedules with a changed value before that value is stored, and all scheduling ends in
 * setupAlarmWithRequestCode, which cancels, recomputes, stores next_autoupdate and re-arms the
 * widget alarm.
 */
package de.zenrotec.dreamepg;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.widget.prime.PrimeWidgetProvider;
import org.apache.commons.lang3.time.DateUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class AlarmManagerReceiver extends BroadcastReceiver {	
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String intAction = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(intAction)) {
			EpgManager.logDebug("AlarmManagerReceiver: Received boot complete event");		
			ProfileAutoSwitcher.getInstance(context); // Init autoswitch profile
			
			// Check for last autoupgrade and reset if neccessary
			boolean lastUpdateOk = checkLastUpdate(context);
			
			if (lastUpdateOk) { // otherwise the retry alarm has already been set
				scheduleFromSettings(context);
			}
			// Timer alarms are re-registered on every boot whatever checkLastUpdate returned; the
			// cast to Integer selects the Integer overload of addAlarmsForTimers.
			EpgManager.getInstance(context).addAlarmsForTimers((Integer) null);
			return;
		}
		// A clock or timezone change moves where the stored hour and minute fall, so the alarm is
		// recomputed from the settings; no retry check is made for these events.
		if (Intent.ACTION_TIME_CHANGED.equals(intAction)) {
			EpgManager.logDebug("AlarmManagerReceiver: Received time change event");
			scheduleFromSettings(context);
			return;
		}
		if (Intent.ACTION_TIMEZONE_CHANGED.equals(intAction)) {
			EpgManager.logDebug("AlarmManagerReceiver: Received timezone change event");
			scheduleFromSettings(context);
		}				
	}

	/**
	 * Returns false only after it has scheduled a retry alarm with request code 124, and returns
	 * true when check_resumeupdate is off or no failure is found. Besides the stored
	 * lastUpdateFailed flag, an update counts as failed when last_autoupdate < next_autoupdate <
	 * now, meaning the planned run time passed with no newer completed run recorded.
	 */
	private static boolean checkLastUpdate(Context context) {
		if (PreferenceProfiles.getInstance(context).getBoolean("check_resumeupdate", true)) {
			boolean lastUpdateFailed = PreferenceProfiles.getInstance(context).getBoolean(
					"lastUpdateFailed", false);
			String lastUpdate = PreferenceProfiles.getInstance(context).getString(
					"last_autoupdate", null);
			String nextUpdate = PreferenceProfiles.getInstance(context).getString(
					"next_autoupdate", null);

			EpgManager.logDebug("Last update: " + lastUpdate + " Next update: " + nextUpdate);

			// Both timestamps must be present and non-empty; an unparsable one is swallowed below
			// and leaves the flag as it was read.
			if (!lastUpdateFailed && nextUpdate != null && nextUpdate.length() > 0
					&& lastUpdate != null && lastUpdate.length() > 0) {
				try {
					Date dNextUpdate = EpgDatabase.getDateTimeFormat().parse(nextUpdate);
					Date dLastUpdate = EpgDatabase.getDateTimeFormat().parse(lastUpdate);
					Date dNow = new Date();

					// Example: last run yesterday at 03:30, next planned today at 03:30, now 09:00
					// gives last < next < now, so the run is treated as missed.
					if (dLastUpdate.before(dNextUpdate) && dNextUpdate.before(dNow)) {
						EpgManager.logDebug("Skipped update. Retrying.");
						lastUpdateFailed = true;
					}
				} catch (ParseException e) {
				}
			}

			if (lastUpdateFailed) {
					EpgManager.logDebug("Last update failed. Trying again");
					Calendar calendarTime = Calendar.getInstance();
					calendarTime.add(Calendar.MINUTE, 1); //add one minute to retry
					// setupAlarmWithRequestCode keeps only the hour and minute of this time on
					// today's date, so at 10:15:30 the retry lands at 10:16:00. It is set only
					// when check_dataupdate is true and update_interval is non-empty.
					setupAlarmWithRequestCode(context, PreferenceProfiles.getInstance(
							context).getBoolean("check_dataupdate", false),
							PreferenceProfiles.getInstance(context).getString("update_interval", "0"),
							calendarTime.getTimeInMillis(), false, 124);
					return false;
			}
		}
		return true;
	}

	private static void scheduleFromSettings(Context context) {
		setupAlarm(context, PreferenceProfiles.getInstance(context).getBoolean(
				"check_dataupdate", false), PreferenceProfiles.getInstance(context).getString(
				"update_interval", "0"), PreferenceProfiles.getInstance(context).getLong("update_time", 0),
				false);
	}
	
	/**
	 * Uses request code 123, the regular update alarm. When checkCallerIsAlarmRecevier is true and
	 * last_autoupdate parses, the next run is pushed one further interval ahead.
	 */
	public static void setupAlarm(Context context, boolean dataUpdate, String updateInterval,
			long updateTime, boolean checkCallerIsAlarmRecevier) {
		setupAlarmWithRequestCode(context, dataUpdate, updateInterval, updateTime, checkCallerIsAlarmRecevier, 123);		
	}

	/**
	 * The update alarm is scheduled only when dataUpdate is true and updateInterval is non-empty;
	 * the widget alarm at the end is re-armed on every call.
	 */
	@TargetApi(19)
	public static void setupAlarmWithRequestCode(Context context, boolean dataUpdate, String updateInterval,
			long updateTime, boolean checkCallerIsAlarmRecevier, int requestCode) {
		EpgManager.logDebug("setupAlarm");

		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(
				context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancelling first means that switching the data update off leaves no alarm for this
		// request code. Any exception from cancel is ignored.
		try {
			alarmMgr.cancel(alarmIntent);
		} catch (Exception e1) {
		}

		if (dataUpdate) {
			Calendar calendar_alarm = Calendar.getInstance();
			calendar_alarm.setTimeInMillis(updateTime);

			if (updateInterval.length() > 0) {
				Calendar cUpdateTime = Calendar.getInstance();
				// The setting is offset by one: "0" gives a step of 1 day and "1" a step of 2
				// days. A non-numeric value throws NumberFormatException.
				int interval = Integer.parseInt(updateInterval) + 1;

				Calendar cLastUpdate = Calendar.getInstance();
				Calendar cCurrent = Calendar.getInstance();
				// The candidate is today's date with the configured hour and minute; no other
				// field of updateTime is used.
				cCurrent.set(Calendar.HOUR_OF_DAY, calendar_alarm.get(Calendar.HOUR_OF_DAY));
				cCurrent.set(Calendar.MINUTE, calendar_alarm.get(Calendar.MINUTE));
				cCurrent.set(Calendar.SECOND, 0);

				String lastUpdate = PreferenceProfiles.getInstance(context).getString(
						"last_autoupdate", "");
				if (lastUpdate != null && lastUpdate.length() > 0) {
					try {
						String dateString = lastUpdate;
						cLastUpdate.setTime(DateUtils.parseDate(dateString,
								EpgDatabase.getDateTimeFormat().getPattern()));
						// After a completed run the next alarm moves a full interval ahead; a
						// parse failure skips this step.
						if (checkCallerIsAlarmRecevier) {
							cCurrent.add(Calendar.DAY_OF_YEAR, interval);
						}
					} catch (ParseException e) {
					}
				}

				
				// cUpdateTime holds the current time, so a time already passed today moves on by
				// one interval. Example: now 14:00, update at 03:30, interval setting "1" gives a
				// step of 2, so the alarm goes to 03:30 two days later.
				if (!cCurrent.after(cUpdateTime)) {
					cCurrent.add(Calendar.DAY_OF_YEAR, interval);
				}		
				
				// codes for requestcodes: 123=autoupdate, 124=resume if last update failed
				alarmIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(
						context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
				EpgManager.logDebug("Setting up data update alarm to: "
						+ EpgDatabase.getDateTimeFormat().format(cCurrent.getTime()));
				EpgManager.setAlarm(alarmMgr, cCurrent.getTime(), alarmIntent);
				// This value is what checkLastUpdate compares against last_autoupdate after a
				// reboot.
				PreferenceProfiles.getInstance(context).putString("next_autoupdate",
						EpgDatabase.getDateTimeFormat().format(cCurrent.getTime()));
			}
		}

		// Setup alarm for epg widget update
		final Intent intentWidget = new Intent(context, PrimeWidgetProvider.class);
		intentWidget.setAction("de.zenrotec.dreamepg.widget.prime.REFRESH_WIDGETS");
		final PendingIntent pendingIntentWidget = PendingIntent.getBroadcast(context,
				0,
				intentWidget,
				0);
		Calendar updateTimeWidget = Calendar.getInstance();
		updateTimeWidget.add(Calendar.DAY_OF_YEAR, 1);
		updateTimeWidget.set(Calendar.HOUR_OF_DAY, 0);
		updateTimeWidget.set(Calendar.MINUTE, 10);
		// The alarm starts at 00:10 tomorrow and repeats daily. RTC does not wake the device, so a
		// firing that falls while it sleeps is delivered when it next wakes.
		alarmMgr.setRepeating(AlarmManager.RTC, updateTimeWidget.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, pendingIntentWidget);

	}

	/**
	 * Reschedules the update alarm when a data update setting changes (events ALARM_CHANGED_CHECK,
	 * ALARM_CHANGED_INTERVAL, ALARM_CHANGED_TIME). The event carries the new value, which is not
	 * stored yet when the preference fires it.
	 */
	public static final class SettingsListener implements PropertyChangeListener {
		private final Context context;

		public SettingsListener(Context context) {
			this.context = context;
		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			String name = event.getPropertyName();
			Object value = event.getNewValue();
			// Any other property name returns without rescheduling.
			if (!"ALARM_CHANGED_CHECK".equals(name) && !"ALARM_CHANGED_INTERVAL".equals(name)
					&& !"ALARM_CHANGED_TIME".equals(name)) {
				return;
			}

			PreferenceProfiles prefs = PreferenceProfiles.getInstance(context);
			boolean dataUpdate = prefs.getBoolean("check_dataupdate", false);
			String interval = prefs.getString("update_interval", "0");
			long time = prefs.getLong("update_time", 0);
			// Only the changed setting is taken from the event, and a null new value keeps the
			// stored one. Boolean.parseBoolean yields false for anything but "true" in any case,
			// and a non-numeric time makes Long.parseLong throw.
			if ("ALARM_CHANGED_CHECK".equals(name) && value != null) {
				dataUpdate = Boolean.parseBoolean(value.toString());
			} else if ("ALARM_CHANGED_INTERVAL".equals(name) && value != null) {
				interval = value.toString();
			} else if ("ALARM_CHANGED_TIME".equals(name) && value != null) {
				time = Long.parseLong(value.toString());
			}
			EpgManager.logDebug("AlarmManagerReceiver: " + name + " " + value);
			// Passing false means no extra interval is added, even when a last update is recorded.
			setupAlarm(context, dataUpdate, interval, time, false);
		}
	}
}
