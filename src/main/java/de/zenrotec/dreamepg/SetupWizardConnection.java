/*
 * Builds the three-page connection wizard in array order. The welcome page has its action button
 * turned off, the setup page's button uses R.string.enterip, and the connection page's button uses
 * R.string.refresh. Each page is prepared before its button is set.
 */
package de.zenrotec.dreamepg;

import android.content.Context;

import de.zenrotec.dreamepg.wizardpager.core.PageGroup;
import de.zenrotec.dreamepg.wizardpager.core.PageList;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;
import de.zenrotec.dreamepg.wizardpager.pages.ConnectionPage;
import de.zenrotec.dreamepg.wizardpager.pages.ConnectionSetupPage;
import de.zenrotec.dreamepg.wizardpager.pages.ConnectionWelcomePage;
import de.zenrotec.dvbc.player.R;

public final class SetupWizardConnection extends PageGroup {

	public SetupWizardConnection(Context context) {
		super(context);
	}

	@Override
	public final PageList createPages() {
		WizardPage[] pages = new WizardPage[3];
		WizardPage welcome = new ConnectionWelcomePage(this, "Welcome").prepare();
		welcome.actionButtonVisible = false;
		pages[0] = welcome;
		pages[1] = new ConnectionSetupPage(this, "Setup").prepare().setActionButton(true, R.string.enterip);
		pages[2] = new ConnectionPage(this, "Connection").prepare().setActionButton(true, R.string.refresh);
		return new PageList(pages);
	}
}
