/*
 * Supplies the overview pages: one per time slot from EpgManager.getOverviewEvents, each a
 * ListView filled with an EventCursorAdapter for the fragment's current bouquet. The current page
 * is the static selectedPage, which EpgNowFragment also reads, and setPosition keeps it updated.
 * It listens to EpgManager, redrawing pages on timer and single-EPG events and refreshing on
 * view-setting changes. prepareData syncs the page count with the slot list.
 */
package de.zenrotec.dreamepg.epgnow;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.NamedDate;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.eventadapter.EpgPagerAdapter;
import de.zenrotec.dreamepg.epg.SingleEpgFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public final class EpgNowPagerAdapter extends EpgPagerAdapter implements
		PropertyChangeListener {

	protected final EpgNowFragment fragment;

	/**
	 * Static, so the selected slot survives adapter and fragment recreation; it starts at 2.
	 */
	public static int selectedPage = 2;

	public EpgNowPagerAdapter(Activity activity, EpgNowFragment fragment) {
		super(activity, fragment, selectedPage);
		this.fragment = fragment;

		// The page count is taken from the slot list before the adapter starts listening for
		// changes.
		prepareData();

		// Register for data changes
		EpgManager.getInstance((Context) activity).addListener(this);
	}

	@Override
	public final void fillPage(ListView listView, int index) {
		// Without a bouquet the page stays unfilled. Each adapter is told whether it is the
		// selected page, and selectedPage -1 marks every page as selected.
		Bouquet freBq = fragment.getBouquet();
		if (freBq != null) {
			EventCursorAdapter cursorAdapter = new EventCursorAdapter(activity,
					new String[] {}, new int[] {}, activity, fragment,
					listView, freBq, getEmptyView(index),
					selectedPage == index || selectedPage == -1, "EPGNow",
					selectedPage);
			putPage(cursorAdapter, index);

			listView.setAdapter(cursorAdapter);

			attachViews(listView, pager);

		}
	}

	@Override
	public final void reload(boolean reset) {
		// The reset flag is not used: it always does refresh(false), then announces
		// REFRESH_FINISHED tagged with the SingleEpgFragment class string.
		refresh(false);

		EpgManager.getInstance((Context) activity).notifyListeners(
				"REFRESH_FINISHED",
				(Object) SingleEpgFragment.class.toString());
	}

	@Override
	public CharSequence getPageTitle(int position) {

		List<NamedDate> subjects = EpgManager.getInstance(
				(Context) fragment.getMainActivity()).getOverviewEvents(true,
				true, 0);
		// Positions past the slot list get an empty title.
		if (subjects.size() > position) {
			return subjects.get(position).name;
		}

		return "";
	}

	public void propertyChange(PropertyChangeEvent event) {
		if ("EPG_SINGLE_DATA_AVAILABLE".equals(event.getPropertyName())
				|| "TIMER_DATA_AVAILABLE".equals(event.getPropertyName())
				|| "TIMER_REMOVED".equals(event
				.getPropertyName())
				|| "TIMER_STATE_CHANGED".equals(event
				.getPropertyName())
				|| "TIMER_CONTENT_CHANGED".equals(event
				.getPropertyName())) {

			// Only pages belonging to EpgNowFragment react, on the UI thread. The current page is
			// redrawn at selectedPage, and page 1 is redrawn too unless it is the current page.
			if (isPageOf(EpgNowFragment.class.getName())) {
				EpgManager
						.logDebug("DEBUG: EPGNowPager: Update received");
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getCurrentPage() != null) {

							if(getCurrentPage() != null)
								getCurrentPage().onPositionChanged(selectedPage);
							if(getPage(1) != null && selectedPage != 1)
								getPage(1).onPositionChanged(1);
						}
					}
				});
			}

		} else if ("VIEWSETTINGS_CHANGED".equals(event
				.getPropertyName())) {

			if (isPageOf(EpgNowFragment.class.getName())) {
				refresh(true);
			}

		}
	}

	/**
	 * Reports loading when the current page is empty, or when EpgManager.nextHour differs from the
	 * start of the next full hour. At 14:37, cal2 becomes 15:00:00.000, so a nextHour of 15:00
	 * means not loading. The superclass decides only when the activity or nextHour is null.
	 */
	public boolean isCurrentLoading() {
		BaseCursorAdapter currentPage = getCurrentPage();
		if (currentPage != null && currentPage.getCount() == 0)
			return true;

		if (activity != null) {
			Date nextHour = EpgManager.getInstance((Context) activity).nextHour;
			if (nextHour != null) {
				GregorianCalendar cal2 = new GregorianCalendar();
				cal2.set(Calendar.MINUTE, 0);
				cal2.set(Calendar.SECOND, 0);
				cal2.set(Calendar.MILLISECOND, 0);
				cal2.add(Calendar.HOUR_OF_DAY, 1);
				if (!cal2.getTime().equals(nextHour))
					EpgManager
							.logDebug("Refresh for DrawerListviewAdapter needed");

				return !cal2.getTime().equals(nextHour);
			}
		}
		return super.isCurrentLoading();
	}

	@Override
	public void onPageChanged(int page) {
	}

	@Override
	public int getEmptyViewId() {
		return R.id.textViewEPGNowLoading;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_epg_now_view;
	}

	@Override
	public int getListId() {
		return R.id.ListViewEPGNow;
	}

	@Override
	public boolean isLoadOnDemand() {
		return false;
	}

	@Override
	public void setPosition(int position) {
		super.setPosition(position);
		selectedPage = position;
	}

	@Override
	public int getPosition() {
		return selectedPage;
	}

	@Override
	public void prepareData() {
		if (fragment != null) {
			int itemCount = EpgManager.getInstance(
					(Context) fragment.getActivity()).getOverviewEvents(true,
					true, 0).size();
			// The count changes, and the change is announced, only when the slot count differs
			// from the current page count.
			if (itemCount != getCount()) {
				count = itemCount;
				notifyDataSetChanged();
			}
		}
	}
}
