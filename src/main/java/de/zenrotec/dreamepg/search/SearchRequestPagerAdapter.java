/*
 * Pager adapter in which page 0 lists all saved search requests and each page n shows the results
 * of the request at index n-1. It loads the request list once in the constructor and sizes the
 * pager to that count plus one through prepareData. Registered as an EpgManager listener, it
 * reloads on search-request changes and, on timer events, saves the current page's scroll position
 * and refreshes it. The static currentPage carries the selected page across adapter instances and
 * picks the floating button's icon.
 */
package de.zenrotec.dreamepg.search;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.detail.EventDetailFragment;
import de.zenrotec.dreamepg.epg.SingleEpgFragment;
import de.zenrotec.dreamepg.eventadapter.EpgPagerAdapter;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public final class SearchRequestPagerAdapter extends EpgPagerAdapter implements PropertyChangeListener {

	/**
	 * Static, so it outlives this adapter and seeds the initial page of the next one through the
	 * super constructor.
	 */
	public static int currentPage = 0;

	List<SearchRequest> searchRequests;
	private final SearchRequestFragment owner;

	public SearchRequestPagerAdapter(Activity activity, SearchRequestFragment fragment) {

		super(activity, fragment, currentPage);
		owner = fragment;
		EpgManager.getInstance((Context) activity).addListener(this);

		searchRequests = EpgManager.getInstance((Context) activity).database.getSearchRequests();
		// Must run after searchRequests is assigned, since prepareData reads its size.
		prepareData();
	}

	@Override
	public final void fillPage(ListView currentList, int position) {
		if (position == 0) {
			final SearchRequestAdapter adapter = new SearchRequestAdapter(activity, new String[0], new int[0], activity, owner, currentList, getEmptyView(position), "SearchRequestList");
			putPage(adapter, position);
			currentList.setAdapter(adapter);
		}
		else {

			// Page numbers are shifted by one: page 3 shows searchRequests.get(2) with list key
			// "SEARCH3", so each page keeps its own scroll position.
			final SearchEventAdapter adapter = new SearchEventAdapter(activity, new String[0], new int[0], activity, owner, currentList, searchRequests.get(position - 1), getEmptyView(position), "SEARCH"
					+ position);
			putPage(adapter, position);
			currentList.setAdapter(adapter);
		}

	}

	@Override
	public final CharSequence getPageTitle(int position) {
		if (position == 0) {
			return activity.getString(R.string.sr_all);
		}
		else {
			return searchRequests.get(position - 1).title;
		}
	}

	@Override
	public final int getEmptyViewId() {
		return R.id.textViewSearchRequestEmpty;
	}

	@Override
	public final int getLayoutId() {
		return R.layout.fragment_searchrequest_view;
	}

	@Override
	public final int getListId() {
		return R.id.ListViewSearchRequest;
	}

	@Override
	public final boolean isCurrentLoading() {
		return false;
	}

	@Override
	public final boolean isLoadOnDemand() {
		return false;
	}

	@Override
	public final void onPageChanged(int position) {
	}

	@Override
	public final void propertyChange(final PropertyChangeEvent evt) {
		if ("SEARCHREQUEST_CHANGED".equals(evt.getPropertyName())) {
			// A SearchRequest carried by the event is stored for the detail fragment before the
			// pager reloads.
			if (evt.getNewValue() != null && (evt.getNewValue() instanceof SearchRequest)) {
				EventDetailFragment.staticEvent = (SearchRequest) evt.getNewValue();
			}

			reload(true);
		}
		// Timer data is available: refresh the current page on the UI thread
		else if ("TIMER_DATA_AVAILABLE".equals(evt.getPropertyName())) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// The scroll position is saved before the refresh so the reloaded list can
					// restore it; REFRESH_FINISHED is then announced with SingleEpgFragment's
					// class string.
					if (owner != null && getCurrentPage() != null) {
						SearchRequestFragment.savePosition(getCurrentPage().listView, getCurrentPage().listKey);
						refresh(true);
						EpgManager.getInstance((Context) activity).notifyListeners("REFRESH_FINISHED", SingleEpgFragment.class.toString());
					}
				}

			});
		}

		else if ("TIMER_REMOVED".equals(evt.getPropertyName()) || "TIMER_STATE_CHANGED".equals(evt.getPropertyName()) || "TIMER_CONTENT_CHANGED".equals(evt.getPropertyName())) {

			// These timer events are handled on the thread that fires them, without posting to the
			// UI thread.
			if (owner != null && getCurrentPage() != null) {
				SearchRequestFragment.savePosition(getCurrentPage().listView, getCurrentPage().listKey);
				refresh(true);
				EpgManager.getInstance((Context) activity).notifyListeners("REFRESH_FINISHED", SingleEpgFragment.class.toString());
			}

		}

	}

	@Override
	public final int getPosition() {
		return currentPage;
	}

	@Override
	public final void setPosition(int position) {

		super.setPosition(position);

		// The options menu is rebuilt only on a real page change, which is why the comparison
		// comes before currentPage is updated.
		if (currentPage != position) {
			activity.invalidateOptionsMenu();
		}

		currentPage = position;

		if (owner != null && owner.getFab() != null) {

			// The overview page offers "add" and a request page offers "edit".
			if (position == 0) {
				owner.getFab().setImageDrawable(EpgManager.getInstance((Context) activity).getThemeDrawable(R.attr.icon_fab_add));
			}

			else {
				owner.getFab().setImageDrawable(EpgManager.getInstance((Context) activity).getThemeDrawable(R.attr.icon_fab_edit));
			}
		}
	}

	@Override
	public final void prepareData() {
		// One page per request plus the overview page: 4 requests give 5 pages; the pager is
		// notified only when the count actually changes.
		int newCount = searchRequests.size() + 1;
		if (newCount != getCount()) {
			count = newCount;
			notifyDataSetChanged();
		}
	}
}
