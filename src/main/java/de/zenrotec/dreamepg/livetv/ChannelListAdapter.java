/*
 * Cursor adapter for the player's channel list, where each row shows one service of a bouquet with
 * its current event from the EPG overview data. The constructor starts an UpdateTask on its own
 * small thread pool. The task fetches now/next events for the bouquet and loads the overview
 * cursor in the background, then on the UI thread swaps the cursor in, shows the list and restores
 * the saved scroll position. bindView uses the ViewHolder from createViewHolder, where column
 * indexes are looked up once, to build an EpgEvent for each row; clicking the row passes that
 * event to the player activity.
 */
package de.zenrotec.dreamepg.livetv;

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

import de.zenrotec.dreamepg.AdManager;
import de.zenrotec.dreamepg.PlayerVideoActivity;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.billing.BillingManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ChannelListAdapter extends BaseCursorAdapter {
	private boolean firstLoad = true;
	private boolean firstScroll = true;
	private final Context context;

	private final Bouquet bouquet;
	private final boolean useDummyText;
	private final String noDetailsText;
	private final PlayerVideoActivity playerActivity;
	final TextView headerLabel;
	private Date lastUpdate;

	public ChannelListAdapter(final Context context, final String[] from, final int[] to, final Activity activity, final PlayerVideoActivity playerActivity, final ListView l, final Bouquet bouquet, final String prefsName) {
		super(context, R.layout.listitem_channellist, from, to, activity, null, l);

		this.context = context;

		AdManager.getInstance();
		this.useDummyText = AdManager.isPremium();

		this.noDetailsText = context.getString(R.string.no_details);

		this.playerActivity = playerActivity;

		this.listKey = prefsName;

		this.bouquet = bouquet;

		// Because headerLabel is null, the header-clearing step in UpdateTask.onPostExecute is
		// skipped.
		headerLabel = null;

		this.lastUpdate = new Date();

		EpgManager.logDebug("Start ChannelListView Refresh " + listView.getId());
		UpdateTask task = new UpdateTask(this, context, l.getId(), bouquet);
		// loadTask marks a load in progress; onPostExecute sets it back to null when the load
		// ends.
		loadTask = task;
		EpgManager.logDebug("Start ChannelListView Execute " + listView.getId());

		// A new pool per adapter, with one core thread, at most two threads and a fair queue of
		// two; allowing the core thread to time out lets the pool's threads end after one idle
		// minute, even though the pool is never shut down.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 2, 1L, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(2, true));
		pool.allowCoreThreadTimeOut(true);
		task.executeOnExecutor(pool, new Void[0]);
	}

	@Override
	public final void bindView(final View view, final Context context, Cursor cursor) {

		super.bindView(view, context, cursor);

		ViewHolder vHolder = (ViewHolder) holderFor(view, cursor);

		String name = nullToEmpty(cursor.getString(vHolder.titleColumn));
		// A title of exactly "*****" marks a placeholder row, which gets the dummy no-EPG text.
		boolean dummy = "*****".equals(name);
		String ref = cursor.getString(vHolder.serviceColumn);
        // Service refs starting with "1:64:" carry no event and skip the whole detail block below.
        boolean tvChannel = ref != null && ref.startsWith("1:64:");
		// A row has an event only if the title is non-empty, is not the placeholder and the ref
		// lacks that prefix; e.g. title "News" with ref "1:0:1:..." gives true, an empty title
		// gives false.
		boolean hasEvent = !dummy && name.length() > 0 && !tvChannel;
		final EpgEvent event;
        if (hasEvent) {
			event = createEvent(cursor, vHolder);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playerActivity.setCurrentEvent(event);
				}
			});
		} else {
			// Without an event, a minimal event holding only service name and ref is built, so a
			// click still selects the service.
			event = new EpgEvent();
			event.setServiceName(cursor.getString(vHolder.serviceNameColumn));
			event.setServiceRef(ref);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playerActivity.setCurrentEvent(event);
				}
			});
		}

		if (!tvChannel) {
			vHolder.timeLabel.setVisibility(View.VISIBLE);
			vHolder.afterLabel.setVisibility(View.VISIBLE);

			// A title of "none", in any case, falls through to the no-EPG text even when hasEvent
			// is true.
			if (hasEvent && !"none".equalsIgnoreCase(nullToEmpty(cursor.getString(vHolder.titleColumn))))
				vHolder.nameLabel.setText(nullToEmpty(cursor.getString(vHolder.titleColumn)));
			else if (dummy)
				vHolder.nameLabel.setText(R.string.no_epg_data_dummy);
			else
				vHolder.nameLabel.setText(R.string.no_epg_data);

			String duration = cursor.getString(vHolder.durationColumn);

			// If either time fails to parse, the label shows the unknown text instead of the
			// range.
			try {
				Date startTime = parseDate(cursor.getString(vHolder.startColumn));
				Date endTime = parseDate(cursor.getString(vHolder.endColumn));

				vHolder.timeLabel.setText(EpgDatabase.getLocalTimeFormat().format(startTime) + " - " + EpgDatabase.getLocalTimeFormat().format(endTime) + " " + context.getString(R.string.oclock) + " (" + duration + " " + context.getString(R.string.minutes_short) + ")");
			} catch (ParseException e) {
				vHolder.timeLabel.setText(R.string.unknown);
			}

			String serviceRef = cursor.getString(vHolder.serviceColumn);
			String logo = cursor.getString(vHolder.serviceNameColumn);
			cursor.getPosition();
			bindPicon(serviceRef, logo, vHolder.logo, vHolder.logoButton, true, event);

			if (!hasEvent) {
				vHolder.afterLabel.setText("");
			} else {
				// Short and extended descriptions are combined by joinTrimmed with 200 as its
				// limit; an empty result shows the no-description text.
				String desc = EpgManager.joinTrimmed(cursor.getString(vHolder.descColumn), cursor.getString(vHolder.descExtendedColumn), 200);
				vHolder.afterLabel.setText(desc.length() == 0 ? context.getString(R.string.no_desc) : desc);
			}
		}

        if (event != null)
            updateBackground(view, event);
	}

	@Override
	public final void onPositionSelected(int pos) {
	}

	@Override
	public final boolean isHeaderEnabled() {
		return false;
	}

	@Override
	public final void onPiconClick(String ref, boolean sref, EpgEvent event, boolean isNowOrNext) {
		// A picon click on the now/next entry starts the premium purchase; any other click uses
		// the base handling.
		if (isNowOrNext)
			BillingManager.getInstance(activity).buyPremium();
		else
			super.onPiconClick(ref, sref, event, isNowOrNext);

	}

	@Override
	public final boolean toggleSelection(View view, final EpgEvent event) {
		return false;
	}

	@Override
	public final boolean isSelectionEnabled() {
		return false;
	}

	@Override
	public final Marked createViewHolder(Cursor cursor, View view) {

		ViewHolder vHolder = new ViewHolder();

		vHolder.nameLabel = (TextView) view.findViewById(R.id.eventNameLabel);
		vHolder.timeLabel = (TextView) view.findViewById(R.id.eventTimeLabel);
		vHolder.afterLabel = (TextView) view.findViewById(R.id.eventAfterlabel);
		vHolder.logo = (ImageButton) view.findViewById(R.id.imageButtonLogo);
		vHolder.logoButton = (Button) view.findViewById(R.id.buttonLogo);
		vHolder.lleft = (LinearLayout) view.findViewById(R.id.layoutLeft);

		// getColumnIndexOrThrow throws if a column is absent, so the cursor from loadCursor must
		// supply every column named here.
		vHolder.titleColumn = cursor.getColumnIndexOrThrow("title");
		vHolder.startColumn = cursor.getColumnIndexOrThrow("start");
		vHolder.endColumn = cursor.getColumnIndexOrThrow("end");
		vHolder.serviceColumn = cursor.getColumnIndexOrThrow("serviceref");
		vHolder.durationColumn = cursor.getColumnIndexOrThrow("duration");
		vHolder.serviceNameColumn = cursor.getColumnIndexOrThrow("servicename");
		vHolder.descColumn = cursor.getColumnIndexOrThrow("description");
		vHolder.descExtendedColumn = cursor.getColumnIndexOrThrow("description_extended");
		vHolder.currenttimeColumn = cursor.getColumnIndexOrThrow("currenttime");
		vHolder.eventidColumn = cursor.getColumnIndexOrThrow("eventid");
		vHolder.nltitleColumn = cursor.getColumnIndexOrThrow("nextevent_title");
		vHolder.bqcolumn = cursor.getColumnIndexOrThrow("bouquet");

		vHolder.mvcolumn = cursor.getColumnIndexOrThrow("movie");
		vHolder.ticolumn = cursor.getColumnIndexOrThrow("timer");

		return vHolder;
	}

	@Override
	public final EpgEvent createEvent(Cursor cursor, Marked vHolder) {
		EpgEvent event = new EpgEvent();
		// The genre field carries the currenttime column and description carries the bouquet
		// column; code reading these events gets those values.
		event.genre = cursor.getString(((ViewHolder) vHolder).currenttimeColumn);
		event.setName(cursor.getString(((ViewHolder) vHolder).titleColumn));
		event.setShortText(cursor.getString(((ViewHolder) vHolder).descColumn));
		event.setLongText(cursor.getString(((ViewHolder) vHolder).descExtendedColumn));
		event.eventId = cursor.getString(((ViewHolder) vHolder).eventidColumn);
		event.description = cursor.getString(((ViewHolder) vHolder).bqcolumn);

		// The following event only gets its title and is attached as the linked event.
		EpgEvent nlEvent = new EpgEvent();
		nlEvent.setName(cursor.getString(((ViewHolder) vHolder).nltitleColumn));

		event.linked = nlEvent;

		event.setServiceName(cursor.getString(((ViewHolder) vHolder).serviceNameColumn));
		event.setServiceRef(cursor.getString(((ViewHolder) vHolder).serviceColumn));

		// An unparsable start leaves the start time unset, and the event is still returned.
		try {
			event.setStartTime(parseDate(cursor.getString(((ViewHolder) vHolder).startColumn)));
		} catch (ParseException e) {

		}

		event.setDurationMinutes(cursor.getString(((ViewHolder) vHolder).durationColumn));

		return event;
	}

	@Override
	public final Cursor loadCursor() {
		// Queries with the time at the moment of the call, so the rows reflect when the background
		// task ran.
		return EpgManager.getInstance(context).database.getEpgOverviewCursor(new Date(), bouquet);
	}

	/**
	 * Holds the adapter, context and bouquet it needs as fields; the cursor it loads is handed to
	 * the adapter in onPostExecute.
	 */
	static final class UpdateTask extends AsyncTask<Void, Void, Void> {
		private Cursor cursor;
		private final int viewId;
		private final Context context;
		private final ChannelListAdapter adapter;
		private final Bouquet bouquet;

		private UpdateTask(ChannelListAdapter adapter, Context context, int viewId, Bouquet bouquet) {
			EpgManager.logDebug("UpdateAsyncTask Create");
			this.viewId = viewId;
			this.context = context;
			this.adapter = adapter;
			this.bouquet = bouquet;
		}

		@Override
		protected final Void doInBackground(Void... params) {
			// With no bouquet nothing is fetched and the cursor stays null, so onPostExecute keeps
			// the adapter's current cursor.
			if (this.bouquet != null) {
				// The now/next fetch runs before the cursor query, on the same background thread.
				EpgManager.getInstance(this.context).getEventsNowNext(this.bouquet);
				EpgManager.logDebug("Start Cursor BQ " + this.bouquet.title);
				this.cursor = this.adapter.loadCursor();
				EpgManager.logDebug("End Cursor");
			}

			return null;
		}

		@Override
		protected final void onPreExecute() {
		}

		@Override
		protected final void onPostExecute(Void result) {
			// Runs on the UI thread; any exception thrown in this block is caught and dropped.
			try {
				EpgManager.logDebug("Finished ChannelListView Refresh " + this.adapter.listView.getId());
				this.adapter.listView.setVisibility(View.VISIBLE);
				this.adapter.loadTask = null;
				if (this.cursor != null) {
					this.adapter.changeCursor(this.cursor);
				}

				if (this.adapter.fragment != null) {
					// A negative index means no position was saved, so the scroll position and
					// refresh state are left as they are.
					int index = DreamFragment.getListPosition(this.adapter.listView.getId(), this.adapter.listKey);

					if (index >= 0) {
						this.adapter.listView.setSelectionFromTop(index, 0);
						this.adapter.fragment.updateRefreshEnabled(this.adapter.listView);
					}
				}

				if (this.adapter.headerLabel != null)
					this.adapter.headerLabel.setText("");
			} catch (Exception e) {
			}
		}

	}
}
