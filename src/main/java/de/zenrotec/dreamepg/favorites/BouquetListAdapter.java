/*
 * Cursor adapter for the favorites list, with rows read from the services table whose bouquet
 * column starts with the reference of the bouquet named "Favoriten", ordered by pos. Loading runs
 * on a LoadCursorTask, started by the constructor and again on each onPositionChanged. The task
 * swaps the cursor in on the UI thread and restores the saved scroll position. Each row shows a
 * name, a picon and a one-based position. Its up and down buttons work only for premium users;
 * they move the service within the stored bouquet list, save it, invalidate the favorites manager
 * and broadcast BOUQUET_DATA_AVAILABLE so the list reloads.
 */
package de.zenrotec.dreamepg.favorites;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.AdManager;
import de.zenrotec.dreamepg.BuyDialogFragment;
import de.zenrotec.dreamepg.FavoritesManager;
import de.zenrotec.dreamepg.adapter.ProviderRowHolder;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public final class BouquetListAdapter extends BaseCursorAdapter {
	final TextView emptyView = null;
	private static int bouquetCounter = 0;

	public BouquetListAdapter(Context context, String[] columns, int[] colIds, Activity activity, DreamFragment fragment, ListView listView, String listKey) {
		super(context, R.layout.listitem_bouquet, columns, colIds, activity, fragment, listView);

		// listKey is the key under which DreamFragment saves and restores this list's scroll
		// position.
		this.listKey = listKey;

		listId = listView.getId();
		pending = false;

		// Get theme colors
		titleColor = EpgManager.getInstance(context).getThemeColorById(R.attr.color_text_title);
		disabledTitleColor = EpgManager.getInstance(context).getThemeColorById(R.attr.color_text_title_disabled);

		// The first load starts at once; loadTask holds the running task until onPostExecute sets
		// it back to null.
		LoadCursorTask loadTask2 = new LoadCursorTask(this, this.context, listView.getId());
		this.loadTask = loadTask2;
		loadTask2.execute();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		ProviderRowHolder holder = (ProviderRowHolder) holderFor(view, cursor);
		final Service2 service = (Service2) createEvent(cursor, holder);

		setClickListeners(view, service);
		updateBackground(view, service);

		// sortKey holds the index of the servicename column (see createViewHolder), and a null
		// name is shown as empty text.
		String name = nullToEmpty(cursor.getString(holder.sortKey));
		holder.nameView.setText(name);

		// sortOrder holds the index of the serviceref column, so picons are looked up by service
		// reference; if there is no bitmap, the theme's TV icon is shown.
		final Bitmap drawable = EpgManager.getInstance(context).getPicon(cursor.getString(holder.sortOrder), false);

		if (drawable == null)
			holder.menuButton.setImageDrawable(EpgManager.getInstance(activity).getThemeDrawable(R.attr.icon_bq_tv));
		else
			holder.menuButton.setImageBitmap(drawable);

		// channelNumber comes from the pos column, so the row with pos 0 gets no up button.
		if (service.channelNumber > 0) {
			holder.moveUpButton.setVisibility(View.VISIBLE);
			holder.moveUpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AdManager.getInstance();
					if (!AdManager.isPremium()) {
						showBuyDialog();
						return;
					}

					FavoritesManager favoritesManager = FavoritesManager.getInstance(activity);

					// The bouquet is found by name, then matched by reference against the bouquets
					// read from the database, so the change is made to the list that saveBouquets
					// writes back.
					EpgEvent b = EpgManager.getInstance(BouquetListAdapter.this.context).findBouquetByName("Favoriten");
					Service2 selService = service;

					List<Bouquet> bqs = EpgManager.getInstance(favoritesManager.context).database.getBouquets(0);
					for (Bouquet bouquet : bqs) {
						if (b.getServiceRef().equals(bouquet.reference)) {
							List<Service2> services = bouquet.all;

							for (int i = 0; i < services.size(); i++) {
								// Services are matched by serviceName2; removing at i and
								// inserting at i-1 swaps the entry with the one before it, e.g. B
								// at 1 in [A,B,C] gives [A,C] and then [B,A,C].
								if (services.get(i).serviceName2.equals(selService.serviceName2) && i <= services.size() - 1) {
									// Replace item
									bouquet.all.remove(i);
									bouquet.all.add(i - 1, selService);
									break;
								}
							}
						}
					}

					// Replace background list
					EpgManager.getInstance(favoritesManager.context).database.saveBouquets(bqs, 0);

					// Update profiles and view
					favoritesManager.invalidate();

					// FavoritesFragment reloads the adapter when it gets this event, so the new
					// order appears on screen.
					EpgManager.getInstance(favoritesManager.context).notifyListeners("BOUQUET_DATA_AVAILABLE", null);
				}
			});
		} else
			holder.moveUpButton.setVisibility(View.INVISIBLE);

		// With pos values 0 to count-1, e.g. five rows, the row with pos 4 is last and its down
		// button is hidden.
		if (service.channelNumber < this.getCount() - 1) {
			holder.moveDownButton.setVisibility(View.VISIBLE);
			holder.moveDownButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AdManager.getInstance();
					if (!AdManager.isPremium()) {
						showBuyDialog();
						return;
					}

					FavoritesManager favoritesManager = FavoritesManager.getInstance(activity);

					EpgEvent b = EpgManager.getInstance(BouquetListAdapter.this.context).findBouquetByName("Favoriten");
					Service2 selService = service;

					List<Bouquet> bqs = EpgManager.getInstance(favoritesManager.context).database.getBouquets(0);
					for (Bouquet bouquet : bqs) {
						if (b.getServiceRef().equals(bouquet.reference)) {
							List<Service2> services = bouquet.all;

							for (int i = 0; i < services.size(); i++) {
								// The i < size-1 test keeps the last entry in place; moving B in
								// [A,B,C] removes it to give [A,C], then inserts it at 2 to give
								// [A,C,B].
								if (services.get(i).serviceName2.equals(selService.serviceName2) && i < services.size() - 1) {
									// Replace item
									bouquet.all.remove(i);
									bouquet.all.add(i + 1, selService);
									break;
								}
							}
						}
					}

					// Replace background list
					EpgManager.getInstance(favoritesManager.context).database.saveBouquets(bqs, 0);

					// Update profiles and view
					favoritesManager.invalidate();

					EpgManager.getInstance(favoritesManager.context).notifyListeners("BOUQUET_DATA_AVAILABLE", null);
				}
			});
		} else
			holder.moveDownButton.setVisibility(View.INVISIBLE);

		holder.numberView.setVisibility(View.VISIBLE);
		// pos is zero-based and shown plus one, so pos 0 displays as "1".
		holder.numberView.setText(((service.channelNumber + 1) + ""));
	}

	@Override
	public boolean isSelectionEnabled() {
		return true;
	}

	@Override
	public int getMenuResId() {
		return R.menu.menu_actionbar_favorites;
	}

	@Override
	public void onPositionChanged(int listId) {
		// The position is saved only when a fragment is attached; a new task then replaces
		// loadTask, and onPostExecute reads listView's id rather than the listId passed in.
		if (fragment != null) {
			DreamFragment.savePosition(listView, listKey);
		}

		LoadCursorTask loadTask2 = new LoadCursorTask(this, context, listId);
		this.loadTask = loadTask2;
		loadTask2.execute();
	}

	@Override
	public void onPositionSelected(int listId) {
	}

	@Override
	public Cursor loadCursor() {
		EpgDatabase database = EpgManager.getInstance(context).database;
		// The selection is built by string concatenation with escaped quotes; the trailing % makes
		// LIKE match every bouquet value that starts with the reference, and ordering by pos gives
		// the stored order.
		String selection = "bouquet LIKE \"" + EpgDatabase.escapeQuotes((Object) EpgManager.getInstance(context).findBouquetByName("Favoriten").reference) + "%\"";
		return database.database.query("services", null, selection, null, null, null, "pos");
	}

	@Override
	public void setClickListeners(View v, final EpgEvent event) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap and a long press both toggle selection; the long press returns
				// toggleSelection's result as its consumed flag.
				toggleSelection(v, event);
			}
		});

		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return toggleSelection(v, event);
			}
		});
	}

	/**
	 * The raw AsyncTask queries in doInBackground off the UI thread and keeps the result in a
	 * field; onPostExecute then hands it to the adapter on the UI thread.
	 */
	static final class LoadCursorTask extends AsyncTask {
		private Cursor cursor;
		private final Context context;
		private final int position;
		private final BouquetListAdapter adapter;

		@Override
		protected void onPreExecute() {

		}

		private LoadCursorTask(BouquetListAdapter adapter, Context context, int position) {
			this.position = position;
			this.context = context;
			this.adapter = adapter;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadCursor();
		}

		private Void loadCursor() {
			try {
				// Any exception is swallowed, so cursor stays null and null is passed to
				// changeCursor.
				this.cursor = adapter.loadCursor();
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			BouquetListAdapter adapter = this.adapter;
			Cursor cursor = this.cursor;
			adapter.loadTask = null;
			adapter.changeCursor(cursor);
			if (adapter.fragment != null) {
				// The saved position is restored, and refresh state updated, only when a
				// non-negative position was stored for this list id and key.
				int pos = DreamFragment.getListPosition(adapter.listView.getId(), adapter.listKey);

				if (pos >= 0) {
					adapter.listView.setSelectionFromTop(pos, 0);
					adapter.fragment.updateRefreshEnabled(adapter.listView);
				}
			}

			if (adapter.emptyView != null && (cursor == null || cursor.getCount() == 0)) {
				adapter.emptyView.setText(adapter.activity.getString(R.string.no_bqs_found));
			}
		}
	}

	@Override
	public EpgEvent createEvent(Cursor cursor, Marked holder) {
		Service2 b = new Service2();

		ProviderRowHolder provderHolder = (ProviderRowHolder) holder;

		// servicename fills both displayName and the service name, serviceref becomes the
		// reference and pos becomes channelNumber, which drives the button visibility and the
		// shown number.
		b.displayName = cursor.getString(provderHolder.sortKey);
		b.setServiceName(cursor.getString(provderHolder.sortKey));
		b.setServiceRef(cursor.getString(provderHolder.sortOrder));
		b.channelNumber = cursor.getInt(provderHolder.channelNumber);

		return b;
	}

	@Override
	public Marked createViewHolder(Cursor cursor, View v) {
		ProviderRowHolder holder = new ProviderRowHolder();

		// With a null view, only the column indexes are filled.
		if (v != null) {
			holder.nameView = (TextView) v.findViewById(R.id.eventNameLabel);
			holder.numberView = (TextView) v.findViewById(R.id.textViewPosition);
			holder.menuButton = (ImageButton) v.findViewById(R.id.imageButtonLogo);
			holder.moveUpButton = (ImageButton) v.findViewById(R.id.imageButtonUp);
			holder.moveDownButton = (ImageButton) v.findViewById(R.id.imageButtonDown);
		}

		// The query selects all columns, and getColumnIndexOrThrow throws if pos, servicename or
		// serviceref is missing.
		holder.channelNumber = cursor.getColumnIndexOrThrow("pos");
		holder.sortKey = cursor.getColumnIndexOrThrow("servicename");
		holder.sortOrder = cursor.getColumnIndexOrThrow("serviceref");

		return holder;
	}

	private boolean pending;
	private int titleColor;
	private int disabledTitleColor;
	private final int listId;

	/**
	 * The buy dialog cannot be cancelled; if show throws, the exception is swallowed and no dialog
	 * appears.
	 */
	public void showBuyDialog() {
		BuyDialogFragment bdf = new BuyDialogFragment();
		bdf.activity = activity;

		try {
			bdf.setCancelable(false);
			bdf.show(activity.getFragmentManager(), "fragment_buy_dialog");
		} catch (Exception e) {
		}
	}

}
