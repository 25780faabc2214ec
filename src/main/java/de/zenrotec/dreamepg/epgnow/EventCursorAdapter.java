/*
 * Shows one pager page of EPG rows from a database cursor, where the list view's id picks which
 * query loadCursor runs: kind 0 is the next four hours, 1 is prime time, 2 is now, and above 2 is
 * a named date. Loading runs in EpgLoadTask, whose doInBackground loads picons and calls
 * loadCursor off the UI thread. Its onPostExecute then passes the cursor to applyCursor, which
 * swaps it in, copies the reference calendar into dayCalendar and restores the scroll position.
 * bindView draws each row in one of three ways: a normal event, a "no data" row with a refresh
 * button and a selectable placeholder event, or a marker row. needsReload compares the clock with
 * the dayCalendar left by the last load.
 */
package de.zenrotec.dreamepg.epgnow;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.model.NamedDate;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public final class EventCursorAdapter extends BaseCursorAdapter {
	private final TextView emptyLabel;
	private final Bouquet bouquetFilter;
	private final int initialSelection;

	/**
	 * Reference time written by loadCursor on the background thread and copied into dayCalendar by
	 * applyCursor; needsReload compares the current time against it.
	 */
	private Calendar calendar;
	protected boolean showAfter;

	protected boolean showProgress;

	private final Context appContext;

	/**
	 * Moment the current load was requested, used as "now" when drawing progress bars, so bars
	 * reflect the last reload rather than the moment a row is bound.
	 */
	protected Date startTime;

	/**
	 * Taken from the list view id, which EpgPagerAdapter.instantiateItem sets to the page
	 * position; it selects the branch in loadCursor.
	 */
	private final int listKind;

	@Override
	public final Marked createViewHolder(Cursor cursor, View frame) {
		EventViewHolder holder = new EventViewHolder();

		if (frame != null) {
			holder.nameLabel = (TextView) frame.findViewById(R.id.eventNameLabel);
			holder.timeLabel = (TextView) frame.findViewById(R.id.eventTimeLabel);
			holder.afterLabel = (TextView) frame.findViewById(R.id.eventAfterlabel);
			holder.afterLabel2 = (TextView) frame.findViewById(R.id.eventAfterlabel2);
			holder.imageButtonLogo = (ImageButton) frame.findViewById(R.id.imageButtonLogo);
			holder.buttonLogo = (Button) frame.findViewById(R.id.buttonLogo);
			holder.imageButtonTimer = (ImageButton) frame.findViewById(R.id.imageButtonTimer);
			holder.imageButtonMovie = (ImageButton) frame.findViewById(R.id.imageButtonMovie);
			holder.placeHolderView = frame.findViewById(R.id.placeHolderView);
			holder.progressBar = (ProgressBar) frame.findViewById(R.id.progressBarEvent);
			holder.layoutLeft = (LinearLayout) frame.findViewById(R.id.layoutLeft);
		}

		holder.idIndex = cursor.getColumnIndexOrThrow("_id");
		holder.titleIndex = cursor.getColumnIndexOrThrow("title");
		holder.startIndex = cursor.getColumnIndexOrThrow("start");
		holder.endIndex = cursor.getColumnIndexOrThrow("end");
		holder.serviceRefIndex = cursor.getColumnIndexOrThrow("serviceref");
		holder.durationIndex = cursor.getColumnIndexOrThrow("duration");
		holder.serviceNameIndex = cursor.getColumnIndexOrThrow("servicename");
		holder.descriptionIndex = cursor.getColumnIndexOrThrow("description");
		holder.descriptionExtendedIndex = cursor.getColumnIndexOrThrow("description_extended");
		holder.currentTimeIndex = cursor.getColumnIndexOrThrow("currenttime");
		holder.eventIdIndex = cursor.getColumnIndexOrThrow("eventid");

		holder.nextTitleIndex = cursor.getColumnIndexOrThrow("nextevent_title");

		holder.movieIndex = cursor.getColumnIndexOrThrow("movie");

		holder.timerIndex = cursor.getColumnIndexOrThrow("timer");

		return holder;
	}

	/**
	 * loadedCursor is written in doInBackground and read in onPostExecute; if the task is
	 * cancelled, AsyncTask skips onPostExecute and the cursor is never applied.
	 */
	static final class EpgLoadTask extends AsyncTask {
		private final Context appContext;
		private final EventCursorAdapter owner;
		private final Bouquet bouquet;
		private Cursor loadedCursor;

		private EpgLoadTask(EventCursorAdapter targetAdapter, Context context, Bouquet bouquet) {
			this.appContext = context;
			this.owner = targetAdapter;
			this.bouquet = bouquet;
		}

		@Override
		protected final void onPostExecute(Object arg0) {
			owner.applyCursor(loadedCursor);
		}

		@Override
		protected final Object doInBackground(Object[] arg0) {
			// Picons for the bouquet are loaded before the query, still on the background thread.
			EpgManager.getInstance(appContext).loadPiconsForBouquet(bouquet);

			loadedCursor = owner.loadCursor();

			return null;
		}

		@Override
		protected final void onPreExecute() {
		}
	}

	public EventCursorAdapter(Context context, String[] cursorAdapterCols, int[] mainWidgets, Activity activity, EpgNowFragment sourceFragment, ListView listView,
	                          Bouquet bouquet, TextView emptyLabel, boolean requeryNow, String listKey, int preselection) {
		super(context, R.layout.listitem_event, cursorAdapterCols, mainWidgets, activity, sourceFragment, listView);

		this.listKey = listKey;

		this.bouquetFilter = bouquet;
		this.emptyLabel = emptyLabel;

		this.initialSelection = preselection;

		this.appContext = context;

		this.showAfter = PreferenceProfiles.getInstance(this.appContext).getBoolean("check_show_after", true);
		this.showProgress = PreferenceProfiles.getInstance(this.appContext).getBoolean("check_show_progress", true);

		startTime = new Date();

		this.listKind = listView.getId();

		// When requeryNow is false, nothing is loaded until onPositionChanged starts a task.
		if (requeryNow) {
			loadTask = new EpgLoadTask(this, this.context, this.bouquetFilter);
			loadTask.execute();
		}
	}

	@Override
	public final void bindView(View childView, Context context, Cursor cursor) {
		super.bindView(childView, context, cursor);

		final EventViewHolder holder = (EventViewHolder) holderFor(childView, cursor);

		boolean error = false;
		boolean noEvent = false;
		boolean marker = false;
		EpgEvent event = null;

		// A null title is turned into "" so that it counts as "no event" below.
		String title = cursor.getString(holder.titleIndex);
		title = nullToEmpty(title);

		// A title of five asterisks marks an error row, which later gets the no_epg_data_dummy and
		// no_epg_data_refresh texts instead of the plain "no data" ones.
		if ("*****".equals(title)) {
			error = true;
		}

		if (error || title.length() == 0) {
			noEvent = true;
		}

		if (!noEvent) {
			event = createEvent(cursor, holder);

			boolean isMovie = false;
			Integer isMovieStr = cursor.getInt(holder.movieIndex);
			// The movie flag counts only when showMovie is on and the column holds 1.
			if (showMovie && isMovieStr != null) {
				if (isMovieStr.intValue() == 1)
					isMovie = true;
			}
			int idTimer = 0;
			idTimer = cursor.getInt(holder.timerIndex);

			boolean setup = bindTimerButton(holder.imageButtonTimer, event);
			boolean isMovieResult = bindMovieButton(holder.imageButtonMovie, isMovie, event);
			// The placeholder view is hidden as soon as either the timer or the movie button was
			// set up, and shown when neither was.
			if (setup == true || isMovieResult == true) {
				holder.placeHolderView.setVisibility(View.GONE);
			} else {
				holder.placeHolderView.setVisibility(View.VISIBLE);
			}

			applyBackground(holder.layoutLeft);

			setClickListeners(childView, event);
		} else {
			holder.placeHolderView.setVisibility(View.VISIBLE);

			hideButton(holder.imageButtonTimer);
			hideButton(holder.imageButtonMovie);

			childView.setOnClickListener(null);

			String serviceRef = cursor.getString(holder.serviceRefIndex);
			// Rows without an event whose service reference starts with 1:64: or 1:832: are drawn
			// as marker rows and skip the rest of the layout below.
			if (serviceRef != null && (serviceRef.startsWith("1:64:") || serviceRef.startsWith("1:832:"))) {
				holder.nameLabel.setText(nullToEmpty(cursor.getString(holder.serviceNameIndex)));

				holder.timeLabel.setVisibility(View.GONE);
				holder.afterLabel.setVisibility(View.GONE);
				holder.afterLabel2.setVisibility(View.GONE);
				holder.buttonLogo.setVisibility(View.GONE);
				if (holder.imageButtonLogo != null) {
					holder.imageButtonLogo.setVisibility(View.VISIBLE);

					Bitmap bm = BitmapFactory.decodeResource(this.context.getResources(), EpgManager.getInstance(this.context).getThemeResourceId(R.attr.icon_marker));
					holder.imageButtonLogo.setImageBitmap(bm);
					holder.imageButtonLogo.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
					holder.imageButtonLogo.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				}
				if (holder.progressBar != null) {
					holder.progressBar.setVisibility(View.GONE);
				}
				// Marker rows only show the service name and the marker icon
				marker = true;
			}
		}

		// The labels are made visible again because a recycled row view may have hidden them while
		// showing a marker.
		if (!marker) {
			holder.timeLabel.setVisibility(View.VISIBLE);
			holder.afterLabel.setVisibility(View.VISIBLE);
			holder.afterLabel2.setVisibility(View.VISIBLE);

			if (noEvent) {
				if (error) {
					holder.nameLabel.setText(R.string.no_epg_data_dummy);
				} else {
					holder.nameLabel.setText(R.string.no_epg_data);
				}
			} else
				holder.nameLabel.setText(nullToEmpty(cursor.getString(holder.titleIndex)));

			if (noEvent) {
				if (error == true) {
					holder.timeLabel.setText(R.string.no_epg_data_refresh);

					final String serviceRefXml = cursor.getString(holder.serviceRefIndex);

					// The refresh button reuses the timer image button and gets the service looked
					// up by this row's reference.
					this.bindRefreshButton(holder.imageButtonTimer, childView, activity, EpgManager.getInstance(this.context).findServiceByRef(serviceRefXml));
					holder.placeHolderView.setVisibility(View.GONE);

					holder.progressBar.setVisibility(View.GONE);
				}
				else {
					holder.timeLabel.setText(R.string.waiting_on_update);

					final String serviceRefXml = cursor.getString(holder.serviceRefIndex);

					this.bindRefreshButton(holder.imageButtonTimer, childView, activity, EpgManager.getInstance(this.context).findServiceByRef(serviceRefXml));
					holder.placeHolderView.setVisibility(View.GONE);

					holder.progressBar.setVisibility(View.GONE);

				}
				// A placeholder event lets an empty row still be selected: its name falls back to
				// the service name, it starts now, and setDuration gets 60*60*2 = 7200.
				final EpgEvent placeholderEvent = createEvent(cursor, holder);

				if (placeholderEvent.getName() == null)
					placeholderEvent.setName(placeholderEvent.getServiceName());

				placeholderEvent.copied = true;
				placeholderEvent.setStartTime(new Date());
				placeholderEvent.setDuration(60 * 60 * 2);

				// A tap selects the placeholder only when nothing is selected yet and otherwise
				// clears the whole selection; a long press always toggles.
				childView.setOnClickListener(new OnClickListener() {
					@Override
					public final void onClick(View v) {
						if (getSelectedEvents().size() == 0)
							toggleSelection(v, placeholderEvent);
						else
							clearSelection();
					}
				});

				childView.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public final boolean onLongClick(View v) {
						return toggleSelection(v, placeholderEvent);
					}
				});
			} else {
				// The duration column is shown as text and reused as the progress maximum, e.g.
				// start 20:15, end 21:45 and length "90" give "20:15 - 21:45 <oclock> (90 <min>)".
				String length = cursor.getString(holder.durationIndex);
				// These locals shadow the field, so this.startTime below is the load time, not the
				// event start.
				Date startTime = null;
				Date endTime = null;
				try {
					startTime = this.parseDate(cursor.getString(holder.startIndex));
					endTime = this.parseDate(cursor.getString(holder.endIndex));

					holder.timeLabel.setText(EpgDatabase.getLocalTimeFormat().format(startTime) + " - " + EpgDatabase.getLocalTimeFormat().format(endTime) + " "
							+ context.getString(R.string.oclock) + " (" + length + " " + context.getString(R.string.minutes_short) + ")");

					// The bar shows only while the load time lies inside the event; e.g. loaded at
					// 21:00 for 20:15–21:45, the max is 90 and the progress is
					// minutesBetween(20:15, 21:00).
					if (showProgress && isBetween(this.startTime, startTime, endTime)) {
						if (length != null && startTime != null && endTime != null)
							try {
								// If the length does not parse, the exception is swallowed, the
								// old max and progress stay, and the bar is still made visible.
								holder.progressBar.setMax(Integer.parseInt(length));
								holder.progressBar.setProgress(minutesBetween(startTime, this.startTime));
							} catch (Exception e) {
							}

						holder.progressBar.setVisibility(View.VISIBLE);
					} else {
						holder.progressBar.setVisibility(View.GONE);
					}
				} catch (ParseException e) {
					holder.timeLabel.setText(R.string.unknown);
				}
			}

			final String serviceRef = cursor.getString(holder.serviceRefIndex);
			final String serviceName = cursor.getString(holder.serviceNameIndex);

			ImageButton imageButtonParent = null;

			if (holder.imageButtonLogo != null) {
				imageButtonParent = (ImageButton) holder.imageButtonLogo;
			}
			cursor.getPosition();

			// The picon goes into the logo image button when the layout has one, with the text
			// button passed as the other target.
			bindPicon(serviceRef, serviceName, imageButtonParent, holder.buttonLogo, true);

			if (noEvent) {
				holder.afterLabel.setText("");
				holder.afterLabel2.setText("");
			} else {
				String desc = cursor.getString(holder.descriptionIndex);
				String descLong = cursor.getString(holder.descriptionExtendedIndex);

				// Short and extended descriptions are joined by joinTrimmed with a limit of 200;
				// an empty result falls back to the no_desc text.
				desc = EpgManager.joinTrimmed(desc, descLong, 200);
				if (desc.length() == 0)
					desc = context.getString(R.string.no_desc);

				holder.afterLabel.setText(desc);

				String nextEventTitle = cursor.getString(holder.nextTitleIndex);
				nextEventTitle = nullToEmpty(nextEventTitle);

				// The next event's title is shown with the after2 prefix only when the preference
				// is on and the title is not empty.
				if (showAfter && nextEventTitle.length() > 0) {
					holder.afterLabel2.setText(context.getString(R.string.after2) + " " + nextEventTitle);
					holder.afterLabel2.setVisibility(View.VISIBLE);
				} else
					holder.afterLabel2.setVisibility(View.GONE);
			}
		}

		// The background is updated only for real events, never for placeholder or marker rows.
		if (event != null)
			this.updateBackground(childView, event);
	}

	@Override
	public final EpgEvent createEvent(Cursor cursor, Marked holderObject) {
		EpgEvent e = new EpgEvent();
		EventViewHolder holder = (EventViewHolder) holderObject;

		e.setPriority(cursor.getInt(holder.idIndex));

		e.genre = cursor.getString(holder.currentTimeIndex);

		e.setName(cursor.getString(holder.titleIndex));
		e.setShortText(cursor.getString(holder.descriptionIndex));
		e.setLongText(cursor.getString(holder.descriptionExtendedIndex));

		e.eventId = cursor.getString(holder.eventIdIndex);
		e.linked = null;

		e.setServiceName(cursor.getString(holder.serviceNameIndex));
		e.setServiceRef(cursor.getString(holder.serviceRefIndex));

		try {
			e.setStartTime(this.parseDate(cursor.getString(holder.startIndex)));
		} catch (ParseException ex) {
		}

		e.setDurationMinutes(cursor.getString(holder.durationIndex));

		try {
			e.setEndTime(this.parseDate(cursor.getString(holder.endIndex)));
		} catch (ParseException ex) {
		}

		return e;
	}

	/**
	 * Runs on the UI thread from onPostExecute. A null cursor keeps the current one, while
	 * changeCursor closes the old cursor. Any exception is swallowed, so a failure part way leaves
	 * the later steps, such as clearing the empty label, undone.
	 */
	public final void applyCursor(Cursor cursor) {
		try {
			loadTask = null;

			if (cursor != null)
				this.changeCursor(cursor);

			this.dayCalendar = this.calendar;

			// The saved position for this list and key is used, unless a preselection was given
			// and EpgNowFragment holds a saved scroll position of 0 or more.
			int selection = DreamFragment.getListPosition(listView.getId(), listKey);
			if (EpgNowFragment.savedScrollPosition >= 0 && this.initialSelection > 0)
				selection = EpgNowFragment.savedScrollPosition;

			if (selection >= 0) {
				listView.setSelectionFromTop(selection, 0);
				fragment.updateRefreshEnabled(listView);
			}
			if (this.emptyLabel != null)
				this.emptyLabel.setText("");
		} catch (Exception e) {
		}
	}

	@Override
	public final void onPositionChanged(int newPosition) {
		DreamFragment.savePosition(this.listView, this.listKey);

		startTime = new Date();

		loadTask = new EpgLoadTask(this, this.context, this.bouquetFilter);

		loadTask.execute();
	}

	@Override
	public final boolean needsReload() {
		if (this.listView != null && this.dayCalendar != null && this.listView.getId() == 1) {
			GregorianCalendar gc = new GregorianCalendar();
			if (gc.get(GregorianCalendar.DAY_OF_YEAR) != this.dayCalendar.get(GregorianCalendar.DAY_OF_YEAR))
				return true;
		} else if (this.listView != null && this.dayCalendar != null && this.listView.getId() == 2) {
			GregorianCalendar gc = new GregorianCalendar();
			if (gc.after(dayCalendar))
				return true;
		} else if (this.listView != null && this.dayCalendar != null && this.listView.getId() == 0) {
			GregorianCalendar gc = new GregorianCalendar();
			if (gc.after(dayCalendar))
				return true;
		}

		return super.needsReload();
	}

	@Override
	public final Cursor loadCursor() {
		Cursor cursor = null;

		Context appContext = this.context;

		if (this.listKind == 0) {
			// Seconds are zeroed but not milliseconds, so e.g. 18:07:42 yields a window from
			// 18:07:00 to 22:07:00.
			GregorianCalendar gc = new GregorianCalendar();
			gc.set(GregorianCalendar.SECOND, 0);
			Date startTime = gc.getTime();

			gc.add(GregorianCalendar.HOUR_OF_DAY, 4);
			Date endTime = gc.getTime();
			cursor = EpgManager.getInstance(appContext).database.getSoonEventsCursor(startTime, endTime, bouquetFilter);

			EpgManager.getInstance(appContext);
			calendar = EpgDatabase.getEarliestStart(cursor);

			// With check_soon_all_bqs on, picons are loaded for every service reference in the
			// result.
			if (PreferenceProfiles.getInstance().getBoolean("check_soon_all_bqs", false)) {
				List<String> serviceRefs = EpgManager.getInstance(appContext).readColumns(cursor, "serviceref", null);
				EpgManager.getInstance(appContext).loadPiconList(serviceRefs);
			}
		} else if (this.listKind == 1) {
			// Defaults to 20:15; a prime_time preference stored as milliseconds contributes only
			// its hour and minute.
			int hour = 20;
			int minutes = 15;

			long prefValue = PreferenceProfiles.getInstance(appContext).getLong("prime_time", 0);
			if (prefValue > 0) {
				// Hack to use the Preferences UI for the time picker
				// We only use hours and minutes anyway
				GregorianCalendar gcSetting = new GregorianCalendar();
				gcSetting.setTimeInMillis(prefValue);

				hour = gcSetting.get(GregorianCalendar.HOUR_OF_DAY);
				minutes = gcSetting.get(GregorianCalendar.MINUTE);
			}

			// The time is set on today's date even if it has already passed, e.g. a preference of
			// 21:30 gives today 21:30:00.000.
			GregorianCalendar gc = new GregorianCalendar();
			gc.set(GregorianCalendar.MINUTE, minutes);
			gc.set(GregorianCalendar.SECOND, 0);
			gc.set(GregorianCalendar.MILLISECOND, 0);
			gc.set(GregorianCalendar.HOUR_OF_DAY, hour);
			Date startTime = gc.getTime();

			cursor = EpgManager.getInstance(appContext).database.getEpgOverviewCursor(startTime, bouquetFilter);
			this.calendar = gc;
		} else if (this.listKind == 2) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.set(GregorianCalendar.SECOND, 0);
			gc.set(GregorianCalendar.MILLISECOND, 0);
			Date startTime = gc.getTime();

			cursor = EpgManager.getInstance(appContext).database.getEpgOverviewCursor(startTime, bouquetFilter);
			EpgManager.getInstance(appContext);
			// Storing the earliest end makes needsReload fire once the first listed event is over.
			calendar = EpgDatabase.getEarliestEnd(cursor);
		} else if (listKind > 2) {
			List<NamedDate> dates = EpgManager.getInstance(appContext).getOverviewEvents(true, true, 0);

			NamedDate date = null;
			// Index listKind is used when it exists, otherwise the last date, e.g. with 5 dates
			// kind 3 takes dates.get(3) and kind 7 takes dates.get(4).
			if (dates.size() > listKind)
				date = dates.get(listKind);
			else
				date = dates.get(dates.size() - 1);

			cursor = EpgManager.getInstance(appContext).database.getEpgOverviewCursor(date.date, bouquetFilter);

			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTime(date.date);
			this.calendar = calendar;
		}
		return cursor;
	}

	@Override
	public final String getPrevLabel() {
		return appContext.getString(R.string.prev_event_epg_now);
	}

	@Override
	public final String getNextLabel() {
		return appContext.getString(R.string.next_event_epg_now);
	}

	@Override
	public final boolean isSelectionEnabled() {
		return true;
	}
}
