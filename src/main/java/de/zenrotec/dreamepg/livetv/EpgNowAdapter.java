/*
 * Binds, for one bouquet, a cursor of each service's current event into list rows showing title,
 * time range, a progress bar, description and the next title. A nested AsyncTask loads the
 * bouquet's picons and queries the overview cursor off the UI thread. Its onPostExecute then swaps
 * in the cursor and restores the saved scroll position. A load starts at construction only when
 * autoRefresh is set; onPositionChanged saves the scroll position, resets lastRefresh and starts a
 * new load. Progress is measured against lastRefresh, the time of the last load request, not
 * against the time a row is bound. The play button queues a high-priority StreamPlayingTask.
 */
package de.zenrotec.dreamepg.livetv;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.StreamPlayingTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.text.ParseException;
import java.util.Date;

public final class EpgNowAdapter extends BaseCursorAdapter {

	private final String noDetailsText;
	private final Bouquet bouquet;
	private final Context context;

	/**
	 * Reference time for deciding which event is running and how far it has progressed; updated
	 * only on construction and in onPositionChanged.
	 */
	private Date lastRefresh;
	final TextView statusText;

	/**
	 * Static nested task that holds its adapter in parent instead of an implicit outer reference.
	 * doInBackground fills resultCursor, which onPostExecute reads on the UI thread.
	 */
	static final class CursorLoadTask extends AsyncTask<Void, Void, Void> {

		private final int viewPosition;
		private final Context appContext;
		private final EpgNowAdapter parent;
		private Cursor resultCursor;

		private final Bouquet bouquetFilter;

		private CursorLoadTask(EpgNowAdapter parent, Context appContext, int listviewId, Bouquet bouquet) {

			this.viewPosition = listviewId;
			this.appContext = appContext;
			this.parent = parent;
			this.bouquetFilter = bouquet;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				EpgManager.logDebug("Finished LiveTVListView Refresh " + parent.listView.getId());
				// Clears the adapter's task reference before touching views.
				parent.loadTask = null;
				if (resultCursor != null)
					parent.changeCursor(resultCursor);

				// Restore the saved scroll position of the list
				if (parent.fragment != null) {
					int savedPosition = DreamFragment.getListPosition(parent.listView.getId(), parent.listKey);
					// A negative saved position means none was stored, so the list keeps its
					// current scroll.
					if (savedPosition >= 0) {
						parent.listView.setSelectionFromTop(savedPosition, 0);
						parent.fragment.updateRefreshEnabled(parent.listView);
					}
				}

				if (parent.statusText != null)
					parent.statusText.setText("");
			} catch (Exception e) {

			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Picons for the bouquet load before the cursor query, both on the background thread.
			EpgManager.getInstance(appContext).loadPiconsForBouquet(bouquetFilter);

			EpgManager.logDebug("Start Cursor 1");
			resultCursor = parent.loadCursor();
			EpgManager.logDebug("End Cursor 1");

			return null;
		}

	}

	public EpgNowAdapter(Context context, String[] projections, int[] dbProjections, Activity activity, BouquetFragment fragment, ListView listView,
			Bouquet bouquet, TextView statusText, boolean autoRefresh, String listKey) {
		super(context, R.layout.listitem_event_player, projections, dbProjections, activity, fragment, listView);

		this.noDetailsText = context.getString(R.string.no_details);
		this.context = context;
		this.listKey = listKey;

		this.bouquet = bouquet;
		this.statusText = statusText;
		lastRefresh = new Date();
		// Without autoRefresh, no query starts until onPositionChanged is called.
		if (autoRefresh) {
			loadTask = new CursorLoadTask(this, context, listView.getId(), bouquet);
			loadTask.execute(new Void[0]);
		}
	}

	@Override
	public final Cursor loadCursor() {
		// Queries with the time of this call, which runs in the background after lastRefresh was
		// set on the UI thread.
		return EpgManager.getInstance(context).database.getEpgOverviewCursor(new Date(), bouquet);
	}

	private boolean firstLoad = true;
	private boolean showDetails = true;

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		final EventViewHolder holder = (EventViewHolder) holderFor(view, cursor);

		String remoteEventTitle = nullToEmpty(cursor.getString(holder.titleColumn));
		// A title of five asterisks counts as hidden, and a serviceref starting with "1:64:" marks
		// a marker row. Only rows that are neither and have a non-empty title count as having
		// data.
		boolean hidden = "*****".equals(remoteEventTitle);
		final String serviceref = cursor.getString(holder.serviceRefColumn);
		boolean isMarker = (serviceref != null && serviceref.startsWith("1:64:"));
		boolean dataAvailable = !hidden && remoteEventTitle.length() > 0 && !isMarker;

		Service2 currentService = new Service2();
		currentService.setServiceRef(cursor.getString(holder.serviceRefColumn));
		currentService.setServiceName(cursor.getString(holder.serviceNameColumn));

		final EpgEvent current;

		if (dataAvailable) {
			current = createEvent(cursor, holder);

			applyBackground(holder.layoutLeft);
			setClickListeners(view, current);
			holder.imageButtonMovie.setVisibility(View.VISIBLE);
			holder.imageButtonMovie.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String eventServiceRef = current.getServiceRef();
					fragment.saveScrollPosition();
					onPiconClick(eventServiceRef, false, current, false);
				}
			});

			nullToEmpty(cursor.getString(holder.nextTitleColumn)).length();
		} else {
			current = new EpgEvent();
			current.setServiceName(currentService.serviceName2);
			current.setServiceRef(currentService.getServiceRef());

			hideButton(holder.imageButtonTimer);
			holder.imageButtonMovie.setVisibility(View.VISIBLE);
			view.setOnClickListener(null);

			if (isMarker) {
				holder.eventNameLabel.setText(nullToEmpty(cursor.getString(holder.serviceNameColumn)));
				holder.eventTimeLabel.setVisibility(View.GONE);
				holder.eventAfterLabel.setVisibility(View.GONE);
				holder.eventAfterLabel2.setVisibility(View.GONE);
				holder.buttonLogo.setVisibility(View.GONE);
				if (holder.imageButtonLogo != null) {
					holder.imageButtonLogo.setVisibility(View.VISIBLE);
					Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
							EpgManager.getInstance(context).getThemeResourceId(R.attr.icon_marker));
					holder.imageButtonLogo.setImageBitmap(bm);
				}

				// Hide progressbar if it is a marker
				if (holder.progressBar != null)
					holder.progressBar.setVisibility(View.GONE);
			}
		}

		holder.imageButtonMovie.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPiconClick(serviceref, false, current, false);
			}
		});

		if (!isMarker) {

			holder.eventTimeLabel.setVisibility(View.VISIBLE);
			holder.eventAfterLabel.setVisibility(View.VISIBLE);
			holder.eventAfterLabel2.setVisibility(View.VISIBLE);

			// A title of "none", in any case, falls back to the service name, as do rows without
			// data.
			if (dataAvailable && !"none".equalsIgnoreCase(nullToEmpty(cursor.getString(holder.titleColumn))))
				holder.eventNameLabel.setText(nullToEmpty(cursor.getString(holder.titleColumn)));
			else
				holder.eventNameLabel.setText(cursor.getString(holder.serviceNameColumn));

			Date startDate = null;
			Date endDate = null;

			if (dataAvailable) {
				String duration = cursor.getString(holder.durationColumn);
				try {

					startDate = parseDate(cursor.getString(holder.startColumn));
					endDate = parseDate(cursor.getString(holder.endColumn));
					// Produces text such as "20:15 - 21:45 <oclock> (90 <minutes>)", using the
					// localized strings and the duration column as stored.
					holder.eventTimeLabel.setText(EpgDatabase.getLocalTimeFormat().format(startDate) + " - " + EpgDatabase.getLocalTimeFormat().format(endDate)
							+ " " + context.getString(R.string.oclock) + " (" + duration + " " + context.getString(R.string.minutes_short) + ")");

					// Is event running now?
					if (showDetails && isBetween(lastRefresh, startDate, endDate)) {

						// Set progress bar
						if (duration != null && startDate != null && endDate != null) {
							try {
								int durationMin = Integer.parseInt(duration);
								holder.progressBar.setMax(durationMin);
								holder.progressBar.setProgress(minutesBetween(startDate, lastRefresh));
							} catch (Exception e) {

							}
						}

						holder.progressBar.setVisibility(View.VISIBLE);
					} else {
						holder.progressBar.setVisibility(View.GONE);
					}

				} catch (ParseException e) {
					holder.eventTimeLabel.setText(R.string.unknown);
				}
			} else {
				holder.eventTimeLabel.setText(R.string.no_epg_data);
				holder.progressBar.setVisibility(View.GONE);
			}

			// Load logo
			String servicerefInt = cursor.getString(holder.serviceRefColumn);
			String servicenameInt = cursor.getString(holder.serviceNameColumn);
			int cursorPosition = cursor.getPosition();
			bindPicon(servicerefInt, servicenameInt, holder.imageButtonLogo, holder.buttonLogo, true, current);

			// Set event data
			String description = "";
			if (!dataAvailable) {
				holder.eventAfterLabel.setVisibility(View.GONE);
				holder.eventAfterLabel2.setText(R.string.no_epg_data_details);
			} else {
				description = cursor.getString(holder.descriptionColumn);
				String descExtended = cursor.getString(holder.descriptionExtendedColumn);
				// Description and extended description are merged through joinTrimmed with a limit
				// of 200. An empty result is replaced by the localized no-description text.
				String combinedDesc = EpgManager.joinTrimmed(description, descExtended, 200);

				if (combinedDesc.length() == 0)
					combinedDesc = context.getString(R.string.no_desc);
				holder.eventAfterLabel.setText(combinedDesc);
				String nextTitle = nullToEmpty(cursor.getString(holder.nextTitleColumn));

				// The next title line appears only while firstLoad is set and the row has a next
				// title; otherwise it is hidden.
				if (firstLoad && nextTitle.length() > 0) {
					holder.eventAfterLabel2.setText(context.getString(R.string.after2) + " " + nextTitle);
					holder.eventAfterLabel2.setVisibility(View.VISIBLE);
				} else
					holder.eventAfterLabel2.setVisibility(View.GONE);
			}

		}

		if (current != null) {
			updateBackground(view, current);
		}

	}

	@Override
	public final Marked createViewHolder(Cursor cursor, View view) {
		final EventViewHolder holder = new EventViewHolder();
		if (view != null) {
			holder.eventNameLabel = (TextView) view.findViewById(R.id.eventNameLabel);
			holder.eventTimeLabel = (TextView) view.findViewById(R.id.eventTimeLabel);
			holder.eventAfterLabel = (TextView) view.findViewById(R.id.eventAfterlabel);
			holder.eventAfterLabel2 = (TextView) view.findViewById(R.id.eventAfterlabel2);

			holder.imageButtonLogo = (ImageButton) view.findViewById(R.id.imageButtonLogo);
			holder.buttonLogo = (Button) view.findViewById(R.id.buttonLogo);

			holder.imageButtonTimer = (ImageButton) view.findViewById(R.id.imageButtonTimer);

			holder.imageButtonMovie = (ImageButton) view.findViewById(R.id.imageButtonMovie);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBarEvent);

			holder.layoutLeft = (LinearLayout) view.findViewById(R.id.layoutLeft);
		}

		holder.titleColumn = cursor.getColumnIndexOrThrow("title");
		holder.startColumn = cursor.getColumnIndexOrThrow("start");
		holder.endColumn = cursor.getColumnIndexOrThrow("end");
		holder.serviceRefColumn = cursor.getColumnIndexOrThrow("serviceref");
		holder.durationColumn = cursor.getColumnIndexOrThrow("duration");
		holder.serviceNameColumn = cursor.getColumnIndexOrThrow("servicename");
		holder.descriptionColumn = cursor.getColumnIndexOrThrow("description");
		holder.descriptionExtendedColumn = cursor.getColumnIndexOrThrow("description_extended");
		holder.currentTimeColumn = cursor.getColumnIndexOrThrow("currenttime");
		holder.idColumn = cursor.getColumnIndexOrThrow("_id");
		holder.nextTitleColumn = cursor.getColumnIndexOrThrow("nextevent_title");
		holder.bouquetColumn = cursor.getColumnIndexOrThrow("bouquet");
		holder.movieColumn = cursor.getColumnIndexOrThrow("movie");
		holder.timerColumn = cursor.getColumnIndexOrThrow("timer");
		holder.eventIdColumn = cursor.getColumnIndexOrThrow("eventid");

		return holder;
	}

	@Override
	public final EpgEvent createEvent(Cursor cursor, Marked holderGeneric) {
		EpgEvent eventData = new EpgEvent();

		final EventViewHolder holder = (EventViewHolder) holderGeneric;

		eventData.genre = cursor.getString(holder.currentTimeColumn);
		eventData.setName(cursor.getString(holder.titleColumn));
		eventData.setShortText(cursor.getString(holder.descriptionColumn));
		eventData.setLongText(cursor.getString(holder.descriptionExtendedColumn));
		eventData.eventId = cursor.getString(holder.eventIdColumn);
		eventData.description = cursor.getString(holder.bouquetColumn);
		EpgEvent nextEvent = new EpgEvent();
		nextEvent.setName(cursor.getString(holder.nextTitleColumn));
		eventData.linked = nextEvent;
		eventData.setServiceName(cursor.getString(holder.serviceNameColumn));
		eventData.setServiceRef(cursor.getString(holder.serviceRefColumn));
		eventData.setPriority(cursor.getInt(holder.idColumn));

		try {
			eventData.setStartTime(parseDate(cursor.getString(holder.startColumn)));
		} catch (ParseException e) {

		}

		eventData.setDurationMinutes(cursor.getString(holder.durationColumn));

		return eventData;
	}

	@Override
	public final void onPositionChanged(int position) {
		EpgManager.logDebug("Refresh cursor " + position);
		// Saves the scroll position before the reload, so onPostExecute can restore it after the
		// cursor changes.
		DreamFragment.savePosition(listView, listKey);
		lastRefresh = new Date();
		loadTask = new CursorLoadTask(this, context, position, bouquet);
		loadTask.execute(new Void[0]);
	}

	@Override
	public final boolean isSelectionEnabled() {
		// Rows cannot be selected here; toggleSelection also returns false.
		return false;
	}

	@Override
	public final String getPrevLabel() {
		return context.getString(R.string.prev_event_epg_now);
	}

	@Override
	public final String getNextLabel() {
		return context.getString(R.string.next_event_epg_now);
	}

	@Override
	public final void onPiconClick(String serviceRefRemote, boolean showDetail, EpgEvent selectedEvent, boolean asTemplate) {
		// The service and event come only from selectedEvent; serviceRefRemote, showDetail and
		// asTemplate are not read.
		TaskManager.getInstance(activity).addTask(
				new StreamPlayingTask("Stream " + selectedEvent.toService().serviceName2, Task.TaskPriority.HIGH, selectedEvent.toService(), false,
						false, selectedEvent, activity));
	}

	@Override
	public final boolean toggleSelection(View v, EpgEvent e) {
		return false;
	}

	@Override
	public final boolean isLoading() {
		return super.isLoading();
	}

}
