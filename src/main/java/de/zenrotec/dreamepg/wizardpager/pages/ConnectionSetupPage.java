/*
 * A WizardPage step that keeps no state of its own; each createFragment call yields a fresh
 * DeviceDiscoveryPage keyed by getFullKey(), and the constructor just forwards its arguments.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.support.v4.app.Fragment;

import de.zenrotec.dreamepg.wizardpager.core.PageListener;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;

/**
 * Wizard step whose page is the Android TV DeviceDiscoveryPage.
 */
public final class ConnectionSetupPage extends WizardPage {

	public ConnectionSetupPage(PageListener callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public final Fragment createFragment() {
		return DeviceDiscoveryPage.newInstance(getFullKey());
	}

}
