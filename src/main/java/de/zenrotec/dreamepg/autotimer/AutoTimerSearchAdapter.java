/*
 * Lists the EPG events that an auto timer's query matches, as a preview of what the timer would
 * record. A background task runs the query, reports the row count to EpgManager listeners and
 * preloads picons for the service references it finds. It then hands the cursor to the adapter on
 * the UI thread. Each row's column indices are resolved once into a holder, and each binding
 * builds an EpgEvent from the current row for the background and timer button. Scrolling saves the
 * list position and starts a fresh query.
 */
package de.zenrotec.dreamepg.autotimer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.search.EventRowHolder;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public final class AutoTimerSearchAdapter extends BaseCursorAdapter {

	/**
	 * Each run makes its own query, so every construction or position change starts a new task.
	 */
	static final class PreviewLoadTask  extends AsyncTask<Object, Void, Void> {

		private Cursor cursor;
		private final Context context;
		private final AutoTimerSearchAdapter adapter;

		private PreviewLoadTask(AutoTimerSearchAdapter adapter, Context context) {
			this.context = context;
			this.adapter = adapter;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Object... curService) {
			// loadCursor and the picon preload run off the UI thread. Only the cursor swap in
			// onPostExecute touches the views.
			cursor = adapter.loadCursor();
			List<String> piconList = EpgManager.getInstance(context).readColumns(cursor, "serviceref", null);
			// Listeners receive the number of rows the auto timer query returned, keyed by
			// "AUTOTIMER_PREVIEW_COUNT".
			EpgManager.getInstance(context).notifyListeners("AUTOTIMER_PREVIEW_COUNT", Integer.valueOf(cursor.getCount()));
			EpgManager.getInstance(context).loadPiconList(piconList);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
				// CursorAdapter.changeCursor closes the previous cursor, so earlier results stop
				// being readable once this runs.
				adapter.changeCursor(cursor);
				int position = DreamFragment.getListPosition(adapter.listView.getId(), adapter.listKey);
				// The saved scroll offset is restored, and the refresh state is updated, only when
				// a non-negative position comes back.
				if (position >= 0) {
					adapter.listView.setSelectionFromTop(position, 0);
					adapter.fragment.updateRefreshEnabled(adapter.listView);
				}

				// The message is shown only for an empty or missing result; the text depends on
				// whether EpgManager reports variant one.
				if (adapter.statusView != null && (cursor == null || cursor.getCount() == 0)) {
					if (EpgManager.getInstance(adapter.context).isVariantOne()) {
						adapter.statusView.setText((adapter.context.getString(R.string.no_search_data_found_autotimer_demo)));
					}  else {
						adapter.statusView.setText((adapter.context.getString(R.string.no_search_data_found_autotimer)));
					}
				}

		}
	}

	final TextView statusView;
	private final AutoTimer autoTimer;

	public AutoTimerSearchAdapter(Context context, String[] from, int[] to, Activity activity, DreamFragment fragment, ListView curListView, AutoTimer autoTimer, TextView statusView, String key) {
		super(context, R.layout.listitem_event_search, from, to, activity, fragment, curListView);
		this.listKey = key;
		this.autoTimer = autoTimer;
		this.statusView = statusView;
		// The query starts as soon as the adapter is built, so rows appear only after the task
		// finishes.
		new PreviewLoadTask(this, this.activity).execute();
	}

	@Override
	public final Marked createViewHolder(Cursor c, View row) {

		EventRowHolder viewHolder = new EventRowHolder();

		if (row != null) {
			viewHolder.nameLabel = row.findViewById(R.id.eventNameLabel);
			viewHolder.timeLabel = row.findViewById(R.id.eventTimeLabel);
			viewHolder.afterLabel = row.findViewById(R.id.eventAfterlabel);
			viewHolder.dateLabel = row.findViewById(R.id.eventDateLabel);
			viewHolder.logoImage = row.findViewById(R.id.imageButtonLogo);
			viewHolder.logoButton = row.findViewById(R.id.buttonLogo);

			viewHolder.timerButton = row.findViewById(R.id.imageButtonTimer);

		}

		// getColumnIndexOrThrow throws IllegalArgumentException if the query lacks any of these
		// columns. Indices are looked up once here and reused for every bind.
		viewHolder.titleIndex = c.getColumnIndexOrThrow("title");
		viewHolder.startIndex = c.getColumnIndexOrThrow("start");
		viewHolder.endIndex = c.getColumnIndexOrThrow("end");
		viewHolder.durationIndex = c.getColumnIndexOrThrow("duration");
		viewHolder.serviceRefIndex = c.getColumnIndexOrThrow("serviceref");
		viewHolder.serviceNameIndex = c.getColumnIndexOrThrow("servicename");
		viewHolder.descriptionIndex = c.getColumnIndexOrThrow("description");
		viewHolder.extendedDescriptionIndex = c.getColumnIndexOrThrow("description_extended");
		viewHolder.currentTimeIndex = c.getColumnIndexOrThrow("currenttime");
		viewHolder.eventIdIndex = c.getColumnIndexOrThrow("eventid");
		viewHolder.movieIndex = c.getColumnIndexOrThrow("movie");
		viewHolder.timerIndex = c.getColumnIndexOrThrow("timer");

		return viewHolder;

	}

	@Override
	public final EpgEvent createEvent(Cursor c, Marked holder) {

		EpgEvent curEvent = new EpgEvent();
		EventRowHolder viewHolder = (EventRowHolder) holder;

		curEvent.genre = c.getString(viewHolder.currentTimeIndex);
		curEvent.setName(c.getString(viewHolder.titleIndex));
		curEvent.setShortText(c.getString(viewHolder.descriptionIndex));
		curEvent.setLongText(c.getString(viewHolder.extendedDescriptionIndex));
		curEvent.eventId = c.getString(viewHolder.eventIdIndex);
		curEvent.linked = null;

		curEvent.setServiceName(c.getString(viewHolder.serviceNameIndex));
		curEvent.setServiceRef(c.getString(viewHolder.serviceRefIndex));

		// A start or end value that does not parse is left unset on the event rather than failing
		// the row.
		try {
			curEvent.setStartTime(parseDate(c.getString(viewHolder.startIndex)));
		} catch (ParseException e) {
		}

		curEvent.setDurationMinutes(c.getString(viewHolder.durationIndex));

		try {
			curEvent.setEndTime(parseDate(c.getString(viewHolder.endIndex)));
		} catch (ParseException e) {
		}
		return curEvent;
	}

	@Override
	public final void bindView(View row, Context context, Cursor c) {

		super.bindView(row, context, c);

		// The event is rebuilt from the current row so updateBackground and bindTimerButton see
		// this row's data.
		EventRowHolder viewHolder = (EventRowHolder) holderFor(row, c);
		EpgEvent curData = createEvent(c, viewHolder);
		updateBackground(row, curData);

		viewHolder.nameLabel.setText(c.getString(viewHolder.titleIndex));


		// If either the start or the end fails to parse, the whole time label falls back to
		// "unknown".
		try {
			Date start = parseDate(c.getString(viewHolder.startIndex));
			viewHolder.timeLabel.setText(
					EpgManager.getInstance(context).formatDate(start, false) + " " +
							EpgDatabase.getLocalTimeFormat().format(start) + " - " +
							EpgDatabase.getLocalTimeFormat().format(parseDate(c.getString(viewHolder.endIndex))) + " "
							+ context.getString(R.string.oclock));
		} catch (ParseException e) {
			viewHolder.timeLabel.setText(R.string.unknown);
		}

		bindPicon(c.getString(viewHolder.serviceRefIndex),
				c.getString(viewHolder.serviceNameIndex), viewHolder.logoImage, viewHolder.logoButton, false);
		bindTimerButton(viewHolder.timerButton, curData);
		// Short and extended descriptions are joined and trimmed to 200.
		viewHolder.afterLabel.setText(EpgManager.joinTrimmed(c.getString(viewHolder.descriptionIndex), c.getString(viewHolder.extendedDescriptionIndex), 200));

	}

	@Override
	public final boolean toggleSelection(View row, EpgEvent curData) {
		// Rows in this preview cannot be selected.
		return false;
	}

	@Override
	public final boolean isHeaderEnabled() {
		return false;
	}

	@Override
	public final void onPositionChanged(int scrollpos) {
		// The position is saved before reloading, so onPostExecute can scroll back to it.
		DreamFragment.savePosition(listView, listKey);
		new PreviewLoadTask(this, activity).execute();
	}

	@Override
	public final Cursor loadCursor() {
		return EpgManager.getInstance(activity).database.buildAutotimerQuery(autoTimer);
	}
}
