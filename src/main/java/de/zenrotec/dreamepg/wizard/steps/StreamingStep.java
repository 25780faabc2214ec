/*
 * Wizard step that only supplies its fragment: createFragment makes a fresh StreamingPage from
 * getFullKey(), while the listener and title go unchanged to the WizardPage constructor.
 */
package de.zenrotec.dreamepg.wizard.steps;

import android.support.v4.app.Fragment;

import de.zenrotec.dreamepg.wizardpager.core.PageListener;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;
import de.zenrotec.dreamepg.wizardpager.pages.StreamingPage;

/**
 * Wizard step whose page is the StreamingPage.
 */
public final class StreamingStep extends WizardPage {

	public StreamingStep(PageListener callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public final Fragment createFragment() {
		return StreamingPage.newInstance(getFullKey());
	}

}
