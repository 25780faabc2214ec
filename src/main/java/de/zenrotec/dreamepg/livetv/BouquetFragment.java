/*
 * Shows a pager of bouquets, with a bouquet spinner and a service spinner above it, and keeps the
 * three in step. The fragment registers with EpgManager as a property change listener in
 * onCreateView and unregisters in onDestroyView, so bouquet selection, data changes and ad consent
 * arrive through propertyChange. The static fields selectedBouquet, needsRefresh, pendingEvent and
 * lastUpdateTimes outlive any one instance, as does BouquetsPager.currentPage. Spinner positions
 * and selectedBouquet are 1-based, while pager pages are 0-based. Before reloading a page,
 * needsRefresh checks that page's timestamp against a one-minute window.
 */
package de.zenrotec.dreamepg.livetv;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import de.zenrotec.dreamepg.AdManager;
import de.zenrotec.dreamepg.adapters.BouquetSpinnerAdapter;
import de.zenrotec.dreamepg.adapters.ServiceSpinnerAdapter;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.StreamPlayingTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BouquetFragment extends DreamFragment implements PropertyChangeListener {

	/**
	 * Index of the chosen bouquet, 1-based to match spinner positions; the matching pager page is
	 * selectedBouquet - 1.
	 */
	public static int selectedBouquet = 1;
	/**
	 * One-shot flag: onViewCreated clears it the first time it sees it set.
	 */
	public static boolean needsRefresh = false;
	/**
	 * Checked only when needsRefresh is false, so a pending refresh delays opening the event until
	 * a later view creation.
	 */
	public static boolean pendingEventOpen = false;
	public static EpgEvent pendingEvent = null;
	public boolean autoRefresh = false;

	private static final Locale germanLocale = new Locale("de");
	private static org.apache.commons.lang3.time.FastDateFormat timeFormat = org.apache.commons.lang3.time.FastDateFormat.getInstance("dd.MM.yyyy HH:mm", germanLocale);
	private static String lastTitle;
	public AdView adView;

	private Spinner bouquetSpinner;
	private Spinner servicesSpinner;
	private ViewPager bouquetPager;

	/**
	 * Last update time in milliseconds, keyed by pager page index; read by needsRefresh.
	 */
	public static Map<Integer, Long> lastUpdateTimes = new HashMap<Integer, Long>();
	private BouquetsPager pageAdapter = null;
	private BouquetSpinnerAdapter bouquetSpinnerAdapter;
	private ServiceSpinnerAdapter servicesSpinnerAdapter;
	private AdapterView.OnItemSelectedListener bouquetSelectedListener;
	private View rootView;

	@Override
	public final void onActionDone() {
		if (pageAdapter != null)
			pageAdapter.cancelLoading();
	}

	@Override
	public void onResume() {
		super.onResume();
		EpgManager.logDebug("OnResume");

		if (rootView != null) {
			TextView loadingText = (TextView) rootView.findViewById(R.id.textViewEPGNowLoading);
			if (loadingText != null)
				loadingText.setText(getResourcesSafe().getString(R.string.loading_data));
		}

		// Adjacent pages are preloaded only when no list is loading, so a running load is not
		// joined by more.
		if (!isListLoading()) {
			if (pageAdapter != null)
				pageAdapter.loadAdjacent(false);
		}

		if (pageController != null) {
			int currentPos = BouquetsPager.currentPage;
			// Reloads on return only if the visible page is stale, so a quick pause and resume
			// does not trigger a fetch.
			if (needsRefresh(currentPos)) {
				EpgManager.logDebug("Calling pageAdapter refresh");
				pageAdapter.reload(true);
			}
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (needsRefresh) {
			needsRefresh = false;
			getBouquet();
		} else {
			if (pendingEventOpen) {
				pendingEventOpen = false;
				if (pendingEvent != null)
					showDetailEPGView(mainActivity, pendingEvent, null, null, false, false);
			}
		}

	}

	/**
	 * A page needs a refresh if it has no timestamp, or if its last update is more than 60000 ms
	 * old. For example, 61000 ms ago gives true, and exactly 60000 ms ago gives false.
	 */
	public static boolean needsRefresh(int pos) {
		Date date = new Date();
		long currentTime = date.getTime();
		if (lastUpdateTimes.containsKey(pos)) {
			if ((currentTime - lastUpdateTimes.get(pos)) > (60 * 1000)) {
				EpgManager.logDebug("Refresh needed - last update over one minute ago");
				return true;
			}
		} else {
			EpgManager.logDebug("Refresh needed - never updated before");
			return true;
		}

		return false;
	}

	@Override
	public final Bouquet getBouquet() {
		List<Bouquet> bouquets = EpgManager.getInstance(mainActivity).getBouquets();
		if (bouquets != null) {
			if (bouquets.size() > (selectedBouquet - 1)) {
				Bouquet bq = bouquets.get(selectedBouquet - 1);
				return bq;
			} else if (bouquets.size() > 0) {
				return bouquets.get(0);
			}
		}
		return null;
	}

	@Override
	public final List<EpgEvent> getEvents() {
		if (pageAdapter != null)
			return pageAdapter.currentItems();
		return null;
	}

	@Override
	public final EpgEvent getEvent() {
		if (pageAdapter != null)
			return pageAdapter.currentItem();
		return null;
	}

	@Override
	public final void onUpdateSkipped() {

	}

	@Override
	public void onDestroyView() {
		// Unregisters first, so no property events reach this fragment while its pages are being
		// cancelled.
		EpgManager.getInstance(mainActivity).removeListener(this);
		if (pageAdapter != null)
			pageAdapter.cancelAll();
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Unlocks title navigation on start and again on state restore, since either can follow a
		// locked state.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Pairs with removeListener in onDestroyView; every created view adds exactly one
		// registration.
		EpgManager.getInstance(mainActivity).addListener(this);

		rootView = inflater.inflate(R.layout.fragment_livetv, container, false);
		titleIndicator = (CustomTitlePageIndicator) rootView.findViewById(R.id.titles_bouquets);
		bouquetPager = (ViewPager) rootView.findViewById(R.id.viewpager_bouquets);

		pageAdapter = new BouquetsPager(mainActivity, this);

		adView = AdManager.getInstance().loadBanner("ca-app-pub-0000000000000000/0000000000", ((LinearLayout) rootView.findViewById(R.id.adViewLayout)), mainActivity);

		if (pageController != null) {
			int currentPos = BouquetsPager.currentPage;
			if (needsRefresh(currentPos))
				pageAdapter.reload(true);
		}

		bouquetSpinner = (Spinner) rootView.findViewById(R.id.spinner_bouquet);
		bouquetSelectedListener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Position 0 of the bouquet spinner is not a bouquet and is ignored; position n
				// maps to bouquets.get(n - 1). Listeners are notified only when the position
				// differs from selectedBouquet, and propertyChange then moves the pager.
				if (getMainActivity() != null && position > 0) {
					List<Bouquet> bouquets = EpgManager.getInstance(getMainActivity()).getBouquets();
					if (bouquets.size() >= position) {
						setBouquet(bouquets.get((int) (position - 1)));
					}

					if (position != selectedBouquet && position > 0) {
						selectedBouquet = (int) position;
						EpgManager.getInstance(getMainActivity()).notifyListeners("EPG_NOW_BOUQUET_SELECTED",
								getBouquet());
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		};
		bouquetSpinner.setOnItemSelectedListener(bouquetSelectedListener);

		servicesSpinner = (Spinner) rootView.findViewById(R.id.spinner_services);
		servicesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {

				// Position n maps to playable.get(n - 1), with the size check guarding that index.
				// Resetting to 0 afterwards leaves the spinner on its non-service entry, which
				// this guard ignores, so the same service can be picked again.
				if (position > 0 && pageAdapter != null && getMainActivity() != null && getBouquet().playable.size() >= position) {
					pageAdapter.cancelLoading();
					saveScrollPosition();
					Service2 s = getBouquet().playable.get((int) (position - 1));
					// Resolves the playable entry to EpgManager's own service by reference; if
					// none is found, no stream is started.
					s = EpgManager.getInstance(getMainActivity()).findServiceByRef(s.getServiceRef());
					if (s != null)
						TaskManager.getInstance(getActivity()).addTask(
								new StreamPlayingTask("Stream " + s.serviceName2, Task.TaskPriority.HIGH, s, false, false, null, getActivity()));
					servicesSpinner.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		bouquetSpinnerAdapter = new BouquetSpinnerAdapter(bouquetSpinner, mainActivity, R.layout.custom_spinner, true);
		servicesSpinnerAdapter = new ServiceSpinnerAdapter(servicesSpinner, mainActivity, mainActivity, this);

		titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				EpgManager.logDebug("Page selected " + arg0);
				pageAdapter.select(arg0, true);
				// The listener is detached while the spinner is moved to page + 1, for example
				// page 2 to position 3. This keeps the programmatic selection from firing bouquet
				// selection and notifying listeners again.
				bouquetSpinner.setOnItemSelectedListener(null);
				bouquetSpinner.setSelection(arg0 + 1);
				bouquetSpinner.setOnItemSelectedListener(bouquetSelectedListener);

				if (needsRefresh(arg0)) {
					pageAdapter.reload(true);
				}

			}

		});

		// Selects the stored page before the adapter is attached, so the pager starts on it.
		pageAdapter.select(BouquetsPager.currentPage, false);

		bouquetPager.setAdapter(pageAdapter);
		bouquetPager.setCurrentItem(BouquetsPager.currentPage);
		titleIndicator.setViewPager(bouquetPager);

		if (bouquetSpinnerAdapter != null)
			bouquetSpinner.setAdapter(bouquetSpinnerAdapter);

		if (servicesSpinnerAdapter != null)
			servicesSpinner.setAdapter(servicesSpinnerAdapter);

		return rootView;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ("EPG_NOW_BOUQUET_SELECTED".equals(event.getPropertyName())) {

			// Converts the 1-based selection into a page index before selecting and checking
			// freshness.
			pageAdapter.select(selectedBouquet - 1, true);
			if (needsRefresh(selectedBouquet - 1))
				pageAdapter.reload(true);

			bouquetPager.setCurrentItem(BouquetsPager.currentPage);

			return;
		} else if ("BOUQUET_DATA_CHANGED".equals(event.getPropertyName())) {
			if (mainActivity != null) {
				// Adapters are rebuilt on the UI thread, because view changes must run there
				// whatever thread sent the event.
				mainActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						bouquetSpinner.setAdapter(new BouquetSpinnerAdapter(bouquetSpinner, getMainActivity(), R.layout.custom_spinner, true));
						servicesSpinner.setAdapter(new ServiceSpinnerAdapter(servicesSpinner, getMainActivity(), getMainActivity(), BouquetFragment.this));
					}
				});
			}

			return;
		} else if ("SPINNER_BQ_AVAILABLE".equals(event.getPropertyName())) {
			// Restores the stored selection only once the spinner holds that many entries. For
			// example, a count of 4 allows selectedBouquet 3, but not 4.
			if (bouquetSpinner.getCount() > selectedBouquet) {
				bouquetSpinner.setSelection(selectedBouquet);
			}
		} else if ("DATA_UPDATE_FINISH_OTHER".equals(event.getPropertyName())) {

			if (pageAdapter != null) {

			}

		} else if ("CONSENT_ACCEPTED".equals(event.getPropertyName())) {

			// The banner is loaded only if none was loaded in onCreateView.
			if (adView == null)
				adView = AdManager.getInstance().loadBanner("ca-app-pub-0000000000000000/0000000000", ((LinearLayout) rootView.findViewById(R.id.adViewLayout)),
						mainActivity);

		}

	}

	@Override
	public final View getContentView() {
		return rootView;
	}

	@Override
	public final String getTitle() {
		return mainActivity.getString(R.string.view_bouquets);
	}

}
