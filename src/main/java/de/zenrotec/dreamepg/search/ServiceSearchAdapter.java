/*
 * Lists the services whose title starts with a typed prefix, loading them off the UI thread. The
 * constructor starts a ServiceSearchTask. That task calls loadCursor in the background, broadcasts
 * the row count as "SERVICES_SEARCH_COUNT" and requests picons for every serviceref. Its
 * onPostExecute then swaps the cursor in and restores the saved scroll position. createViewHolder
 * stores column indexes in a ProviderRowHolder, and createEvent and bindView read those indexes to
 * build each row. onPositionChanged saves the scroll position and starts the same task again.
 */
package de.zenrotec.dreamepg.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.adapter.ProviderRowHolder;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public final class ServiceSearchAdapter extends BaseCursorAdapter {
	final TextView emptyLabel;
	private final String titlePrefix;
	private final View parentView;
	private final boolean searchEnabled;
	private final Drawable enabledIcon;
	private final boolean searchAll;
	private boolean searchActive;
	/**
	 * Static, so one value is shared by every instance; onPositionSelected writes it and each new
	 * task receives it.
	 */
	private static int selection;

	public ServiceSearchAdapter(Context context, String[] strings, int[] is, Activity activity, DreamFragment dreamFragment, ListView pi_main,
	                           String s, EpgEvent currentevent, boolean epgTab, TextView textView, boolean todayFilterActive, boolean activateSort, boolean searchActive2, String ckey, View masterView) {
		super(context, R.layout.listitem_event_search, strings, is, activity, dreamFragment, pi_main);
		listKey = ckey;
		titlePrefix = s;
		parentView = masterView;
		searchEnabled = true;
		emptyLabel = textView;
		enabledIcon = EpgManager.getInstance(context).getThemeDrawable(R.attr.icon_bouquets_enabled);
		searchAll = todayFilterActive;
		searchActive = searchActive2;
		// The search starts during construction, so rows appear only after the task's
		// onPostExecute hands the cursor over.
		loadTask = new ServiceSearchTask(this, this.context, pi_main.getId(), s, currentevent, epgTab, activateSort, selection);
		loadTask.execute();
	}

	@Override
	public Marked createViewHolder(Cursor cursor, View convertView) {
		ProviderRowHolder holder = new ProviderRowHolder();

		// With no convertView the view fields stay unset and only the column indexes below are
		// filled in.
		if (convertView != null) {
			holder.nameView = ((TextView) convertView.findViewById(R.id.eventNameLabel));
			holder.providerView = ((TextView) convertView.findViewById(R.id.eventTimeLabel));
			holder.typeView = ((TextView) convertView.findViewById(R.id.eventAfterlabel));
			holder.menuButton = ((ImageButton) convertView.findViewById(R.id.imageButtonLogo));
			holder.actionButton = ((Button) convertView.findViewById(R.id.buttonLogo));

		}

		// The holder's fields are reused as column slots: sortKey holds the title column,
		// sortOrder the serviceref column and iconRes the bouquet column. getColumnIndexOrThrow
		// throws if the cursor lacks a column.
		holder.sortKey = cursor.getColumnIndexOrThrow("title");
		holder.sortOrder = cursor.getColumnIndexOrThrow("serviceref");
		holder.iconRes = cursor.getColumnIndexOrThrow("bouquet");
		return holder;
	}


	@Override
	public EpgEvent createEvent(Cursor cursor, Marked holder) {
		EpgEvent item = new EpgEvent();
		ProviderRowHolder provider = (ProviderRowHolder) holder;
		item.setName(cursor.getString(provider.sortKey));
		item.setServiceRef(cursor.getString(provider.sortOrder));
		item.setServiceName(cursor.getString(provider.iconRes));
		return item;
	}

	@Override
	public void onPositionChanged(int type) {
		DreamFragment.savePosition(listView, listKey);
		// A reload passes the position type as the view id and has no source event.
		loadTask = new ServiceSearchTask(this, context, type, titlePrefix, null, true, false, selection);
		loadTask.execute();
	}

	@Override
	public boolean toggleSelection(View view, EpgEvent epgevent) {

		// searchEnabled is final and set true by the constructor, so every click reaches the base
		// selection handling.
		if (searchEnabled) {
			return super.toggleSelection(view, epgevent);
		}

		return false;
	}

	@Override
	public void onPositionSelected(int selection2) {
		selection = selection2;
	}

	@Override
	public Cursor loadCursor() {
		// Services whose title starts with the prefix
		EpgDatabase database = EpgManager.getInstance(context).database;
		// Prefix match: a prefix "Das" gives title LIKE "Das%", with quotes in the prefix escaped
		// first.
		String selection =  "title LIKE \"" + EpgDatabase.escapeQuotes(titlePrefix) + "%\"";
		// Grouping by serviceref collapses a service listed in several bouquets to one row; rows
		// are ordered by bouquet id, then title, then serviceref.
		Cursor resultCursor1 = database.database.query("view_services", null, selection, null, "serviceref", null, "bqid,title,serviceref");
		return resultCursor1;
	}

	@Override
	public void setClickListeners(View view, final EpgEvent item) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				toggleSelection(clickedView, item);
			}
		});
		// A long press is consumed only when toggleSelection reports true.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View clickedView) {
				return toggleSelection(clickedView, item);
			}
		});
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		final ProviderRowHolder holder = (ProviderRowHolder) holderFor(view, cursor);

		final EpgEvent item = createEvent(cursor, holder);

		setClickListeners(view, item);
		updateBackground(view, item);

		applyBackground(holder.container);
		holder.nameView.setText(cursor.getString(holder.sortKey));
		holder.providerView.setText(cursor.getString(holder.sortOrder));
		String bouquetText = cursor.getString(holder.iconRes);

		// A non-empty bouquet name is shown after the bq_line label; null or empty falls back to
		// the "not in bouquet" text.
		if (bouquetText != null && bouquetText.length() > 0) {
			bouquetText = context.getString(R.string.bq_line) + " " + bouquetText;
		} else {
			bouquetText = context.getString(R.string.svc_not_in_bq);
		}

		holder.typeView.setText(bouquetText);

		// The last flag is the inverse of searchAll; when no picon is bound, the theme's bouquet
		// icon is shown instead.
		if (!bindPicon(cursor.getString(holder.sortOrder), cursor.getString(holder.sortKey),
				holder.menuButton, null, searchAll ? false : true))
			holder.menuButton.setImageDrawable(enabledIcon);
		holder.actionButton.setVisibility(View.GONE);
	}

	static final class ServiceSearchTask extends AsyncTask {

		private Cursor resultCursor;
		private final ServiceSearchAdapter owner;
		private final Context context;
		private final String prefix;
		private final EpgEvent item;
		private final boolean withDetails;
		private final int viewId;
		private final boolean withCount;
		private int selection;

		private ServiceSearchTask(ServiceSearchAdapter adapter, Context ctx, int i, String filter,
		                          EpgEvent srcEvent, boolean details, boolean filterSet, int listViewFilterSearch) {
			viewId = i;
			context = ctx;
			owner = adapter;
			prefix = filter;
			item = srcEvent;
			withDetails = details;
			withCount = filterSet;
			selection = listViewFilterSearch;
		}

		protected final Object doInBackground(Object aobj[]) {

			return loadResults();
		}

		private Void loadResults() {
			// Runs on the background thread; the cursor is handed to onPostExecute through this
			// field.
			resultCursor = owner.loadCursor();
			EpgManager.getInstance(context).notifyListeners("SERVICES_SEARCH_COUNT", resultCursor.getCount());

			// Initiate Picon download
			List<String> sRefs = EpgManager.getInstance(context).readColumns(resultCursor, "serviceref", null);
			EpgManager.getInstance(context).loadPiconList(sRefs);

			return null;
		}

		protected final void onPostExecute(Object obj) {
			ServiceSearchAdapter adapter = owner;
			Cursor cursor = resultCursor;
			// Clearing loadTask marks that no load is pending any more.
			adapter.loadTask = null;
			if (cursor != null) {
				adapter.changeCursor(cursor);
				// A negative position means nothing was saved, so neither the scroll position nor
				// the refresh state is touched.
				int j = DreamFragment.getListPosition(adapter.listView.getId(), adapter.listKey);
				if (j >= 0) {
					adapter.listView.setSelectionFromTop(j, 0);
					adapter.fragment.updateRefreshEnabled(adapter.listView);
				}

				// The no-services text is set whenever a cursor arrives, whatever its row count.
				if (adapter.emptyLabel != null) {
					adapter.emptyLabel.setText(R.string.search_no_services);
				}
			}

		}

		protected final void onPreExecute() {
		}
	}

	@Override
	public boolean isSelectionEnabled() {
		return true;
	}

	@Override
	public int getMenuResId() {
		return R.menu.menu_actionbar_services;
	}

}
