/*
 * Lists a live preview of the events a search request matches, without paging or selection. The
 * constructor always starts a PreviewLoadTask, which loads the cursor at position 0 on a worker
 * thread, collects the services for picon preloading, and publishes the row count under its own
 * preview key. On the UI thread it swaps in the cursor, restores the saved scroll position and,
 * for an empty or null result, chooses between two no-data texts depending on isVariantOne. Rows
 * bind much as in SearchEventAdapter but without background, priority or movie button, and both
 * isSelectionEnabled and toggleSelection return false.
 */
package de.zenrotec.dreamepg.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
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

public final class SearchPreviewAdapter extends BaseCursorAdapter {

	static final class PreviewLoadTask extends AsyncTask {

		private Cursor cursor;
		private final Context context;
		private final SearchPreviewAdapter owner;
		/**
		 * Kept by the task, but the query itself uses the owner's request through loadCursor.
		 */
		private SearchRequest searchRequest;

		private PreviewLoadTask(SearchPreviewAdapter searchPreviewAdapter, Context context, SearchRequest searchRequest) {
			this.context = context;
			owner = searchPreviewAdapter;
			this.searchRequest = searchRequest;

		}

		private Void loadInBackground() {
			cursor = owner.loadCursor();

			if (cursor != null) {
				// Service references are read before the count is published; both come from the
				// same cursor.
				final List<String> piconList = EpgManager.getInstance(context).readColumns(cursor, "serviceref", null);
				EpgManager.getInstance(context).notifyListeners("SEARCHREQUEST_PREVIEW_COUNT", Integer.valueOf(cursor.getCount()));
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
			final SearchPreviewAdapter adapter = owner;
			final Cursor result = cursor;
			// The cursor is swapped in even when the load returned null, so a failed load replaces
			// the current rows.
			adapter.changeCursor(result);
			// Restore the saved scroll position of this list
			final int savedPosition = DreamFragment.getListPosition(adapter.listView.getId(), adapter.listKey);
			if (savedPosition >= 0) {
				adapter.listView.setSelectionFromTop(savedPosition, 0);
				adapter.fragment.updateRefreshEnabled(adapter.listView);
			}
			// Only the text is set here; the empty view's visibility is not changed. For the
			// variant-one build the demo text is set and the return skips the general text.
			if (adapter.emptyView != null && (result == null || result.getCount() == 0)) {
				if (EpgManager.getInstance((Context) adapter.activity).isVariantOne()) {
					adapter.emptyView.setText(adapter.activity.getString(R.string.no_search_data_found_autotimer_demo));
					return;
				}
				adapter.emptyView.setText(adapter.activity.getString(R.string.no_search_data_found_autotimer));
			}
		}

		@Override
		protected final void onPreExecute() {
		}

	}

	private final SearchRequest searchRequest;

	final TextView emptyView;

	public SearchPreviewAdapter(Context context, String[] fields, int[] layoutViews, Activity act, DreamFragment epgFragment, ListView fragment, SearchRequest searchRequest, TextView emptyView, String listId) {

		super(context, R.layout.listitem_event_search, fields, layoutViews, act, epgFragment, fragment);
		this.listKey = listId;
		this.searchRequest = searchRequest;
		this.emptyView = emptyView;

		// The task is not stored, so a reload cannot find or cancel an earlier one that is still
		// running.
		new PreviewLoadTask(this, context, this.searchRequest).execute(new Void[0]);

	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		final EventRowHolder holder = (EventRowHolder) holderFor(view, cursor);
		final EpgEvent bindedEvent = createEvent(cursor, holder);

		// No updateBackground call, so preview rows keep the layout's own background.
		setClickListeners(view, bindedEvent);

		holder.nameLabel.setText(cursor.getString(holder.titleIndex));

		try {
			final Date dateStart = parseDate(cursor.getString(holder.startIndex));

			// Same format as the search list: date, start, " - ", end, o'clock; a parse failure of
			// either time shows the unknown string.
			holder.timeLabel.setText(EpgManager.getInstance(context).formatDate(dateStart, false) + " " + EpgDatabase.getLocalTimeFormat().format(dateStart) + " - " + EpgDatabase.getLocalTimeFormat().format(parseDate(cursor.getString(holder.endIndex))) + " "
					+ context.getString(R.string.oclock));
		}
		catch (final ParseException e) {
			holder.timeLabel.setText(R.string.unknown);
		}

		final String serviceRef = cursor.getString(holder.serviceRefIndex);
		final String channelName = cursor.getString(holder.serviceNameIndex);
		cursor.getPosition();

		// false is passed as the final picon flag for every preview row.
		bindPicon(serviceRef, channelName, holder.logoImageButton, holder.logoButton, false);

		final Integer timerState = cursor.getInt(holder.timerIndex);

		bindTimerButton(holder.timerButton, bindedEvent);

		holder.afterLabel.setText(EpgManager.joinTrimmed(cursor.getString(holder.descriptionIndex), cursor.getString(holder.descriptionExtendedIndex), 200));
	}

	@Override
	public final Marked createViewHolder(Cursor cursor, View view) {
		// Unlike the search list, this holder looks up no movie button or left layout and resolves
		// no _id column.
		final EventRowHolder holder = new EventRowHolder();

		if (view != null) {
			holder.nameLabel = (TextView) view.findViewById(R.id.eventNameLabel);
			holder.timeLabel = (TextView) view.findViewById(R.id.eventTimeLabel);
			holder.afterLabel = (TextView) view.findViewById(R.id.eventAfterlabel);
			holder.dateLabel = (TextView) view.findViewById(R.id.eventDateLabel);
			holder.logoImageButton = (ImageButton) view.findViewById(R.id.imageButtonLogo);
			holder.logoButton = (Button) view.findViewById(R.id.buttonLogo);
			holder.timerButton = (ImageButton) view.findViewById(R.id.imageButtonTimer);
		}

		// The twelve columns, movie and timer included, must all exist, or getColumnIndexOrThrow
		// throws.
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
		// Sets no priority, since the preview holder never resolves _id.
		final EpgEvent epgEvent = new EpgEvent();

		final EventRowHolder rowHolder = (EventRowHolder) row;

		epgEvent.genre = cursor.getString(rowHolder.currentTimeIndex);
		epgEvent.setName(cursor.getString(rowHolder.titleIndex));
		epgEvent.setShortText(cursor.getString(rowHolder.descriptionIndex));
		epgEvent.setLongText(cursor.getString(rowHolder.descriptionExtendedIndex));
		epgEvent.eventId = cursor.getString(rowHolder.eventIdIndex);
		epgEvent.linked = null;
		epgEvent.setServiceName(cursor.getString(rowHolder.serviceNameIndex));
		epgEvent.setServiceRef(cursor.getString(rowHolder.serviceRefIndex));
		try {
			epgEvent.setStartTime(parseDate(cursor.getString(rowHolder.startIndex)));
		}
		catch (final ParseException e) {
		}
		epgEvent.setDurationMinutes(cursor.getString(rowHolder.durationIndex));
		try {
			epgEvent.setEndTime(parseDate(cursor.getString(rowHolder.endIndex)));
		}
		catch (final ParseException e) {
		}

		return epgEvent;
	}

	@Override
	public final void onPositionChanged(int pageNumber) {
		DreamFragment.savePosition(listView, listKey);
		new PreviewLoadTask(this, context, searchRequest).execute(new Void[0]);
	}

	@Override
	public final Cursor loadCursor() {
		// The fixed 0 means the preview never follows the shared position used by
		// SearchEventAdapter.
		return EpgManager.getInstance(context).database.getSearchEventsCursor(searchRequest, 0, false);
	}

	@Override
	public final boolean isSelectionEnabled() {
		return false;
	}

	@Override
	public final boolean toggleSelection(View button, EpgEvent event) {
		return false;
	}

}
