/*
 * Shows the program guide of one service at a time, with one pager page per playable service of
 * the selected bouquet, plus spinners for picking the bouquet and the service. setupViews builds
 * the pager, its adapter, both spinners and the title indicator, and is rerun when view settings
 * or bouquet data change. The selected bouquet and service live in static fields, so they outlast
 * a rebuilt fragment and any instance reads the same values. Events from EpgManager reach
 * propertyChange, which reloads or retargets the adapter and keeps the spinners in step with the
 * pager.
 */
package de.zenrotec.dreamepg.epg;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.adapters.BouquetSpinnerAdapter;
import de.zenrotec.dreamepg.adapters.ServiceSpinnerAdapter;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.autotimer.AutoTimerEditFragment;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.timer.TimerEditFragment;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SingleEpgFragment extends DreamFragment implements PropertyChangeListener {

	private View rootView;
	private SingleEpgPagerAdapter adapter;
	public boolean initialLoad = false;
	private ServiceSpinnerAdapter serviceSpinnerAdapter;
	private Spinner serviceSpinner;
	private Spinner bouquetSpinner;
	private BouquetSpinnerAdapter bouquetAdapter;
	/**
	 * One-based index into EpgManager's bouquet list, matching bouquet spinner positions, so the
	 * first bouquet is 1 and getBouquet subtracts one.
	 */
	public static int bouquetIndex = 1;
	public static Service2 currentService = null;

	private int lastPageSelection = 1;
	private ViewPager pager;
	private boolean refreshRequested;

	// Saved state
	public static int selectedPosition;
	/**
	 * Read in onViewCreated: when restorePending is set and this is non-null, the detail view for
	 * this event is reopened.
	 */
	public static EpgEvent pendingBouquet;
	public static boolean restorePending = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		EpgManager.getInstance(DreamFragment.mainActivity).addListener(this);
		rootView = inflater.inflate(R.layout.fragment_epg_single, container, false);
		setupViews();
		return rootView;
	}

	private void setupViews() {
		// Counts from 1 so the index found matches bouquetIndex's one-based scheme.
		int c = 1;
		if (getBouquet() == null) {
			EpgManager.logDebug("ERROR: FragmentEPGSingle bouquet is null");
			return;
		}
		// Re-derives bouquetIndex from the bouquet actually resolved: with 3 bouquets and
		// bouquetIndex 5, getBouquet falls back to the first one and this loop sets bouquetIndex
		// to 1.
		for (Bouquet b : EpgManager.getInstance(mainActivity).getBouquets()) {
			if (b.equals(getBouquet())) {
				bouquetIndex = c;
				break;
			}
			c++;
		}

		if (currentService == null) {
			if (getBouquet().playable.size() > 0)
				currentService = getBouquet().playable.get(0);
		}
		this.pager = (ViewPager) rootView.findViewById(R.id.viewpager_single_epg);

		adapter = new SingleEpgPagerAdapter(DreamFragment.mainActivity, getBouquet(), currentService, this);
		// The page index equals the service's index in the bouquet, so the pager, adapter and
		// picon all start on currentService.
		int position = getBouquet().indexOfService(currentService);
		adapter.setPosition(position);
		this.pager.setAdapter(adapter);
		pager.setCurrentItem(position);
		adapter.select(position, false);
		updatePicon();

		this.serviceSpinner = (Spinner) rootView.findViewById(R.id.spinner_services);

		serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner position 0 is skipped and every other position is one ahead of its page,
				// so position 3 opens page 2.
				if (position > 0) {
					// Stops the adapter's loading for the old page before the pager moves.
					SingleEpgFragment.this.onActionDone();
					// onPageSelected sets this spinner too, so the check keeps a selection that
					// already matches the page from moving the pager again.
					if (SingleEpgFragment.this.pager.getCurrentItem() != position - 1) {
						SingleEpgFragment.this.pager.setCurrentItem(position - 1);

						SingleEpgFragment.this.adapter.select(position - 1, false);
						// Page lists are looked up by an id equal to the page index, so this finds
						// the list of the page just shown.
						ListView lv = (ListView) SingleEpgFragment.this.pager.findViewById(SingleEpgFragment.this.pager.getCurrentItem());
						if (lv != null)
							removeListPosition(lv.getId());
						lastPageSelection = 1;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		this.bouquetSpinner = (Spinner) rootView.findViewById(R.id.spinner_bouquet);

		bouquetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is ignored, and nothing runs once the fragment has no activity.
				if (position <= 0 || getMainActivity() == null)
					return;
				if (position != bouquetIndex && position > 0) {
					bouquetIndex = position;

					// The new bouquet starts at its first playable service; the
					// EPG_SINGLE_BOUQUET_SELECTED event sent next points the adapter at page 0 to
					// match.
					if (getBouquet().playable.size() > 0)
						currentService = getBouquet().playable.get(0);
					EpgManager.getInstance(getMainActivity()).notifyListeners("EPG_SINGLE_BOUQUET_SELECTED", getBouquet());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		bouquetAdapter = new BouquetSpinnerAdapter(bouquetSpinner, mainActivity, R.layout.custom_spinner, true);
		serviceSpinnerAdapter = new ServiceSpinnerAdapter(serviceSpinner, mainActivity, mainActivity, R.layout.custom_spinner, this, false);

		if (serviceSpinnerAdapter != null)
			serviceSpinner.setAdapter(serviceSpinnerAdapter);

		if (bouquetAdapter != null)
			bouquetSpinner.setAdapter(bouquetAdapter);

		titleIndicator = (CustomTitlePageIndicator) rootView.findViewById(R.id.titles);
		titleIndicator.setViewPager(pager);

		titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				// Adds one for the spinner's leading position, the reverse of the offset in the
				// service spinner listener.
				SingleEpgFragment.this.serviceSpinner.setSelection(position + 1);

				// currentService changes only when the bouquet has a playable service at this page
				// index.
				if (getBouquet() != null && getBouquet().playable != null && getBouquet().playable.size() > position)
					currentService = getBouquet().playable.get(position);
				SingleEpgFragment.this.adapter.select(position, true);
				updatePicon();
				titleIndicator.setCurrentItem(position);
				ListView lv = (ListView) SingleEpgFragment.this.pager.findViewById(SingleEpgFragment.this.pager.getCurrentItem());
				if (lv != null)
					removeListPosition(lv.getId());
				lastPageSelection = 1;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		if (titleIndicator != null)
			titleIndicator.navigationLocked = false;

	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (titleIndicator != null)
			titleIndicator.navigationLocked = false;
	}

	/**
	 * With a bouquet and an adapter present, only the adapter position moves; otherwise the
	 * bouquet holding the service is looked up and selected first, and the adapter is repositioned
	 * when it exists.
	 */
	public void setCurrentService(Service2 s) {
		currentService = s;
		if (getBouquet() != null && adapter != null)
			adapter.setPosition(getBouquet().indexOfService(currentService));
		else {
			// Switch to correct bq from service
			Bouquet b = EpgManager.getInstance(mainActivity).findBouquetOfService(s);
			if (b != null)
				setBouquet(b);
			if (b != null && adapter != null) {
				adapter.setPosition(b.indexOfService(s));
			}
		}
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Data events for other services are ignored; the reload runs on the UI thread because
		// events can come from other threads.
		if ("EPG_SINGLE_DATA_AVAILABLE".equals(evt.getPropertyName()) && currentService.equals(evt.getNewValue())) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SingleEpgFragment.this.adapter.reload(false);

					// Set by onUpdateSkipped, so REFRESH_FINISHED goes out once, after the first
					// matching data event that follows a forced reload.
					if (refreshRequested) {
						refreshRequested = false;
						EpgManager.getInstance(getMainActivity()).notifyListeners("REFRESH_FINISHED", SingleEpgFragment.class.toString());
					}

					lastPageSelection = 1;
				}
			});
		} else if ("VIEWSETTINGS_CHANGED".equals(evt.getPropertyName()))
			setupViews();
		else if ("SPINNER_SERVICE_DATA_AVAILABLE".equals(evt.getPropertyName()))
			serviceSpinner.setSelection(getBouquet().indexOfService(currentService) + 1);
		else if ("BOUQUET_DATA_AVAILABLE".equals(evt.getPropertyName())) {
			if (mainActivity != null)
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Ensure bouquet spinner is filled
						if (bouquetSpinner != null)
							bouquetSpinner.setAdapter(new BouquetSpinnerAdapter(bouquetSpinner, getMainActivity(), R.layout.custom_spinner, true));
					}
				});
		} else if ("BOUQUET_DATA_CHANGED".equals(evt.getPropertyName())) {
			if (mainActivity != null)
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Rebuild the views for the changed bouquets
						setupViews();
					}
				});
		} else if ("SPINNER_BQ_AVAILABLE".equals(evt.getPropertyName())) {
			// Selects the stored bouquet only once the spinner holds enough entries for that
			// index.
			if (bouquetSpinner != null && bouquetSpinner.getCount() > bouquetIndex)
				bouquetSpinner.setSelection(bouquetIndex);
		} else if ("EPG_SINGLE_BOUQUET_SELECTED".equals(evt.getPropertyName())) {
			// Points the existing adapter at the newly selected bouquet and returns it to the
			// first page instead of building a new pager.
			adapter.bouquet = getBouquet();
			adapter.setPosition(0);
			adapter.refresh(false);
			updatePicon();
		}
	}

	@Override
	public void onDestroyView() {
		// Pairs with addListener in onCreateView and in the adapter that setupViews makes, so
		// events stop reaching a fragment without views.
		EpgManager.getInstance(mainActivity).removeListener(this);
		EpgManager.getInstance(mainActivity).removeListener(adapter);
		super.onDestroyView();
	}

	/**
	 * The picon button is hidden when no service is selected, when the check_usepicons preference
	 * is off (on by default) or when EpgManager has no bitmap for the service; otherwise it shows
	 * an inverted copy of the picon.
	 */
	private void updatePicon() {
		ImageButton button = (ImageButton) rootView.findViewById(R.id.imageButtonPicon);
		if (currentService == null || !PreferenceProfiles.getInstance().getBoolean("check_usepicons", true)) {
			button.setVisibility(View.GONE);
			return;
		}
		Bitmap bitmap = EpgManager.getInstance(mainActivity).getPicon(currentService.getServiceRef(), false);
		if (bitmap != null) {
			button.setVisibility(View.VISIBLE);
			button.setImageBitmap(EpgManager.getInstance(mainActivity).invertBitmap(bitmap));
		} else
			button.setVisibility(View.GONE);
	}

	@Override
	public void onUpdateSkipped() {
		// Marks the reload as a user refresh so the data handler in propertyChange can report
		// REFRESH_FINISHED.
		refreshRequested = true;
		if (adapter != null)
			adapter.reload(true);
	}

	@Override
	public EpgEvent getEvent() {
		if (adapter != null)
			return adapter.currentItem();
		else
			return null;
	}

	@Override
	public List<EpgEvent> getEvents() {
		if (adapter != null)
			return adapter.currentItems();
		else
			return null;
	}

	@Override
	public void onActionDone() {
		if (adapter != null) {
			adapter.cancelLoading();
		}
	}

	@Override
	public String getTitle() {
		return mainActivity.getString(R.string.channelepg);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			// Passes false to loadAdjacent whenever the fragment resumes with an adapter.
			adapter.loadAdjacent(false);
		}
	}

	@Override
	public boolean isListLoading() {
		// Reports loading as needed when EpgManager's nextHour differs from the start of the next
		// hour: at 14:37:12 the computed time is 15:00:00.000, so a stored 14:00 value gives true.
		// Without an activity or a stored time, the parent class decides.
		if (mainActivity != null) {
			Date d = EpgManager.getInstance(mainActivity).nextHour;
			if (d != null) {
				GregorianCalendar gregorianCalendar = new GregorianCalendar();
				gregorianCalendar.set(Calendar.MINUTE, 0);
				gregorianCalendar.set(Calendar.SECOND, 0);
				gregorianCalendar.set(Calendar.MILLISECOND, 0);
				gregorianCalendar.add(Calendar.HOUR_OF_DAY, 1);

				if (!gregorianCalendar.getTime().equals(d)) {
					EpgManager.logDebug("Refresh for SingleEPGPagerRefresh needed");
				}

				return !gregorianCalendar.getTime().equals(d);
			}
		}
		return super.isListLoading();
	}

	@Override
	public Bouquet getBouquet() {
		// Falls back to the first bouquet when bouquetIndex points past the end, and returns null
		// when the list is null or empty.
		List<Bouquet> l = EpgManager.getInstance(DreamFragment.mainActivity).getBouquets();
		if (l != null) {
			if (l.size() > bouquetIndex - 1)
				return l.get(bouquetIndex - 1);
			else if (l.size() > 0)
				return l.get(0);
		}
		return null;
	}

	@Override
	public void setBouquet(Bouquet bouquet) {
		super.setBouquet(bouquet);
		// Converts EpgManager's zero-based bouquet index to the one-based bouquetIndex.
		bouquetIndex = EpgManager.getInstance(mainActivity).indexOfBouquet(bouquet) + 1;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Each flag is cleared before its view opens, so a saved detail view, timer editor or
		// auto-timer editor is reopened once, with the detail view taking precedence.
		if (restorePending) {
			restorePending = false;
			if (pendingBouquet != null)
				showDetailEPGView(mainActivity, pendingBouquet, null, null, false, false);
		} else {
			if (TimerEditFragment.isFromEpg) {
				TimerEditFragment.isFromEpg = false;
				showTimerEditor(mainActivity, TimerEditFragment.isNewTimer, TimerEditFragment.timer);
			} else if (AutoTimerEditFragment.autoTimerStateFlag) {
				AutoTimerEditFragment.autoTimerStateFlag = false;
				showAutoTimerEditor(mainActivity, AutoTimerEditFragment.autoTimer, AutoTimerEditFragment.editing, false);
			}
		}
	}

	@Override
	public int getViewMode() {
		// Returns the page last recorded by onPageChanged; the field is static, so a new instance
		// reports the same value.
		return selectedPosition;
	}

	@Override
	public void onPageChanged(int position) {
		super.onPageChanged(position);
		selectedPosition = position;
	}

	@Override
	public View getContentView() {
		return rootView;
	}
}
