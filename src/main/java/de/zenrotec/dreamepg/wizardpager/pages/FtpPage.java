/*
 * WizardPage step whose only job is createFragment, which returns a new FtpSetupPage for
 * getFullKey(); the constructor forwards listener and title unchanged.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.support.v4.app.Fragment;

import de.zenrotec.dreamepg.wizardpager.core.PageListener;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;

/**
 * Wizard step whose page is the FtpSetupPage.
 */
public final class FtpPage extends WizardPage {

	public FtpPage(PageListener callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public final Fragment createFragment() {
		return FtpSetupPage.newInstance(getFullKey());
	}

}
