/*
 * Lists providers for the other preference profile, narrowed by a text filter. Loads run in
 * ProviderLoadTask: the background step queries with the adapter's filter, and onPostExecute swaps
 * in the cursor. It then compares the adapter's filter with the one the task started with and
 * starts another load if they differ, so loading stays true until a load finishes with the current
 * filter. An unfiltered load that finds no providers announces PROVIDER_WAIT and queues a
 * ProviderReloadTask; any other load announces PROVIDER_INFO_AVAILABLE with its filter. setFilter
 * only stores the filter, and loadNew starts a load.
 */
package de.zenrotec.dreamepg.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.ProviderReloadTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

public final class ProviderAdapter extends BaseCursorAdapter {

	/**
	 * The empty string means unfiltered; only an empty-filter load with no rows triggers a
	 * provider reload.
	 */
	String filter = "";
	boolean loading = false;

	final boolean showAll;
	final Context context;
	/**
	 * The most recently started load task; a restarted load replaces it.
	 */
	ProviderLoadTask loader;

	static final class ProviderLoadTask extends
			AsyncTask<Void, Void, Void> {
		private Cursor result;
		private boolean hideEmpty;
		private final Context context;
		private final ProviderAdapter owner;
		private final String filter;

		ProviderLoadTask(ProviderAdapter owner, Context ctx, boolean showAll,
				String filter) {
			context = ctx;
			this.owner = owner;
			this.hideEmpty = showAll;
			this.filter = filter;
		}

		protected void onPreExecute() {
		}

		protected Void doInBackground(Void... params) {
			return this.loadProviders();
		}

		private Void loadProviders() {
			// loadCursor reads owner.filter at this moment, which may already be newer than the
			// filter this task captured.
			this.result = this.owner.loadCursor();
			return null;
		}

		@Override
		protected void onPostExecute(Void result2) {

			ProviderAdapter owner = this.owner;
			Cursor result = this.result;
			String filter = this.filter;

			if (result != null) {
				try {
					// Errors from changeCursor are ignored; notifyDataSetChanged still runs.
					owner.changeCursor(result);
				} catch (Exception e1) {
				}
			}
			owner.notifyDataSetChanged();

			// If the filter changed while this task ran, another load is started with the
			// adapter's current filter; loading is cleared only when the filters match.
			if (!owner.filter.equals(filter)) {
				owner.loader = new ProviderLoadTask(owner, owner.context,
						owner.showAll, owner.filter);
				owner.loader.execute();
			} else
				owner.loading = false;

			// Keine Provider vorhanden?
			if (filter.length() == 0 && result.getCount() == 0) {
				// Only an empty result for the unfiltered query sends PROVIDER_WAIT to the
				// listeners and queues a ProviderReloadTask. Any other result sends this task's
				// filter with PROVIDER_INFO_AVAILABLE.
				EpgManager.logDebug("Empty provider data. Need to get new");
				EpgManager.getInstance(owner.context).notifyListeners("PROVIDER_WAIT", null);
				ProviderReloadTask pt = new ProviderReloadTask("Prov", Task.TaskPriority.NORMAL);
				TaskManager.getInstance(owner.activity).addTask(pt);
			} else
				EpgManager.getInstance(owner.context).notifyListeners("PROVIDER_INFO_AVAILABLE", filter);

		}

	}

	/**
	 * Overridden with an empty body, so the base class's clearSelection does not run for this
	 * adapter.
	 */
	@Override
	public void clearSelection() {
	}

	public ProviderAdapter(Context context, Activity act, DreamFragment f,
			ListView list, boolean showAll) {

		super(context, R.layout.listitem_provider, new String[] {},
				new int[] {}, act, f, list);

		this.context = context;
		this.showAll = showAll;

		// Start loading the providers
		loader = new ProviderLoadTask(this, context,
				showAll, filter);
		// loading is set before execute so that isLoading already reports true while the first
		// load runs.
		loading = true;
		loader.execute();
	}

	@Override
	public Cursor loadCursor() {
		// The query uses the filter field as it stands when the background step calls this method.
		return EpgManager.getInstance(context).database.getProviderCursor(false,
				showAll, PreferenceProfiles.getInstance(context).getOtherProfileId(), filter, null);
	}

	@Override
	public EpgEvent createEvent(Cursor cursor, Marked holder) {
		Service2 prov = new Service2();
		// Without a holder, the column indexes are looked up by name on each call; with one, the
		// cached indexes from createViewHolder are used. Either way eventId is the _id value as a
		// string.
		if (holder == null) {
			prov.setServiceName(cursor.getString(cursor
					.getColumnIndex("title")));
			prov.setServiceRef(cursor.getString(cursor.getColumnIndex("ref")));
			prov.eventId = ""
					+ cursor.getInt(cursor.getColumnIndex("_id"));
		} else {
			ProviderRowHolder prHolder = (ProviderRowHolder) holder;
			prov.setServiceName(cursor.getString(prHolder.sortKey));
			prov.setServiceRef(cursor.getString(prHolder.sortOrder));
			prov.eventId = "" + cursor.getInt(prHolder.serviceType);
		}

		return prov;
	}

	@Override
	public void bindView(View itemView, Context ctx, Cursor cursor) {
		super.bindView(itemView, ctx , cursor);
		ProviderRowHolder holder = (ProviderRowHolder) holderFor(itemView, cursor);
		EpgEvent prov = createEvent(cursor, holder);
		updateBackground(itemView, prov);

		// A null title shows as empty text.
		String name = nullToEmpty(cursor.getString(holder.sortKey));
		holder.nameView.setText(name);
	}

	@Override
	public Marked createViewHolder(Cursor cursor, View convertView) {
		ProviderRowHolder holder = new ProviderRowHolder();
		if (convertView != null)
			holder.nameView = (TextView) convertView.findViewById(R.id.text1);
		// nameView is looked up only when a row view is given, but a cursor lacking title, ref or
		// _id throws IllegalArgumentException.
		holder.sortKey = cursor.getColumnIndexOrThrow("title");
		holder.sortOrder = cursor.getColumnIndexOrThrow("ref");
		holder.serviceType = cursor.getColumnIndexOrThrow("_id");
		return holder;
	}

	public void setFilter(String filter) {
		// Only stores the filter. A load still running restarts with it when it finishes;
		// otherwise loadNew must be called to query with it.
		this.filter = filter;
	}

	/**
	 * The provider loads run on the adapter's own task, so the adapter's own flag tells whether
	 * one is running.
	 */
	@Override
	public boolean isLoading() {
		return loading;
	}

	/**
	 * Starts a load with the current filter; a load that finishes with an older filter starts
	 * another one itself.
	 */
	public void loadNew() {
		loading = true;
		loader = new ProviderLoadTask(this, context, showAll, filter);
		loader.execute();
	}

}
