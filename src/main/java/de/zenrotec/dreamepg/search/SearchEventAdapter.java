/*
 * Shows the events that match one saved search request in a paged list and loads them off the UI
 * thread. The constructor, when given a request, starts a SearchLoadTask; the task calls
 * loadCursor in the background, publishes the row count, preloads picons for every service in the
 * result, then on the UI thread swaps in the cursor, restores the saved scroll position and shows
 * the no-data text for an empty result. For each row, bindView uses the column indexes cached by
 * createViewHolder and an EpgEvent built by createEvent. The static position, set by
 * onPositionSelected, is shared by every instance and is what loadCursor passes to the database
 * query.
 */
package de.zenrotec.dreamepg.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public final class SearchEventAdapter extends BaseCursorAdapter {

	/**
	 * Loads the result cursor on a worker thread and holds it until onPostExecute hands it to the
	 * owning adapter.
	 */
	static final class SearchLoadTask extends AsyncTask {

		private Cursor cursor;
		private final Context context;
		private final EpgEvent event;
		private final boolean flag;
		private final boolean otherFlag;
		private final int pageId;
		private final SearchEventAdapter owner;
		private final SearchRequest searchRequest;
		private int count;

		private SearchLoadTask(SearchEventAdapter searchEventAdapter, Context context, int pageId, SearchRequest searchRequest, EpgEvent event, int count) {
			this.context = context;
			owner = searchEventAdapter;
			this.searchRequest = searchRequest;
			this.event = event;
			// flag is set true and otherFlag false for every task this constructor creates.
			flag = true;
			otherFlag = false;
			this.count = count;
			this.pageId = pageId;
		}

		/**
		 * Runs on the worker thread, so loadCursor reads the static position as it stands when the
		 * task runs, not when the task was created.
		 */
		private Void loadInBackground() {
			cursor = owner.loadCursor();

			if (cursor != null) {
				// The count is published from the worker thread, before the cursor reaches the
				// list.
				EpgManager.getInstance(context).notifyListeners("EPG_SEARCHREQUEST_COUNT", Integer.valueOf(cursor.getCount()));

				// Every serviceref value in the result is collected so the picons can be loaded
				// before the rows bind their logos.
				final List<String> piconList = EpgManager.getInstance(context).readColumns(cursor, "serviceref", null);
				EpgManager.getInstance(context).loadPiconList(piconList);
			}

			return null;
		}

		@Override
		protected final Object doInBackground(Object[] obj) {
			return loadInBackground();
		}

		@Override
		protected final void onPostExecute(Object obj) {
			final SearchEventAdapter adapter = owner;
			final Cursor result = cursor;
			// Drops the adapter's reference to this task now that it has finished.
			adapter.loadTask = null;
			// The empty view is hidden first and shown again below only for a result with zero
			// rows; if the load returned null it stays hidden and the old cursor is kept.
			if (adapter.emptyView != null) {
				adapter.emptyView.setVisibility(View.GONE);
			}
			if (result != null) {
				adapter.changeCursor(result);
				// Restore the saved scroll position of this list
				final int savedPosition = DreamFragment.getListPosition(adapter.listView.getId(), adapter.listKey);
				// A saved position is applied only when it is zero or more, with the row placed at
				// the top (offset 0); refresh enablement is then recomputed for the new scroll
				// state.
				if (savedPosition >= 0) {
					adapter.listView.setSelectionFromTop(savedPosition, 0);
					adapter.fragment.updateRefreshEnabled(adapter.listView);
				}
				if (adapter.emptyView != null && (result == null || result.getCount() == 0)) {
					adapter.emptyView.setText(adapter.activity.getString(R.string.sr_nodata));
					adapter.emptyView.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected final void onPreExecute() {
		}

	}

	public static boolean searchActive;
	private final Context context;
	private final SearchRequest searchRequest;
	private final EpgEvent selectedEvent;
	private final boolean enabled;
	final TextView emptyView;
	/**
	 * Shared by all instances: onPositionSelected writes it, and each new load task receives it
	 * and reads it through loadCursor.
	 */
	private static int position = 0;
	private final boolean allowTimers;
	private boolean loading;
	private final int listId;
	private static boolean pendingSort = false;
	private static boolean pendingRefresh = false;
	private static boolean initialized = false;

	public SearchEventAdapter(Context context, String[] fields, int[] layoutViews, Activity act, DreamFragment epgFragment, ListView fragment, SearchRequest searchRequest,
			TextView emptyView, String listId) {

		super(context, R.layout.listitem_event_search, fields, layoutViews, act, epgFragment, fragment);
		// Key under which DreamFragment saves and restores this list's scroll position; the pager
		// passes "SEARCH" plus the page number.
		this.listKey = listId;
		this.context = context;
		this.searchRequest = searchRequest;
		selectedEvent = null;
		enabled = true;
		this.emptyView = emptyView;
		allowTimers = false;
		loading = false;
		this.listId = fragment.getId();

		// With a null request no load starts, so the list gets no cursor and the empty view is
		// left as it is.
		if (searchRequest != null) {
			final SearchLoadTask task = new SearchLoadTask(this, context, fragment.getId(), searchRequest, null, position);
			loadTask = task;
			task.execute(new Void[0]);
		}

	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		// holderFor supplies the row's holder, whose column indexes come from createViewHolder.
		final EventRowHolder holder = (EventRowHolder) holderFor(view, cursor);
		final EpgEvent bindedEvent = createEvent(cursor, holder);

		updateBackground(view, bindedEvent);
		setClickListeners(view, bindedEvent);

		applyBackground(holder.leftLayout);

		holder.nameLabel.setText(cursor.getString(holder.titleIndex));

		try {
			// The label reads date, start time, " - ", end time, then the o'clock string; if
			// either the start or the end fails to parse, the whole label becomes the unknown
			// string.
			final Date dateStart = parseDate(cursor.getString(holder.startIndex));

			holder.timeLabel.setText(EpgManager.getInstance(context).formatDate(dateStart, false) + " " + EpgDatabase.getLocalTimeFormat().format(dateStart) + " - " + EpgDatabase.getLocalTimeFormat().format(parseDate(cursor.getString(holder.endIndex))) + " "
					+ context.getString(R.string.oclock));
		}
		catch (final ParseException e) {
			holder.timeLabel.setText(R.string.unknown);
		}

		final String serviceRef = cursor.getString(holder.serviceRefIndex);
		final String channelName = cursor.getString(holder.serviceNameIndex);
		cursor.getPosition();

		// The last argument is always true here because allowTimers is set false in the
		// constructor and is final.
		bindPicon(serviceRef, channelName, holder.logoImageButton, holder.logoButton, !allowTimers);

		Integer movie = cursor.getInt(holder.movieIndex);
		if (showMovie && movie != null) {
			movie.intValue();
		}

		final Integer timerState = cursor.getInt(holder.timerIndex);

		bindTimerButton(holder.timerButton, bindedEvent);

		// The movie state is true only when the movie column holds exactly 1; 0, 2 or any other
		// value passes false.
		bindMovieButton(holder.movieButton, movie == null || movie.intValue() != 1 ? false : true, bindedEvent);
		// Short and extended descriptions are passed to joinTrimmed together with 200 as its limit
		// argument.
		holder.afterLabel.setText(EpgManager.joinTrimmed(cursor.getString(holder.descriptionIndex), cursor.getString(holder.descriptionExtendedIndex), 200));
	}

	@Override
	public final Marked createViewHolder(Cursor cursor, View view) {
		// View lookups happen only when a view is given, but the column indexes are resolved in
		// every case.
		final EventRowHolder holder = new EventRowHolder();

		if (view != null) {
			holder.nameLabel = (TextView) view.findViewById(R.id.eventNameLabel);
			holder.timeLabel = (TextView) view.findViewById(R.id.eventTimeLabel);
			holder.afterLabel = (TextView) view.findViewById(R.id.eventAfterlabel);
			holder.dateLabel = (TextView) view.findViewById(R.id.eventDateLabel);
			holder.movieButton = (ImageButton) view.findViewById(R.id.imageButtonMovie);
			holder.logoImageButton = (ImageButton) view.findViewById(R.id.imageButtonLogo);
			holder.logoButton = (Button) view.findViewById(R.id.buttonLogo);
			holder.timerButton = (ImageButton) view.findViewById(R.id.imageButtonTimer);
			holder.leftLayout = (LinearLayout) view.findViewById(R.id.layoutLeft);
		}

		// getColumnIndexOrThrow throws IllegalArgumentException if any of these thirteen columns
		// is missing, so the search cursor must supply all of them.
		holder.priorityIndex = cursor.getColumnIndexOrThrow("_id");
		holder.titleIndex = cursor.getColumnIndexOrThrow("title");
		holder.startIndex = cursor.getColumnIndexOrThrow("start");
		holder.endIndex = cursor.getColumnIndexOrThrow("end");
		holder.durationIndex = cursor.getColumnIndexOrThrow("duration");
		holder.serviceRefIndex = cursor.getColumnIndexOrThrow("serviceref");
		holder.serviceNameIndex = cursor.getColumnIndexOrThrow("servicename");
		holder.descriptionIndex = cursor.getColumnIndexOrThrow("description");
		holder.descriptionExtendedIndex = cursor.getColumnIndexOrThrow("description_extended");
		holder.currentTimeIndex = cursor.getColumnIndexOrThrow("currenttime");
		holder.eventIdIndex = cursor.getColumnIndexOrThrow("eventid");
		holder.movieIndex = cursor.getColumnIndexOrThrow("movie");
		holder.timerIndex = cursor.getColumnIndexOrThrow("timer");

		return holder;
	}

	@Override
	public final EpgEvent createEvent(Cursor cursor, Marked row) {
		// Builds a new event from the cursor's current row on each call. When start or end fails
		// to parse, the exception is swallowed and that setter is simply not called.
		final EpgEvent event = new EpgEvent();

		final EventRowHolder rowHolder = (EventRowHolder) row;

		// priorityIndex holds the row _id, which the details' previous/next lookups search for.
		event.setPriority(cursor.getInt(rowHolder.priorityIndex));
		event.genre = cursor.getString(rowHolder.currentTimeIndex);
		event.setName(cursor.getString(rowHolder.titleIndex));
		event.setShortText(cursor.getString(rowHolder.descriptionIndex));
		event.setLongText(cursor.getString(rowHolder.descriptionExtendedIndex));
		event.eventId = cursor.getString(rowHolder.eventIdIndex);
		event.linked = null;

		event.setServiceName(cursor.getString(rowHolder.serviceNameIndex));
		event.setServiceRef(cursor.getString(rowHolder.serviceRefIndex));
		try {
			event.setStartTime(parseDate(cursor.getString(rowHolder.startIndex)));
		}
		catch (final ParseException e) {
		}
		event.setDurationMinutes(cursor.getString(rowHolder.durationIndex));
		try {
			event.setEndTime(parseDate(cursor.getString(rowHolder.endIndex)));
		}
		catch (final ParseException e) {
		}

		return event;
	}

	@Override
	public final void onPositionChanged(int pageNumber) {
		// The scroll position is saved before reloading so that onPostExecute can restore it on
		// the new cursor.
		DreamFragment.savePosition(listView, listKey);
		// pageNumber becomes the task's pageId, while the static position still decides which rows
		// loadCursor fetches.
		final SearchLoadTask task = new SearchLoadTask(this, context, pageNumber, searchRequest, selectedEvent, position);
		loadTask = task;
		task.execute(new Void[0]);
	}

	@Override
	public final boolean toggleSelection(View button, EpgEvent event) {
		// enabled is final and set true, so this always delegates to the base class.
		if (enabled) {
			return super.toggleSelection(button, event);
		}
		else {
			return false;
		}
	}

	@Override
	public final void onPositionSelected(int position) {
		// Assigns the static field, so every search list loads from this position on its next
		// load.
		SearchEventAdapter.position = position;
	}

	@Override
	public final Cursor loadCursor() {
		return EpgManager.getInstance(context).database.getSearchEventsCursor(searchRequest, position, false);
	}

	@Override
	public final String getNextLabel() {
		return context.getString(R.string.next_event);
	}

	@Override
	public final String getPrevLabel() {
		return context.getString(R.string.prev_event);
	}

	@Override
	public final boolean isSelectionEnabled() {
		return true;
	}

}
