/*
 * Stream screen content that shows a picon grid for one bouquet and reacts to EpgManager events
 * while its view exists. isSwipeRefreshEnabled is the hub: depending on the static flags
 * allStreamsActive and androidTvMode, it either replaces itself with a StreamFragment through
 * showStreamFragment or builds a PiconGridAdapter for getBouquet(). The chosen bouquet is kept in
 * the static selectedBouquetIndex, which every instance shares and which setBouquet and
 * showStreamFragment write. Event handlers post their work with runOnUiThread before they touch
 * views or the adapter.
 */
package de.zenrotec.dreamepg.streaming;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.adapters.PiconGridAdapter;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ViewState extends DreamFragment implements PropertyChangeListener {

	/**
	 * Set in onCreateView; isSwipeRefreshEnabled looks up the grid in it, so that method must not
	 * run before the view is created.
	 */
	private View rootView;
	/**
	 * Stays null until isSwipeRefreshEnabled takes the picon branch, which is why the event
	 * handlers test it first.
	 */
	private PiconGridAdapter piconAdapter;
	/**
	 * Static, so it survives fragment replacement; it can point past the end of the list, in which
	 * case getBouquet falls back to the first bouquet.
	 */
	public static int selectedBouquetIndex = 0;

	public static boolean androidTvMode = false;
	/**
	 * Both flags are static and are written together by StreamFragment.onVisibilityChanged and
	 * showStreamFragment; the grid is built only while both are false.
	 */
	public static boolean allStreamsActive = false;

	public boolean streamingPlayerSet = false;
	
	public boolean needsRefresh = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registered here and removed in onDestroyView, so events arrive only while the view
		// exists.
		EpgManager.getInstance(mainActivity).addListener(this);

		rootView = inflater.inflate(R.layout.fragment_control_streamer, container, false);
		
			// Nur Picons anzeigen
			this.isSwipeRefreshEnabled();
		
		return rootView;
	}

	@Override
	public final void onUpdateSkipped() {
		// Reports an immediate REFRESH_FINISHED with this class name as its value; onResume calls
		// this, so each resume ends a refresh without loading data.
		EpgManager.getInstance(mainActivity).notifyListeners(
				"REFRESH_FINISHED", (Object) ViewState.class.toString());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final String getTitle() {
		return mainActivity.getString(R.string.actionbar_stream);
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// Only STREAMING_PLAYER_CHOSEN, ACTIVE_SERVICE_INFORMATION and BOUQUET_DATA_CHANGED
		// require isSameFragmentType; the three CONTROL_ events are handled by any instance.
		if ("STREAMING_PLAYER_CHOSEN".equals(event.getPropertyName())
				&& this.isSameFragmentType()) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView tv = (TextView) ViewState.this.getMainActivity()
							.findViewById(R.id.textViewStreamingApp);

					String value = null;
					if (event.getNewValue() != null)
						value = (String) event.getNewValue();

					// A null value hides the label; otherwise the phrase "Android TV" in the
					// resource text is replaced by the value, so with the value "Living room" the
					// text "Stream to Android TV" would become "Stream to Living room".
					if (value == null)
						tv.setVisibility(TextView.GONE);
					else {
						tv.setText(ViewState.this.getMainActivity()
								.getString(R.string.stream_to_android)
								.replace("Android TV", value));
						tv.setVisibility(TextView.VISIBLE);
					}
				}
			});
		} else if ("ACTIVE_SERVICE_INFORMATION".equals(event
				.getPropertyName()) && this.isSameFragmentType()) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Set new value for Picon Adapter
					if (ViewState.this.piconAdapter != null) {
						// Set new service
						if (event.getNewValue() != null) {
							ViewState.this.piconAdapter
									.setSelectedService((Service2) event
											.getNewValue());
						} else
							ViewState.this.piconAdapter.setSelectedService(null);
					}
				}
			});
		} else if ("CONTROL_BOUQUET_SELECTED".equals(event
				.getPropertyName())) {
			// Selection changed, clear selected service

			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The static selectedId is cleared for all adapters before the grid is
					// rebuilt, so no service from the previous bouquet stays highlighted.
					PiconGridAdapter.selectedId = null;
					ViewState.this.isSwipeRefreshEnabled();
				}
			});
		} else if ("CONTROL_STREAM_FINISHED"
				.equals(event.getPropertyName())) {
			// Stream finished, set selected service

			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Set new value for Picon Adapter
					if (event.getNewValue() != null
							&& ViewState.this.piconAdapter != null) {
						// Set new service
						ViewState.this.piconAdapter
								.setSelectedService((Service2) event
										.getNewValue());
					}
				}
			});
		} else if ("CONTROL_STREAM_ANDROIDTV_FINISHED"
				.equals(event.getPropertyName())) {
			// AndroidTV finished, remove old service

			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Clear selected service of Picon Adapter
					if (ViewState.this.piconAdapter != null)
						ViewState.this.piconAdapter.setSelectedService(null);
				}
			});
		} else if ("BOUQUET_DATA_CHANGED".equals(event
				.getPropertyName()) && this.isSameFragmentType()) {
			if (mainActivity != null) {
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Rebuild picon grid for the changed bouquet data
						ViewState.this.isSwipeRefreshEnabled();
					}
				});
			}
		}
	}

	@Override
	public void onDestroyView() {
		EpgManager.getInstance(mainActivity).removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.onUpdateSkipped();
	}

	@Override
	public final List<EpgEvent> getEvents() {
		return new ArrayList<EpgEvent>();
	}

	@Override
	public final EpgEvent getEvent() {
		return null;
	}

	@Override
	public final View getContentView() {
		return this.rootView;
	}

	@Override
	public final void onActionDone() {
	}

	@Override
	public final Bouquet getBouquet() {
		// Determine current selected Bouquet
		List<Bouquet> bouquets = EpgManager.getInstance(mainActivity)
				.getBouquets();
		// Example: with three bouquets, index 5 yields bouquets.get(0) and index 2 yields the
		// third; a null or empty list yields null.
		if (bouquets != null) {
			if (bouquets.size() > selectedBouquetIndex)
				return bouquets.get(selectedBouquetIndex);
			else if (bouquets.size() > 0)
				return bouquets.get(0);
		}

		return null;
	}

	/**
	 * @see de.zenrotec.dreamepg.ui.DreamFragment#setBouquet(de.zenrotec.dreamepg.model.Bouquet)
	 */
	@Override
	public final void setBouquet(Bouquet bouquet) {
		super.setBouquet(bouquet);
		// Determine index of the selected Bouquet
		int i = 0;
		List<Bouquet> bouquets = EpgManager.getInstance(mainActivity)
				.getBouquets();
		if (bouquets != null)
			for (Bouquet checkBouquet : bouquets) {
				// Matches by the reference field and does not break, so with duplicates the last
				// match wins: references A, B, B and argument B give index 2. With no match the
				// index keeps its old value.
				if (checkBouquet.reference.equals(bouquet.reference))
					selectedBouquetIndex = i;

				i++;
			}
	}

	public final void isSwipeRefreshEnabled() {
		GridView view = (GridView) rootView.findViewById(R.id.gridViewPicons);

		// allStreamsActive is checked first, so it wins if both flags are set; either mode
		// replaces this fragment instead of touching the grid.
		if (ViewState.allStreamsActive)
			// Show normal stream fragment
			this.showStreamFragment((Bouquet) null, false);
		else if (ViewState.androidTvMode)
			// Show normal stream fragment
			this.showStreamFragment((Bouquet) null, true);
		else
			this.piconAdapter = new PiconGridAdapter(this.mainActivity,
					this.getBouquet(), true, view);
	}

	public final void showStreamFragment(final Bouquet bouquet, boolean androidTV) {
		try {
			// Show all
			if (bouquet == null) {
				// With a null bouquet this path repeats StreamFragment.onVisibilityChanged: the
				// flags end up opposite and a new StreamFragment tagged "STREAM_ALL" replaces the
				// container.
				ViewState.allStreamsActive = !androidTV;
				ViewState.androidTvMode = androidTV;

				FragmentTransaction ft = this.mainActivity.getFragmentManager()
						.beginTransaction();
				this.mainActivity.getFragmentManager().findFragmentByTag("STREAM_ALL");
	
				// Set list view
				StreamFragment portraitPiconsFragment = new StreamFragment();
				portraitPiconsFragment.radioMode = androidTV;
	
				// Fragment speichern
				pushToStack(MainActivity.currentFragment, this);
				MainActivity.currentFragment = portraitPiconsFragment;
	
				EpgManager.logDebug("Fragment replace with: "
						+ portraitPiconsFragment.toString());
	
				ft.replace(R.id.fragmentContainer, portraitPiconsFragment,
						"STREAM_ALL");
				ft.addToBackStack(null);
				ft.commit();

				this.mainActivity.invalidateOptionsMenu();
			}

			else {
				// Set Bouquet
				int i = 0;

				// Normal Mode, deactivate all streams
				ViewState.allStreamsActive = false;
				// Both flags are cleared first, so the isSwipeRefreshEnabled call below takes the
				// picon branch instead of replacing the fragment again.
				ViewState.androidTvMode = false;
				List<Bouquet> bouquets = EpgManager.getInstance(mainActivity)
						.getBouquets();
				// If getBouquets returns null the loop throws, and the empty catch below ends the
				// call with the flags already cleared.
				for (final Bouquet checkBouquet : bouquets) {
					// Unlike setBouquet, this compares with equals and stops at the first match; a
					// bouquet not in the list changes nothing further.
					if (checkBouquet.equals(bouquet)) {
						selectedBouquetIndex = i;
						this.isSwipeRefreshEnabled();
						// Bouquet ausgewaehlt, nicht weiter iterieren
						break;
					}
					i++;
				}
			}
		} catch (Exception e) {

		}
	}

}
