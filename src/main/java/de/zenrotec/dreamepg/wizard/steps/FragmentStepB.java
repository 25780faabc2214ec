/*
 * Wizard page that shows a ProfileDetailsPage, created with this page's full key.
 */
package de.zenrotec.dreamepg.wizard.steps;

import android.support.v4.app.Fragment;

import de.zenrotec.dreamepg.setup.device.ProfileDetailsPage;
import de.zenrotec.dreamepg.wizardpager.core.PageListener;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;

public final class FragmentStepB extends WizardPage {

	public FragmentStepB(PageListener callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public final Fragment createFragment() {
		return ProfileDetailsPage.newInstance(getFullKey());
	}

}
