/*
 * Provider for the picon-button stream widget: onUpdate builds, for each widget, a grid layout
 * sized by the stored picon count and fills up to that many buttons with picons, or rendered
 * service names, from the stored bouquet. Each button gets a broadcast PendingIntent back to this
 * provider whose action ends in the button index. onReceive maps that index to the same position
 * in the bouquet's service list and starts MainActivityPlayer with that service reference. The
 * configuration broadcast refreshes all widgets of this provider, and every broadcast is also
 * passed on to AppWidgetProvider's own handling.
 */
package de.zenrotec.dreamepg.widget.stream;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RemoteViews;

import de.zenrotec.dreamepg.MainActivityPlayer;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.adapters.PiconGridAdapter;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dvbc.player.R;

import java.util.Date;
import java.util.List;

public class StreamButtonsWidgetFullProviderPlayer extends AppWidgetProvider
{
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
			// A broadcast without an action throws here and is dropped by the catch at the end.
			if (intent.getAction().equals("de.zenrotec.dreamepg.widget.streambuttons.CONFIGURATION_CHANGED"))
			{
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisAppWidget = new ComponentName(context.getPackageName(), StreamButtonsWidgetFullProviderPlayer.class.getName());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
				// Execution then continues into the button checks below; pos stays -1 for this
				// action, so no stream is started.
				onUpdate(context, appWidgetManager, appWidgetIds);
			}

			String bq = null;
			int pos = -1;

			// The suffix is the button index c used when onUpdate built the PendingIntents, e.g.
			// TOAST_STREAM_FULL4 sets pos 4 and later starts the fifth service of the bouquet; 0
			// to 14 covers the 15 picon views.
			if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL0"))
				pos = 0;
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL1"))
				pos = 1;
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL2"))
				pos = 2;
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL3"))
				pos = 3;
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL4"))
				pos = 4;
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL5"))
				pos = 5;
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL6"))
				pos = 6;
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL7"))
				pos = 7;
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL8"))
				pos = 8;
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL9"))
				pos = 9;
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL10"))
				pos = 10;
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL11"))
				pos = 11;
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL12"))
				pos = 12;
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL13"))
				pos = 13;
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL14"))
				pos = 14;

			if (pos >= 0) // We start streaming from this bouquet
			{
				// The bouquet comes from the click intent, not from preferences, so a click uses
				// the bouquet that was stored when onUpdate last ran.
				bq = intent.getStringExtra("de.zenrotec.dreamepg.streambuttons.BQ");
				EpgManager.logDebug("Stream bq: " + bq);
			}
			else
				EpgManager.logDebug("Stream unknown");

			EpgManager epgManager = EpgManager.getInstance(context);
			// Also called when pos is -1 and bq is null; the result is only used when pos is
			// valid.
			List<Service2> services = epgManager.getBouquetServices(bq);

			// If the list now holds pos or fewer services, the click does nothing.
			if (pos >= 0 && services != null && services.size() > pos)
			{
				Service2 s = services.get(pos);
				EpgManager.logDebug("SVC: " + s.serviceName2);
				PreferenceProfiles.getInstance(context);

				Intent intentStream = new Intent(context, MainActivityPlayer.class);
				intentStream.putExtra(StreamWidgetProviderPlayer.ITEM_SERVICEREF, s.getServiceRef());
				// Required to start an activity from a receiver context, which has no activity
				// task of its own.
				intentStream.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The current time, formatted with EpgDatabase's date-time format, goes along as
				// INTENTID with each launch.
				intentStream.putExtra("INTENTID", EpgDatabase.getDateTimeFormat().format(new Date()));
				intentStream.setAction("de.zenrotec.dreamepg.widget.STREAM_SERVICE");
				context.startActivity(intentStream);
			}

			// Reached for every action, including those handled above, so AppWidgetProvider still
			// dispatches standard widget broadcasts such as updates to onUpdate.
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
			// A missing bouquet gives null and a missing count gives 3, so an unconfigured widget
			// gets the three-picon layout filled from whatever getBouquetServices returns for
			// null.
			String bq = StreamButtonsWidgetConfigurePlayer.loadBouquet(context, appWidgetIds[i]);
			int count = StreamButtonsWidgetConfigurePlayer.loadPiconCount(context, appWidgetIds[i]);

			List<Service2> services = EpgManager.getInstance(context).getBouquetServices(bq);

			// Get the layout for the App Widget and attach an on-click listener
			// to the button
			int layoutId = R.layout.widget_zap_layout_5;

			// Same mapping as the configure screen: 12 picks layout 4, 9 layout 3, 6 layout 2, 3
			// layout 1, and any other count keeps layout 5.
			if (count == 12)
				layoutId = R.layout.widget_zap_layout_4;
			else
				if (count == 9)
					layoutId = R.layout.widget_zap_layout_3;
				else
					if (count == 6)
						layoutId = R.layout.widget_zap_layout_2;
					else
						if (count == 3)
							layoutId = R.layout.widget_zap_layout_1;

			RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

			// With a null service list nothing is pushed for this widget.
			if (services != null)
			{
				int c = 0;

				for (Service2 service : services)
				{
					boolean enable = false;

					// Only the first count services get a button; example: count 6 with a bouquet
					// of 10 wires buttons 0 to 5 and breaks when c reaches 6.
					if (c < count)
					{
						enable = true;
					}

					if (!enable)
						break;

					// getPiconViewId returns 0 for indexes outside 0 to 14.
					int id = getPiconViewId(c);

					Intent intent = new Intent(context, StreamButtonsWidgetFullProviderPlayer.class);
					// The index in the action keeps each button's PendingIntent distinct, since
					// extras are not compared when PendingIntents are matched.
					intent.setAction("de.zenrotec.dreamepg.TOAST_STREAM_FULL" + c);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
					intent.putExtra("de.zenrotec.dreamepg.streambuttons.BQ", bq);

					// The widget id is the request code, so each widget gets its own PendingIntent
					// per button action; FLAG_UPDATE_CURRENT refreshes the extras of an existing matching one.
					views.setOnClickPendingIntent(id,
							PendingIntent.getBroadcast(context, appWidgetIds[i], intent, PendingIntent.FLAG_UPDATE_CURRENT));

					// Pushes the views built so far on each pass; the complete set is pushed again
					// after the loop.
					appWidgetManager.updateAppWidget(appWidgetIds[i], views);

					Bitmap picon = EpgManager.getInstance(context).getPicon(service.getServiceRef(), true);

					// Read for each service; a missing preference counts as enabled.
					boolean usePicons = PreferenceProfiles.getInstance(context).getBoolean("check_usepicons", true);

					if (usePicons && picon != null)
					{
						views.setBitmap(id, "setImageBitmap", picon);
					}
					else
					{
						// Without a usable picon, the service name is drawn in white with the
						// bundled OpenSans font by PiconGridAdapter.createTextBitmap.
						Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf");

						Bitmap b = PiconGridAdapter.createTextBitmap(
								service.serviceName2, context.getResources()
										.getColor(android.R.color.white), tf, 220, 138, 30);
						views.setBitmap(id, "setImageBitmap", b);
					}
					c++;
				}

				// Hides every slot after the last wired one up to the 15 buttons; example: count 6
				// with only 4 services leaves c at 4, so views 4 to 14 become GONE.
				for (int j = c; j < 15; j++)
				{
					views.setViewVisibility(getPiconViewId(j), View.GONE);
				}

				// Instruct the widget manager to update the widget
				AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds[i], views);

			}
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Maps a zero-based button index to its picon view, 0 to imageButtonPicon1 up to 14 to
	 * imageButtonPicon15; any other index yields 0.
	 */
	private static int getPiconViewId(int c)
	{
		int id = 0;
		if (c == 0)
			id = R.id.imageButtonPicon1;
		else
			if (c == 1)
				id = R.id.imageButtonPicon2;
			else
				if (c == 2)
					id = R.id.imageButtonPicon3;
				else
					if (c == 3)
						id = R.id.imageButtonPicon4;
					else
						if (c == 4)
							id = R.id.imageButtonPicon5;
						else
							if (c == 5)
								id = R.id.imageButtonPicon6;
							else
								if (c == 6)
									id = R.id.imageButtonPicon7;
								else
									if (c == 7)
										id = R.id.imageButtonPicon8;
									else
										if (c == 8)
											id = R.id.imageButtonPicon9;
										else
											if (c == 9)
												id = R.id.imageButtonPicon10;
											else
												if (c == 10)
													id = R.id.imageButtonPicon11;
												else
													if (c == 11)
														id = R.id.imageButtonPicon12;
													else
														if (c == 12)
															id = R.id.imageButtonPicon13;
														else
															if (c == 13)
																id = R.id.imageButtonPicon14;
															else
																if (c == 14)
																	id = R.id.imageButtonPicon15;

		return id;
	}
}
