/*
 * Shows movie lists in a ViewPager whose pages are trash (0), all movies (1), and storage
 * locations from page 2 on, where page n maps to location position n - 2 in LocationTreeManager. A
 * header shows size and file count for the current page, and a breadcrumb shows where it sits.
 * Tapping the folder icon or a breadcrumb segment builds a tree of locations from rootLocations
 * and lays it over the header; picking a node switches to page level + 2 and hides the tree again.
 * The static currentPage and sortMode outlive each instance, so a recreated view reopens the same
 * page and sort. EpgManager events, registered in onCreateView and removed in onDestroyView,
 * refresh counts, toggle tree nodes or reload locations.
 */
package de.zenrotec.dreamepg.movies;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.johnkil.print.PrintConfig;
import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.adapters.LocationTreeManager;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.autotimer.AutoTimerEditFragment;
import de.zenrotec.dreamepg.dialog.RecordingPathDialogFragment;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Folder;
import de.zenrotec.dreamepg.timer.TimerEditFragment;
import de.zenrotec.dreamepg.treeview.IconTreeItemHolder;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class MovieFragment extends DreamFragment implements
		PropertyChangeListener {

	private View rootView;
	/**
	 * -1 means "not yet read"; onCreateView then loads the "movie_sort" preference once, and
	 * onPageChanged overwrites it later.
	 */
	public static int sortMode = -1;
	/**
	 * Shared page index: 0 trash, 1 all movies, 2 and up location pages, with location position
	 * currentPage - 2 (page 4 uses position 2).
	 */
	public static int currentPage = 2;
	/**
	 * When pendingFolderLoad is set, onViewCreated clears it and opens the detail view for this
	 * event, so it runs only once.
	 */
	public static EpgEvent pendingFolder;
	public static boolean pendingFolderLoad;

	private ViewPager viewPager;
	private TreeNode treeRoot;
	private TreeNode selectedNode;
	/**
	 * True while the location tree is shown; the tree-opening clicks return early while it is set,
	 * and nodeClickListener ignores clicks while it is clear.
	 */
	public boolean treeVisible = false;
	private View treeContainerView;
	private LocationTreeManager locationManager;
	private AndroidTreeView treeView;

	private MoviePagerAdapter pagerAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// A freshly inflated view starts with the tree hidden, so the flag must match even if a
		// previous view left it true.
		treeVisible = false;
		rootView = inflater.inflate(R.layout.fragment_movie, container, false);

		// Icon font
		try {
			// Registers the default icon font used by the PrintView icons; a failure is only
			// logged and the view is still built.
			PrintConfig.initDefault(mainActivity.getAssets(),
					"fonts/material-icon-font.ttf");
		} catch (Exception e) {
			EpgManager.logError("Exception", e);
		}

		titleIndicator = (CustomTitlePageIndicator) rootView
				.findViewById(R.id.titles_movie);

		// A non-numeric preference makes valueOf throw, which falls back to 3, the same as the
		// default string.
		if (sortMode == -1) {
			try {
				sortMode = Integer.valueOf(PreferenceProfiles.getInstance(
						mainActivity).getString("movie_sort", "3"));
			} catch (Exception e) {
				sortMode = 3;
			}
		}

		// Create the pager adapter
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_movie);
		pagerAdapter = new MoviePagerAdapter(mainActivity, this);
		// The adapter is told the page before it is attached, and the pager is moved there, so the
		// first page shown is currentPage rather than page 0.
		pagerAdapter.select(currentPage, false);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(currentPage);
		titleIndicator.setViewPager(viewPager);

		((PrintView) rootView.findViewById(R.id.icon_folder)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (treeVisible)
					return;

				Folder selected = null;
				if (currentPage != 0 && currentPage != 1)
					selected = locationManager.findInRoots(locationManager.getPositionName(currentPage - 2));

				int positionFilter = 0;
				if (selected != null)
					positionFilter = selected.depth;

				// With no root locations there is nothing to show, so treeRoot becomes null and
				// the click ends without showing the tree.
				if (locationManager.rootLocations != null) {
					if (treeView != null) {
						treeView.removeNode(treeRoot);
						RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.treecontainer);
						rl.removeAllViews();
					}

					final View viewParent = rootView.findViewById(R.id.treecontainer);
					treeRoot = TreeNode.root();

					String selectedDeviceName = EpgManager.getInstance(
							mainActivity).getMovieDir(true);

					String devName = mainActivity.getString(R.string.location_default);

					// Top-level folders are added with relative set, so they show their full path
					// or the default label; deeper folders show their own name.
					for (Folder dev : locationManager.rootLocations)
						addLocationNode(dev, treeRoot, viewParent, selectedDeviceName, devName, true, positionFilter);

					treeView = new AndroidTreeView(getActivity(), treeRoot);
					treeView.setDefaultAnimation(false);
					treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
					treeView.setDefaultViewHolder(IconTreeItemHolder.class);
					treeView.setDefaultNodeClickListener(nodeClickListener);
					treeView.setDefaultNodeLongClickListener(nodeLongClickListener);
					// Auto toggle is off, so expanding and collapsing happen only through
					// nodeClickListener and the TREE_ARROW_CLICK event, which both resize the
					// tree.
					treeView.setUseAutoToggle(false);
					treeContainerView = treeView.getView();

					RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.treecontainer);
					rl.addView(treeContainerView);
				} else
					treeRoot = null;

				if (treeRoot == null)
					return;

				// selectedNode was set while the nodes were built; expanding the path to it makes
				// the marked folder visible when the tree opens.
				if (selectedNode != null)
					locationManager.expandPath(treeView, selectedNode);

				treeVisible = true;
				// resizeTree does nothing unless treeVisible is already true, so the flag must be
				// set before this call.
				resizeTree();
				rootView.findViewById(R.id.topcontainer).setVisibility(View.GONE);
				rootView.findViewById(R.id.treenavigation).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.treecontainer).setVisibility(View.VISIBLE);
			}
		});

		titleIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// Swiping updates the shared page first, because refreshCounts reads
						// currentPage to choose which counts and breadcrumb to show.
						currentPage = position;
						refreshCounts();
						pagerAdapter.select(position, true);
					}

					@Override
					public void onPageScrolled(int position,
											   float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}

				});

		rootView.findViewById(R.id.icon_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						hideTree();
					}
				});

		rootView.findViewById(R.id.icon_all).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showAllMovies();
					}
				});

		rootView.findViewById(R.id.textview_all).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showAllMovies();
					}
				});

		rootView.findViewById(R.id.icon_trash).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Jumping to trash clears currentPage, moves the pager and selects page 0,
						// then closes the tree if it was open; the text label below does the same.
						currentPage = 0;
						viewPager.setCurrentItem(0);
						pagerAdapter.select(0, false);
						hideTree();
					}
				});

		rootView.findViewById(R.id.textview_trash).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						currentPage = 0;
						viewPager.setCurrentItem(0);
						pagerAdapter.select(0, false);
						hideTree();
					}
				});

		rootView.findViewById(R.id.icon_manage).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Despite its name, this call closes the tree and opens the recording path
						// dialog.
						isSwipeRefreshEnabled();
					}
				});

		rootView.findViewById(R.id.textview_manage).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						isSwipeRefreshEnabled();
					}
				});

		// Asks EpgManager to show the locations help text once, under key 3.
		EpgManager.getInstance(mainActivity).showHelpOnce(
				3, R.string.help_movie_locations,
				mainActivity);

		// Must exist before the refreshCounts call below, which uses it for location pages and
		// runs at once when already on the UI thread.
		locationManager = new LocationTreeManager(mainActivity, false);

		// Registered here and removed in onDestroyView, so events reach only a live view.
		EpgManager.getInstance(mainActivity).addListener(this);
		refreshCounts();
		return rootView;
	}

	public final void isSwipeRefreshEnabled() {
		hideTree();
		RecordingPathDialogFragment dialog = new RecordingPathDialogFragment();
		dialog.activity = mainActivity;
		try {
			// Any exception from showing the dialog is ignored, so the dialog may simply not
			// appear.
			dialog.show(getFragmentManager(), "fragment_recordingpath_dialog");
		} catch (Exception e) {
		}
	}

	/**
	 * String resources are read on the calling thread and the view updates are posted to the UI
	 * thread, so this can be called from event callbacks. Counts come only when pageController is
	 * a MoviePagerAdapter; otherwise only the breadcrumb changes. Each count reads as its value
	 * plus " GB" and its index with the singular word when it is 1 ("1 file") and the plural
	 * otherwise ("5 files"). Any exception is swallowed.
	 */
	public final void refreshCounts() {
		final String filesText = getString(R.string.files);
		final String fileText = getString(R.string.file);
		mainActivity.runOnUiThread(new Runnable() {

			public void run() {
				try {
					TextView textViewSource = (TextView) rootView
							.findViewById(R.id.textview_size);
					TextView textViewCounts = (TextView) rootView
							.findViewById(R.id.textview_files);

					MoviePagerAdapter mpa = null;
					if (pageController != null
							&& pageController instanceof MoviePagerAdapter)
						mpa = (MoviePagerAdapter) pageController;

					if (currentPage == 0) {
						if (mpa != null) {
							textViewSource.setText((mpa.trashMoviesCount != null ? mpa.trashMoviesCount.getValueAsString() + " GB" : ""));
							textViewCounts.setText(mpa.trashMoviesCount != null ? mpa.trashMoviesCount.index == 1 ? mpa.trashMoviesCount.index
									+ " " + fileText : mpa.trashMoviesCount.index
									+ " " + filesText : "");
						}
						showBreadcrumb(getString(R.string.trash), null);
					} else if (currentPage == 1) {
						if (mpa != null) {
							textViewSource.setText((mpa.allMoviesCount != null ? mpa.allMoviesCount.getValueAsString() + " GB" : ""));
							textViewCounts.setText(mpa.allMoviesCount != null ? mpa.allMoviesCount.index == 1 ? mpa.allMoviesCount.index
									+ " " + fileText : mpa.allMoviesCount.index
									+ " " + filesText : "");
						}
						showBreadcrumb(getString(R.string.all), null);
					} else if (currentPage == 2) {
						if (mpa != null) {
							textViewSource.setText((mpa.defaultMoviesCount != null ? mpa.defaultMoviesCount.getValueAsString() + " GB" : ""));
							textViewCounts
									.setText(mpa.defaultMoviesCount != null ? mpa.defaultMoviesCount.index == 1 ? mpa.defaultMoviesCount.index
											+ " " + fileText
											: mpa.defaultMoviesCount.index
											+ " " + filesText
											: "");
						}
						String devName = getString(R.string.location_default);
						showBreadcrumb(devName, null);
					} else {
						// Location pages read otherMoviesCounts at currentPage - 2; a null entry
						// blanks both labels.
						if (mpa != null) {
							textViewSource.setText((mpa.otherMoviesCounts
									.get(currentPage - 2) != null ? mpa.otherMoviesCounts
									.get(currentPage - 2).getValueAsString()
									+ " GB"
									: ""));
							textViewCounts
									.setText(mpa.otherMoviesCounts
											.get(currentPage - 2) != null ? mpa.otherMoviesCounts
											.get(currentPage - 2).index == 1 ? mpa.otherMoviesCounts
											.get(currentPage - 2).index
											+ " "
											+ fileText
											: mpa.otherMoviesCounts
											.get(currentPage - 2).index
											+ " "
											+ filesText
											: "");
						}
						String devName = getString(R.string.location_default);
						// The breadcrumb text is the location's name relative to the movie
						// directory, split on ">"; the position name is passed so that earlier
						// segments can find their folders.
						showBreadcrumb(locationManager.relativeName(devName, EpgManager.getInstance(getMainActivity()).getMovieDir(false), currentPage - 2), locationManager.getPositionName(currentPage - 2));
					}

				} catch (Exception e) {
				}
			}

		});
	}

	/**
	 * Each ">"-separated segment becomes a white one-line label, with an arrow icon before every
	 * segment but the first; for "A>B>C" that gives A, arrow, B, arrow, C. The last segment is
	 * bold only when there are at least two, and opens the location tree. Earlier segments try to
	 * jump to their folder's page and open the tree if no folder is found.
	 */
	public final void showBreadcrumb(String dir, final String locationPath) {
		String[] parents = dir.split(">");
		final int count = parents.length;
		LinearLayout linear = (LinearLayout) rootView
				.findViewById(R.id.folderContainer);
		linear.removeAllViews();

		int i = 0;
		for (String s : parents) {
			if (i > 0) {
				// Horizontal padding is 4 dp converted to pixels, while the top padding is 4 raw
				// pixels.
				int ret = EpgManager.dpToPx(4);
				PrintView test = new PrintView(mainActivity);
				test.setPadding(ret, 4, ret, 0);
				test.setIconFont("fonts/material-icon-font.ttf");
				test.setIconTextRes(R.string.ic_arrow_right);
				test.setIconColor(getResources().getColor(R.color.white));
				test.setIconSizeDp(20);
				linear.addView(test);
			}

			TextView text = new TextView(mainActivity);
			text.setText(s);
			text.setTextColor(getResources().getColor(R.color.white));
			text.setMaxLines(1);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			if (i == count - 1) {
				if (count > 1)
					text.setTypeface(null, Typeface.BOLD);
				// Same tree-building steps as the folder icon, so tapping the current folder opens
				// the tree.
				text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (treeVisible)
							return;

						Folder selected = null;
						if (currentPage != 0 && currentPage != 1)
							selected = locationManager.findInRoots(locationManager.getPositionName(currentPage - 2));

						int positionFilter = 0;
						if (selected != null)
							positionFilter = selected.depth;

						if (locationManager.rootLocations != null) {
							if (treeView != null) {
								treeView.removeNode(treeRoot);
								RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.treecontainer);
								rl.removeAllViews();
							}

							final View viewParent = rootView.findViewById(R.id.treecontainer);
							treeRoot = TreeNode.root();

							String selectedDeviceName = EpgManager.getInstance(
									mainActivity).getMovieDir(true);

							String devName = mainActivity.getString(R.string.location_default);

							for (Folder dev : locationManager.rootLocations)
								addLocationNode(dev, treeRoot, viewParent, selectedDeviceName, devName, true, positionFilter);

							treeView = new AndroidTreeView(getActivity(), treeRoot);
							treeView.setDefaultAnimation(false);
							treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
							treeView.setDefaultViewHolder(IconTreeItemHolder.class);
							treeView.setDefaultNodeClickListener(nodeClickListener);
							treeView.setDefaultNodeLongClickListener(nodeLongClickListener);
							treeView.setUseAutoToggle(false);
							treeContainerView = treeView.getView();

							RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.treecontainer);
							rl.addView(treeContainerView);
						} else
							treeRoot = null;

						if (treeRoot == null)
							return;

						if (selectedNode != null)
							locationManager.expandPath(treeView, selectedNode);

						treeVisible = true;
						resizeTree();
						rootView.findViewById(R.id.topcontainer).setVisibility(View.GONE);
						rootView.findViewById(R.id.treenavigation).setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.treecontainer).setVisibility(View.VISIBLE);
					}
				});
			} else {
				// The segment index is captured so its listener knows how many levels it is from
				// the last segment.
				final int counter = i;
				text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Starts from the folder for locationPath and looks up the found folder's
						// path again count - counter - 2 times; with three segments the first does
						// it once and the middle one not at all. A found folder selects page depth
						// + 2; if none is found, the click falls through to opening the tree.
						Folder fd = locationManager.findLocation(locationPath);
						for (int i = count - counter - 2; i > 0; i--) {
							if (fd != null)
								fd = locationManager.findLocation(fd.path);
						}
						if (fd != null) {
							currentPage = fd.depth + 2;
							viewPager.setCurrentItem(currentPage);
							pagerAdapter.select(currentPage, false);
							return;
						}

						if (treeVisible)
							return;

						Folder selected = null;
						if (currentPage != 0 && currentPage != 1)
							selected = locationManager.findInRoots(locationManager.getPositionName(currentPage - 2));

						int positionFilter = 0;
						if (selected != null)
							positionFilter = selected.depth;

						if (locationManager.rootLocations != null) {
							if (treeView != null) {
								treeView.removeNode(treeRoot);
								RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.treecontainer);
								rl.removeAllViews();
							}

							final View viewParent = rootView.findViewById(R.id.treecontainer);
							treeRoot = TreeNode.root();

							String selectedDeviceName = EpgManager.getInstance(
									mainActivity).getMovieDir(true);

							String devName = mainActivity.getString(R.string.location_default);

							for (Folder dev : locationManager.rootLocations)
								addLocationNode(dev, treeRoot, viewParent, selectedDeviceName, devName, true, positionFilter);

							treeView = new AndroidTreeView(getActivity(), treeRoot);
							treeView.setDefaultAnimation(false);
							treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
							treeView.setDefaultViewHolder(IconTreeItemHolder.class);
							treeView.setDefaultNodeClickListener(nodeClickListener);
							treeView.setDefaultNodeLongClickListener(nodeLongClickListener);
							treeView.setUseAutoToggle(false);
							treeContainerView = treeView.getView();

							RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.treecontainer);
							rl.addView(treeContainerView);
						} else
							treeRoot = null;

						if (treeRoot == null)
							return;

						if (selectedNode != null)
							locationManager.expandPath(treeView, selectedNode);

						treeVisible = true;
						resizeTree();
						rootView.findViewById(R.id.topcontainer).setVisibility(View.GONE);
						rootView.findViewById(R.id.treenavigation).setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.treecontainer).setVisibility(View.VISIBLE);
					}
				});
			}
			linear.addView(text);
			i++;
		}
		final HorizontalScrollView scrollViewButtons = (HorizontalScrollView) rootView
				.findViewById(R.id.horizontalScrollViewButtons);
		// Scrolling is posted so it runs after the new labels are laid out, keeping the last
		// segment in view.
		scrollViewButtons.post(new Runnable() {

			@Override
			public void run() {
				scrollViewButtons.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	public final void showAllMovies() {
		currentPage = 1;
		viewPager.setCurrentItem(1);
		pagerAdapter.select(1, false);
		hideTree();
	}

	/**
	 * The container height is reset to 40 dp before hiding, so resizeTree starts again from a
	 * known size; it does nothing while the tree is hidden.
	 */
	private void hideTree() {
		if (treeVisible) {
			rootView.findViewById(R.id.treecontainer).getLayoutParams().height = EpgManager.dpToPx(40);
			rootView.findViewById(R.id.topcontainer).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.treenavigation).setVisibility(View.GONE);
			rootView.findViewById(R.id.treecontainer).setVisibility(View.GONE);
			treeVisible = false;
		}
	}

	@Override
	public final void onUpdateSkipped() {
		// A skipped update still reloads the adapter's data.
		pagerAdapter.reload(true);
	}

	@Override
	public final EpgEvent getEvent() {
		// The current event and event list come from whichever page the adapter has selected.
		return pagerAdapter.currentItem();
	}

	@Override
	public final List<EpgEvent> getEvents() {
		return pagerAdapter.currentItems();
	}

	@Override
	public final void onActionDone() {
		pagerAdapter.cancelLoading();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final String getTitle() {
		return mainActivity.getString(R.string.movies);
	}

	/**
	 * Events may arrive off the UI thread, so the view work is posted through runOnUiThread;
	 * refreshCounts already posts its own work.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		if ("MOVIES_COUNT_REFRESHED".equals(event.getPropertyName())) {
			refreshCounts();

		} else if ("LOCATIONS_TREE_DATA_AVAILABLE".equals(event.getPropertyName())) {
			// NOP
		} else if ("TREE_ARROW_CLICK".equals(event.getPropertyName())) {
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					// The new value carries the tree item, whose node is toggled; the container is
					// then resized because the number of visible rows changed.
					IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) event.getNewValue();
					if (item.node.isExpanded())
						treeView.collapseNode(item.node);
					else
						treeView.expandNode(item.node);
					resizeTree();
				}
			});
		} else if ("LOCATIONS_ADDED".equals(event.getPropertyName())) {
			// The location manager is rebuilt before the mainActivity check, so newly added
			// locations are used even when no reload can be posted.
			locationManager = new LocationTreeManager(mainActivity, false);

			if (mainActivity == null)
				return;

			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					EpgManager.getInstance(getMainActivity()).reloadLocations(
							false);
					pagerAdapter.refresh(true);
				}
			});
		} else if ("LOCATIONS_CHANGED".equals(event.getPropertyName())) {
			if (mainActivity == null)
				return;

			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					EpgManager.getInstance(getMainActivity()).reloadLocations(
							false);
					pagerAdapter.refresh(true);
				}
			});
		}
	}

	/**
	 * Items flagged disabled only toggle open or closed, expanding through the location manager.
	 * Other items select page level + 2 (level 1 gives page 3), moving the pager only when it is
	 * not already there, and then close the tree.
	 */
	private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {

		@Override
		public void onClick(TreeNode treeNode, Object item) {
			IconTreeItemHolder.IconTreeItem i = (IconTreeItemHolder.IconTreeItem) item;
			if (!treeVisible)
				return;

			if (i.disabled) {
				if (i.node.isExpanded())
					treeView.collapseNode(i.node);
				else
					locationManager.expandSelected(treeView, i.node, false);
			} else {
				final int pos = i.level + 2;

				if (viewPager.getCurrentItem() != pos) {
					currentPage = pos;
					viewPager.setCurrentItem(pos);
					pagerAdapter.select(pos, false);
				}

				hideTree();
			}
		}
	};

	/**
	 * Returns true, so long clicks are consumed and do nothing.
	 */
	private TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener() {
		@Override
		public boolean onLongClick(TreeNode treeNode, Object item) {
			return true;
		}
	};

	/**
	 * Names a node by the default label when its path equals selectedDeviceName, otherwise by full
	 * path at the top level and by getName below. Of the children whose subtree holds depth
	 * positionFilter, the last one is added first, then the rest in order. A node with that depth
	 * gets the selected icon, and containers always get the container icon. selectedNode is set
	 * after the children are added, so the last matching node built wins.
	 */
	private void addLocationNode(Folder dev, TreeNode parent, View view,
			String selectedDeviceName, String devName, boolean relative,
			int positionFilter) {
		String name = dev.getName();

		if (selectedDeviceName.equals(dev.path))
			name = devName;
		else if (relative)
			name = dev.path;

		// The last child whose subtree contains the selected location is added first
		Folder child = null;
		int iconId = R.string.ic_folder;
		for (Folder folder : dev.children) {
			if (containsLocation(folder, positionFilter))
				child = folder;
		}

		if (dev.depth == positionFilter)
			iconId = R.string.ic_folder_sel;

		if (dev.isContainer)
			iconId = R.string.ic_support_folder;

		IconTreeItemHolder.IconTreeItem i = new IconTreeItemHolder.IconTreeItem(iconId, dev.path,
				name, dev.depth, view, dev.isContainer);
		TreeNode itemNode = new TreeNode(i);
		i.node = itemNode;
		parent.addChildren(itemNode);

		if (child != null)
			addLocationNode(child, itemNode, view, selectedDeviceName, devName,
					false, positionFilter);

		for (Folder folder : dev.children)
			if (!folder.equals(child))
				addLocationNode(folder, itemNode, view, selectedDeviceName,
						devName, false, positionFilter);

		if (dev.depth == positionFilter)
			selectedNode = itemNode;
	}

	/**
	 * Depth-first check of whether dev or any descendant has the given depth; children are checked
	 * before dev itself.
	 */
	private boolean containsLocation(Folder dev, int position) {
		boolean result = false;

		for (Folder child : dev.children) {
			if (child.depth == position)
				return true;

			if (containsLocation(child, position))
				return true;
		}

		if (dev.depth == position)
			return true;

		return result;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// At most one pending screen is restored, in this priority: folder details, then the timer
		// editor, then the autotimer editor. Each flag is cleared before the screen is shown so it
		// opens only once.
		if (pendingFolderLoad) {
			pendingFolderLoad = false;
			if (pendingFolder != null)
				showDetailEPGView(mainActivity, pendingFolder, null, null, false, false);
		} else if (TimerEditFragment.isFromEpg) {
			TimerEditFragment.isFromEpg = false;
			showTimerEditor(mainActivity, TimerEditFragment.isNewTimer, TimerEditFragment.timer);
		} else if (AutoTimerEditFragment.autoTimerStateFlag) {
			AutoTimerEditFragment.autoTimerStateFlag = false;
			showAutoTimerEditor(mainActivity, AutoTimerEditFragment.autoTimer, AutoTimerEditFragment.editing, false);
		}
	}

	@Override
	public void onDestroyView() {
		EpgManager.getInstance(mainActivity).removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Page navigation is unlocked whenever the fragment starts, and again after its state is
		// restored below.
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
	public final View getContentView() {
		return this.rootView;
	}

	@Override
	public final void onPageChanged(int mode) {
		super.onPageChanged(mode);
		// The new mode is stored even when no re-sort happens; the current page is sorted and
		// adjacent pages reloaded only if a page exists and MovieListViewAdapter.sortOrder differs
		// from the mode.
		sortMode = mode;
		MoviePagerAdapter adapter = pagerAdapter;
		if (adapter.getCurrentPage() != null && MovieListViewAdapter.sortOrder != mode) {
			adapter.getCurrentPage().onPositionSelected(mode);
			adapter.loadAdjacent(false);
		}
	}

	@Override
	public final int getViewMode() {
		return sortMode;
	}

	/**
	 * The limit is two thirds of the content height, but at least 100; the needed height is
	 * visible rows times 40 dp. If it fits, it is used; otherwise the limit is cut to whole rows.
	 * Example at 120 px per row: content 1200 gives 800; 15 rows need 1800, so the height is 6 ×
	 * 120 = 720; 3 rows give 360. treeRoot must be built before treeVisible is set.
	 */
	public final void resizeTree() {
		if (treeVisible) {
			int height = (int) (EpgManager.getInstance(mainActivity)
					.getContentHeight() / 1.5);
			if (height < 100)
				height = 100;

			int heightRest = countVisibleNodes(treeRoot.getChildren())
					* EpgManager.dpToPx(40);

			if (heightRest < height)
				height = heightRest;
			else
				height = (int) (height / EpgManager.dpToPx(40))
						* EpgManager.dpToPx(40);

			RelativeLayout rl = (RelativeLayout) rootView
					.findViewById(R.id.treecontainer);
			android.view.ViewGroup.LayoutParams params = rl.getLayoutParams();
			params.height = height;
		}
	}

	/**
	 * Counts every node in the list, plus the children of expanded nodes at any depth, matching
	 * the rows the tree shows.
	 */
	private int countVisibleNodes(List<TreeNode> nodes) {
		int count = nodes.size();
		for (TreeNode tn : nodes) {
			if (tn.isExpanded())
				count += countVisibleNodes(tn.getChildren());
		}

		return count;
	}
}
