/*
 * WizardPage step that forwards its listener and title to the base and, on each createFragment
 * call, returns a fresh ProfileWizardPage keyed by getFullKey().
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.support.v4.app.Fragment;

import de.zenrotec.dreamepg.wizardpager.core.PageListener;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;

/**
 * Wizard step whose page is the ProfileWizardPage.
 */
public final class ProfilePage extends WizardPage {

	public ProfilePage(PageListener callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public final Fragment createFragment() {
		return ProfileWizardPage.newInstance(getFullKey());
	}

}
