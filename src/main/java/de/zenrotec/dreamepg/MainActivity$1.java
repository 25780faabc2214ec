package de.zenrotec.dreamepg;

import android.support.design.widget.NavigationView;
import android.view.MenuItem;

import de.zenrotec.dreamepg.api.EpgManager;

/**
 * Forwards a navigation drawer selection as a DRAWER_ITEM_CLICKED event carrying the drawer
 * position, then closes the drawer.
 */
final class MainActivity$1 implements NavigationView.OnNavigationItemSelectedListener {
	final MainActivity mainActivity;

	MainActivity$1(final MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public final boolean onNavigationItemSelected(final MenuItem menuItem) {
		menuItem.setChecked(true);
		EpgManager.getInstance(this.mainActivity).notifyListeners("DRAWER_ITEM_CLICKED", Integer.valueOf(this.mainActivity.getDrawerPosition(menuItem.getItemId())));
		this.mainActivity.drawerController.setDrawerOpen(false);
		return true;
	}


}
