/*
 * Base pager adapter where each page is a ListView whose id is set to its page index, backed by a
 * BaseCursorAdapter that subclasses register with putPage. instantiateItem inflates the page,
 * shows loading text in an optional empty view, and fills the page at once only if it is the
 * current position or on-demand loading is off. select, refresh and loadAdjacent move the position
 * and reload the current page and its neighbours, found by those ids. cancelAll cancels load tasks
 * and closes the cursors of all registered pages. Subclasses supply the layout, list id, fillPage,
 * prepareData and onPageChanged.
 */
package de.zenrotec.dreamepg.eventadapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EpgPagerAdapter extends PagerAdapter {
	private int position = 0;
	protected int count = 0;

	/**
	 * Page adapters keyed by position; destroyItem only removes the view, so entries stay here
	 * after a page is destroyed.
	 */
	private final Map<Integer, BaseCursorAdapter> pages = new HashMap<Integer, BaseCursorAdapter>();
	private final Map<Integer, TextView> emptyViews = new HashMap<Integer, TextView>();
	protected View currentView;
	public final Activity activity;
	protected ViewPager pager;

	/**
	 * Registers itself as the fragment's pageController so the fragment can reach the pages.
	 */
	public EpgPagerAdapter(Activity activity, DreamFragment sourceFragment, int position) {
		this.activity = activity;
		this.setPosition(position);

		if (sourceFragment != null)
			sourceFragment.pageController = this;
	}

	protected abstract void fillPage(ListView listView, int position);

	public abstract int getLayoutId();

	public abstract int getListId();

	protected int getEmptyViewId() {
		return 0;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(View pager, int position) {
		LayoutInflater inflater = (LayoutInflater) pager.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		currentView = inflater.inflate(this.getLayoutId(), null);
		this.pager = (ViewPager) pager;
		this.pager.addView(currentView, 0);

		ListView listView = (ListView) currentView.findViewById(this.getListId());
		listView.setId(position);

		TextView emptyView = null;
		if (getEmptyViewId() > 0) {
			emptyView = (TextView) currentView.findViewById(this.getEmptyViewId());
			if (emptyView != null)
				emptyView.setText(activity.getString(R.string.loading_data));

			if (emptyView != null) {
				listView.setEmptyView(emptyView);
				emptyViews.put(position, emptyView);
			}
		}

		// Pages other than the current one keep showing the loading text until they are selected,
		// unless a subclass returns false from isLoadOnDemand.
		if (getPosition() != position && isLoadOnDemand())
			return currentView;

		this.fillPage(listView, position);

		return currentView;
	}

	protected boolean isLoadOnDemand() {
		return true;
	}

	protected abstract void onPageChanged(int pageId);

	public void select(int id, boolean reload) {
		// Only a real change of page with reload requested clears the old page's selection,
		// notifies the subclass and reloads if the new page needsReload; otherwise just the
		// position moves.
		if (reload && this.getPosition() != id) {
			this.cancelLoading();

			this.setPosition(id);
			this.onPageChanged(id);

			if (isCurrentLoading())
				this.reload(true);
		} else {
			this.setPosition(id);
		}
	}

	public void reload(boolean includeAdjacent) {
		// Refreshes only the current page whatever includeAdjacent says.
		this.refresh(false);
	}

	@Override
	public void destroyItem(View pager, int position, Object view) {
		((ViewPager) pager).removeView((View) view);
	}

	protected void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Only clears the current page's selection; running load tasks are left alone.
	 */
	public final void cancelLoading() {
		if (getCurrentPage() != null)
			getCurrentPage().clearSelection();
	}

	public final void cancelAll() {
		try {

			// Each page's task is cancelled with interruption and its open cursor closed; per-page
			// exceptions are swallowed so one failure does not stop the rest.
			for (Integer id : pages.keySet()) {
				BaseCursorAdapter adapter = pages.get(id);
				if (adapter != null) {
					try {
						if (adapter.loadTask != null && !adapter.loadTask.isCancelled()) {
							EpgManager.logDebug("Cancelled AsyncTask: " + adapter.getClass().toString());
							adapter.loadTask.cancel(true);
						}
						if (adapter.getCursor() != null && !adapter.getCursor().isClosed())
							adapter.getCursor().close();
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public final EpgEvent currentItem() {
		if (getCurrentPage() != null)
			return getCurrentPage().selectedEvent;

		return null;
	}

	public final List<EpgEvent> currentItems() {
		if (getCurrentPage() != null)
			return getCurrentPage().getSelectedEvents();

		return new ArrayList<EpgEvent>();
	}

	public int getPosition() {
		return position;
	}

	protected final void putPage(BaseCursorAdapter adapter, int position) {
		pages.put(position, adapter);
	}

	public final BaseCursorAdapter getCurrentPage() {
		return pages.get(getPosition());
	}

	public final BaseCursorAdapter getPage(int position) {
		return pages.get(position);
	}

	public TextView getEmptyView(int position) {
		return emptyViews.get(position);
	}

	public abstract void prepareData();

	public final ListView getCurrentListView() {
		if (pager != null)
			return ((ListView) (pager).findViewById(this.getPosition()));
		return null;
	}

	/**
	 * Refreshes the current and
	 * 
	 * @param refreshAdjacent
	 *            the adjacent pages
	 */
	public final void refresh(boolean refreshAdjacent) {
		// prepareData runs even when no pager exists yet, before the early return.
		this.prepareData();

		if (pager == null)
			return;

		ListView current = (ListView) pager.findViewById(this.getPosition());
		if (current != null)
			this.fillPage(current, this.getPosition());

		if (refreshAdjacent) {
			// Neighbours are found by id at position - 1 and position + 1; pages not yet
			// instantiated return null and are skipped.
			ListView right = (ListView) pager.findViewById(this.getPosition() - 1);
			if (right != null)
				this.fillPage(right, this.getPosition() - 1);

			ListView left = (ListView) pager.findViewById(this.getPosition() + 1);
			if (left != null)
				this.fillPage(left, this.getPosition() + 1);
		}
	}

	/**
	 * Requests refresh for the current and
	 * 
	 * @param loadAdjacent
	 *            the adjacent pages
	 */
	public final void loadAdjacent(boolean loadAdjacent) {
		if (getCurrentPage() == null)
			return;

		// onPositionChanged starts a new background load in EventCursorAdapter.
		getCurrentPage().onPositionChanged(this.getPosition());

		if (loadAdjacent) {
			BaseCursorAdapter currentAdapter = getPage(this.getPosition() - 1);
			if (currentAdapter != null)
				currentAdapter.onPositionChanged(this.getPosition() - 1);

			currentAdapter = getPage(this.getPosition() + 1);
			if (currentAdapter != null)
				currentAdapter.onPositionChanged(this.getPosition() + 1);
		}
	}

	public boolean isCurrentLoading() {
		// Returns the current page's needsReload, i.e. whether the data is stale, and false when
		// no page is registered.
		if (getCurrentPage() != null)
			return getCurrentPage().needsReload();

		return false;
	}

	@Override
	public final int getCount() {
		return this.count;
	}

	public final boolean isPageOf(String fragmentName) {
		// Returns true when the activity is not a MainActivity or has no current fragment.
		if (activity != null && activity instanceof MainActivity)
			if (((MainActivity) activity).getCurrentFragment() != null)
				return ((MainActivity) activity).getCurrentFragment().getClass().getName().equals(fragmentName);

		return true;
	}

	protected final void attachViews(ListView listView, ViewPager pager) {
		// Casts the activity to MainActivity and falls back to the fab_menu view when the fragment
		// has no fab.
		final DreamFragment currentFragment = ((MainActivity) activity).getCurrentFragment();

		if (currentFragment != null && currentFragment.getView() != null) {
			View fab = currentFragment.getView().findViewById(R.id.fab);
			if (fab == null)
				fab = currentFragment.getView().findViewById(R.id.fab_menu);

			currentFragment.setupScrollListeners(currentFragment.getView(), listView, pager, fab);
		}
	}
}
