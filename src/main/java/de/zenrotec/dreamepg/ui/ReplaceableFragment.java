/*
 * Base for service-list fragments that either swap in a new fragment for a chosen bouquet or only
 * react to a visibility change. replaceFragment pushes this fragment onto the app's own stack and
 * records the new one as MainActivity.currentFragment. It then commits the replacement with a
 * back-stack entry and resets global streaming and zapper flags.
 */
package de.zenrotec.dreamepg.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.adapter.ProviderServicesFragment;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.zapper.ZapperFragment;
import de.zenrotec.dreamepg.streaming.ViewState;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeListener;

public abstract class ReplaceableFragment extends ProviderServicesFragment implements PropertyChangeListener {

	@Override
	public View getContentView() {
		return null;
	}

	@Override
	public final int getItemLayout() {
		return R.layout.listitem_service;
	}

	@Override
	public final boolean isSwipeRefreshEnabled() {
		return false;
	}

	@Override
	public final void onUpdateSkipped() {
		// Reports a skipped update as finished, tagged with the concrete class name, so
		// REFRESH_FINISHED listeners still get a completion event.
		EpgManager.getInstance(DreamFragment.mainActivity).notifyListeners("REFRESH_FINISHED", getClass().toString());
	}

	protected abstract void onVisibilityChanged(boolean visible);

	public final void replaceFragment(Bouquet bouquet, boolean visible) {
		// A null bouquet means no navigation; only the visibility hook runs.
		if (bouquet != null) {

			FragmentManager fragmentManager = DreamFragment.mainActivity.getFragmentManager();

			FragmentTransaction transTv = fragmentManager.beginTransaction();

			DreamFragment kanalListe = newInstance();
			kanalListe.setBouquet(bouquet);

			pushToStack(MainActivity.currentFragment, this);
			MainActivity.currentFragment = kanalListe;

			EpgManager.logDebug("Fragment replace with: " + kanalListe.toString());
			// The bouquet name becomes the fragment tag, and addToBackStack lets Back return to
			// this list.
			transTv.replace(R.id.fragmentContainer, kanalListe, getBouquetName());
			transTv.addToBackStack(null);
			transTv.commit();

			DreamFragment.mainActivity.invalidateOptionsMenu();

			ViewState.allStreamsActive = false;
			// These global flags are cleared on every navigation, so the new list starts outside
			// stream and zapper modes.
			ViewState.androidTvMode = false;

			// Reset zapper
			ZapperFragment.zapAll = false;
			ZapperFragment.zapFavorites = false;

		} else
			onVisibilityChanged(visible);
	}
}
