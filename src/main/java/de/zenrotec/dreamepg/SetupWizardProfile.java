/*
 * Builds a four-page profile wizard with profile, web interface, FTP and streaming pages. The
 * profile, FTP and streaming pages clear actionButtonVisible after prepare. Only the web interface
 * page gets an action button, labelled autodetect.
 */
package de.zenrotec.dreamepg;

import android.content.Context;

import de.zenrotec.dreamepg.wizardpager.core.PageGroup;
import de.zenrotec.dreamepg.wizardpager.core.PageList;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;
import de.zenrotec.dreamepg.wizardpager.pages.FtpPage;
import de.zenrotec.dreamepg.wizardpager.pages.ProfilePage;
import de.zenrotec.dreamepg.wizard.steps.StreamingStep;
import de.zenrotec.dreamepg.wizardpager.pages.WebinterfacePage;
import de.zenrotec.dvbc.player.R;

public final class SetupWizardProfile extends PageGroup {

	public SetupWizardProfile(Context context) {
		super(context);
	}

	@Override
	public final PageList createPages() {
		WizardPage[] pages = new WizardPage[4];
		WizardPage profile = new ProfilePage(this, "Profile").prepare();
		profile.actionButtonVisible = false;
		pages[0] = profile;
		pages[1] = new WebinterfacePage(this, "Webinterface").prepare().setActionButton(true, R.string.autodetect);
		WizardPage ftp = new FtpPage(this, "FTP").prepare();
		ftp.actionButtonVisible = false;
		pages[2] = ftp;
		WizardPage streaming = new StreamingStep(this, "Streaming").prepare();
		streaming.actionButtonVisible = false;
		pages[3] = streaming;
		return new PageList(pages);
	}
}
