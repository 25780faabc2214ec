/*
 * WizardPage step whose createFragment returns a new WebInterfaceStep fragment for the step's full
 * key; construction is only passed through to WizardPage.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.support.v4.app.Fragment;

import de.zenrotec.dreamepg.wizardpager.core.PageListener;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;

/**
 * Wizard step whose page is the WebInterfaceStep (receiver web interface).
 */
public final class WebinterfacePage extends WizardPage {

	public WebinterfacePage(PageListener callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public final Fragment createFragment() {
		return WebInterfaceStep.newInstance(getFullKey());
	}

}
