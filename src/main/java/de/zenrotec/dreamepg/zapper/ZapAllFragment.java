/*
 * Fragment for the zap screen that reuses its parent's view and, when its visibility changes,
 * replaces itself with a fresh ZapAllFragment under the tag "ZAP_ALL". Before the replacement it
 * sets the static ZapperFragment.zapAll and zapFavorites flags so the new screen knows which list
 * to show. It also turns service-click events into zap tasks. Other events go to the parent.
 */
package de.zenrotec.dreamepg.zapper;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.ZapFailedAction;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dreamepg.ui.ReplaceableFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Zap all fragment
 */

public final class ZapAllFragment extends ReplaceableFragment implements PropertyChangeListener {
	/**
	 * Set on a new instance: true shows the favourites, false all services.
	 */
	public boolean showAllBouquets;


	@Override
	public final String getTitle() {
		return mainActivity.getString(R.string.actionbar_zap);
	}

	@Override
	public final View getContentView() {
		return null;
	}

	@Override
	public final DreamFragment newInstance() {
		return new ZapperFragment();
	}

	@Override
	public final String getBouquetName() {
		return "ZAPPER";
	}

	@Override
	public final void reloadProviders() {
		super.reloadProviders();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public final void onVisibilityChanged(boolean visible) {
		// Exactly one flag ends up true. Hidden selects all services and visible selects
		// favourites, which matches showAllBouquets = visible below.
		ZapperFragment.zapAll = false;
		ZapperFragment.zapFavorites = false;
		if (!visible) {
			ZapperFragment.zapAll = true;
		} else {
			ZapperFragment.zapFavorites = true;
		}

		FragmentTransaction fragmentTransaction = mainActivity.getFragmentManager().beginTransaction();
		mainActivity.getFragmentManager().findFragmentByTag("ZAP_ALL");
		ZapAllFragment zapperFragment = new ZapAllFragment();
		zapperFragment.showAllBouquets = visible;
		DreamFragment lastFragment = MainActivity.currentFragment;
		// Add old fragment to the stack
		pushToStack(lastFragment, this);

		MainActivity.currentFragment = zapperFragment;
		EpgManager.logDebug("Fragment replace with: " + zapperFragment.toString());
		fragmentTransaction.replace(R.id.fragmentContainer, zapperFragment, "ZAP_ALL");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
		mainActivity.invalidateOptionsMenu();
		return;
	}

	@Override
	public final void propertyChange(final PropertyChangeEvent event) {
		// Only clicks while this fragment type is active are handled here. The event's new value
		// must be a Service2, because it is cast twice for the task label and payload.
		if ("SERVICE_CLICKED".equals(event.getPropertyName()) && isSameFragmentType()) {
			// Zap requests are queued at HIGH priority so they run ahead of NORMAL info refreshes
			// such as the "Active service info" task.
			TaskManager.getInstance(mainActivity).addTask(new ZapFailedAction("Zap to " + ((Service2) event.getNewValue()).serviceName2, Task.TaskPriority.HIGH, (Service2) event.getNewValue()));
		} else
			super.propertyChange(event);
	}
}
