/*
 * Supplies the rows of a prime-time widget: the events of one bouquet at today's prime time, read
 * from the EPG database. loadEvents fills items and count on creation and after each data-set
 * change, and getCount and getViewAt turn them into RemoteViews. When nothing was loaded, a single
 * placeholder row is shown instead. The per-widget settings (bouquet reference and picon flag)
 * come from PrimeConfigActivity.loadSetting keyed by widgetId, while the global check_usepicons
 * flag decides whether picon bitmaps are drawn. Each row carries a fill-in intent with its service
 * reference and start time for the provider's click template.
 */
package de.zenrotec.dreamepg.widget.prime;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

final class PrimeRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private Context context = null;

	/**
	 * Number of rows; 0 means nothing was loaded, which getCount turns into one placeholder row.
	 */
	private int count = 0;

	private int widgetId;

	private List<BouquetItem> items = new ArrayList<BouquetItem>();

	/**
	 * Global picon preference, read once in onCreate; the per-widget picon setting is read
	 * separately on each use.
	 */
	private boolean picons;

	/**
	 * Set by getCount when it falls back to the placeholder row; while true, getViewAt draws only
	 * the placeholder.
	 */
	private boolean loaded = false;

	public PrimeRemoteViewsFactory(final Context context, final Intent intent) {
		this.context = context;
		widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		picons = PreferenceProfiles.getInstance(context).getBoolean("check_usepicons", true);
		loadEvents();
	}

	@Override
	public void onDataSetChanged() {
		// Clearing first is needed because loadEvents only appends to items.
		items.clear();
		loaded = false;
		loadEvents();

	}

	@Override
	public void onDestroy() {
		items.clear();
	}

	@Override
	public int getCount() {
		// Example: with three loaded items, count is 3 and is returned as is. With none, count
		// becomes 1 and loaded becomes true, so the host asks for one row, drawn as the
		// placeholder.
		if (count == 0) {
			count = 1;
			loaded = true;
		}

		return count;
	}

	@Override
	public RemoteViews getViewAt(final int position) {
		// Construct a RemoteViews item based on the app widget item XML file, and set the
		// text based on the position.
		final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_prime_item);
		// loaded is reset on every data set change, so the placeholder is shown only while the
		// current list is empty.
		if (!loaded && items.size() - 1 >= position) {
			rv.setTextViewText(R.id.eventNameLabel, items.get(position).title);
			rv.setTextViewText(R.id.textViewDescription, items.get(position).description);
			rv.setTextViewText(R.id.eventDate, items.get(position).eventDate);

			// With the per-widget picon setting off, both logo views are hidden. Otherwise a picon
			// bitmap is shown when the global flag is on and a picon exists for the service, and a
			// text button with the channel name is shown when not.
			if (!(Boolean) PrimeConfigActivity.loadSetting(context, widgetId, "picon")) {
				rv.setViewVisibility(R.id.imageButtonLogo, View.GONE);
				rv.setViewVisibility(R.id.buttonLogo, View.GONE);
			} else {
				if (picons && EpgManager.getInstance(context).hasPicon(items.get(position).serviceRef)) {
					rv.setBitmap(R.id.imageButtonLogo, "setImageBitmap", EpgManager.getInstance(context).getPicon(items.get(position).serviceRef, false));
					rv.setViewVisibility(R.id.imageButtonLogo, View.VISIBLE);
					rv.setViewVisibility(R.id.buttonLogo, View.GONE);
				} else {
					rv.setViewVisibility(R.id.imageButtonLogo, View.GONE);
					rv.setViewVisibility(R.id.buttonLogo, View.VISIBLE);
					rv.setTextViewText(R.id.buttonLogo, items.get(position).channelName);
				}
			}

			// Next, set a fill-intent, which will be used to fill in the pending intent template
			// that is set on the collection view in PrimeWidgetProvider.
			final Bundle extras = new Bundle();
			// Merged into the provider's TOAST_ACTION template when a row is tapped; the provider
			// forwards the service reference and start time to MainActivity.
			extras.putInt("de.zenrotec.dreamepg.widget.EXTRA_ITEM", position);
			extras.putString("de.zenrotec.dreamepg.widget.EVENT_SERVICEREF", items.get(position).serviceRef);
			extras.putString("de.zenrotec.dreamepg.widget.EVENT_START", items.get(position).startTime);

			final Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);

			rv.setOnClickFillInIntent(R.id.eventNameLabel, fillInIntent);
			rv.setOnClickFillInIntent(R.id.imageButtonLogo, fillInIntent);
			rv.setOnClickFillInIntent(R.id.eventDate, fillInIntent);
			rv.setOnClickFillInIntent(R.id.textViewDescription, fillInIntent);
		} else {
			// Reached in placeholder mode or for a position past the end of items; only the title
			// shows, holding the no-EPG text.
			rv.setTextViewText(R.id.eventNameLabel, context.getResources().getString(R.string.no_epg_data_dummy));
			rv.setViewVisibility(R.id.imageButtonLogo, View.GONE);
			rv.setViewVisibility(R.id.textViewDescription, View.GONE);
			rv.setViewVisibility(R.id.eventDate, View.GONE);
			rv.setViewVisibility(R.id.buttonLogo, View.GONE);
		}
		return rv;
	}

	private void loadEvents() {
		final PreferenceProfiles prefs = PreferenceProfiles.getInstance(context);

		// Prime time defaults to 20:15. A stored time in milliseconds overrides only the hour and
		// minute, read in the device's time zone.
		long primeTime = prefs.getLong("prime_time", 0);
		int hour = 20;
		int minute = 15;
		if (primeTime > 0) {
			final GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(primeTime);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
		}

		// The date part stays today, so hour 20 and minute 15 give today at 20:15:00.000 as the
		// query time.
		final GregorianCalendar calendar = new GregorianCalendar();
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.HOUR_OF_DAY, hour);

		final Date EPGstartDate = calendar.getTime();

		// The bouquet reference saved by PrimeConfigActivity; with none stored, no rows are read
		// and count keeps its earlier value.
		final String bq = (String) PrimeConfigActivity.loadSetting(context, widgetId, "bq");

		final boolean picons = (Boolean) PrimeConfigActivity.loadSetting(context, widgetId, "picon");

		if (bq != null && bq.length() > 0) {

			final Cursor cursor = EpgManager.getInstance(context).database.getEpgOverviewCursor(EPGstartDate, EpgManager.getInstance(context).findBouquetByRef(bq));
			int count = 0;

			if (cursor != null) {
				// find the columns of interest in the cursor
				final int titleColumn = cursor.getColumnIndex("title");

				final int descriptionColumn = cursor.getColumnIndex("description");

				final int descriptionExtendedColumn = cursor.getColumnIndex("description_extended");

				final int serviceReferenceColumn = cursor.getColumnIndex("serviceref");

				final int startColumn = cursor.getColumnIndex("start");
				final int endColumn = cursor.getColumnIndex("end");

				final int durationColumn = cursor.getColumnIndex("duration");
				final int serviceNameColumn = cursor.getColumnIndex("servicename");

				final int idColumn = cursor.getColumnIndex("_id");

				// Rows are filtered as they are read; only kept rows raise the local count, which
				// becomes this.count after the loop.
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					String title = cursor.getString(titleColumn);

					String descriptionStr = EpgManager.joinTrimmed(cursor.getString(descriptionColumn), cursor.getString(descriptionExtendedColumn), 0);

					final String serviceReferenceStr = cursor.getString(serviceReferenceColumn);
					final String servicenameStr = cursor.getString(serviceNameColumn);

					final int id = cursor.getInt(idColumn);

					String datetime = "";

					Date start = null;
					Date end = null;

					final String startDateStr = cursor.getString(startColumn);
					final String endDateStr = cursor.getString(endColumn);

					try {
						start = parseDate(startDateStr);
						end = parseDate(endDateStr);
						// The time text stays empty when start or end is missing or empty.
						if (start != null && end != null)
							datetime = EpgDatabase.getTimeFormat().format(start) + " - " + EpgDatabase.getTimeFormat().format(end) + " " + context.getString(R.string.oclock)
									+ " (" + cursor.getString(durationColumn) + " " + context.getString(R.string.minutes_short) + ")";

						// With the per-widget picon setting off, both logo views are hidden, so
						// the service name is put in front of the time text instead.
						if (!picons)
							datetime = servicenameStr + " " + datetime;

						boolean dummy = false;

						if ("*****".equals(title)) {
							dummy = true;
						}

						// "*****" marks an entry without EPG data
						if (dummy) {
							title = context.getResources().getText(R.string.no_epg_data_dummy).toString();
							descriptionStr = "";
						}

						// Rows are skipped for a missing service reference, a reference starting
						// with either prefix, the no-EPG marker, a null or empty title, or a
						// missing start.
						if (serviceReferenceStr == null || serviceReferenceStr.startsWith("1:64:") || serviceReferenceStr.startsWith("1:832:") || dummy || title == null
								|| title.length() <= 0 || start == null) {
						} else {
							// The start is stored again as text in the EPG date-time format, ready
							// for the click intent.
							items.add(new BouquetItem(id, title, descriptionStr, serviceReferenceStr, datetime, servicenameStr, EpgDatabase.getDateTimeFormat().format(start)));
							count++;
						}
					} catch (final ParseException e) {
					}
				}
				cursor.close();
			}
			this.count = count;
		}

		// Picons are preloaded only when both the per-widget setting and the global flag are on,
		// and for EpgManager's current bouquet rather than the widget's bq.
		if (picons && this.picons)
			EpgManager.getInstance(context).loadPiconsForBouquet(EpgManager.getInstance(context).getCurrentBouquet());
	}

	/**
	 * Parses a String in the date-time format of the EPG and converts it to a Date.
	 * @param dateString String to be converted
	 * @return the parsed date, or null for a null or empty string
	 */
	private static Date parseDate(final String dateString) throws ParseException {
		// DateUtils.parseDate throws ParseException when the text does not match the pattern, and
		// loadEvents then drops that row.
		if (dateString != null && dateString.length() > 0)
			return org.apache.commons.lang3.time.DateUtils.parseDate(dateString, EpgDatabase.getDateTimeFormat().getPattern());

		return null;
	}

	@Override
	public RemoteViews getLoadingView() {
		// You can create a custom loading view (for instance when getViewAt() is slow.) If you
		// return null here, you will get the default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(final int position) {
		// Each row's id is its position.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}
