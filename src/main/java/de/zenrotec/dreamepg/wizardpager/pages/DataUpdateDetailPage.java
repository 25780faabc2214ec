/*
 * WizardPage step that adds only a fragment factory: every createFragment call creates a
 * DataUpdatePage2 keyed by getFullKey(), with construction left entirely to WizardPage.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.support.v4.app.Fragment;

import de.zenrotec.dreamepg.wizardpager.core.PageListener;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;

/**
 * Wizard step whose page is DataUpdatePage2 (what the data update loads).
 */
public final class DataUpdateDetailPage extends WizardPage {

	public DataUpdateDetailPage(PageListener callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public final Fragment createFragment() {
		return DataUpdatePage2.newInstance(getFullKey());
	}

}
