/*
 * Shows the EPG overview: a ViewPager of time slots, each page listing events for the chosen
 * bouquet, with spinners for bouquet, service and time slot. Selection state is kept in static
 * fields (selectedBouquet, EpgNowPagerAdapter.selectedPage, savedScrollPosition and the pending
 * flags), so it outlives the view. The time spinner and the pager are kept in step with an offset
 * of one, because spinner position 0 never maps to a page. The fragment listens to EpgManager from
 * onCreateView until onDestroyView, and reacts to its events by rebuilding spinner adapters or
 * refreshing the pager. onViewCreated replays one pending navigation, such as the single EPG, the
 * detail view or a timer editor.
 */
package de.zenrotec.dreamepg.epgnow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.zenrotec.dreamepg.adapters.BouquetSpinnerAdapter;
import de.zenrotec.dreamepg.adapters.ServiceSpinnerAdapter;
import de.zenrotec.dreamepg.adapters.TimeSpinnerAdapter;
import de.zenrotec.dreamepg.autotimer.AutoTimerEditFragment;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.epg.SingleEpgPagerAdapter;
import de.zenrotec.dreamepg.timer.TimerEditFragment;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class EpgNowFragment extends DreamFragment implements PropertyChangeListener {

	private View rootView;

	public boolean refreshing = false;

	/**
	 * One-based bouquet index: spinner position 1 maps to bouquets.get(0), and getBouquet
	 * subtracts one the same way. Being static, it is shared by every instance and survives view
	 * recreation.
	 */
	public static int selectedBouquet = 1;

	/**
	 * First visible row of the list on the page being left, which onPageSelected reapplies to the
	 * new page. A value of -1 means nothing has been saved.
	 */
	public static int savedScrollPosition = -1;

	/**
	 * Each flag requests one navigation on the next onViewCreated and is cleared there when it is
	 * consumed.
	 */
	public static boolean pendingBouquetSelect = false;
	public static boolean pendingRestore = false;
	public static EpgEvent pendingSelection;

	private ViewPager pager;

	private Spinner bouquetSpinner;

	private Spinner intervalSpinner;

	private Spinner timeSpinner;

	private BouquetSpinnerAdapter bouquetAdapter;

	private ServiceSpinnerAdapter intervalAdapter;

	private TimeSpinnerAdapter timeAdapter;

	private EpgNowPagerAdapter pagerAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Paired with removeListener in onDestroyView, so a destroyed view stops getting
		// EpgManager events.
		EpgManager.getInstance((Context) mainActivity).addListener(this);
		rootView = inflater.inflate(R.layout.fragment_epg_now, container,
				false);

		titleIndicator = (CustomTitlePageIndicator) rootView
				.findViewById(R.id.titles_epg_now);

		// Get pager
		pager = (ViewPager) rootView.findViewById(R.id.viewpager_epg_now);

		// Prepare bouquet chooser
		bouquetSpinner = (Spinner) rootView
				.findViewById(R.id.spinner_bouquet);
		bouquetSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Position 0 is ignored and the other positions index bouquets at position
						// - 1. The size check skips setBouquet when the spinner has more entries
						// than EpgManager currently holds.
						if (getMainActivity() != null && position > 0) {
							List<Bouquet> bouquets = EpgManager.getInstance(
									(Context) getMainActivity()).getBouquets();
							if (bouquets.size() >= position)
								setBouquet(bouquets.get(position - 1));

							// Only a real change broadcasts EPG_NOW_BOUQUET_SELECTED, which
							// propertyChange below turns into pagerAdapter.refresh(true).
							// Selecting position 3 again while selectedBouquet is already 3
							// triggers no reload.
							if (position != selectedBouquet && position > 0) {
								selectedBouquet = position;
								EpgManager.getInstance(
										(Context) getMainActivity())
										.notifyListeners(
												"EPG_NOW_BOUQUET_SELECTED",
												getBouquet());
							}
						}
					}

					public void onNothingSelected(AdapterView<?> adapter) {
					}
				});

		// Prepare channel chooser
		intervalSpinner = (Spinner) rootView
				.findViewById(R.id.spinner_wizard_interval);

		intervalSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (position <= 0 || pagerAdapter == null)
							return;

						// Spinner position n picks playable.get(n - 1). Overview loading is
						// cancelled before switching to the single-service EPG for that service.
						if (getMainActivity() != null
								&& getBouquet().playable.size() >= position) {
							pagerAdapter.cancelLoading();
							showSingleEPGView(
									getMainActivity(),
									getBouquet(),
									getBouquet().playable.get(position - 1),
									(ListView) pager.findViewById(pager
											.getCurrentItem()),
									pagerAdapter.getCurrentPage().listKey);
						}
					}

					public void onNothingSelected(AdapterView<?> adapter) {
					}
				});

		// Prepare time spinner
		timeSpinner = (Spinner) rootView.findViewById(R.id.spinner_time);

		timeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (position <= 0 || pagerAdapter == null)
							return;

						// Spinner position n maps to page n - 1. The check stops a feedback loop
						// with onPageSelected, which sets the spinner back to position + 1.
						if (pager.getCurrentItem() != position - 1) {
							pager.setCurrentItem(position - 1);
							pagerAdapter.select(position - 1, false);
						}
					}

					public void onNothingSelected(AdapterView<?> adapter) {
					}
				});

		pagerAdapter = new EpgNowPagerAdapter(mainActivity, this);

		bouquetAdapter = new BouquetSpinnerAdapter(bouquetSpinner, mainActivity,
				R.layout.custom_spinner, true);

		intervalAdapter = new ServiceSpinnerAdapter(intervalSpinner,
				mainActivity, mainActivity, this);

		timeAdapter = new TimeSpinnerAdapter(timeSpinner, mainActivity,
				mainActivity, this);

		titleIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					public void onPageScrollStateChanged(int state) {
					}

					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					// Order matters: the outgoing list's scroll position is read before select()
					// changes the current page, then applied to the new list. It is saved only
					// when selectedPage > 0 and restored only when position > 0, so page 0 takes
					// no part in scroll syncing.
					public void onPageSelected(int position) {
						if (pagerAdapter.getCurrentListView() != null && pagerAdapter.selectedPage > 0)
							savedScrollPosition = pagerAdapter.getCurrentListView()
									.getFirstVisiblePosition();

						pagerAdapter.select(position, true);
						timeSpinner.setSelection(position + 1);

						if (position > 0 && savedScrollPosition >= 0 && pagerAdapter.getCurrentListView() != null) {
							pagerAdapter.getCurrentListView().setSelectionFromTop(savedScrollPosition,
									0);
							updateRefreshEnabled(pagerAdapter.getCurrentListView());
						}
					}
				});

		// The static selectedPage (initially 2) is selected before the adapter is attached, so the
		// pager reopens on the last viewed slot.
		pagerAdapter.select(EpgNowPagerAdapter.selectedPage, false);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(EpgNowPagerAdapter.selectedPage);
		titleIndicator.setViewPager(pager);

		if (bouquetAdapter != null)
			bouquetSpinner.setAdapter(bouquetAdapter);

		if (intervalAdapter != null)
			intervalSpinner.setAdapter(intervalAdapter);

		if (timeAdapter != null)
			timeSpinner.setAdapter(timeAdapter);

		// The sort action is hidden while this view is built.
		if (mainActivity != null && mainActivity.menu != null) {
			MenuItem item = mainActivity.menu
					.findItem(R.id.menu_sort);
			if (item != null)
				item.setVisible(false);
		}

		return rootView;
	}

	public void propertyChange(PropertyChangeEvent event) {

		if ("EPG_NOW_BOUQUET_SELECTED".equals(event.getPropertyName())) {
			pagerAdapter.refresh(true);
		} else if ("SPINNER_BQ_AVAILABLE".equals(event.getPropertyName())) {
			// Applies the remembered bouquet once the spinner has entries. Because the index is
			// one-based, the count must exceed it.
			if (bouquetSpinner.getCount() > selectedBouquet)
				bouquetSpinner.setSelection(selectedBouquet);
		} else if ("SPINNER_TIME_AVAILABLE"
				.equals(event.getPropertyName())) {
			// Spinner item is page + 1: page 2 selects item 3, which needs at least 4 entries.
			if (timeSpinner.getCount() > EpgNowPagerAdapter.selectedPage + 1)
				timeSpinner.setSelection(EpgNowPagerAdapter.selectedPage + 1);
		} else if ("TIME_DATALIST_CHANGED"
				.equals(event.getPropertyName())) {
			// The overview cache is cleared and refetched before a new TimeSpinnerAdapter is
			// built, so the spinner and the title indicator read the new slot list.
			EpgManager.getInstance((Context) mainActivity).overviewCache
					.clear();
			EpgManager.getInstance((Context) mainActivity)
					.getOverviewEvents(false, true, 0);

			timeSpinner.setAdapter(new TimeSpinnerAdapter(timeSpinner,
					mainActivity, mainActivity, this));
			titleIndicator.invalidate();
		} else if ("BOUQUET_DATA_AVAILABLE".equals(event
				.getPropertyName())) {
			// The adapter swap is posted with runOnUiThread, so it runs on the UI thread whichever
			// thread fired the event.
			if (mainActivity != null)
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bouquetSpinner.setAdapter(new BouquetSpinnerAdapter(
								bouquetSpinner, getMainActivity(),
								R.layout.custom_spinner, true));
					}
				});
		} else if ("BOUQUET_DATA_CHANGED".equals(event
				.getPropertyName())) {
			if (mainActivity != null)
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bouquetSpinner.setAdapter(new BouquetSpinnerAdapter(
								bouquetSpinner, getMainActivity(),
								R.layout.custom_spinner, true));
						intervalSpinner
								.setAdapter(new ServiceSpinnerAdapter(
										intervalSpinner, getMainActivity(),
										getMainActivity(), EpgNowFragment.this));
						// After the service list is rebuilt, the pages are reloaded through
						// onUpdateSkipped.
						onUpdateSkipped();
					}
				});
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only the first set flag, taken in this order, is handled per call; the others stay set
		// for a later view creation.
		if (pendingBouquetSelect) {
			pendingBouquetSelect = false;

			Bouquet b = getBouquet();
			if (b == null || b.playable == null)
				return;

			// Reuses the service position last held by the single EPG pager, bounds-checked
			// against the bouquet's playable list.
			int currentItem = SingleEpgPagerAdapter.selectedPosition;
			if (b.playable.size() > currentItem && currentItem >= 0)
				showSingleEPGView(mainActivity, b, b.playable.get(currentItem),
						null, null);
		} else if (pendingRestore) {
			pendingRestore = false;

			if (pendingSelection != null) {
				showDetailEPGView(mainActivity, pendingSelection, null, null,
						false, false);
			}
		} else if (TimerEditFragment.isFromEpg) {
			TimerEditFragment.isFromEpg = false;

			showTimerEditor(mainActivity, TimerEditFragment.isNewTimer,
					TimerEditFragment.timer);
		} else if (AutoTimerEditFragment.autoTimerStateFlag) {
			AutoTimerEditFragment.autoTimerStateFlag = false;

			showAutoTimerEditor(mainActivity,
					AutoTimerEditFragment.autoTimer,
					AutoTimerEditFragment.editing, false);
		}
	}

	@Override
	public void onUpdateSkipped() {
		// While a list is still loading, the slots are requested again and the time spinner and
		// titles are rebuilt. The pager reload runs in either case.
		if (isListLoading()) {

			EpgManager.getInstance((Context) mainActivity).getOverviewEvents(
					false, true, 0);
			timeSpinner.setAdapter(new TimeSpinnerAdapter(timeSpinner,
					mainActivity, mainActivity, this));
			titleIndicator.invalidate();
		}

		if (pagerAdapter != null)
			pagerAdapter.reload(true);
	}

	@Override
	public EpgEvent getEvent() {
		if (pagerAdapter != null) {
			return pagerAdapter.currentItem();
		} else
			return null;
	}

	@Override
	public List<EpgEvent> getEvents() {
		if (pagerAdapter != null) {
			return pagerAdapter.currentItems();
		} else
			return null;
	}

	@Override
	public void onActionDone() {
		if (pagerAdapter != null)
			pagerAdapter.cancelLoading();
	}

	@Override
	public String getTitle() {
		return mainActivity.getString(R.string.overview);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (rootView != null) {
			TextView tv = (TextView) rootView
					.findViewById(R.id.textViewEPGNowLoading);
			if (tv != null)
				tv.setText(getResourcesSafe().getString(R.string.loading_data));
		}

		// A load still in progress gets the full update; otherwise only the neighbouring pages are
		// loaded.
		if (isListLoading())
			onUpdateSkipped();
		else if (pagerAdapter != null)
			pagerAdapter.loadAdjacent(false);
	}

	@Override
	public Bouquet getBouquet() {
		List<Bouquet> bouquets = EpgManager.getInstance(
				(Context) mainActivity).getBouquets();

		if (bouquets != null) {

			// Falls back to the first bouquet when the index is past the list end. With 3 bouquets
			// and selectedBouquet 5, 3 > 4 fails, so get(0) is returned. The result is null only
			// for a null or empty list.
			if (bouquets.size() > selectedBouquet - 1) {
				return bouquets.get(selectedBouquet - 1);
			} else if (bouquets.size() > 0) {
				return bouquets.get(0);
			}
		}

		return null;
	}

	@Override
	public void onDestroyView() {
		// Listener removal and cancelAll run before super, so no pending page load outlives the
		// view.
		EpgManager.getInstance((Context) mainActivity).removeListener(this);

		if (pagerAdapter != null) {
			pagerAdapter.cancelAll();
		}

		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// navigationLocked is cleared both here and after view state is restored.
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

}
