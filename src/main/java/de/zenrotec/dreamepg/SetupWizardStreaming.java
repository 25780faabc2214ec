/*
 * Builds a one-page wizard holding only the streaming step, with its action button turned off
 * after prepare.
 */
package de.zenrotec.dreamepg;

import android.content.Context;

import de.zenrotec.dreamepg.wizardpager.core.PageGroup;
import de.zenrotec.dreamepg.wizardpager.core.PageList;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;
import de.zenrotec.dreamepg.wizard.steps.StreamingStep;

public final class SetupWizardStreaming extends PageGroup {

	public SetupWizardStreaming(Context context) {
		super(context);
	}

	@Override
	public final PageList createPages() {
		WizardPage[] pages = new WizardPage[1];
		WizardPage streaming = new StreamingStep(this, "Streaming").prepare();
		streaming.actionButtonVisible = false;
		pages[0] = streaming;
		return new PageList(pages);
	}
}
