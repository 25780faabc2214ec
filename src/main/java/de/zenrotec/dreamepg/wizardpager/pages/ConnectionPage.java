/*
 * A WizardPage step, not a fragment itself: createFragment returns a new DeviceSetupPage for
 * getFullKey(), and everything else, including listener and title, is left to the base class.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.support.v4.app.Fragment;

import de.zenrotec.dreamepg.wizardpager.core.PageListener;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;

/**
 * Wizard step whose page is a DeviceSetupPage: checks the chosen Android TVs and sends them the settings.
 */
public final class ConnectionPage extends WizardPage {

	public ConnectionPage(PageListener callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public final Fragment createFragment() {
		return DeviceSetupPage.newInstance(getFullKey());
	}

}
