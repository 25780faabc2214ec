/*
 * Stream screen fragment that, once a service is selected elsewhere, swaps itself for a new
 * StreamFragment tagged "STREAM_ALL". onCreateView triggers the swap through onVisibilityChanged,
 * which sets the shared ViewState mode flags, pushes this fragment on the stack and replaces the
 * container. Service clicks go to EpgManager.checkStream, and createContentFragment supplies a
 * ViewState as the content.
 */
package de.zenrotec.dreamepg.streaming;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.adapter.ProviderServicesFragment;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dreamepg.ui.ReplaceableFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class StreamFragment extends ReplaceableFragment implements PropertyChangeListener {

	boolean streamingPlayerSet = false;

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View ret = super.onCreateView(inflater, container, savedInstanceState);

		// The tag test keeps the replacement, itself tagged "STREAM_ALL", from replacing itself
		// again each time its view is created.
		if (ProviderServicesFragment.selectedService != null
				&& !"STREAM_ALL".equals(this.getTag()))
			this.onVisibilityChanged(this.streamingPlayerSet);

		return ret;
	}

	@Override
	public final String getTitle() {
		return mainActivity.getString(R.string.actionbar_stream);
	}

	public final DreamFragment createContentFragment() {
		return new ViewState();
	}

	@Override
	public final void propertyChange(final PropertyChangeEvent event) {
		// The new value is cast to Service2, so a SERVICE_CLICKED event must carry one; every
		// other event goes to the superclass.
		if ("SERVICE_CLICKED".equals(event.getPropertyName())
				&& this.isSameFragmentType())
			EpgManager.getInstance(mainActivity).checkStream(
					(Service2) event.getNewValue(), mainActivity);

		else
			super.propertyChange(event);
	}

	@Override
	public final View getContentView() {
		return null;
	}

	@Override
	public final void onVisibilityChanged(final boolean visible) {
		// Create another fragment

		ViewState.allStreamsActive = !visible;
		// After this the two flags are opposite, and ViewState.isSwipeRefreshEnabled reads them to
		// replace the view again instead of building the picon grid.
		ViewState.androidTvMode = visible;

		final FragmentTransaction ft = this.mainActivity.getFragmentManager()
				.beginTransaction();
		this.mainActivity.getFragmentManager().findFragmentByTag("STREAM_ALL");

		// Set list view
		StreamFragment streamChooserFragment = new StreamFragment();
		streamChooserFragment.radioMode = visible;

		// Fragment speichern
		pushToStack(MainActivity.currentFragment, this);
		// pushToStack must run first, while currentFragment still holds the fragment being left.
		MainActivity.currentFragment = streamChooserFragment;

		EpgManager.logDebug("Fragment replace with: "
				+ streamChooserFragment.toString());

		ft.replace(R.id.fragmentContainer, streamChooserFragment, "STREAM_ALL");
		// The back stack entry lets back navigation restore the previous fragment.
		ft.addToBackStack(null);
		ft.commit();

		this.mainActivity.invalidateOptionsMenu();
	}

	public final String getTypeName() {
		return "STREAM";
	}
}
