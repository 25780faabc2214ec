/*
 * Drives the prime-time collection widget. onUpdate binds each widget's list to
 * PrimeRemoteViewsService and sets a click template. onReceive handles three custom actions before
 * handing every intent to the base class. A row tap arrives as TOAST_ACTION with the row's fill-in
 * extras and opens MainActivity at that event. CONFIGURATION_CHANGED, sent by the configuration
 * screen, rebuilds all widgets, and REFRESH_WIDGETS also makes each list reload its data first.
 */
package de.zenrotec.dreamepg.widget.prime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dvbc.player.R;

import java.util.Date;

public class PrimeWidgetProvider extends AppWidgetProvider {

	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {

		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(final Context context) {

		super.onDisabled(context);
	}

	@Override
	public void onEnabled(final Context context) {

		super.onEnabled(context);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Any exception during handling is caught and dropped, so a failing action gives no
		// feedback.
		try {
			if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION")) {
				// These extras come from the tapped row's fill-in intent, merged into the template
				// set in onUpdate.
				final String ev_serviceref = intent.getStringExtra("de.zenrotec.dreamepg.widget.EVENT_SERVICEREF");
				final String ev_start = intent.getStringExtra("de.zenrotec.dreamepg.widget.EVENT_START");

				final Intent startIntent = new Intent(context, MainActivity.class);
				startIntent.putExtra("de.zenrotec.dreamepg.widget.EVENT_SERVICEREF", ev_serviceref);
				startIntent.putExtra("de.zenrotec.dreamepg.widget.EVENT_START", ev_start);
				// Needed because the activity is started from a receiver context rather than from
				// an activity.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// INTENTID holds the current time as text, so each start intent carries a fresh
				// value.
				startIntent.putExtra("INTENTID", EpgDatabase.getDateTimeFormat().format(new Date()));

				startIntent.setAction("de.zenrotec.dreamepg.widget.EVENT_ID");
				context.startActivity(startIntent);
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.widget.prime.CONFIGURATION_CHANGED")) {
				final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				final ComponentName thisAppWidgetComponentName = new ComponentName(context.getPackageName(), PrimeWidgetProvider.class.getName());
				final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
				onUpdate(context, appWidgetManager, appWidgetIds);
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.widget.prime.REFRESH_WIDGETS")) {
				final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				final ComponentName thisAppWidgetComponentName = new ComponentName(context.getPackageName(), PrimeWidgetProvider.class.getName());
				final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);

				// Makes each widget's factory run onDataSetChanged, reloading its events, before
				// the widgets are rebuilt.
				for (int i = 0; i < appWidgetIds.length; i++)
					appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.stack_view);

				onUpdate(context, appWidgetManager, appWidgetIds);
			}

			// Calling the base class afterwards routes the standard widget broadcasts, such as
			// updates, to onUpdate and the other callbacks.
			super.onReceive(context, intent);
		} catch (final Exception e) {

		}
	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			final Intent intent = new Intent(context, PrimeRemoteViewsService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// Intents that differ only in extras compare as equal, so the widget id is also
			// written into the data URI; without it, all widgets could share one factory.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_prime_layout);
			rv.setRemoteAdapter(appWidgetIds[i], R.id.stack_view, intent);

			// The empty view is displayed when the collection has no items.
			// It should be a sibling of the collection view.
			rv.setEmptyView(R.id.stack_view, R.id.empty_view);

			// Items of a collection cannot set their own pending intents, so the collection gets
			// a pending intent template that each item completes with its fill-in intent.
			final Intent toastIntent = new Intent(context, PrimeWidgetProvider.class);
			toastIntent.setAction("de.zenrotec.dreamepg.TOAST_ACTION");
			toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			final PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context, 0, toastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setPendingIntentTemplate(R.id.stack_view, toastPendingIntent);

			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);

		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
