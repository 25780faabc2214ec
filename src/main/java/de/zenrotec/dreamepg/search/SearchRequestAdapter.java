/*
 * Lists the stored search requests from a database cursor. The constructor and onPositionChanged
 * each start a LoadCursorTask, which queries in the background and then, in onPostExecute, swaps
 * in the cursor, restores the saved scroll position and shows a no-requests text when nothing came
 * back. Rows are bound by rebuilding a SearchRequest from the cursor using column indices cached
 * in the row holder. Tapping or long-pressing a row opens its details or toggles multi-selection.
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
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.List;

public final class SearchRequestAdapter extends BaseCursorAdapter {

	/**
	 * The first load starts here, so rows appear only when the task finishes; the list view's id
	 * is passed as the task position.
	 */
	public SearchRequestAdapter(Context context, String[] dataColumns, int[] viewIDs, Activity vcontext, DreamFragment fragment, ListView listView, TextView titleView, String listKey) {

		super(context, R.layout.listitem_searchrequest, dataColumns, viewIDs, vcontext, fragment, listView);

		this.listKey = listKey;
		this.titleView = titleView;		
		this.viewId = listView.getId();

		loading = false;

		titleColor = EpgManager.getInstance(context).getThemeColorById(R.attr.color_text_title);
		disabledColor = EpgManager.getInstance(context).getThemeColorById(R.attr.color_text_title_disabled);

		LoadCursorTask lct = new LoadCursorTask(this, this.context, listView.getId());

		loadTask = lct;
		lct.execute(new Void[0]);
	}

	final TextView titleView;
	private final List<String> titles = new ArrayList<String>();	
	private static int sharedFlag;
	private boolean loading;
	private int titleColor;
	private int disabledColor;

	private final List<String> matches = new ArrayList<String>();
	private final int viewId;

	@Override
	public void bindView(View row, Context context, Cursor c) {
		super.bindView(row, context, c);

		EventRowHolder holder = (EventRowHolder) holderFor(row, c);

		SearchRequest event = (SearchRequest) createEvent(c, holder);
		setClickListeners(row, event);
		updateBackground(row, event);

		holder.nameLabel.setText(nullToEmpty(c.getString(((EventRowHolder)holder).titleColumn)));		
		// The second line shows a fixed label followed by the raw match text.
		holder.timeLabel.setText(activity.getResources().getString(R.string.autotimer_search) + event.match);
		
		if (event.enabled)
			holder.afterLabel.setText(context.getString(R.string.sr_notification_enabled));
		else
			holder.afterLabel.setText(context.getString(R.string.sr_notification_disabled));
	}

	/**
	 * The "exclude" column feeds setIncludeMatches, which fills excludeList, and "include" feeds
	 * setExcludeMatches, which fills includeList, so column and list names line up. The request is
	 * new, so the appending word setters start from empty lists. The request is enabled only when
	 * the enabled column is 1.
	 */
	private static SearchRequest buildSearchRequest(Cursor c, Marked holder)
	{
		SearchRequest sr = new SearchRequest();
		sr.title = c.getString(((EventRowHolder)holder).titleColumn);
		sr.match = c.getString(((EventRowHolder)holder).matchColumn);
		sr.setEnabledFromInt(nullToZero(Integer.valueOf(c.getInt(((EventRowHolder)holder).enabledColumn))));
		sr.dtFrom = c.getString(((EventRowHolder)holder).dtFromColumn);
		sr.dtTo = c.getString(((EventRowHolder)holder).dtToColumn);
		sr.endTime3 = c.getString(((EventRowHolder)holder).endTimeColumn);
		sr.lastBegin = c.getString(((EventRowHolder)holder).lastBeginColumn);
		sr.fullText = 1 == c.getInt(((EventRowHolder)holder).fullTextColumn);
		sr.setIncludeWords(c.getString(((EventRowHolder)holder).serviceRefsColumn));
		sr.setExcludeWords(c.getString(((EventRowHolder)holder).bouquetsColumn));
		sr.setIncludeMatches(c.getString(((EventRowHolder)holder).excludeColumn));
		sr.setExcludeMatches(c.getString(((EventRowHolder)holder).includeColumn));
		sr.type = c.getInt(((EventRowHolder) holder).typeColumn);

		return sr;
	}

	@Override
	public EpgEvent createEvent(Cursor c, Marked holder)
	{
		return buildSearchRequest(c, holder);
	}

	@Override
	public void onPositionChanged(int position)
	{
		// The scroll position is saved before the reload so onPostExecute can return the list to
		// it.
		if (fragment != null)
			DreamFragment.savePosition(listView, listKey);

		LoadCursorTask lct = new LoadCursorTask(this, context, position);

		// The newest task replaces loadTask; each finished task sets it back to null.
		loadTask = lct;
		lct.execute(new Void[0]);
	}

	static final class LoadCursorTask extends AsyncTask {

		private final SearchRequestAdapter adapter;
		private final Context context;		
		private final int position;
		private Cursor cursor;		

		private LoadCursorTask(SearchRequestAdapter adapter, Context context, int position)
		{			
			super();		

			this.position = position;
			this.context = context;
			this.adapter = adapter;
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return runQuery();
		}		

		/**
		 * Any exception while loading is swallowed and leaves cursor null. onPostExecute then
		 * passes null to changeCursor and shows the no-requests text.
		 */
		private Void runQuery()
		{		
			try
			{
				cursor = adapter.loadCursor();				
			}
			catch (Exception ex)
			{
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object param)
		{			
			SearchRequestAdapter currentAdapter = ((SearchRequestAdapter)adapter);
			Cursor currentCursor = cursor;

			currentAdapter.loadTask = null;
			currentAdapter.changeCursor(currentCursor);			

			if (currentAdapter.fragment != null)
			{
				int lastIndex = DreamFragment.getListPosition(currentAdapter.listView.getId(), currentAdapter.listKey);

				// A negative stored index means no saved position, so the list keeps its place and
				// the refresh state is left alone.
				if (lastIndex >= 0)
				{
					currentAdapter.listView.setSelectionFromTop(lastIndex, 0);
					currentAdapter.fragment.updateRefreshEnabled(currentAdapter.listView);
				}
			}

			if (currentAdapter.titleView != null)
			{
				// The title changes only for an empty result; a non-empty result leaves its
				// current text.
				if (currentCursor == null || currentCursor.getCount() == 0)
					currentAdapter.titleView.setText(currentAdapter.activity.getString(R.string.sr_no_searchrequests));				
			}			
		}

		@Override
		protected void onPreExecute()
		{
		}
	}

	@Override
	public Cursor loadCursor() {
		return EpgManager.getInstance(context).database.getSearchRequestsCursor();
	}	

	@Override
	public void setClickListeners(View row, final EpgEvent item) {

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// While anything is selected, a tap changes the selection instead of opening
				// details. A long press always toggles, and toggleSelection's result is returned
				// as the consumed flag.
				if (getSelectedEvents().size() == 0)
					fragment.showDetailEPGView(activity, item, listView, listKey, true, false);
				else 
					toggleSelection(v, item);
			}
		});

		row.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				return toggleSelection(v, item);
			}
		});

	}

	@Override
	public void onPositionSelected(int pos) {
	}

	@Override
	public Marked createViewHolder(Cursor c, View row) {
		EventRowHolder holder = new EventRowHolder();

		// Container for recycled views. ViewHolder pattern
		if (row != null)
		{
			holder.titleRow = (TableRow) row.findViewById(R.id.tableRowTitleTop);
			holder.titleTop = (TextView) row.findViewById(R.id.textViewTitleTop);
			holder.nameLabel = (TextView) row.findViewById(R.id.eventNameLabel);
			holder.timeLabel = (TextView) row.findViewById(R.id.eventTimeLabel);
			holder.afterLabel = (TextView) row.findViewById(R.id.eventAfterlabel);			
			holder.logoImage = (ImageButton) row.findViewById(R.id.imageButtonLogo);
			holder.statusImage = (ImageButton) row.findViewById(R.id.imageButtonStatus);
			holder.logoButton = (Button) row.findViewById(R.id.buttonLogo);			
			holder.detailImage = (ImageButton) row.findViewById(R.id.imageButtonDetail);			
		}

		holder.titleColumn = c.getColumnIndexOrThrow("title");
		holder.matchColumn = c.getColumnIndexOrThrow("match");
		holder.enabledColumn = c.getColumnIndexOrThrow("enabled");
		holder.dtFromColumn = c.getColumnIndexOrThrow("dt_from");
		holder.dtToColumn = c.getColumnIndexOrThrow("dt_to");
		holder.lastBeginColumn = c.getColumnIndexOrThrow("lastbegin");
		holder.endTimeColumn = c.getColumnIndexOrThrow("endtime");
		holder.serviceRefsColumn = c.getColumnIndexOrThrow("servicerefs");
		holder.bouquetsColumn = c.getColumnIndexOrThrow("bouquets");
		holder.fullTextColumn = c.getColumnIndexOrThrow("fulltext");
		holder.excludeColumn = c.getColumnIndexOrThrow("exclude");
		holder.includeColumn = c.getColumnIndexOrThrow("include");
		holder.typeColumn = c.getColumnIndexOrThrow("type");

		return holder;
	}	
	
	@Override
	public boolean isSelectionEnabled() {
		return true;
	}

	@Override
	public int getMenuResId() {		
		return R.menu.menu_actionbar_searchrequest;
	}
}
