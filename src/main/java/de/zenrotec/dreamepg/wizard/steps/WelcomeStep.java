/*
 * Wizard page for the welcome screen, shown through a WelcomeFragment created with this page's
 * full key.
 */
package de.zenrotec.dreamepg.wizard.steps;

import android.support.v4.app.Fragment;

import de.zenrotec.dreamepg.setup.device.WelcomeFragment;
import de.zenrotec.dreamepg.wizardpager.core.PageListener;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;

public final class WelcomeStep extends WizardPage {

	public WelcomeStep(PageListener callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public final void performAction() {
		// Forwards the step action to the fragment's onComplete, which opens the help link;
		// nothing happens before the fragment exists.
		if (getFragment() != null)
			getFragment().onComplete();
	}

	@Override
	public final Fragment createFragment() {
		return WelcomeFragment.newInstance(getFullKey());
	}

}
