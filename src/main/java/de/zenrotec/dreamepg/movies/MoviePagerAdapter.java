/*
 * Drives a swipeable set of movie lists: page 0 shows the trash, page 1 all movies with a search
 * layout, and each page from 2 on shows one entry of the recent-locations history. The constructor
 * registers the adapter as an EpgManager listener, and propertyChange then reacts to broadcast
 * events by storing counts, swapping the location list or re-querying pages. The static
 * selectedTab holds the current page for every instance and is read by fillPage, getPageTitle,
 * propertyChange and reload. reload queues a MovieUpdateAction for the selected page's location,
 * followed by a RefreshAction.
 */
package de.zenrotec.dreamepg.movies;

import android.app.Activity;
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

public final class MoviePagerAdapter extends EpgPagerAdapter implements PropertyChangeListener {
	Measurement allMoviesCount = null;
	Measurement trashMoviesCount = null;
	Measurement defaultMoviesCount = null;
	private RecentPaths locations = null;
	/**
	 * Each entry is keyed by the count field of the measurement it stores.
	 */
	final Map<Integer, Measurement> otherMoviesCounts = new HashMap<Integer, Measurement>();
	private final MovieFragment callbacks;
	/**
	 * Static, so the selected page outlives any one adapter; 2 is the first location page, and
	 * fillPage treats -1 as if every page were selected.
	 */
	public static int selectedTab = 2;

	public MoviePagerAdapter(Activity activity, final MovieFragment callbacks) {
		super(activity, callbacks, selectedTab);

		this.callbacks = callbacks;
		EpgManager.getInstance(activity).addListener(this);

		// Locations must be loaded before prepareData so that the initial page count reflects the
		// history size.
		locations = EpgManager.getInstance(activity).loadLocations(true, false, null);

		prepareData();

	}

	@Override
	public final int getEmptyViewId() {
		return R.id.textViewMovieEmpty;
	}

	@Override
	public final void fillPage(ListView view, int position) {

		int layoutId = R.layout.listitem_movie;
		if (position == 1)
			layoutId = R.layout.listitem_movie_search;

		// Fill list view
		MovieListViewAdapter movieViewAdapter = new MovieListViewAdapter(
				activity, layoutId, new String[0], new int[0], activity, callbacks, view,
				null, null, getEmptyView(position), true, false, "MovieList", selectedTab == position || (selectedTab==-1));

		// The page is registered with the base adapter before the list view receives it.
		putPage(movieViewAdapter, position);
		view.setAdapter(movieViewAdapter);
		this.attachViews(view, pager);

	}

	@Override
	public final int getLayoutId() {
		return R.layout.fragment_movie_view;
	}

	@Override
	public final int getListId() {
		return R.id.ListViewMovies;
	}

	@Override
	public final CharSequence getPageTitle(int position) {

		try {

			String title = "";

			String adding = "";
			// Only the selected page's title gets the current search text appended in parentheses.
			if (position == selectedTab && getCurrentPage() != null) {
				String filter = ((MovieListViewAdapter) getCurrentPage()).queryText;

				if (filter != null && filter.length() > 0)
					adding = " (" + filter + ")";
			}

			// Location pages map to history index position - 2; for example, position 3 reads
			// history entry 1.
			if (position == 0)
				return activity.getString(R.string.trash) + adding;
			else if (position == 1)
				return activity.getString(R.string.all) + adding;
			else if (locations != null && locations.history.size() > position - 2) {

				// Long form: with movie dir "/media/hdd/movie" and path "/media/hdd/movie/a/b/",
				// the dir is removed to give "/a/b/", the trailing slash is cut to give "/a/b",
				// and the text after the first slash is kept, giving "a/b".
				if (!PreferenceProfiles.getInstance(activity).getBoolean("check_shortpath", true)) {
					String movieDir = EpgManager.getInstance(activity).getMovieDir(false);
					title = locations.history.get(position - 2).replace(movieDir, "").replace(movieDir + "/", "");

					if (title.endsWith("/"))
						title = title.substring(0, title.length() - 1);

					if (title.contains("/"))
						title = title.substring(title.indexOf("/") + 1, title.length());
				} else {
					// Short form keeps only the text after the last slash, so the same path yields
					// the final folder name.
					title = RecentPaths.normalizeSlash(locations.history.get(position - 2), false);
					title = RecentPaths.stripPrefix(title, EpgManager.getInstance(activity).getMovieDir(false), "");
					if (title.contains("/"))
						title = title.substring(title.lastIndexOf("/") + 1);
				}

				// A blank title (the location equals the movie dir itself) is shown with the
				// default-location label.
				if (title != null && title.trim().length() != 0)
					return title + adding;
				else
					return activity.getString(R.string.location_default) + adding;

			}

		} catch (Exception ex) {
		}

		// Exceptions above are swallowed, so any failure or out-of-range position yields an empty
		// title.
		return "";
	}

	@Override
	public final void propertyChange(PropertyChangeEvent evt) {

		if ("MOVIE_DATA_AVAILABLE".equals(evt.getPropertyName())) {

			// List updates are posted to the UI thread, where the selected page and the pages on
			// either side are re-queried when they exist.
			activity.runOnUiThread(new Runnable() {

				@Override
				public final void run() {
					EpgManager.getInstance(activity).notifyListeners("REFRESH_FINISHED", SingleEpgFragment.class.toString());

					if (getCurrentPage() != null) {
						if (selectedTab - 1 >= 0 && getPage(selectedTab - 1) != null)
							getPage(selectedTab - 1).onPositionChanged(selectedTab - 1);

						getCurrentPage().onPositionChanged(selectedTab);

						if (selectedTab + 1 < getCount() && getPage(selectedTab + 1) != null)
							getPage(selectedTab + 1).onPositionChanged(selectedTab + 1);
					}
				}
			});

		} else if ("MOVIES_COUNT_ALL".equals(evt.getPropertyName())) {
			allMoviesCount = (Measurement) evt.getNewValue();
			EpgManager.getInstance(activity).notifyListeners("MOVIES_COUNT_REFRESHED", null);
		} else if ("MOVIES_COUNT_DEFAULT".equals(evt.getPropertyName())) {
			defaultMoviesCount = (Measurement) evt.getNewValue();
			EpgManager.getInstance(activity).notifyListeners("MOVIES_COUNT_REFRESHED", null);
		} else if ("MOVIES_COUNT_TRASH".equals(evt.getPropertyName())) {
			trashMoviesCount = (Measurement) evt.getNewValue();
			EpgManager.getInstance(activity).notifyListeners("MOVIES_COUNT_REFRESHED", null);
		} else if ("MOVIES_COUNT_OTHER".equals(evt.getPropertyName())) {
			// The measurement is stored under its own count value, so two measurements with equal
			// counts replace each other.
			otherMoviesCounts.put(((Measurement) evt.getNewValue()).count, ((Measurement) evt.getNewValue()));
			EpgManager.getInstance(activity).notifyListeners("MOVIES_COUNT_REFRESHED", null);
		} else if ("LOCATIONS_DATA_AVAILABLE".equals(evt.getPropertyName())) {

			// The new list is stored at once, but the page count is recomputed on the UI thread,
			// where notifyDataSetChanged is called.
			locations = (RecentPaths) evt.getNewValue();

			activity.runOnUiThread(new Runnable() {

				@Override
				public final void run() {
					prepareData();
					notifyDataSetChanged();
				}
			});
		} else if ("MOVIE_FILTER_TAG".equals(evt.getPropertyName())) {
			String newValue = (String) evt.getNewValue();
			if (getCurrentPage() != null && getCurrentPage() instanceof MovieListViewAdapter) {
				String oldValue = ((MovieListViewAdapter) getCurrentPage()).queryText;

				// This is a null-aware inequality check: the query is re-run only when the filter
				// actually changed, including changes to or from null.
				boolean hasChange = ((oldValue == null && newValue != null) || (oldValue != null && newValue == null));
				if (!hasChange && oldValue != null && newValue != null)
					hasChange = !oldValue.equals(newValue);

				if (hasChange) {
					((MovieListViewAdapter) getCurrentPage()).queryText = newValue;
					getCurrentPage().onPositionChanged(selectedTab);
				}
			}
		} else if ("MOVIE_DELETED".equals(evt.getPropertyName())) {
			// A deletion refreshes the current page and also the "all" page, because the deleted
			// movie appeared there as well.
			if (getCurrentPage() != null) {
				getCurrentPage().onPositionChanged(selectedTab);
				if (getPage(1) != null)
					getPage(1).onPositionChanged(1);
			}
		} else if ("MOVIE_LOCATION_CURSOR_REFRESH".equals(evt.getPropertyName())) {
			if (getCurrentPage() != null) {
				getCurrentPage().onPositionChanged(selectedTab);
			}
		} else if ("VIEWSETTINGS_CHANGED".equals(evt.getPropertyName()) && isPageOf(MovieFragment.class.getName())) {
			refresh(true);
		}
	}

	@Override
	public final void reload(boolean forceNetwork) {
		// Non-forced reloads do nothing; only a forced network reload queues any tasks.
		if (!forceNetwork)
			return;

		// Queue a movie update for the selected location, then relink movies
		if (selectedTab == 0) {
			String selectedLocation = EpgManager.getInstance(MovieFragment.getMainActivity()).getTrashDir();

			TaskManager.getInstance(activity).addTask(new MovieUpdateAction("Movie Update Trash",
					Task.TaskPriority.NORMAL, selectedLocation, false));
		} else if (selectedTab == 1) {
			TaskManager.getInstance(activity).addTask(new MovieUpdateAction("Movie Update All",
					Task.TaskPriority.NORMAL, null, true));
		} else if (selectedTab == 2) {
			String selectedLocation = EpgManager.getInstance(MovieFragment.getMainActivity())
					.getMovieDir(true);
			TaskManager.getInstance(activity).addTask(new MovieUpdateAction("Movie Update "
					+ selectedLocation, Task.TaskPriority.NORMAL, selectedLocation, false));
		} else {
			RecentPaths locations = EpgManager.getInstance(MovieFragment.getMainActivity())
					.loadLocations(true, false, null);
			
			// The history is reloaded here rather than taken from the field; if the index is out
			// of range, no update is queued, but the link refresh below still is.
			if (locations.history.size() > selectedTab - 2) {
				String selectedLocation = locations.history.get(selectedTab - 2);
				TaskManager.getInstance(activity).addTask(new MovieUpdateAction("Movie Update "
						+ selectedLocation, Task.TaskPriority.NORMAL, selectedLocation, false));
			}
		}

		// Queued after the update task in every forced case.
		TaskManager.getInstance(activity).addTask(new RefreshAction("Movie Link", Task.TaskPriority.NORMAL,
				true, true, false));
	}

	@Override
	public final void onPageChanged(int position) {
	}

	@Override
	public final void setPosition(int position) {
		super.setPosition(position);
		// super.setPosition runs first, then the shared static is updated.
		selectedTab = position;
	}

	@Override
	public final int getPosition() {
		return selectedTab;
	}

	@Override
	public final void prepareData() {

		// With no locations yet there are 3 pages; otherwise there are 2 fixed pages plus one per
		// history entry, so a history of 4 gives 6 pages.
		int c = 3;
		if (locations != null)
			c = locations.history.size() + 2;

		// The adapter is notified only when the page count actually changes.
		if (c != getCount()) {
			count = c;
			this.notifyDataSetChanged();
		}

	}

	@Override
	public final boolean isLoadOnDemand() {
		return false;
	}
	
	@Override
	public final void select(final int position, boolean force) {
		super.select(position, force);
		
		// An empty page is re-queried when selected, so a page that has not loaded yet fills on
		// arrival.
		if (getCurrentPage() != null && getCurrentPage().getCount() == 0)
			getCurrentPage().onPositionChanged(position);
	}

}
