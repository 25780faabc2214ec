/*
 * Timer tab: a ViewPager of timer lists driven by TimerPagerAdapter under a title indicator, plus
 * a floating menu for adding a timer or an auto-timer. Static fields carry state across fragment
 * instances: the selected tab in TimerPagerAdapter, currentPage, and pending timer or editor
 * requests that onViewCreated replays once. onResume forces a full reload while a list load is
 * running; otherwise it calls loadAdjacent.
 */
package de.zenrotec.dreamepg.timer;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionMenu;

import de.zenrotec.dreamepg.autotimer.AutoTimerEditFragment;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.util.Date;
import java.util.List;

public class TimerFragment extends DreamFragment {
	private ViewPager pager;
	private View rootView;
	private boolean refreshing;
	private FloatingActionMenu fabMenu;

	/**
	 * Created in onCreateView. getEvent, getEvents, onActionDone and onPageChanged use it without
	 * a null check, so they need the view to exist first.
	 */
	private TimerPagerAdapter adapter = null;
	/**
	 * Static, so the value outlives this fragment instance. getViewMode returns it, and
	 * onPageChanged also copies it into the current list's sortOrder.
	 */
	public static int currentPage;
	/**
	 * When pendingReload is set, the next onViewCreated opens the detail view for this event.
	 */
	public static EpgEvent pendingTimer;
	public static boolean pendingReload;

	public boolean wasVisible = false;
	public boolean dataChanged = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_timer, container, false);

		titleIndicator = (CustomTitlePageIndicator) rootView
				.findViewById(R.id.titles_timer);

		pager = (ViewPager) rootView.findViewById(R.id.viewpager_timer);
		adapter = new TimerPagerAdapter(mainActivity, this);

		titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {

				// A page selected in the indicator is forwarded to the adapter with true; the
				// initial selection below passes false.
				adapter.select(arg0, true);
			}

		});

		// The adapter selection is set before the adapter is attached, and the pager is then moved
		// to the same saved tab, so both start on one page.
		adapter.select(TimerPagerAdapter.selectedTab, false);
		pager.setAdapter(adapter);
		pager.setCurrentItem(TimerPagerAdapter.selectedTab);

		fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.fab_menu);

		rootView.findViewById(R.id.fab_timer_add).setOnClickListener(

		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new timer starts with both start and end set to now, and the editor is then
				// responsible for the real times.
				EpgEvent event = new EpgEvent();
				event.setStartTime(new Date());
				event.setEndTime(new Date());

				showTimerEditor(getMainActivity(), true, event);
			}
		});

		rootView.findViewById(R.id.fab_autotimer_add).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the auto-timer editor without an existing auto-timer.
						showAutoTimerEditor(getMainActivity(), null, true,
								false);
					}
				});

		// The indicator is bound to the pager last, after the adapter and current item are set.
		titleIndicator.setViewPager(pager);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// While a list load is running, the update counts as skipped and a full reload replaces
		// the loadAdjacent call.
		if (isListLoading()) {
			onUpdateSkipped();
			return;
		} else if (adapter != null) {
			adapter.loadAdjacent(false);
		}
	}

	@Override
	public final void onUpdateSkipped() {
		// Forces a full reload of the pager adapter.
		refreshing = true;
		adapter.reload(true);
	}

	@Override
	public final EpgEvent getEvent() {
		return adapter.currentItem();
	}

	@Override
	public final List<EpgEvent> getEvents() {
		return adapter.currentItems();
	}

	@Override
	public final void onActionDone() {
		adapter.cancelLoading();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final String getTitle() {
		return mainActivity.getString(R.string.tab_timer);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only one pending request is replayed per view creation. They are checked in order:
		// pending timer detail, then timer editor from EPG, then auto-timer editor. Each flag is
		// cleared before its screen is shown, so it does not fire again on the next creation. If
		// pendingReload is set but pendingTimer is null, the flag is cleared and nothing else
		// runs.
		if (pendingReload) {
			pendingReload = false;
			if (pendingTimer != null) {
				showDetailEPGView(mainActivity, pendingTimer, null, null,
						false, false);
				return;
			}
		} else if (TimerEditFragment.isFromEpg) {
			TimerEditFragment.isFromEpg = false;
			showTimerEditor(mainActivity, TimerEditFragment.isNewTimer,
					TimerEditFragment.timer);
		} else if (AutoTimerEditFragment.autoTimerStateFlag) {
			AutoTimerEditFragment.autoTimerStateFlag = false;
			showAutoTimerEditor(mainActivity, AutoTimerEditFragment.autoTimer,
					AutoTimerEditFragment.editing, false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Navigation is unlocked both here and when view state is restored.
		if (titleIndicator != null)
			titleIndicator.navigationLocked = false;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (titleIndicator != null) {
			titleIndicator.navigationLocked = false;
			// The indicator follows TimerPagerAdapter's static selected tab, which is applied
			// after the superclass restores its state.
			int position = TimerPagerAdapter.selectedTab;
			titleIndicator.setCurrentItem(position);
		}
	}

	@Override
	public final View getContentView() {
		return rootView;
	}

	@Override
	public final int getViewMode() {
		return currentPage;
	}

	@Override
	public final void onPageChanged(int page) {
		super.onPageChanged(page);
		currentPage = page;

		// The page index reaches the current list only when a current page exists. The cast
		// assumes that page is a TimerListAdapter.
		if (adapter.getCurrentPage() != null) {
			((TimerListAdapter) adapter.getCurrentPage()).sortOrder = page;
			adapter.loadAdjacent(false);
		}
	}
}
