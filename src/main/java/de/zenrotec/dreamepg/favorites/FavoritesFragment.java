/*
 * Screen fragment showing the favorites list through a BouquetListAdapter, plus a floating button.
 * For premium users the button opens AddServicesDialog; for others it opens BuyDialogFragment. It
 * registers with EpgManager in onCreateView and unregisters in onDestroyView. While registered,
 * each BOUQUET_DATA_AVAILABLE event, sent after favorites are added or moved, reloads the adapter
 * and is answered with REFRESH_FINISHED. The selection lives in the adapter: getEvent and
 * getEvents read it, and onActionDone clears it.
 */
package de.zenrotec.dreamepg.favorites;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.zenrotec.dreamepg.AdManager;
import de.zenrotec.dreamepg.BuyDialogFragment;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class FavoritesFragment extends DreamFragment implements PropertyChangeListener {
	public static boolean refreshPending;
	private boolean loadRequested;
	private BouquetListAdapter adapter;
	private ListView listView;
	public static EpgEvent currentBouquet3 = null;
	private View rootView;
	public boolean listReady = false;
	public boolean menuReady = false;
	private FloatingActionButton fab4;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registration here is paired with removeListener in onDestroyView, so events reach this
		// fragment only while its view exists.
		EpgManager.getInstance(mainActivity).addListener(this);

		rootView = inflater.inflate(R.layout.fragment_favorite, container, false);

		fab4 = ((FloatingActionButton) rootView.findViewById(R.id.fab));
		fab4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdManager.getInstance();
				if (!AdManager.isPremium()) {
					BuyDialogFragment bdf = new BuyDialogFragment();
					bdf.activity = getActivity();

					try {
						bdf.setCancelable(false);
						bdf.show(getActivity().getFragmentManager(), "fragment_buy_dialog");
					} catch (Exception e) {
					}
					return;
				}

				final AddServicesDialog addFav = new AddServicesDialog();

				Activity activity = getActivity();
				// If the fragment is detached, the dialog's activity field falls back to the
				// activity held by EpgManager.
				if (activity == null)
					activity = EpgManager.getInstance().activity;

				addFav.activity = activity;

				try {
					addFav.show(getActivity().getFragmentManager(), "fragment_add_fav");
				} catch (Exception e) {
				}
			}
		});

		listView = (ListView) rootView.findViewById(R.id.listViewFavorites);

		// The column arrays are empty because bindView fills every row itself; "BouquetList" is
		// the key under which the scroll position is saved.
		adapter = new BouquetListAdapter(mainActivity, new String[] {}, new int[] {}, getActivity(), this, listView, "BouquetList");
		listView.setAdapter(adapter);

		// This starts a second load right after the constructor's own, through
		// onPositionChanged(0), which also saves the scroll position.
		onUpdateSkipped();

		return rootView;
	}

	@Override
	public void showDetailEPGView(Activity activity, EpgEvent event, ListView listView2, String epgTitle, boolean isArchive, boolean contentChanged) {
		super.showDetailEPGView(activity, event, listView2, epgTitle, isArchive, contentChanged);
	}

	@Override
	public void onResume() {
		super.onResume();

		// On resume, the list is reloaded only when the base class reports that it is still
		// loading.
		if (isListLoading())
			onUpdateSkipped();
	}

	@Override
	public final View getContentView() {
		return rootView;
	}

	@Override
	public void onUpdateSkipped() {
		loadRequested = true;

		// The 0 passed here is not the list id; the task reads listView's id when it finishes.
		adapter.onPositionChanged(0);
	}

	@Override
	public EpgEvent getEvent() {
		return adapter.selectedEvent;
	}

	@Override
	public List<EpgEvent> getEvents() {
		// When nothing is multi-selected but a single event is, that event is added to the
		// adapter's own selection list, so later calls see it there too.
		if (adapter.getSelectedEvents().size() == 0 && adapter.selectedEvent != null) {
			adapter.getSelectedEvents().add(adapter.selectedEvent);
		}

		return adapter.getSelectedEvents();
	}

	@Override
	public void onActionDone() {
		if (adapter != null) {
			adapter.clearSelection();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public String getTitle() {
		return mainActivity.getString(R.string.drawer_favorites);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The flag is cleared here; nothing else in this method depends on it.
		if (refreshPending) {
			refreshPending = false;
		}
	}

	@Override
	public FloatingActionButton getFab() {
		return fab4;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ("BOUQUET_DATA_AVAILABLE".equals(event.getPropertyName())) {
			adapter.onPositionChanged(0);

			// The payload is Class.toString, e.g. "class
			// de.zenrotec.dreamepg.favorites.FavoritesFragment".
			EpgManager.getInstance(getActivity()).notifyListeners("REFRESH_FINISHED", FavoritesFragment.class.toString());
		}
	}

	@Override
	public void onDestroyView() {
		// Unregisters before the view is torn down, so a later broadcast cannot reload an adapter
		// whose list view is gone.
		EpgManager.getInstance(mainActivity).removeListener(this);
		super.onDestroyView();
	}

}
