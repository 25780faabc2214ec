/*
 * Wizard page that shows a DeviceDiscoveryPage, created with this page's full key.
 */
package de.zenrotec.dreamepg.wizard.steps;

import android.support.v4.app.Fragment;

import de.zenrotec.dreamepg.setup.device.DeviceDiscoveryPage;
import de.zenrotec.dreamepg.wizardpager.core.PageListener;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;

public final class FragmentStepA extends WizardPage {

	public FragmentStepA(PageListener callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public final Fragment createFragment() {
		return DeviceDiscoveryPage.newInstance(getFullKey());
	}

}
