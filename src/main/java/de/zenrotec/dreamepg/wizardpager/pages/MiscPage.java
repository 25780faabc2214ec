/*
 * WizardPage step that creates a new PiconSetupPage from getFullKey() on each createFragment call
 * and otherwise relies wholly on the base class.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.support.v4.app.Fragment;

import de.zenrotec.dreamepg.wizardpager.core.PageListener;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;

/**
 * Wizard step whose page is the PiconSetupPage.
 */
public final class MiscPage extends WizardPage {

	public MiscPage(PageListener callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public final Fragment createFragment() {
		return PiconSetupPage.newInstance(getFullKey());
	}

}
