/*
 * Builds the three-page profile setup sequence: a profile step, a web-interface step whose action
 * button is labelled for auto-detection, and a streaming step, each prepared and then returned in
 * that order as a PageList.
 */
package de.zenrotec.dreamepg.setup;

import android.content.Context;

import de.zenrotec.dreamepg.wizard.steps.FragmentStepB;
import de.zenrotec.dreamepg.wizard.steps.StreamingStep;
import de.zenrotec.dreamepg.wizardpager.core.PageGroup;
import de.zenrotec.dreamepg.wizardpager.core.PageList;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;
import de.zenrotec.dreamepg.wizardpager.pages.WebinterfacePage;
import de.zenrotec.dvbc.player.R;

public final class ProfileWizardPages extends PageGroup
{
	public ProfileWizardPages(final Context inContext)
	{
		super(inContext);
	}

	@Override
	public final PageList createPages()
	{
		final WizardPage profilePage = new FragmentStepB(this, "Profile").prepare();
		// Only the profile and streaming pages are marked as not required; the web-interface page
		// keeps whatever requirement its class gives it after prepare().
		profilePage.required = false;
		final WizardPage webinterfacePage = new WebinterfacePage(this, "Webinterface").prepare().setActionButton(true, R.string.autodetect);
		final WizardPage streamingPage = new StreamingStep(this, "Streaming").prepare();
		streamingPage.required = false;

		return new PageList(// @formatter:off
	      profilePage, 
	      webinterfacePage,
	      streamingPage
      );
	}
}
// @formatter:on
