/*
 * Builds the opening wizard sequence: a welcome page with a help action, a data-policy page and a
 * web-interface step with a manual-entry action. Each page is prepared before its action button is
 * set, and the pages are returned in that order.
 */
package de.zenrotec.dreamepg.setup;

import android.content.Context;

import de.zenrotec.dreamepg.AdManager;
import de.zenrotec.dreamepg.wizard.steps.FragmentStepA;
import de.zenrotec.dreamepg.wizard.steps.WelcomeStep;
import de.zenrotec.dreamepg.wizardpager.core.PageGroup;
import de.zenrotec.dreamepg.wizardpager.core.PageList;
import de.zenrotec.dreamepg.wizardpager.pages.DataPolicyPage;
import de.zenrotec.dvbc.player.R;

public final class StartWizardPages extends PageGroup
{
	public StartWizardPages(final Context inContext)
	{
		super(inContext);
	}

	@Override
	public final PageList createPages()
	{
		// The first setActionButton argument is true for the help and manual buttons, but for the
		// data-policy page it follows the negation of AdManager.isPremium().
		return new PageList(// @formatter:off
	      new WelcomeStep(this, "Welcome").prepare().setActionButton(true, R.string.help), 
	      new DataPolicyPage(this, "DataPolicy").prepare().setActionButton(!AdManager.isPremium(), R.string.buy_adfree_long),
	      new FragmentStepA(this, "Webinterface").prepare().setActionButton(true, R.string.manual)
      );
	}
}
// @formatter:on
