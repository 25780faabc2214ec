package de.zenrotec.dreamepg;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

import de.zenrotec.dvbc.player.R;

/**
 * Drawer toggle that refreshes the options menu on open and close and defers drawer item switches
 * until the drawer has closed.
 */
final class MainActivity$12 extends ActionBarDrawerToggle {
	final MainActivity mainActivity;

	MainActivity$12(final MainActivity mainActivity, final Activity activity, final DrawerLayout drawerLayout) {
		super(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		this.mainActivity = mainActivity;
	}

	@Override
	public final void onDrawerClosed(final View view) {
		this.mainActivity.invalidateOptionsMenu();
		// Applies a selection made while the drawer was open only once it is closed, and only if
		// it differs from the current item.
		if (MainActivity.currentDrawerItem != MainActivity.selectedDrawerItem) {
			this.mainActivity.selectDrawerItem(MainActivity.selectedDrawerItem, false);
		}
	}

	@Override
	public final void onDrawerOpened(final View view) {
		this.mainActivity.invalidateOptionsMenu();
		// Each opening of the drawer schedules a profile auto-switch check.
		ProfileAutoSwitcher.getInstance(this.mainActivity).scheduleCheck();
	}

	@Override
	public final void onDrawerStateChanged(final int n) {
		// Calls super first so the toggle keeps its own state handling before the settling hook
		// runs.
		super.onDrawerStateChanged(n);
		// 2 = drawer is settling
		if (n == 2) {
			this.mainActivity.onDrawerSettling();
		}
	}
	
}
