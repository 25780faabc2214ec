/*
 * Supplies the tabs of the timer screen: finished, autotimers, active timers and disabled timers.
 * The autotimer tab exists only while the "check_autotimer" preference is on, giving four tabs,
 * else three. fillPage builds a TimerListAdapter for each page, and the adapter listens on
 * EpgManager for property events that update the per-tab counts in titles or re-fill affected
 * pages. The selected tab lives in the static selectedTab, so the next adapter instance reuses it,
 * and it also decides which refresh tasks reload queues.
 */
package de.zenrotec.dreamepg.timer;

import android.app.Activity;
import android.widget.ListView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.epg.SingleEpgFragment;
import de.zenrotec.dreamepg.eventadapter.EpgPagerAdapter;
import de.zenrotec.dreamepg.tasks.AutoTimerRefreshAction;
import de.zenrotec.dreamepg.tasks.RefreshAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.TimerRefreshAction;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class TimerPagerAdapter extends EpgPagerAdapter implements PropertyChangeListener
{
	/**
	 * Tab identifiers, not positions; getTabPosition turns them into pager positions.
	 */
	public static final class TabType
	{
		public static final int						DISABLED	= 1;
		public static final int						TIMERS		= 2;
		public static final int						AUTOTIMERS	= 3;
		public static final int						FINISHED	= 4;

		/** A cached array of the values of TabType. */
		private static final int[] VALUES =
			{ DISABLED, TIMERS, AUTOTIMERS, FINISHED };

		/**
		 * Returns a copy of the array of tab types.
		 *
		 * @return a copy of the array of tab types
		 */
		public static int[] values()
		{
			// Returns a clone so callers cannot alter the cached array.
			return VALUES.clone();
		}

		protected TabType()
		{
		}
	}

	private final TimerFragment	owner;

	/**
	 * -1 means no tab chosen yet; otherwise it holds the last position passed to setPosition,
	 * shared by all instances.
	 */
	public static int selectedTab = -1;

	/**
	 * Counts shown in the tab titles; each stays 0 until its TIMER_COUNT_* event arrives.
	 */
	private int					finished_count		= 0;
	private int					timer_count			= 0;
	private int					disabled_count		= 0;
	private int					autotimer_count		= 0;

	public TimerPagerAdapter(Activity activity, TimerFragment owner)
	{
		// With no saved tab it opens the timers tab: position 2 with autotimers on, 1 otherwise,
		// matching getTabPosition(TIMERS).
		super(activity, owner, (selectedTab < 0) ? (PreferenceProfiles.getInstance().getBoolean("check_autotimer", true) ? 2
				: 1) : selectedTab);
		this.owner = owner;
		// The tab count is set before the adapter registers for EpgManager events.
		prepareData();

		EpgManager.getInstance(activity).addListener(this);
	}

	/**
	 * The preference check matters because, with autotimers off, getTabPosition(AUTOTIMERS) still
	 * returns 1, which is then the timers tab.
	 */
	@Override
	public void fillPage(ListView list, final int position)
	{
		// *** flag "autotimer" ***
		final boolean enableAutoTimers = position == getTabPosition(TabType.AUTOTIMERS)
				&& PreferenceProfiles.getInstance().getBoolean("check_autotimer", true);

		int layout;

		if (enableAutoTimers)
			layout = (R.layout.listitem_autotimer); // autotimer as source , use R.layout.listitem_autotimer as layout resource
		else
			layout = (R.layout.listitem_timer); // timer as source , use R.layout.listitem_timer as layout resource

		// Each page gets its own adapter, starting with empty title and value arrays, plus the
		// tab's empty view and the current TimerFragment page.
		TimerListAdapter adapter = new TimerListAdapter(activity, layout, new String[0], new int[0], activity,
				owner,
				list, null, getEmptyView(position), enableAutoTimers, null, true, false, "TimerList", TimerFragment.currentPage);
		// Registers the adapter under this position so getPage can reach it when events arrive.
		putPage(adapter, position);
		list.setAdapter(adapter);
		attachViews(list, pager);
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		// The title is the tab label plus its count, e.g. the timerlist string followed by " (5)";
		// unmatched positions give "".
		if (position == getTabPosition(TabType.FINISHED))
			return activity.getString(R.string.finished) + " (" + finished_count + ")";
		else if (position == getTabPosition(TabType.TIMERS))
			return activity.getString(R.string.timerlist) + " (" + timer_count + ")";
		else if (position == getTabPosition(TabType.AUTOTIMERS))
			return activity.getString(R.string.autotimer) + " (" + autotimer_count + ")";
		else if (position == getTabPosition(TabType.DISABLED))
			return activity.getString(R.string.disabled_list) + " (" + disabled_count + ")";
		return "";
	}

	@Override
	public void onPageChanged(int position)
	{
		// Broadcasts the new position; this adapter's own handler ignores the event.
		EpgManager.getInstance(activity).notifyListeners("TIMER_TAB_CHANGED", position);

	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if ("AUTOTIMER_USE_CHANGED".equals(evt.getPropertyName()))
		{
			reload(true);
		}
		else if ("TIMER_TAB_CHANGED".equals(evt.getPropertyName()))
		{

			// no action
		}
		else if ("TIMER_DATA_AVAILABLE".equals(evt.getPropertyName()) || "AUTOTIMER_DATA_AVAILABLE".equals(evt.getPropertyName()))
		{
			// The refresh touches views, so it is run through runOnUiThread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (owner != null && getCurrentPage() != null)
					{
						// Saves the current page's scroll position before refresh rebuilds the
						// list, then announces REFRESH_FINISHED.
						TimerFragment.savePosition(getCurrentPage().listView, getCurrentPage().listKey);
						refresh(true);
						EpgManager.getInstance(activity).notifyListeners("REFRESH_FINISHED", SingleEpgFragment.class.toString());
					}
				}
			});
		}
		else if ("TIMER_REMOVED".equals(evt.getPropertyName()) || "TIMER_STATE_CHANGED".equals(evt.getPropertyName())
				|| "TIMER_CONTENT_CHANGED".equals(evt.getPropertyName()))
		{
			// update
			if (getPage(getTabPosition(TabType.TIMERS)) != null)
				getPage(getTabPosition(TabType.TIMERS)).onPositionChanged(getTabPosition(TabType.TIMERS));

			// Timer changes re-fill the timers tab above and the disabled tab here; the finished
			// and autotimer tabs are not touched.
			if (getPage(getTabPosition(TabType.DISABLED)) != null)
				getPage(getTabPosition(TabType.DISABLED)).onPositionChanged(getTabPosition(TabType.DISABLED));
		}
		else if ("AUTOTIMER_CONTENT_CHANGED".equals(evt.getPropertyName()))
		{
			// update
			if (getPage(getTabPosition(TabType.AUTOTIMERS)) != null)
				getPage(getTabPosition(TabType.AUTOTIMERS)).onPositionChanged(getTabPosition(TabType.AUTOTIMERS));
		}
		else if ("TIMER_COUNT_DISABLED".equals(evt.getPropertyName()))
		{
			// Expects an Integer count as the new value; invalidateTitle has the owner redraw the
			// tab titles.
			disabled_count = (Integer) evt.getNewValue();
			owner.invalidateTitle();
		}
		else if ("TIMER_COUNT_TIMER".equals(evt.getPropertyName()))
		{
			timer_count = (Integer) evt.getNewValue();
			owner.invalidateTitle();
		}
		else if ("TIMER_COUNT_FINISHED".equals(evt.getPropertyName()))
		{
			finished_count = (Integer) evt.getNewValue();
			owner.invalidateTitle();
		}
		else if ("TIMER_COUNT_AUTOTIMER".equals(evt.getPropertyName()))
		{
			autotimer_count = (Integer) evt.getNewValue();
			owner.invalidateTitle();
		}
		else if ("TIMER_FINISHED_DELETED".equals(evt.getPropertyName()))
		{
			if (getPage(getTabPosition(TabType.FINISHED)) != null)
				getPage(getTabPosition(TabType.FINISHED)).onPositionChanged(getTabPosition(TabType.FINISHED));
		}
		else if ("AUTOTIMER_REMOVED".equals(evt.getPropertyName()))
		{
			// Posted to the UI thread like the data events, since it re-fills a list.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (getPage(getTabPosition(TabType.AUTOTIMERS)) != null)
						getPage(getTabPosition(TabType.AUTOTIMERS)).onPositionChanged(getTabPosition(TabType.AUTOTIMERS));
				}
			});
		}
		else if ("VIEWSETTINGS_CHANGED".equals(evt.getPropertyName()))
		{
			// Refreshes only when isPageOf matches the TimerFragment class name.
			if (isPageOf(TimerFragment.class.getName()))
				refresh(true);
		}
	}

	/**
	 * With autotimers on the positions are finished 0, autotimers 1, timers 2, disabled 3; with
	 * them off they are finished 0, timers 1, disabled 2. AUTOTIMERS always returns 1, and unknown
	 * types fall back to 0.
	 */
	public static int getTabPosition(int type)
	{
		switch (type)
		{
			case TabType.DISABLED: // Disabled
				if (PreferenceProfiles.getInstance().getBoolean("check_autotimer", true))
					return 3;
				else
					return 2;
			case TabType.TIMERS: // Timers
				if (PreferenceProfiles.getInstance().getBoolean("check_autotimer", true))
					return 2;
				else
					return 1;
			case TabType.AUTOTIMERS: // AutoTimers
				return 1;
			case TabType.FINISHED: // Finished
				return 0;
			default:
				return 0;
		}
	}

	@Override
	public void reload(boolean loadData)
	{
		// Queues refresh work with the TaskManager, and does nothing when loadData is false. On
		// the autotimer tab only the autotimer list is refreshed; otherwise timers plus the movie
		// link refresh are queued.
		if (loadData)
		{
			// Tasks anlegen
			if (PreferenceProfiles.getInstance().getBoolean("check_autotimer", true) && selectedTab == getTabPosition(TabType.AUTOTIMERS))
				TaskManager.getInstance(activity).addTask(new AutoTimerRefreshAction("AutoTimer", Task.TaskPriority.NORMAL, true));
			else
			{
				TaskManager.getInstance(activity).addTask(new TimerRefreshAction("Timer Update", Task.TaskPriority.NORMAL));
				TaskManager.getInstance(activity).addTask(new RefreshAction("Movie Link", Task.TaskPriority.NORMAL, true, false, true));
			}
		}
	}

	@Override
	public void setPosition(int position)
	{
		super.setPosition(position);
		// Stored statically so a new adapter reopens this tab and reload sees it.
		selectedTab = position;
	}

	@Override
	public int getPosition()
	{
		return selectedTab;
	}

	@Override
	public void prepareData()
	{
		// Four tabs with autotimers, three without; notifyDataSetChanged runs only when the count
		// changes, e.g. after the preference toggles.
		int count = PreferenceProfiles.getInstance().getBoolean("check_autotimer", true) ? 4 : 3;

		if (count == getCount())
			return;

		this.count = count;
		notifyDataSetChanged();
	}

	@Override
	public int getEmptyViewId()
	{
		return R.id.textViewTimerEmpty;
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.fragment_timer_view;
	}

	@Override
	public int getListId()
	{
		return R.id.ListViewTimer;
	}

	/**
	 * Pages are loaded up front and never report a loading state.
	 */
	@Override
	public boolean isLoadOnDemand()
	{
		return false;
	}

	@Override
	public boolean isCurrentLoading()
	{
		return false;
	}
}
