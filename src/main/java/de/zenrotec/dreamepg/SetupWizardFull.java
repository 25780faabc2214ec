/*
 * Builds the eight-page full setup wizard: welcome, data policy, web interface, FTP, streaming,
 * data update, data update detail and miscellaneous pages. Only the welcome page (import settings)
 * and the web interface page (autodetect) get true for their action button. The rest get false,
 * either through setActionButton with a zero label or by clearing actionButtonVisible.
 */
package de.zenrotec.dreamepg;

import android.content.Context;

import de.zenrotec.dreamepg.wizardpager.core.PageGroup;
import de.zenrotec.dreamepg.wizardpager.core.PageList;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;
import de.zenrotec.dreamepg.wizardpager.pages.DataPolicyPage;
import de.zenrotec.dreamepg.wizardpager.pages.DataUpdateDetailPage;
import de.zenrotec.dreamepg.wizard.steps.DataUpdateStep;
import de.zenrotec.dreamepg.wizardpager.pages.FtpPage;
import de.zenrotec.dreamepg.wizardpager.pages.MiscPage;
import de.zenrotec.dreamepg.wizard.steps.StreamingStep;
import de.zenrotec.dreamepg.wizardpager.pages.WebinterfacePage;
import de.zenrotec.dreamepg.wizard.steps.WelcomePageStep;
import de.zenrotec.dvbc.player.R;

public final class SetupWizardFull extends PageGroup {

	public SetupWizardFull(Context context) {
		super(context);
	}

	@Override
	public final PageList createPages() {
		// The array size must match the number of slots filled below, or an empty slot reaches
		// PageList as null.
		WizardPage[] pages = new WizardPage[8];
		pages[0] = new WelcomePageStep(this, "Welcome").prepare().setActionButton(true, R.string.import_settings);
		WizardPage dataPolicy = new DataPolicyPage(this, "DataPolicy").prepare();
		dataPolicy.actionButtonVisible = false;
		pages[1] = dataPolicy;
		pages[2] = new WebinterfacePage(this, "Webinterface").prepare().setActionButton(true, R.string.autodetect);
		pages[3] = new FtpPage(this, "FTP").prepare().setActionButton(false, 0);
		pages[4] = new StreamingStep(this, "Streaming").prepare().setActionButton(false, 0);
		pages[5] = new DataUpdateStep(this, "Dataupdate").prepare().setActionButton(false, 0);
		pages[6] = new DataUpdateDetailPage(this, "Dataupdate detail").prepare().setActionButton(false, 0);
		pages[7] = new MiscPage(this, "Misc").prepare().setActionButton(false, 0);
		return new PageList(pages);
	}
}
