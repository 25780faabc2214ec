/*
 * Provider for the single-service stream widget: onUpdate reads each widget's stored service
 * reference, shows its picon or name in the stream layout and attaches a broadcast PendingIntent
 * carrying that reference. A click comes back to onReceive as ACTION_TOAST and starts
 * MainActivityPlayer with the reference, while ACTION_WIDGET_CONFIGURE rebuilds every widget of
 * this provider. The public constants are shared with StreamWidgetConfigurePlayer, which writes
 * the preferences read here, and ITEM_SERVICEREF is also used by the button widget for its
 * launches.
 */
package de.zenrotec.dreamepg.widget.stream;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import de.zenrotec.dreamepg.MainActivityPlayer;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dvbc.player.R;

import java.util.Date;

/**
 * Implementation of App Widget functionality.
 */
public class StreamWidgetProviderPlayer extends AppWidgetProvider
{

	/**
	 * Preferences file holding one entry per widget, keyed by PREF_STREAM_SERVICE plus the widget
	 * id.
	 */
	public static final String WIDGET_PREFERENCES_NAME = "de.zenrotec.dreamepg.widget.stream.StreamWidgetProviderPlayer";

	/**
	 * Extra key for the service reference, used both on the click broadcast and on the intent that
	 * starts MainActivityPlayer.
	 */
	public static final String ITEM_SERVICEREF = "de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF";

	public static final String PREF_STREAM_SERVICE = "stream_svc";

	public static final String ACTION_WIDGET_CONFIGURE = "de.zenrotec.dreamepg.widget.stream.CONFIGURATION_CHANGED";

	/**
	 * Action of the click broadcast built in onUpdate and handled in onReceive.
	 */
	private static final String ACTION_TOAST = "de.zenrotec.dreamepg.TOAST_ACTION";

	/**
	 * Stored instead of a reference when no service was chosen; onUpdate then skips the picon and
	 * name lookup.
	 */
	public static final String SVCREF_CURRENT = "CURRENT";

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context)
	{
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// A broadcast without an action throws here and is dropped by the catch below.
			if (intent.getAction().equals(ACTION_TOAST))
			{
				// Taken from the click intent, so it may be SVCREF_CURRENT, which is passed
				// through unchanged.
				String streamRef = intent.getStringExtra(ITEM_SERVICEREF);

				Intent intentStream = new Intent(context, MainActivityPlayer.class);
				intentStream.putExtra(StreamWidgetProviderPlayer.ITEM_SERVICEREF, streamRef);
				// Needed to start an activity from a receiver context, which has no activity task
				// of its own.
				intentStream.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentStream.putExtra("INTENTID", EpgDatabase.getDateTimeFormat().format(new Date()));
				intentStream.setAction("de.zenrotec.dreamepg.widget.STREAM_SERVICE");
				context.startActivity(intentStream);
			}
			else
				if (intent.getAction().equals(ACTION_WIDGET_CONFIGURE))
				{
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					ComponentName thisAppWidget = new ComponentName(context.getPackageName(), StreamWidgetProviderPlayer.class.getName());
					int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
					// Updates every widget of this provider, not only the one named in the "id"
					// extra.
					onUpdate(context, appWidgetManager, appWidgetIds);
				}

			// Called after the custom handling so standard widget broadcasts still reach onUpdate
			// and the other callbacks.
			super.onReceive(context, intent);

		}
		catch (Exception e)
		{
			// Errors while handling the broadcast are ignored
		}

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Perform this loop procedure for each App Widget that belongs to this
		// provider

		for (int i = 0; i < appWidgetIds.length; ++i)
		{
			String streamRef = StreamWidgetConfigurePlayer.loadStream(context, appWidgetIds[i]);

			// Widgets with no stored reference are skipped and receive no update here.
			if (streamRef != null)
			{
				// Get the layout for the App Widget and attach an on-click listener
				// to the button

				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_stream_layout);

				// For SVCREF_CURRENT the layout keeps its default content and only the click
				// handlers are set.
				if (!streamRef.equals(SVCREF_CURRENT))
				{
					Service2 s = EpgManager.getInstance(context).findServiceByRef(streamRef);

					Bitmap picon = EpgManager.getInstance(context).getPicon(streamRef, true);

					boolean usePicons = PreferenceProfiles.getInstance(context).getBoolean("check_usepicons", true);

					// Three outcomes: with a picon, it is shown with both labels; with a known
					// service but no picon, only the text labels remain; with neither, buttonLogo
					// is shown.
					if (usePicons && picon != null)
					{

						views.setBitmap(R.id.imageButtonStreamIcon, "setImageBitmap", picon);
						views.setTextViewText(R.id.streamLabel, context.getString(R.string.widget_stream_stream));

						// findServiceByRef may return null, in which case the second label keeps
						// its layout default.
						if (s != null)
							views.setTextViewText(R.id.streamLabel2, s.serviceName2);

						views.setViewVisibility(R.id.imageButtonStreamIcon, View.VISIBLE);
						views.setViewVisibility(R.id.buttonLogo, View.GONE);

					}
					else
					{

						views.setTextViewText(R.id.streamLabel, context.getString(R.string.widget_stream_stream));

						if (s != null)
						{
							views.setTextViewText(R.id.streamLabel2, s.serviceName2);

							views.setViewVisibility(R.id.buttonLogo, View.GONE);
							views.setViewVisibility(R.id.imageButtonStreamIcon, View.GONE);
						}
						else
						{
							views.setViewVisibility(R.id.buttonLogo, View.VISIBLE);
							views.setViewVisibility(R.id.imageButtonStreamIcon, View.GONE);
						}
					}
				}

				Intent intent = new Intent(context, StreamWidgetProviderPlayer.class);
				intent.setAction(ACTION_TOAST);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				intent.putExtra(ITEM_SERVICEREF, streamRef);
				// Request code is the widget id, so widgets showing different services keep
				// separate PendingIntents; an existing one for the same id gets the current
				// extras.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
						appWidgetIds[i], intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// All three views share one PendingIntent, so a click on whichever is visible
				// starts the same stream.
				views.setOnClickPendingIntent(R.id.streamWidget, pendingIntent);
				views.setOnClickPendingIntent(R.id.imageButtonStreamIcon, pendingIntent);
				views.setOnClickPendingIntent(R.id.buttonLogo, pendingIntent);

				// Instruct the widget manager to update the widget
				appWidgetManager.updateAppWidget(appWidgetIds[i], views);
			}
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
