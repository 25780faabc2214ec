/*
 * Lists the services of one bouquet for the other preference profile and lets the user reorder
 * them. A background task loads the service cursor and asks EpgManager to load the picons for the
 * service references in it. Then, on the UI thread, it swaps in the cursor, restores the saved
 * scroll position and, when the bouquet has no services, swaps the list for a message view. Each
 * row shows a picon or an icon, up and down arrows that queue TimerStreamTask moves, and a 1-based
 * position label that opens a MovePositionDialog. The constructor and onPositionChanged each start
 * a fresh load.
 */
package de.zenrotec.dreamepg.adapter;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.dialog.MovePositionDialog;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.TimerStreamTask;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public final class BouquetServiceAdapter extends BaseCursorAdapter {
	public static boolean enabled;
	private static boolean showIcons, showNumbers, ready;

	private final Bouquet bouquet;
	private final EpgEvent serviceFilter;
	private final boolean hasHeader, clickable;
	private final Drawable iconEnabled, iconMarker;
	final TextView titleView;
	private boolean loading;
	/**
	 * Static, so it is shared by all instances: onPositionSelected writes it and each new load
	 * task receives it.
	 */
	private static int selectedPosition;

	/**
	 * Raw AsyncTask, so doInBackground receives an Object[] and onPostExecute an Object; the
	 * loaded cursor travels in the result field instead.
	 */
	static final class ServiceLoadTask extends AsyncTask {
		private Cursor result;
		private final Context context;
		private final Bouquet bouquet;
		private final EpgEvent serviceFilter;
		private final boolean showAll, hideEmpty;
		private final BouquetServiceAdapter owner;
		private int position;
		private final int listId;

		ServiceLoadTask(BouquetServiceAdapter owner, Context ctx, int listId, Bouquet bq, EpgEvent filter, int position) {
			this.listId = listId;
			this.context = ctx;
			this.owner = owner;
			this.bouquet = bq;
			this.serviceFilter = filter;
			this.showAll = true;
			this.hideEmpty = false;
			this.position = position;
		}

		protected Object doInBackground(Object[] params) {
			return loadServices();
		}

		protected void onPreExecute() {
		}


		private Void loadServices() {

			// Runs off the UI thread: reads the services cursor, collects its serviceref values
			// and hands them to loadPiconList before the rows are bound. No exception is caught
			// here.
			result = owner.loadCursor();

			List<String> refs = EpgManager.getInstance(context).readColumns(result, "serviceref", null);
			EpgManager.getInstance(context).loadPiconList(refs);

			return null;
		}

		protected void onPostExecute(Object result2) {

			BouquetServiceAdapter owner = this.owner;
			Cursor result = this.result;

			owner.loadTask = null;

			// A null cursor leaves the current cursor, the scroll position and the view visibility
			// untouched.
			if (result != null) {
				owner.changeCursor(result);

				int position = DreamFragment.getListPosition(owner.listView.getId(), owner.listKey);
				if (position >= 0) {
					owner.listView.setSelectionFromTop(position, 0);
					owner.fragment.updateRefreshEnabled(owner.listView);
				}

				// An empty bouquet hides the list and shows a message in titleView; the message
				// text depends on isVariantOne.
				if (owner.titleView != null && (result == null || result.getCount() == 0)) {
					if (EpgManager.getInstance(owner.activity).isVariantOne()) {
						owner.titleView.setText(owner.activity.getString(R.string.only_premium_title));
					} else {
						owner.titleView.setText(owner.activity.getString(R.string.bq_noservices));
					}
					owner.titleView.setVisibility(View.VISIBLE);
					owner.listView.setVisibility(View.GONE);
				} else {
					// A non-empty result shows the list again, which undoes an earlier empty load
					// that hid it.
					if (owner.titleView != null)
						owner.titleView.setVisibility(View.GONE);
					owner.listView.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	public BouquetServiceAdapter(Context context, String[] from, int[] to,
	                             Activity act, DreamFragment f, ListView list, Bouquet b, TextView tView,
	                             String positionKey) {

		super(context, R.layout.listitem_bouquet, from, to, act, f, list);

		this.listKey = positionKey;
		this.bouquet = b;
		this.serviceFilter = null;
		this.clickable = true;
		titleView = tView;
		hasHeader = false;
		loading = false;

		iconEnabled = EpgManager.getInstance(context).getThemeDrawable(R.attr.icon_bouquets_enabled);
		iconMarker = EpgManager.getInstance(context).getThemeDrawable(R.attr.icon_marker);

		// The first load already uses the static selectedPosition, which may come from another
		// instance.
		ServiceLoadTask st = new ServiceLoadTask(this, this.context, list.getId(), b, null, selectedPosition);
		loadTask = st;
		st.execute();

	}


	@Override
	public boolean isSelectionEnabled() {
		return true;
	}

	@Override
	public int getMenuResId() {
		return R.menu.menu_actionbar_bouquet_detail;
	}

	@Override
	public void onPositionSelected(int position) {
		selectedPosition = position;
	}

	@Override
	public boolean toggleSelection(View v, EpgEvent event) {
		// clickable is set to true in the only constructor, so selection always goes to the base
		// class here.
		if (clickable)
			return super.toggleSelection(v, event);
		else
			return false;
	}

	@Override
	public Cursor loadCursor() {
		// Services are keyed by the bouquet's index, which is the _id read in
		// BouquetAdapter.createEvent.
		return EpgManager.getInstance(context).database.getServicesCursor(bouquet.index, PreferenceProfiles.getInstance(context).getOtherProfileId());
	}

	@Override
	public void onPositionChanged(int id) {
		// Remember scroll position
		DreamFragment.savePosition(listView, listKey);
		// Saves the scroll position before reloading so that the finished load can restore it.
		ServiceLoadTask st = new ServiceLoadTask(this, context, id, bouquet, serviceFilter, selectedPosition);
		loadTask = st;
		st.execute();
	}

	@Override
	public void bindView(View itemView, Context ctx, Cursor cursor) {
		super.bindView(itemView, ctx , cursor);

		ProviderRowHolder holder = (ProviderRowHolder) holderFor(itemView, cursor);
		final Service2 service = (Service2) createEvent(cursor, holder);

		// A tap on the row, or on its logo below, only toggles the selection.
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSelection(itemView, service);
			}
		});
		
		updateBackground(itemView, service);
		applyBackground(holder.container);


		// sortKey holds the servicename column index and sortOrder the serviceref index, both set
		// in createViewHolder.
		holder.nameView.setText(cursor.getString(holder.sortKey));

		if (service.isSpecial) {
			// Special services get the marker icon and a fixed logo width in pixels: 220 with wide
			// picons, 100 otherwise.
			if(widePicons)
				holder.menuButton.getLayoutParams().width = 220;
			else
				holder.menuButton.getLayoutParams().width = 100;
			holder.menuButton.setImageDrawable(iconMarker);
		} else {
			// The picon lookup uses the serviceref and servicename columns; a false return from
			// bindPicon falls back to iconEnabled.
			cursor.getPosition();
			// Try logo
			if (!bindPicon(cursor.getString(holder.sortOrder),
					cursor.getString(holder.sortKey),
					holder.menuButton,
					null,
					false))

				// Else: Just an icon
				holder.menuButton.setImageDrawable(iconEnabled);
		}

		holder.menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSelection(itemView, service);
			}
		});


		if (service.channelNumber > 0) {
			// pos is 0-based, so every row except the first shows the up arrow. A click queues a
			// move to pos - 1, with the last argument true for TV bouquets.
			holder.moveUpButton.setVisibility(View.VISIBLE);
			holder.moveUpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TaskManager tm = TaskManager.getInstance(activity);
					TimerStreamTask task = new TimerStreamTask("Move svc "
							+ service.getServiceRef() + " to "+ (service.channelNumber - 1),
							Task.TaskPriority.NORMAL,
							service , service.getName(), bouquet,
							service.channelNumber - 1,
							!bouquet.radio);
					tm.addTask(task);
				}
			});
		} else
			holder.moveUpButton.setVisibility(View.INVISIBLE);

		if (service.channelNumber < getCount() - 1) {
			// The down arrow shows unless the row is the last: with 10 services, pos 9 fails 9 < 9
			// and gets none.
			holder.moveDownButton.setVisibility(View.VISIBLE);
			holder.moveDownButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TaskManager tm = TaskManager.getInstance(activity);
					TimerStreamTask task = new TimerStreamTask("Move svc "
							+ service.getServiceRef() + " to "+ (service.channelNumber + 1),
							Task.TaskPriority.NORMAL,
							service , service.getName(), bouquet,
							service.channelNumber + 1,
							!bouquet.radio);
					tm.addTask(task);
				}
			});
		} else
			holder.moveDownButton.setVisibility(View.INVISIBLE);

		holder.numberView.setVisibility(View.VISIBLE);
		// The label is 1-based: pos 0 shows 1.
		holder.numberView.setText("" + (service.channelNumber + 1));
		holder.numberView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets the 1-based position, this bouquet and the service, with
				// isBouquet false; an exception from show is swallowed.
				int position = service.channelNumber + 1;
				FragmentManager fragmentManager = activity.getFragmentManager();
				MovePositionDialog dialog = new MovePositionDialog();
				try {
					dialog.position = position;
					dialog.bouquet = bouquet;
					dialog.isBouquet = false;
					dialog.service = service;
					dialog.show(fragmentManager, "fragment_pos_dialog");
				} catch (Exception e) {
					// Dialog could not be shown
				}
			}
		});

	}

	@Override
	public Marked createViewHolder(Cursor cursor, View convertView) {
		// View lookups need a row view, but the column indexes are always read, so a cursor
		// without servicename, serviceref or pos throws IllegalArgumentException. The sort fields
		// hold column indexes.
		ProviderRowHolder holder = new ProviderRowHolder();
		if (convertView != null) {
			holder.nameView = (TextView) convertView.findViewById(R.id.eventNameLabel);
			holder.numberView = (TextView) convertView.findViewById(R.id.textViewPosition);
			holder.menuButton = (ImageButton) convertView.findViewById(R.id.imageButtonLogo);
			holder.moveUpButton = (ImageButton) convertView.findViewById(R.id.imageButtonUp);
			holder.moveDownButton = (ImageButton) convertView.findViewById(R.id.imageButtonDown);
		}
		holder.sortKey = cursor.getColumnIndexOrThrow("servicename");
		holder.sortOrder = cursor.getColumnIndexOrThrow("serviceref");
		holder.channelNumber = cursor.getColumnIndexOrThrow("pos");
		return holder;
	}

	@Override
	public EpgEvent createEvent(Cursor cursor, Marked holder) {
		Service2 bqS = new Service2();
		ProviderRowHolder prHolder = (ProviderRowHolder) holder;
		bqS.setName(cursor.getString(prHolder.sortKey));
		bqS.setServiceRef(cursor.getString(prHolder.sortOrder));
		bqS.channelNumber = cursor.getInt(prHolder.channelNumber) ;
		// Each service records the index of the bouquet it is listed in.
		bqS.bouquetIndex = bouquet.index;
		return bqS;
	}



}
