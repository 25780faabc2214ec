/*
 * Shows the bouquet list of the other preference profile and lets the user reorder it. A
 * background load task reads the TV bouquet count and a bouquet cursor, then on the UI thread
 * stores the count, swaps in the cursor and restores the saved scroll position. The constructor
 * and each onPositionChanged call start such a load. Rows list TV bouquets first and radio
 * bouquets after them, so bindView uses the stored TV count to decide which move arrows to show
 * and to number radio rows from 1. Arrow clicks queue move tasks with the TaskManager, and the
 * position label opens a MovePositionDialog.
 */
package de.zenrotec.dreamepg.adapter;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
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
import de.zenrotec.dreamepg.tasks.EditorUnavailableTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

public final class BouquetAdapter extends BaseCursorAdapter {
	final TextView emptyView;

	private final int viewId;
	private boolean loaded;
	private int titleColor, disabledTitleColor;
	/**
	 * Number of TV bouquets from the last finished load; it stays 0 until the first load
	 * completes, and radio rows are positioned after this many TV rows.
	 */
	int currentBouquet;

	private static int selectedIndex;

	/**
	 * Runs the database reads off the UI thread and hands the results to its owner in
	 * onPostExecute, which runs on the UI thread.
	 */
	static final class BouquetLoadTask extends AsyncTask<Void, Void, Void> {
		private Cursor result;
		private int count;
		private final Context context;
		private final BouquetAdapter owner;
		private final int listId;

		BouquetLoadTask(BouquetAdapter owner, Context ctx, int id) {
			listId = id;
			context = ctx;
			this.owner = owner;
		}

		protected void onPreExecute() {
		}

		protected Void doInBackground(Void... params) {
			return this.loadProviders();
		}

		private Void loadProviders() {
			// Any exception is dropped. If the count read fails, count stays 0 and result stays
			// null; if only the cursor read fails, the count is kept and result stays null.
			try {
				this.count = EpgManager.getInstance(this.context).database.getTvBouquetCount(PreferenceProfiles.getInstance(context).getOtherProfileId());
				result = owner.loadCursor();
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result2) {

			BouquetAdapter owner = this.owner;
			Cursor result = this.result;
			int count = this.count;

			// Drops the owner's reference to this finished task.
			owner.loadTask = null;
			// The count is stored before changeCursor so that rows bound from the new cursor
			// already see the new TV count in bindView.
			owner.currentBouquet = count;

			owner.changeCursor(result);

			if (owner.fragment != null) {
				// Looks up the position saved under this list's id and key; only a non-negative
				// result scrolls the list and updates the fragment's refresh state.
				int position = DreamFragment.getListPosition(owner.listView.getId(), owner.listKey);
				if (position >= 0) {
					owner.listView.setSelectionFromTop(position, 0);
					owner.fragment.updateRefreshEnabled(owner.listView);
				}
			}

			if (owner.emptyView != null && (result == null || result.getCount() == 0)) {
				owner.emptyView.setText(owner.activity.getString(R.string.no_bqs_found));
			}
		}
	}

	public BouquetAdapter(Context context, String[] from, int[] to,
	                      Activity act, DreamFragment f, ListView list,
	                      String positionKey) {

		super(context, R.layout.listitem_bouquet, from, to, act, f, list);
		this.listKey = positionKey;
		emptyView = null;
		viewId = list.getId();
		this.loaded = false;

		titleColor = EpgManager.getInstance(context).getThemeColorById(R.attr.color_text_title);
		disabledTitleColor = EpgManager.getInstance(context).getThemeColorById(R.attr.color_text_title_disabled);

		// Loading starts from the constructor, so the cursor arrives only later, in the task's
		// onPostExecute.
		BouquetLoadTask lt = new BouquetLoadTask(this, this.context, list.getId());
		loadTask = lt;
		lt.execute();
	}


	@Override
	public boolean isSelectionEnabled() {
		return true;
	}

	@Override
	public int getMenuResId() {
		return R.menu.menu_actionbar_bouquet;
	}

	@Override
	public void onPositionSelected(int position) {

	}

	@Override
	public Cursor loadCursor() {
		return EpgManager.getInstance(context).database.getBouquetsCursor(PreferenceProfiles.getInstance(context).getOtherProfileId());
	}

	@Override
	public void setClickListeners(View convertView, final EpgEvent item) {
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// A tap opens the bouquet's detail view only while nothing is selected; once a
				// long press has started a selection, taps add or remove rows instead.
				if (getSelectedEvents().size() == 0) {
					fragment.showDetailEPGView(activity, item, listView,
							listKey, false, true);
				} else {
					toggleSelection(view, item);
				}
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				return toggleSelection(view, item);
			}
		});
	}


	@Override
	public void onPositionChanged(int id) {

		// Remember scroll position
		if (fragment != null) {
			// The scroll position is saved before reloading so that the finished load can scroll
			// back to it.
			DreamFragment.savePosition(listView, listKey);
		}

		BouquetLoadTask task = new BouquetLoadTask(this, context, id);
		loadTask = task;
		task.execute();
	}

	@Override
	public void bindView(View itemView, Context ctx, Cursor cursor) {
		super.bindView(itemView, ctx , cursor);
		final ServiceCheckHolder holder = (ServiceCheckHolder) holderFor(itemView, cursor);
		final Bouquet bouquet = (Bouquet) createEvent(cursor, holder);

		setClickListeners(itemView, bouquet);
		updateBackground(itemView, bouquet);


		// bottomMargin holds the index of the title column, set in createViewHolder; a null title
		// shows as empty text.
		String text = nullToEmpty(cursor.getString(holder.bottomMargin));

		if (bouquet.radio) {
			// Radio titles lose the "Radio: " prefix; the icon set below tells radio and TV rows
			// apart.
			text = text.replace("Radio: ", "");
			holder.titleView.setText(text);
			holder.upButton.setImageDrawable(EpgManager.getInstance(activity).getThemeDrawable(R.attr.icon_bq_radio));
		} else {
			holder.titleView.setText(text);
			holder.upButton.setImageDrawable(EpgManager.getInstance(activity).getThemeDrawable(R.attr.icon_bq_tv));
		}

		// Radio bouquets follow the TV bouquets, so their positions are offset by the TV count
		if ((bouquet.count > 0 && !bouquet.radio)
				|| (bouquet.count > currentBouquet && bouquet.radio)) {
			// downButton is the R.id.imageButtonUp view, so this is the move-up arrow, shown
			// unless the row is the first of its group. With 5 TV bouquets, the TV row at 0 and
			// the radio row at 5 get no up arrow.
			holder.downButton.setVisibility(View.VISIBLE);

			holder.downButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TaskManager tm = TaskManager.getInstance(activity);
					// Queues a move to the previous position; the last argument is true for TV
					// bouquets.
					EditorUnavailableTask task = new EditorUnavailableTask(
							"Move bq " + bouquet.getServiceRef() + " to " + (bouquet.count - 1),
							Task.TaskPriority.NORMAL,
							bouquet, bouquet.title, bouquet.getServiceRef(), bouquet.count - 1, !bouquet.radio);
					tm.addTask(task);
				}
			});

		} else {
			holder.downButton.setVisibility(View.INVISIBLE);
		}

		if ((bouquet.count < currentBouquet - 1 || (currentBouquet == -1 && bouquet.count < getCount() - 1))
				&& !bouquet.radio ||
				bouquet.count < getCount() - 1 && bouquet.radio) {
			// deleteButton is the R.id.imageButtonDown view, the move-down arrow, shown unless the
			// row is the last of its group. With 5 TV and 3 radio bouquets (getCount() 8), TV row
			// 4 and radio row 7 get none. A TV count of -1 falls back to the whole list size.
			holder.deleteButton.setVisibility(View.VISIBLE);

			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TaskManager tm = TaskManager.getInstance(activity);
					// Queues a move to the next position, built the same way as the move-up task.
					EditorUnavailableTask task = new EditorUnavailableTask(
							"Move bq " + bouquet.getServiceRef() + " to " + (bouquet.count + 1),
							Task.TaskPriority.NORMAL,
							bouquet, bouquet.title, bouquet.getServiceRef(), bouquet.count + 1, !bouquet.radio);
					tm.addTask(task);
				}
			});
		} else
			holder.deleteButton.setVisibility(View.INVISIBLE);

		holder.subtitleView.setVisibility(View.VISIBLE);

		// Labels are 1-based within each group: with 5 TV bouquets, the radio row at position 5
		// shows 1 and TV row 0 shows 1.
		if (bouquet.radio)
			holder.subtitleView.setText("" + (bouquet.count + 1 - currentBouquet));
		else
			holder.subtitleView.setText("" + (bouquet.count + 1));


		holder.subtitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog receives the 1-based position and, as firstPosition, the TV bouquet
				// count; an exception from show is ignored and no dialog appears.
				int position = bouquet.count + 1;
				int tvBouquetCount = currentBouquet;
				FragmentManager fragmentManager = activity.getFragmentManager();
				MovePositionDialog dialog = new MovePositionDialog();
				try {
					dialog.position = position;
					dialog.bouquet = bouquet;
					dialog.isBouquet = true;
					dialog.firstPosition = tvBouquetCount;
					dialog.show(fragmentManager, "fragment_pos_dialog");
				} catch (Exception e) {
					// Dialog could not be shown
				}
			}
		});

	}

	@Override
	public Marked createViewHolder(Cursor cursor, View convertView) {
		// View lookups happen only when a row view is given, but the column indexes are always
		// read, so a cursor lacking pos, title, bouquetid or _id throws IllegalArgumentException.
		// The margin fields carry column indexes, not sizes.
		ServiceCheckHolder holder = new ServiceCheckHolder();
		if (convertView != null) {
			holder.titleView = (TextView) convertView.findViewById(R.id.eventNameLabel);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.textViewPosition);
			holder.upButton = (ImageButton) convertView.findViewById(R.id.imageButtonLogo);
			holder.downButton = (ImageButton) convertView.findViewById(R.id.imageButtonUp);
			holder.deleteButton = (ImageButton) convertView.findViewById(R.id.imageButtonDown);
		}
		holder.rightMargin = cursor.getColumnIndexOrThrow("pos");
		holder.bottomMargin = cursor.getColumnIndexOrThrow("title");
		holder.topMargin = cursor.getColumnIndexOrThrow("bouquetid");
		holder.leftMargin = cursor.getColumnIndexOrThrow("_id");

		return holder;
	}

	@Override
	public EpgEvent createEvent(Cursor cursor, Marked holder) {
		// Both eventId and the service reference come from the bouquetid column. index is the row
		// _id, which BouquetServiceAdapter passes to getServicesCursor, and count is the pos
		// column.
		Bouquet bq = new Bouquet(EpgManager.getInstance(context).getMaxServices());
		ServiceCheckHolder sokH = (ServiceCheckHolder) holder;
		bq.setName(cursor.getString(sokH.bottomMargin));
		bq.eventId = cursor.getString(sokH.topMargin);
		bq.index = cursor.getInt(sokH.leftMargin);
		bq.setServiceRef(cursor.getString(sokH.topMargin));
		bq.count = cursor.getInt(sokH.rightMargin);
		return bq;
	}


}
