/*
 * Handles alarm broadcasts for timer recordings, choosing the path by the intent's extras. A
 * "sale" flag ends at once, and timer ids 2000 to 2004 only re-arm timer alarms. Action CANCEL
 * removes the notification with that id; any other intent posts a "recording in progress"
 * notification keyed by the timer id, with show and hide actions opening MainActivity. When an end
 * time is given, a CANCEL broadcast back to this receiver is scheduled for it. The timer-check,
 * CANCEL and notification paths each finish by passing the timer id to
 * EpgManager.addAlarmsForTimers; any exception is only logged.
 */
package de.zenrotec.dreamepg;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dvbc.player.R;

import java.util.Date;

public class NotificationAlarmReceiver extends BroadcastReceiver {

    private Context context;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final EpgManager epg = EpgManager.getInstance(context);
        EpgManager.logDebug("Notification alarm starting");

        this.context = context;
        // The returned instance is not kept; the call is made only for its effect with this
        // context.
        PreferenceProfiles.getInstance(context);

        // Stays 0 when no timerid extra is present, so the notification and its PendingIntents
        // then use id 0.
        int id = 0;

        try {

            // A missing extras bundle throws here and is logged by the catch below, so nothing is
            // shown.
            if ("true".equals(intent.getExtras().getString("sale"))) {
                return;
            }

            final NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            String timerId = intent.getExtras().getString("timerid");
            EpgManager.logDebug("Notification alarm timerid " + timerId);
            if (timerId != null) {
                // Timer ids arrive as "ID:<number>"; for example "ID:2003" becomes 2003, while a
                // non-numeric rest throws NumberFormatException and ends in the catch.
                timerId = timerId.replace("ID:", "");
                id = Integer.parseInt(timerId);

                // TIMER CHECK
                final boolean timerCheckIntent = id >= 2000 && id < 2005;
                // The five ids 2000 to 2004 mark timer-check alarms: they re-arm timer alarms and
                // post nothing.
                if (timerCheckIntent) {
                    epg.addAlarmsForTimers(Integer.valueOf(timerId));
                    return;
                }
            }

            if ("CANCEL".equals(intent.getExtras().getString("action"))) {
                EpgManager.logDebug("Notification alarm CANCEL timerid " + timerId);
                // Removes the notification posted earlier under the same id by the path below.
                notificationManager.cancel(id);
                epg.addAlarmsForTimers(Integer.valueOf(timerId));
                return;
            }

            Date endDate = null;

            if (intent.getExtras().getString("end") != null) {
                // A malformed end string throws ParseException and skips the notification
                // entirely.
                endDate = EpgDatabase.getDateTimeFormat().parse(intent.getExtras().getString("end"));
            }

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default").setSmallIcon(R.drawable.ic_adjust_white_18dp)
                    .setContentTitle(context.getString(R.string.timer_recording_progress)).setContentText(intent.getExtras().getString("title"));

            // Inbox Style
            final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            // Sets a title for the Inbox style big view
            inboxStyle.setBigContentTitle(context.getString(R.string.timer_recording_progress));

            inboxStyle.addLine(intent.getExtras().getString("title"));
            inboxStyle.addLine(intent.getExtras().getString("desc"));

            if (endDate != null) {
                inboxStyle.setSummaryText(context.getString(R.string.timer_until) + " " + EpgDatabase.getShortDateTimeFormat().format(endDate));
            }

            builder.setStyle(inboxStyle);

            Intent resultIntent = null;

            resultIntent = new Intent(context, MainActivity.class);

            resultIntent.setAction("INTENT_TIMER");
            resultIntent.putExtra("INTENT_TIMER", true);
            // Current time in the EPG date-time format, so each built intent carries a distinct
            // INTENTID.
            resultIntent.putExtra("INTENTID", EpgDatabase.getDateTimeFormat().format(new Date()));

            resultIntent.putExtra("timerid", intent.getExtras().getString("timerid"));
            resultIntent.putExtra("title", intent.getExtras().getString("title"));
            resultIntent.putExtra("start", intent.getExtras().getString("start"));

            final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, resultIntent, 0);

            builder.addAction(R.drawable.ic_view_list_white_18dp, context.getString(R.string.sr_show), resultPendingIntent);

            builder.setContentIntent(resultPendingIntent);

            // Tapping does not remove the notification; when an end time was given, the CANCEL
            // alarm scheduled below removes it then.
            builder.setAutoCancel(false);

            resultIntent = new Intent(context, MainActivity.class);

            resultIntent.setAction("INTENT_TIMER_HIDE");
            resultIntent.putExtra("INTENT_TIMER_HIDE", true);
            resultIntent.putExtra("INTENTID", EpgDatabase.getDateTimeFormat().format(new Date()) + "_HIDE");

            resultIntent.putExtra("timerid", intent.getExtras().getString("timerid"));
            resultIntent.putExtra("title", intent.getExtras().getString("title"));
            resultIntent.putExtra("start", intent.getExtras().getString("start"));

            PendingIntent resultPendingIntentHide;

            // The timer id is the request code so each timer's "hide" intent keeps its own extras;
            // the action keeps it apart from the "show" intent of the same timer.
            resultPendingIntentHide = PendingIntent.getActivity(context, id, resultIntent, 0);

            builder.addAction(R.drawable.ic_delete_white_18dp, context.getString(R.string.timer_hide), resultPendingIntentHide);

            EpgManager.logDebug("Building notification with ID " + timerId);
            notificationManager.notify(id, builder.build());

            if (endDate != null) {
                // Schedule the removal of the notification at the end of the recording
                final Intent cancelIntent = new Intent(epg.context, NotificationAlarmReceiver.class);
                // The "ID:" prefix lets the CANCEL run parse the id the same way as above.
                cancelIntent.putExtra("timerid", "ID:" + id);
                cancelIntent.putExtra("action", "CANCEL");
                // Request code id + 1000 keeps the cancel broadcast apart from the id-coded
                // activity intents; for example, timer 17 uses 1017. FLAG_UPDATE_CURRENT replaces
                // the extras of an existing one.
                final PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(epg.context, id + 1000, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                final AlarmManager alarmManager = (AlarmManager) epg.context.getSystemService(Context.ALARM_SERVICE);
                EpgManager.logDebug("Adding notification cancel alarm ID " + id + ": "
                        + EpgDatabase.getDateTimeFormat().format(endDate.getTime()));
                EpgManager.setAlarm(alarmManager, endDate, cancelPendingIntent);
            }

            epg.addAlarmsForTimers(Integer.valueOf(timerId));

        } catch (final Exception ex) {
            EpgManager.logDebug("Exception in NotificationAlarmReceiver: " + ex.getMessage());
        }

    }

}
