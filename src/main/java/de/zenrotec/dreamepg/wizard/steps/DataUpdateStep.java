/*
 * Wizard step that, on each createFragment call, builds a new DataUpdatePage handed this step's
 * full key; the constructor only passes the listener and title on to WizardPage.
 */
package de.zenrotec.dreamepg.wizard.steps;

import android.support.v4.app.Fragment;

import de.zenrotec.dreamepg.wizardpager.core.PageListener;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;
import de.zenrotec.dreamepg.wizardpager.pages.DataUpdatePage;

/**
 * Wizard step whose page is the DataUpdatePage.
 */
public final class DataUpdateStep extends WizardPage {

	public DataUpdateStep(PageListener callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public final Fragment createFragment() {
		return DataUpdatePage.newInstance(getFullKey());
	}

}
