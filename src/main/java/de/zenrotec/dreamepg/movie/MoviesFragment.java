/*
 * Shows recorded movies in a swipeable pager whose pages are fixed by index: 0 is the trash, 1 is
 * all movies, 2 is the default location and each higher index is a further location at position
 * index minus 2. onCreateView builds the pager, the breadcrumb bar and the click handlers, then
 * reloads the page when it is stale. A collapsible folder tree, built from LocationTreeManager on
 * demand, lets the user jump to a location page by swapping the top bar for the tree container.
 * The static pageIndex and sortMode are shared by every handler and outlive the fragment instance.
 * EpgManager events refresh the size summary, toggle tree nodes or reload locations.
 */
package de.zenrotec.dreamepg.movie;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.johnkil.print.PrintConfig;
import com.github.johnkil.print.PrintView;
import com.google.android.gms.ads.AdView;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.zenrotec.dreamepg.AdManager;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.adapters.LocationTreeManager;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.dialog.RecordingPathDialogFragment;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Folder;
import de.zenrotec.dreamepg.treeview.IconTreeItemHolder;
import de.zenrotec.dreamepg.treeview.IconTreeItemHolder.IconTreeItem;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoviesFragment extends DreamFragment implements PropertyChangeListener {

	/**
	 * -1 means the sort mode has not been read yet; onCreateView then loads it from the
	 * "movie_sort" preference once, and later fragment instances reuse the stored value.
	 */
	public static int sortMode = -1;
	/**
	 * Static so the selected page survives recreation of the fragment; every navigation path
	 * writes it before calling select on the adapter.
	 */
	public static int pageIndex = 2;

	/**
	 * Consumed once in onViewCreated; when set, pendingFolder is opened in the detail view and the
	 * flag is cleared so it does not reopen.
	 */
	public static boolean pendingOpen = false;
	public static EpgEvent pendingFolder = null;

	private View rootView;

	private MoviePagerAdapter pagerAdapter = null;

	private ViewPager viewPager = null;

	/**
	 * True while the folder tree replaces the top container; showTreeView and hideTreeView return
	 * early when it already has the wanted value.
	 */
	private boolean treeMode = false;

	private LocationTreeManager locations;

	public AdView adView;

	// Last refresh time per page index
	private Map<Integer, Long> lastRefreshTimes = new HashMap<Integer, Long>();

	// Tree View
	private TreeNode rootNode;
	/**
	 * Node whose folder depth matched the current page when the tree was last built; showTreeView
	 * expands the path to it.
	 */
	private TreeNode selectedNode;
	private View treeViewRoot;
	private AndroidTreeView treeView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		treeMode = false;

		rootView = inflater.inflate(R.layout.fragment_player_movie, container, false);

		// Load the custom icon font
		try {
			PrintConfig.initDefault(mainActivity.getAssets(), "fonts/material-icon-font.ttf");
		} catch (Exception ex) {
			EpgManager.logError("Exception", ex);
		}

		EpgManager.getInstance(mainActivity).addListener(this);

		titleIndicator = (CustomTitlePageIndicator) rootView.findViewById(R.id.titles_movie);

		// A missing or non-numeric preference value falls back to sort mode 3, as does the default
		// string.
		if (sortMode == -1) {
			try {
				sortMode = Integer.valueOf(PreferenceProfiles.getInstance(mainActivity).getString("movie_sort", "3"));
			} catch (Exception ex) {
				sortMode = 3;
			}
		}

		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_movie);

		pagerAdapter = new MoviePagerAdapter(mainActivity, this);
		// Selecting before setAdapter lets the adapter know the starting page; setCurrentItem
		// below then moves the pager there.
		pagerAdapter.select(pageIndex, false);
		viewPager.setAdapter(pagerAdapter);

		viewPager.setCurrentItem(pageIndex);
		titleIndicator.setViewPager(viewPager);

		PrintView addButton = (PrintView) rootView.findViewById(R.id.icon_folder);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showTreeView();
			}
		});

		titleIndicator.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The page index is stored before updateFileSummary runs, because that method
				// picks the counts and breadcrumb from pageIndex.
				pageIndex = position;
				updateFileSummary();
				pagerAdapter.select(position, true);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		rootView.findViewById(R.id.icon_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideTreeView();
			}
		});

		rootView.findViewById(R.id.icon_all).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showAllMovies();
			}
		});
		rootView.findViewById(R.id.textview_all).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showAllMovies();
			}
		});

		rootView.findViewById(R.id.icon_trash).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showTrash();
			}
		});
		rootView.findViewById(R.id.textview_trash).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showTrash();
			}
		});

		rootView.findViewById(R.id.icon_manage).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the recording path dialog; the method also closes the tree first.
				isSwipeRefreshEnabled();
			}
		});
		rootView.findViewById(R.id.textview_manage).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				isSwipeRefreshEnabled();
			}
		});

		// AdMob Ad
		adView = AdManager.getInstance().loadBanner("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", (LinearLayout) rootView.findViewById(R.id.adViewLayout), mainActivity);

		// Shows the location help text once, keyed by the number 3.
		EpgManager.getInstance(mainActivity).showHelpOnce(3, R.string.help_movie_locations, mainActivity);

		locations = new LocationTreeManager(mainActivity, false);
		EpgManager.getInstance(mainActivity).addListener(this);

		updateFileSummary();

		int currPageIndex = pageIndex;

		Date now = new Date();
		long nowMsec = now.getTime();
		boolean refreshNeeded = false;

		// The all-movies page never counts as stale. Other pages reload when they have no recorded
		// time in this instance or the last one is more than 300000 ms (five minutes) old.
		// Example: refreshed at 0, reopened at 200000 gives no reload; reopened at 400000 reloads
		// and records 400000.
		if (currPageIndex != 1) {
			if (lastRefreshTimes.containsKey(currPageIndex)) {
				if (nowMsec - lastRefreshTimes.get(currPageIndex) > 300000L) {
					lastRefreshTimes.put(currPageIndex, nowMsec);
					refreshNeeded = true;
					EpgManager.logDebug("REFRESH NEEDED");
				}
			} else {
				lastRefreshTimes.put(currPageIndex, nowMsec);
				refreshNeeded = true;
				EpgManager.logDebug("REFRESH NEEDED");
			}
		}

		if (refreshNeeded) {
			pagerAdapter.reload(true);
		}

		return rootView;
	}

	@Override
	public void onUpdateSkipped() {
		// A skipped update still forces a reload of the pager pages.
		pagerAdapter.reload(true);
	}

	@Override
	public EpgEvent getEvent() {
		return pagerAdapter.currentItem();
	}

	@Override
	public List<EpgEvent> getEvents() {
		return pagerAdapter.currentItems();
	}

	@Override
	public void onActionDone() {
		pagerAdapter.cancelLoading();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public String getTitle() {
		return mainActivity.getString(R.string.movies);
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {

		// Events may arrive off the UI thread, so the branches that touch views post their work
		// with runOnUiThread; updateFileSummary posts its own.
		if ("MOVIES_COUNT_REFRESHED".equals(event.getPropertyName())) {
			updateFileSummary();
		} else if ("LOCATIONS_TREE_DATA_AVAILABLE".equals(event.getPropertyName())) {
			// Nothing to do
		} else if ("TREE_ARROW_CLICK".equals(event.getPropertyName())) {

			mainActivity.runOnUiThread(new Runnable() {
				public void run() {

					IconTreeItem newItem = (IconTreeItem) event.getNewValue();

					// The tree is built with auto toggle off, so arrow clicks expand or collapse
					// here and the container height is then recomputed from the new set of visible
					// rows.
					if (newItem.node.isExpanded()) {
						treeView.collapseNode(newItem.node);
					} else {
						treeView.expandNode(newItem.node);
					}

					resizeTreeContainer();
				}
			});

		} else if ("LOCATIONS_ADDED".equals(event.getPropertyName())) {

			// Added locations need a new manager so the tree and breadcrumb see them; a plain
			// change only reloads the locations and refreshes the pages.
			locations = new LocationTreeManager(mainActivity, false);

			if (mainActivity != null) {
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						EpgManager.getInstance(getMainActivity()).reloadLocations(false);
						pagerAdapter.refresh(true);
					}
				});
			}

		} else if ("LOCATIONS_CHANGED".equals(event.getPropertyName())) {

			if (mainActivity != null) {
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						EpgManager.getInstance(getMainActivity()).reloadLocations(false);
						pagerAdapter.refresh(true);
					}
				});
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Open desired page
		if (pendingOpen) {
			pendingOpen = false;
			if (pendingFolder != null)
				showDetailEPGView(mainActivity, pendingFolder, null, null, false, false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Navigation on the title indicator is unlocked again whenever the fragment starts or its
		// view state is restored.
		if (titleIndicator != null)
			titleIndicator.navigationLocked = false;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (titleIndicator != null)
			titleIndicator.navigationLocked = false;
	}

	@Override
	public View getContentView() {
		return rootView;
	}

	@Override
	public void onPageChanged(final int pos) {

		super.onPageChanged(pos);

		// The sort mode takes the selected position. The current page is re-sorted and the
		// neighbouring pages reloaded only when the list adapter's sort order differs, so
		// selecting the active order does nothing.
		sortMode = pos;
		MoviePagerAdapter adapter = pagerAdapter;
		if (adapter.getCurrentPage() != null && MovieListAdapter.sortOrder != pos) {
			adapter.getCurrentPage().onPositionSelected(pos);
			adapter.loadAdjacent(false);
		}
	}

	@Override
	public int getViewMode() {
		return sortMode;
	}

	public void updateFileSummary() {

		// Strings are read on the calling thread; only the view updates are posted to the UI
		// thread.
		final String files = getString(R.string.files);
		final String file = getString(R.string.file);

		mainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {

					TextView sizeView = (TextView) rootView.findViewById(R.id.textview_size);
					TextView filesView = (TextView) rootView.findViewById(R.id.textview_files);

					MoviePagerAdapter pager = null;

					// Counts come from the page controller held by the base class, and are shown
					// only when it is a MoviePagerAdapter.
					if (pageController != null && pageController instanceof MoviePagerAdapter)
						pager = (MoviePagerAdapter) pageController;

					if (pageIndex == 0) {

						if (pager != null) {
							sizeView.setText(pager.trashMovieCount != null ? pager.trashMovieCount.getValueAsString() + " " + "GB" : "");
							// The count's index holds the file count; exactly 1 takes the singular
							// label, so 1 gives "1 file" and 0 or 5 take the plural.
							filesView.setText(pager.trashMovieCount != null ? (pager.trashMovieCount.index == 1 ? pager.trashMovieCount.index + " " + file : pager.trashMovieCount.index + " " + files) : "");
						}

						showPathButtons(getString(R.string.trash), null);

					} else if (pageIndex == 1) {

						if (pager != null) {
							sizeView.setText(pager.allMovieCount != null ? pager.allMovieCount.getValueAsString() + " " + "GB" : "");
							filesView.setText(pager.allMovieCount != null ? (pager.allMovieCount.index == 1 ? pager.allMovieCount.index + " " + file : pager.allMovieCount.index + " " + files) : "");
						}

						showPathButtons(getString(R.string.all), null);

					} else if (pageIndex == 2) {

						if (pager != null) {
							sizeView.setText(pager.defaultMovieCount != null ? pager.defaultMovieCount.getValueAsString() + " " + "GB" : "");
							filesView.setText(pager.defaultMovieCount != null ? (pager.defaultMovieCount.index == 1 ? pager.defaultMovieCount.index + " " + file : pager.defaultMovieCount.index + " " + files) : "");
						}

						showPathButtons(getString(R.string.location_default), null);

					} else {
						if (pager != null) {
							// Location pages above 2 read their counts at pageIndex - 2, so page 3
							// uses entry 1 of otherMovieCounts.
							sizeView.setText(pager.otherMovieCounts.get(pageIndex - 2) != null ? pager.otherMovieCounts.get(pageIndex - 2).getValueAsString() + " " + "GB" : "");
							filesView.setText(pager.otherMovieCounts.get(pageIndex - 2) != null ? (pager.otherMovieCounts.get(pageIndex - 2).index == 1 ? pager.otherMovieCounts.get(pageIndex - 2).index + " " + file : pager.otherMovieCounts.get(pageIndex - 2).index + " " + files) : "");
						}
						// The breadcrumb text is built from the default label, the movie directory
						// and the location position; the position's name is passed so the
						// breadcrumb links can walk back up from it.
						showPathButtons(
								locations.relativeName(
										getString(R.string.location_default),
										EpgManager.getInstance(getMainActivity()).getMovieDir(false), pageIndex - 2), locations.getPositionName(pageIndex - 2));
					}
				} catch (Exception ex) {

				}
			}
		});
	}

	/**
	 * Splits pathText on ">" into breadcrumb segments with an arrow icon between each pair. The
	 * last segment opens the tree and is bold when there is more than one. Each earlier segment
	 * resolves a folder from locPathText and jumps to its page.
	 */
	public void showPathButtons(final String pathText, final String locPathText) {
		String[] paths = pathText.split(">");

		LinearLayout folLayout = (LinearLayout) rootView.findViewById(R.id.folderContainer);

		int count = paths.length;
		folLayout.removeAllViews();

		int i = 0;
		for (String s : paths) {

			if (i > 0) {
				int pad = 4;
				int padding = EpgManager.dpToPx(pad);
				PrintView print = new PrintView(mainActivity);
				// Horizontal padding is converted to pixels while the top padding stays as 4 raw
				// pixels.
				print.setPadding(padding, pad, padding, 0);
				print.setIconFont("fonts/material-icon-font.ttf");
				print.setIconTextRes(R.string.ic_arrow_right);
				print.setIconColor(getResources().getColor(R.color.white));
				print.setIconSizeDp(20);
				folLayout.addView(print);
			}

			final int position = i;

			TextView text = new TextView(mainActivity);
			text.setText(s);
			text.setTextColor(getResources().getColor(R.color.white));
			text.setMaxLines(1);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

			if (i == count - 1) {

				if (count > 1)
					text.setTypeface(null, Typeface.BOLD);

				text.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showTreeView();
					}
				});
			} else {

				text.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Folder location = locations.findLocation(locPathText);
						// Makes count - position - 2 further lookups, starting from the result for
						// locPathText. Example: three segments, clicking the first (position 0)
						// makes one more lookup; clicking the middle one (position 1) makes none.
						for (int i = count - position - 2; i > 0; i--)
							if (location != null)
								location = locations.findLocation(location.path);
						if (location != null) {
							// Location pages sit two after the trash and all-movies pages, so a
							// folder of depth 1 opens page 3; a failed lookup opens the tree
							// instead.
							pageIndex = location.depth + 2;
							viewPager.setCurrentItem(pageIndex);
							pagerAdapter.select(pageIndex, false);
						} else
							showTreeView();
					}
				});
			}

			folLayout.addView(text);
			i++;
		}

		final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollViewButtons);
		// Posted so the scroll runs after the new segments are laid out, keeping the last segment
		// visible.
		scrollView.post(new Runnable() {
			public void run() {
				scrollView.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	public void isSwipeRefreshEnabled() {

		hideTreeView();

		RecordingPathDialogFragment dialog = new RecordingPathDialogFragment();
		dialog.activity = mainActivity;

		try {
			dialog.show(getFragmentManager(), "fragment_recordingpath_dialog");
		} catch (Exception ex) {
		}
	}

	public void showAllMovies() {
		pageIndex = 1;
		viewPager.setCurrentItem(1);
		pagerAdapter.select(1, false);
		hideTreeView();
	}

	private void showTrash() {
		pageIndex = 0;
		viewPager.setCurrentItem(0);
		pagerAdapter.select(0, false);
		hideTreeView();
	}

	private void hideTreeView() {
		if (treeMode) {
			// Collapses the container back to one 40 dp row before hiding it and showing the top
			// container again.
			rootView.findViewById(R.id.treecontainer).getLayoutParams().height = EpgManager.dpToPx(40);
			rootView.findViewById(R.id.topcontainer).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.treenavigation).setVisibility(View.GONE);
			rootView.findViewById(R.id.treecontainer).setVisibility(View.GONE);
			treeMode = false;
		}
	}

	public void resizeTreeContainer() {
		if (treeMode) {
			// The tree may take two thirds of the content height, with at least 100 px. Its height
			// is 40 dp per visible row; when that reaches the limit it is cut to whole rows.
			// Example: limit 600 with 120 px rows and 7 rows (840) gives 5 rows, 600 px.
			int maxHeight = (int) ((double) EpgManager.getInstance(mainActivity).getContentHeight() / 1.5);

			if (maxHeight < 100)
				maxHeight = 100;

			int treeSize = countExpandedNodes(rootNode.getChildren()) * EpgManager.dpToPx(40);

			if (treeSize >= maxHeight) {
				int maxNodes = maxHeight / EpgManager.dpToPx(40);
				treeSize = maxNodes * EpgManager.dpToPx(40);
			}
			rootView.findViewById(R.id.treecontainer).getLayoutParams().height = treeSize;
		}
	}

	/**
	 * Counts every listed node plus, recursively, the children of expanded nodes, which is the
	 * number of rows on screen.
	 */
	private int countExpandedNodes(List<TreeNode> children) {
		int count = children.size();
		for (TreeNode c : children) {
			if (c.isExpanded())
				count += countExpandedNodes(c.getChildren());
		}
		return count;
	}

	private TreeNode.TreeNodeClickListener clickListener = new TreeNode.TreeNodeClickListener() {
		@Override
		public void onClick(TreeNode node, Object value) {

			IconTreeItem item = (IconTreeItem) value;

			if (treeMode) {
				// Disabled items act only as folders and toggle on click. Others switch to page
				// level + 2, only when it differs from the current item, then close the tree.
				if (item.disabled) {

					if (item.node.isExpanded())
						treeView.collapseNode(item.node);
					else
						locations.expandSelected(treeView, item.node, false);

				} else {
					int newPageIndex = item.level + 2;
					if (viewPager.getCurrentItem() != newPageIndex) {
						pageIndex = newPageIndex;
						viewPager.setCurrentItem(pageIndex);
						pagerAdapter.select(pageIndex, false);
					}
					hideTreeView();
				}
			}
		}
	};

	private TreeNode.TreeNodeLongClickListener longClickListener = new TreeNode.TreeNodeLongClickListener() {
		@Override
		public boolean onLongClick(TreeNode node, Object value) {
			// Returning true consumes long presses so they trigger nothing further.
			return true;
		}
	};

	private void showTreeView() {

		if (!treeMode) {
			Folder currentFolder = null;

			// Only location pages have a current folder; trash and all movies use depth 0 for
			// marking the selected node.
			if (pageIndex != 0 && pageIndex != 1) {
				String locationName = locations.getPositionName(pageIndex - 2);
				currentFolder = locations.findInRoots(locationName);
			}

			int currFolderDepth = currentFolder != null ? currentFolder.depth : 0;

			if (locations.rootLocations != null) {

				// The tree is rebuilt on every opening, so the old root node and views are removed
				// first.
				if (treeView != null) {
					// Remove existing
					treeView.removeNode(rootNode);
					((RelativeLayout) rootView.findViewById(R.id.treecontainer)).removeAllViews();
				}

				View view = rootView.findViewById(R.id.treecontainer);

				rootNode = TreeNode.root();

				// The path given by getMovieDir(true) is labelled with the default location name
				// instead of its path.
				String selectedPath = EpgManager.getInstance(mainActivity).getMovieDir(true);
				String defaultLocationLabel = mainActivity.getString(R.string.location_default);

				// Add locations tree items

				for (Folder rootLocation : locations.rootLocations)
					addLocationNode(rootLocation, rootNode, view, selectedPath, defaultLocationLabel, true, currFolderDepth);

				// Create treeview
				treeView = new AndroidTreeView(getActivity(), rootNode);
				treeView.setDefaultAnimation(false);
				treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
				treeView.setDefaultViewHolder(IconTreeItemHolder.class);
				treeView.setDefaultNodeClickListener(clickListener);
				treeView.setDefaultNodeLongClickListener(longClickListener);
				// With auto toggle off, expand and collapse are handled by clickListener and the
				// TREE_ARROW_CLICK event.
				treeView.setUseAutoToggle(false);

				treeViewRoot = treeView.getView();

				((RelativeLayout) rootView.findViewById(R.id.treecontainer)).addView(treeViewRoot);
			} else
				rootNode = null;

			// rootNode is null when the manager has no root locations, and the tree then stays
			// hidden.
			if (rootNode != null) {

				if (selectedNode != null) {
					locations.expandPath(treeView, selectedNode);
				}

				// treeMode must be true before resizeTreeContainer, which does nothing otherwise.
				treeMode = true;
				resizeTreeContainer();
				rootView.findViewById(R.id.topcontainer).setVisibility(View.GONE);
				rootView.findViewById(R.id.treenavigation).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.treecontainer).setVisibility(View.VISIBLE);
			}
		}
	}

	private void addLocationNode(Folder loc, TreeNode parent, View view, String selectedPath, String defaultLocationLabel, boolean root, int currFolderDepth) {

		String text = loc.getName();

		// Labels: the selected movie directory gets the default label, root folders show their
		// full path, all others their name.
		if (selectedPath.equals(loc.path))
			text = defaultLocationLabel;
		else if (root)
			text = loc.path;

		Folder selectedChild = null;
		int iconRes = R.string.ic_folder;

		// The last child containing the current folder is added first
		for (Folder child : loc.children) {
			// When several children contain a folder of the wanted depth, the last of them wins.
			if (containsLocation(child, currFolderDepth)) {
				selectedChild = child;
			}
		}

		if (loc.depth == currFolderDepth)
			iconRes = R.string.ic_folder_sel;

		// Container folders get their own icon, overriding the selected icon.
		if (loc.isContainer)
			iconRes = R.string.ic_support_folder;

		IconTreeItem item = new IconTreeItemHolder.IconTreeItem(iconRes, loc.path, text, loc.depth, view, loc.isContainer);
		TreeNode node = new TreeNode(item);
		item.node = node;
		parent.addChildren(node);

		// The child leading to the current folder is added first so it sits at the top; the loop
		// below adds the rest in order and skips it.
		if (selectedChild != null)
			addLocationNode(selectedChild, node, view, selectedPath, defaultLocationLabel, false, currFolderDepth);

		for (Folder child : loc.children) {

			if (child.equals(selectedChild))
				continue;

			addLocationNode(child, node, view, selectedPath, defaultLocationLabel, false, currFolderDepth);

		}

		// Set after the children are added, so in this depth-first walk the last node visited with
		// the matching depth stays selected.
		if (loc.depth == currFolderDepth)
			selectedNode = node;
	}

	/**
	 * True when the folder itself or any descendant has the given depth, searching children depth
	 * first and stopping at the first match.
	 */
	private boolean containsLocation(Folder loc, int currFolderDepth) {
		for (Folder child : loc.children) {
			if (child.depth == currFolderDepth)
				return true;
			else if (containsLocation(child, currFolderDepth))
				return true;
		}
		return loc.depth == currFolderDepth;
	}
}
