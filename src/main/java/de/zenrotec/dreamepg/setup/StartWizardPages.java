package de.zenrotec.dreamepg.setup;

import android.content.Context;

import de.zenrotec.dreamepg.AdManager;
import de.zenrotec.dreamepg.setup.pages.ConnectionPage;
import de.zenrotec.dreamepg.setup.pages.WelcomePage;
import de.zenrotec.dreamepg.wizardpager.core.PageGroup;
import de.zenrotec.dreamepg.wizardpager.core.PageList;
import de.zenrotec.dreamepg.wizardpager.pages.DataPolicyPage;
import de.zenrotec.dvbc.player.R;

/**
 * Wizard that opens on first start, with three pages: welcome, data policy and web interface
 * connection.
 */
public final class StartWizardPages extends PageGroup
{
	public StartWizardPages(final Context inContext)
	{
		super(inContext);
	}

	@Override
	public final PageList createPages()
	{
		// The DataPolicy page is configured with the ad-free flag negated, so its extra button is
		// only enabled while the app is not ad-free; the other two pages always enable theirs.
		return new PageList(// @formatter:off
	      new WelcomePage(this, "Welcome").markLast().configure(true, R.string.help), 
	      new DataPolicyPage(this, "DataPolicy").markLast().configure(!AdManager.getInstance().isAdFree(), R.string.buy_adfree_long),
	      new ConnectionPage(this, "Webinterface").markLast().configure(true, R.string.manual)
      );
	}
}
// @formatter:on
