/*
 * Shows search results as a pager of list tabs and keeps the tab titles and a combined completion
 * signal current. Without the DVB-player flag there are four tabs: 0 timers, 1 EPG events, 2
 * movies and 3 services. With the flag there are two: 0 services and 1 EPG. fillPage builds the
 * adapter for a tab, and propertyChange takes the result counts that arrive as EpgManager events.
 * The selected tab is kept in static fields shared by all instances, so a new pager opens on the
 * last tab used or on a tab set through setForcedTab.
 */
package de.zenrotec.dreamepg.search;

import android.app.Activity;
import android.widget.ListView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.eventadapter.EpgPagerAdapter;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Measurement;
import de.zenrotec.dreamepg.movies.MovieListViewAdapter;
import de.zenrotec.dreamepg.timer.TimerListAdapter;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class SearchPager extends EpgPagerAdapter implements PropertyChangeListener {
	
	/**
	 * The start tab comes from getCurrentTab(), so a forced tab wins over the remembered one.
	 * isTablet must be set before prepareData, which reads it through getTabCount to size the
	 * pager.
	 */
	public SearchPager(Activity activity, DreamFragment listener, String searchText) {
		super(activity, listener, getCurrentTab());		
		this.listener = listener;		
		isTablet = EpgManager.getInstance(this.activity).isDvbPlayer();		
		this.searchFilter = searchText;
		prepareData();
		
		EpgManager.getInstance(activity).addListener(this);	
	}
	
	/**
	 * Shared by every instance: setPosition writes it and getCurrentTab reads it, so the next
	 * pager reuses the last tab chosen.
	 */
	protected static int currentTab = 1;	
	/**
	 * -1 means no forced tab; any other value overrides currentTab in getCurrentTab.
	 */
	private static int forcedTab = -1;
	
	private int epgSearchCount = 0;
	private int timerSearchCount = 0;
	private int servicesSearchCount = 0;
	private int movieSearchCount = 0;
	
	/**
	 * Counts finished timer, EPG and movie reports. After the third one a SEARCH_COMPLETED is sent
	 * and it starts again at 0.
	 */
	private int completedCounter = 0;
	/**
	 * Highest count reported by the timer, EPG or movie tab; it only grows here and decides
	 * whether an empty selected tab is reported as 1.
	 */
	private int maxCount = 0;
	private int selectedCount = 0;
	
	private final boolean isTablet;
	private final String searchFilter;
	private final DreamFragment listener;
	
	
	public static void setForcedTab(int i) {
		forcedTab = i;		
	}
	
	@Override
	public final void fillPage(final ListView currentView, int position) {
		BaseCursorAdapter listAdapter = null;
		
		// The services check runs before the timer check because on a DVB player the services tab
		// is position 0: position 0 there gives getServicesTabPosition() == 0 and so a
		// ServiceSearchAdapter, not timers.
		if (position == 1)
		{
			// Each adapter gets a key made of a fixed prefix plus getSearchTag(), here
			// "SEARCHSearchPager".
			listAdapter = new EventSearchAdapter(activity, new String[] {}, new int[] {}, activity, listener, currentView, searchFilter, createSearchSource(), isTimerSearchEnabled(), getEmptyView(position), isSearchChangeEnabled(), isPagerSearchEnabled(),
					showNewLine(), "SEARCH"+getSearchTag(), this.currentView, this);
		}
		else if (position == getServicesTabPosition() )
		{
			listAdapter = new ServiceSearchAdapter(activity, new String[] {}, new int[] {}, activity, listener, currentView, searchFilter, createSearchSource(), isTimerSearchEnabled(), getEmptyView(position), isSearchChangeEnabled(), isPagerSearchEnabled(),
					showNewLine(), "SERVICES"+getSearchTag(), this.currentView);
		}
		else if (position == 0)
		{
			listAdapter = new TimerListAdapter(activity, R.layout.listitem_event_search, new String[] {}, new int[] {}, activity, listener, currentView,searchFilter, getEmptyView(position), false, null, isTimerSearchEnabled(), isSearchChangeEnabled(),
					"TimerSearch"+getSearchTag(), 0);
		}
		else if (position == 2)
		{
			listAdapter = new MovieListViewAdapter(activity, getMovieLayout(), new String[] {}, new int[] {}, activity, listener, currentView,searchFilter, createSearchSource(), getEmptyView(position), isTimerSearchEnabled(), isSearchChangeEnabled(),
					"MovieSearch"+getSearchTag(), true);
		}
		
		putPage(listAdapter, position);
		currentView.setAdapter(listAdapter);				
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		
		// With showNewLine() false, as here, the count goes on its own line: the tab name, a
		// newline, then "(12)" for 12 hits.
		String tabTitleAdd = " ";
		if (!showNewLine())
			tabTitleAdd = "\n";

		// On a DVB player only position 1 gets a title, because every other branch needs
		// !isTablet; tablet position 0 falls through to the empty string.
		if (position == 1)
			return getEpgTabTitle() + tabTitleAdd + "(" + epgSearchCount + ")";
		else if (position == getServicesTabPosition() && (!isTablet))
			return activity.getString(R.string.tab_services) + tabTitleAdd + "(" + servicesSearchCount + ")";
		else if (position == 0 && (!isTablet))
			return activity.getString(R.string.tab_timer) + tabTitleAdd + "(" + timerSearchCount + ")";
		else if (position == 2 && (!isTablet))
			return activity.getString(R.string.tab_movies) + tabTitleAdd + "(" + movieSearchCount + ")";

		return "";
	}	
	
	protected String getEpgTabTitle() {		
		return activity.getString(R.string.tab_epg);
	}

	@Override
	public final void onPageChanged(int position) {
	}

	/**
	 * Each timer, EPG or movie report stores its count, refreshes the titles, raises maxCount and,
	 * if its tab is selected, becomes selectedCount. For example, with tab 0 selected and reports
	 * of timer 0, EPG 5 and movies 2, the third report finds selectedCount 0 and maxCount 5.
	 * SEARCH_COMPLETED then carries 1, and completedCounter returns to 0.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {		
		if ("TIMER_COUNT_SEARCH".equals(event.getPropertyName()))
		{
			timerSearchCount = ((Integer)event.getNewValue()).intValue();
			listener.invalidateTitle();
						
			completedCounter++;
			
			if (timerSearchCount > maxCount)
				maxCount = timerSearchCount;
			
			if (getPosition() == 0)				
				selectedCount = timerSearchCount;
			
			// Fires after the timer, EPG and movie reports, in any order.
			if (completedCounter == 3)
			{
				if (selectedCount == 0 && maxCount > 0)
					selectedCount = 1;
				
				EpgManager.getInstance(activity).notifyListeners("SEARCH_COMPLETED", Integer.valueOf(selectedCount));
				completedCounter = 0;
			}
		}
		else if ("EPG_SEARCH_COUNT".equals(event.getPropertyName()))
		{
			epgSearchCount = ((Integer)event.getNewValue()).intValue();
			listener.invalidateTitle();
						
			completedCounter++;
			
			if (epgSearchCount> maxCount)
				maxCount = epgSearchCount;
			
			if (getPosition() == 1)				
				selectedCount = epgSearchCount;
			
			if (completedCounter == 3)
			{
				if (selectedCount == 0 && maxCount > 0)
					selectedCount = 1;
				
				EpgManager.getInstance(activity).notifyListeners("SEARCH_COMPLETED", Integer.valueOf(selectedCount));
				completedCounter = 0;
			}
		}
		else if ("MOVIE_SEARCH_COUNT".equals(event.getPropertyName()))
		{
			// The movie count arrives as a Measurement whose index field is used; the other count
			// events carry an Integer.
			movieSearchCount = ((Measurement)event.getNewValue()).index;
			listener.invalidateTitle();
						
			completedCounter++;
			
			if (movieSearchCount > maxCount)
				maxCount = movieSearchCount;
			
			if (getPosition() == 2)				
				selectedCount = movieSearchCount;
			
			if (completedCounter == 3)
			{
				if (selectedCount == 0 && maxCount > 0)
					selectedCount = 1;
				
				EpgManager.getInstance(activity).notifyListeners("SEARCH_COMPLETED", Integer.valueOf(selectedCount));
				completedCounter = 0;
			}
		}
		else if ("SERVICES_SEARCH_COUNT".equals(event.getPropertyName()))
		{			
			// Not counted: the services page is not reloaded with the other three (sort change,
			// adjacent pages), and the repeats pager has none.
			servicesSearchCount = ((Integer)event.getNewValue()).intValue();
			listener.invalidateTitle();			
		}		
		else if ("FILTER_SEARCH_CHANGED".equals(event.getPropertyName()))
		{
			// runOnUiThread moves the reload onto the UI thread, whichever thread sent the event,
			// because it rebuilds list pages.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadAdjacent(true);
				}
			});
		}
		else if ("TIMER_DATA_AVAILABLE".equals(event.getPropertyName()) || "TIMER_REMOVED".equals(event.getPropertyName()) || "TIMER_STATE_CHANGED".equals(event.getPropertyName()) ||
				"TIMER_CONTENT_CHANGED".equals(event.getPropertyName()) || ("MOVIE_DELETED".equals(event.getPropertyName()) && activity != null))
		{
			// Reloads only the visible page by replaying its current position on its adapter, and
			// is skipped when there is no current page.
			activity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					if (getCurrentPage() != null)
						getCurrentPage().onPositionChanged(getPosition());
				}
			});
		}		
	}
	
	public int getServicesTabPosition() {
		
		if (isTablet)
			return 0;
				
		return 3;
	}
	
	@Override
	public void setPosition(int pos) {
		super.setPosition(pos);
		currentTab = pos;
		
		if (getPosition() != pos)
		{
			if (pos == 0)			
			{
				selectedCount = timerSearchCount;
				if (selectedCount == 0 && maxCount > 0)
					selectedCount = 1;
				EpgManager.getInstance(activity).notifyListeners("SEARCH_COMPLETED", Integer.valueOf(selectedCount));
			}
			else if (pos == 1)
			{
				selectedCount = epgSearchCount;
				if (selectedCount == 0 && maxCount > 0)
					selectedCount = 1;
				EpgManager.getInstance(activity).notifyListeners("SEARCH_COMPLETED", Integer.valueOf(selectedCount));
			}
			else if (pos == 2)
			{
				selectedCount = movieSearchCount;
				if (selectedCount == 0 && maxCount > 0)
					selectedCount = 1;
				EpgManager.getInstance(activity).notifyListeners("SEARCH_COMPLETED", Integer.valueOf(selectedCount));
			}
		}
	}	

	@Override
	public int getPosition()
	{
		return getCurrentTab();
	}

	// Updates the page count when the number of tabs differs from the current one
	@Override
	public final void prepareData() {
		int tabCount = getTabCount();
		if (tabCount != getCount())
		{
			count = tabCount;
			notifyDataSetChanged();
		}
	}

	public int getTabCount() {
		if (isTablet)
			return 2;
		
		return 4;
	}

	public static int getCurrentTab() {

		if (forcedTab != -1)
			return forcedTab;
		else			
			return currentTab;
	}	
	
	public static void setCurrentTab(int currentTab) {
		SearchPager.currentTab = currentTab;
	}
	
	@Override
	public int getEmptyViewId() {		
		return R.id.textViewSearchEmpty;
	}
	
	protected String getSearchTag()
	{
		return "SearchPager";
	}
	
	@Override
	public final int getLayoutId() {
		return R.layout.fragment_search_view;
	}

	@Override
	public final int getListId() {		
		return R.id.ListViewSearch;
	}

	/**
	 * Hook values passed to the tab adapters, protected so a subclass can change them: timer
	 * search on, search change and pager search off.
	 */
	protected boolean isTimerSearchEnabled()
	{
		return true;
	}
	
	protected boolean isSearchChangeEnabled()
	{
		return false;
	}
	
	protected boolean isPagerSearchEnabled()
	{
		return false;
	}
	
	protected boolean showNewLine()
	{
		return false;
	}	
	
	protected EpgEvent createSearchSource()
	{
		return null;
	}	

	@Override
	public final boolean isLoadOnDemand() {
		return false;
	}
	
	protected int getMovieLayout() {
		return R.layout.listitem_movie_search;
	}

}
