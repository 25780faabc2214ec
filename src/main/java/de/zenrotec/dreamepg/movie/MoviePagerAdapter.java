/*
 * Supplies the pages of the movie view pager: page 0 lists the trash, page 1 all movies, and each
 * page from 2 on one recorded location from locations.history, so the page count is the history
 * size plus two. The constructor loads the locations, sizes the pager through prepareData and then
 * registers for EpgManager events. propertyChange handles those events by storing movie counts,
 * resizing when new locations arrive and asking the current page, its neighbours or the all page
 * to reload. The static currentPage is shared by every instance, and page titles and reload both
 * decide what to show or fetch from it.
 */
package de.zenrotec.dreamepg.movie;

import android.app.Activity;
import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.epg.SingleEpgFragment;
import de.zenrotec.dreamepg.eventadapter.EpgPagerAdapter;
import de.zenrotec.dreamepg.model.Measurement;
import de.zenrotec.dreamepg.model.RecentPaths;
import de.zenrotec.dreamepg.tasks.MovieUpdateAction;
import de.zenrotec.dreamepg.tasks.RefreshAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

final class MoviePagerAdapter extends EpgPagerAdapter implements PropertyChangeListener
{
	/**
	 * Static, so a newly built adapter reopens on the last selected page; it starts at 2, the
	 * first location page.
	 */
	public static int currentPage = 2;
	private final MoviesFragment playerActivity;
	/**
	 * These three hold the latest measurements from the MOVIES_COUNT_ALL, MOVIES_COUNT_TRASH and
	 * MOVIES_COUNT_DEFAULT events and stay null until such an event arrives.
	 */
	Measurement allMovieCount = null;
	Measurement trashMovieCount = null;
	Measurement defaultMovieCount = null;
	private RecentPaths locations = null;
	/**
	 * Holds MOVIES_COUNT_OTHER measurements keyed by the measurement's own count field, so two
	 * events with the same count replace each other.
	 */
	final Map<Integer, Measurement> otherMovieCounts = new HashMap<>();

	@Override
	public int getEmptyViewId()
	{
		return R.id.textViewMovieEmpty;
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.fragment_player_movie_view;
	}

	@Override
	public int getListId()
	{
		return R.id.ListViewMovies;
	}

	@Override
	public boolean isLoadOnDemand()
	{
		return false;
	}

	public MoviePagerAdapter(Activity act, MoviesFragment controller)
	{
		super(act, controller, currentPage);

		this.playerActivity = controller;
		// Loaded before prepareData, which derives the page count from it.
		locations = EpgManager.getInstance(act).loadLocations(true, false, null);
		prepareData();
		// From here on, events from EpgManager arrive through propertyChange.
		EpgManager.getInstance(act).addListener(this);
	}

	@Override
	public void fillPage(ListView view, int position)
	{
		int layoutId = R.layout.listitem_movie_player;
		// Only the all-movies page gets the search row layout.
		if (position == 1)
			layoutId = R.layout.listitem_movie_search_player;

		MovieListAdapter adapter = new MovieListAdapter(activity, layoutId, new String[0], new int[0], activity, playerActivity, view, getEmptyView(position), "MovieList");
		// putPage registers the list adapter under its position so getPage and getCurrentPage can
		// reach it for later reloads.
		putPage(adapter, position);
		view.setAdapter(adapter);
		view.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});
		attachViews(view, pager);
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		String title = "";
		try
		{
			String extension = "";
			// Only the selected page shows its active filter; for example, the all page with the
			// filter news is titled with " (news)" appended.
			if (position == currentPage && getCurrentPage() != null)
			{
				String filter = ((MovieListAdapter) getCurrentPage()).filter;
				if (filter != null && filter.length() > 0)
					extension = " (" + filter + ")";
			}

			if (position == 0)
				title = activity.getString(R.string.trash) + extension;
			else if (position == 1)
				title = activity.getString(R.string.all) + extension;
			else
				if (locations != null && locations.history.size() > position - 2)
				{
					String location = null;
					String shortLocation = null;

					// With check_shortpath off, the movie root is cut out and the part after the
					// first slash is kept: with root /media/hdd/movie and entry
					// /media/hdd/movie/a/b/, removing the root gives /a/b/, dropping the trailing
					// slash gives /a/b and cutting at the first slash gives a/b.
					if (!PreferenceProfiles.getInstance(activity).getBoolean("check_shortpath", true))
					{
						String rootDir = EpgManager.getInstance(activity).getMovieDir(false);
						shortLocation = locations.history.get(position - 2).replace(rootDir, "").replace(rootDir + "/", "");

						if (shortLocation.endsWith("/"))
							shortLocation = shortLocation.substring(0, shortLocation.length() - 1);
						if (shortLocation.contains("/"))
							shortLocation = shortLocation.substring(shortLocation.indexOf("/") + 1);
					}
					else
					{
						String currentSelection = locations.history.get(position - 2);
						currentSelection = RecentPaths.normalizeSlash(currentSelection, false);
						String defaultDirectory = EpgManager.getInstance(activity).getMovieDir(false);

						shortLocation = RecentPaths.stripPrefix(currentSelection, defaultDirectory, "");

						// Only the last path segment is kept, so an entry reduced to x/y/z is
						// titled z.
						if (shortLocation.contains("/"))
							shortLocation = shortLocation.substring(shortLocation.lastIndexOf("/") + 1);
					}

					// An entry that reduces to blank text, such as the movie root itself with
					// check_shortpath off, gets the default location title.
					if (shortLocation != null && shortLocation.trim().length() != 0)
						location = shortLocation;
					else
						location = activity.getString(R.string.location_default);

					title = location + extension;
				}
		}
		catch (Exception e)
		{
			EpgManager.logError("Exception", e);
		}

		return title;
	}

	@Override
	public void onPageChanged(int position)
	{
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// The reloads are posted to the UI thread; besides the current page, the neighbours on
		// either side are reloaded, guarded against positions below 0 or at getCount() and beyond.
		if ("MOVIE_DATA_AVAILABLE".equals(evt.getPropertyName()))
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					EpgManager.getInstance(activity).notifyListeners("REFRESH_FINISHED", SingleEpgFragment.class.toString());
					if (getCurrentPage() != null)
					{
						if (currentPage - 1 >= 0 && getPage(currentPage - 1) != null)
							getPage(currentPage - 1).onPositionChanged(currentPage - 1);

						getCurrentPage().onPositionChanged(currentPage);

						if (currentPage + 1 < getCount() && getPage(currentPage + 1) != null)
							getPage(currentPage + 1).onPositionChanged(currentPage + 1);
					}
				}
			});
		}
		else if ("MOVIES_COUNT_ALL".equals(evt.getPropertyName()))
		{
			// Each count event stores the new measurement and rebroadcasts MOVIES_COUNT_REFRESHED
			// so listeners can reread the counts.
			this.allMovieCount = (Measurement) evt.getNewValue();
			EpgManager.getInstance(activity).notifyListeners("MOVIES_COUNT_REFRESHED", null);
		}
		else if ("MOVIES_COUNT_DEFAULT".equals(evt.getPropertyName()))
		{
			this.defaultMovieCount = (Measurement) evt.getNewValue();
			EpgManager.getInstance(activity).notifyListeners("MOVIES_COUNT_REFRESHED", null);
		}
		else if ("MOVIES_COUNT_TRASH".equals(evt.getPropertyName()))
		{
			this.trashMovieCount = (Measurement) evt.getNewValue();
			EpgManager.getInstance(activity).notifyListeners("MOVIES_COUNT_REFRESHED", null);
		}
		else if ("MOVIES_COUNT_OTHER".equals(evt.getPropertyName()))
		{
			this.otherMovieCounts.put(((Measurement) evt.getNewValue()).count, (Measurement) evt.getNewValue());
			EpgManager.getInstance(activity).notifyListeners("MOVIES_COUNT_REFRESHED", null);
		}
		else if ("LOCATIONS_DATA_AVAILABLE".equals(evt.getPropertyName()))
		{
			// The new locations are stored at once, but the page count is recomputed on the UI
			// thread.
			locations = (RecentPaths) evt.getNewValue();
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					prepareData();
					notifyDataSetChanged();
				}
			});
		}
		else if ("MOVIE_FILTER_TAG".equals(evt.getPropertyName()))
		{
			String newFilter = (String) evt.getNewValue();

			if (getCurrentPage() != null && getCurrentPage() instanceof MovieListAdapter)
			{
				String currentFilter = ((MovieListAdapter) getCurrentPage()).filter;

				// The filter counts as changed when exactly one side is null or the two strings
				// differ; only then is the current page's filter replaced and the page reloaded,
				// so a repeated tag causes no reload.
				boolean update = (currentFilter == null && newFilter != null) || (currentFilter != null && newFilter == null);
				if (!update && currentFilter != null && newFilter != null) update = !currentFilter.equals(newFilter);

				if (update)
				{
					((MovieListAdapter) getCurrentPage()).filter = newFilter;
					getCurrentPage().onPositionChanged(currentPage);
				}
			}
		}
		else if ("MOVIE_DELETED".equals(evt.getPropertyName()))
		{
			if (getCurrentPage() != null)
			{
				// After a delete, both the current page and the all-movies page at position 1 are
				// reloaded, as the all list can show the same movie.
				getCurrentPage().onPositionChanged(currentPage);

				if (getPage(1) != null)
					getPage(1).onPositionChanged(1);
			}
		}
		else if ("MOVIE_LOCATION_CURSOR_REFRESH".equals(evt.getPropertyName()))
		{
			if (getCurrentPage() != null)
				getCurrentPage().onPositionChanged(currentPage);
		}
		else if ("VIEWSETTINGS_CHANGED".equals(evt.getPropertyName()))
		{
			// Refreshes only when the pager belongs to MoviesFragment.
			if (isPageOf(MoviesFragment.class.getName()))
			{
				refresh(true);
			}
		}
	}

	@Override
	public void reload(boolean updateList)
	{
		// The update task is chosen by the static currentPage, not by an argument: 0 scans the
		// trash directory, 1 all movies, 2 the movie directory, and higher pages the history entry
		// at currentPage - 2 from a freshly loaded location list. For a page past the end of that
		// list, no update task is queued.
		if (updateList)
		{
			if (currentPage == 0)
			{
				String movieDir = EpgManager.getInstance(MoviesFragment.getMainActivity()).getTrashDir();
				TaskManager.getInstance(activity).addTask(new MovieUpdateAction("Movie Update Trash", Task.TaskPriority.NORMAL, movieDir, false));
			}
			else if (currentPage == 1)
			{
				TaskManager.getInstance(activity).addTask(new MovieUpdateAction("Movie Update All", Task.TaskPriority.NORMAL, null, true));
			}
			else if (currentPage == 2)
			{
				String movieDir = EpgManager.getInstance(MoviesFragment.getMainActivity()).getMovieDir(true);
				TaskManager.getInstance(activity).addTask(new MovieUpdateAction("Movie Update " + movieDir, Task.TaskPriority.NORMAL, movieDir, false));
			}
			else
			{
				RecentPaths locations = EpgManager.getInstance(MoviesFragment.getMainActivity()).loadLocations(true, false, null);
				if (locations != null && locations.history != null && locations.history.size() > currentPage - 2)
				{
					String title = locations.history.get(currentPage - 2);
					TaskManager.getInstance(activity).addTask(new MovieUpdateAction("Movie Update " + title, Task.TaskPriority.NORMAL, title, false));
				}
			}
			// The link refresh is queued whenever updateList is true, whatever page is selected.
			TaskManager.getInstance(activity).addTask(new RefreshAction("Movie Link", Task.TaskPriority.NORMAL, true, true, false));
		}
	}

	@Override
	public void setPosition(int position)
	{
		super.setPosition(position);
		// Also stored in the static field that reload, getPageTitle and propertyChange read.
		currentPage = position;
	}

	@Override
	public int getPosition()
	{
		return currentPage;
	}

	@Override
	public void prepareData()
	{
		// Without a location history the pager keeps three pages: trash, all and one location;
		// with four history entries it shows six.
		int count = 3;

		if (locations != null && locations.history != null)
			count = locations.history.size() + 2;

		// Refresh the view only if it has changed
		if (count != getCount())
		{
			this.count = count;

			notifyDataSetChanged();
		}
	}
}
