/*
 * Wizard step that passes its listener and title straight to WizardPage and, on every
 * createFragment call, returns a new WelcomePage built from the step's full key.
 */
package de.zenrotec.dreamepg.wizard.steps;

import android.support.v4.app.Fragment;

import de.zenrotec.dreamepg.wizardpager.core.PageListener;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;
import de.zenrotec.dreamepg.wizardpager.pages.WelcomePage;

/**
 * Wizard step whose page is the WelcomePage of the full wizard.
 */
public final class WelcomePageStep extends WizardPage {

	public WelcomePageStep(PageListener callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public final Fragment createFragment() {
		return WelcomePage.newInstance(getFullKey());
	}

}
