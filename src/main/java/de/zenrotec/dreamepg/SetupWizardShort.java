/*
 * Builds a four-page quick setup with welcome, web interface, FTP and miscellaneous pages, and
 * clears actionButtonVisible on each page after prepare.
 */
package de.zenrotec.dreamepg;

import android.content.Context;

import de.zenrotec.dreamepg.wizardpager.core.PageGroup;
import de.zenrotec.dreamepg.wizardpager.core.PageList;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;
import de.zenrotec.dreamepg.wizardpager.pages.FtpPage;
import de.zenrotec.dreamepg.wizardpager.pages.MiscPage;
import de.zenrotec.dreamepg.wizardpager.pages.WebinterfacePage;
import de.zenrotec.dreamepg.wizard.steps.WelcomePageStep;

public final class SetupWizardShort extends PageGroup {

	public SetupWizardShort(Context context) {
		super(context);
	}

	@Override
	public final PageList createPages() {
		// Unlike the full wizard, it leaves out the data policy, streaming and data update pages,
		// and gives no page an action button.
		WizardPage[] pages = new WizardPage[4];
		WizardPage welcome = new WelcomePageStep(this, "Welcome").prepare();
		welcome.actionButtonVisible = false;
		pages[0] = welcome;
		WizardPage webinterface = new WebinterfacePage(this, "Webinterface").prepare();
		webinterface.actionButtonVisible = false;
		pages[1] = webinterface;
		WizardPage ftp = new FtpPage(this, "FTP").prepare();
		ftp.actionButtonVisible = false;
		pages[2] = ftp;
		WizardPage misc = new MiscPage(this, "Misc").prepare();
		misc.actionButtonVisible = false;
		pages[3] = misc;
		return new PageList(pages);
	}
}
