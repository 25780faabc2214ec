/*
 * Android TV variant: the base wizard with one fixed page group and no other override.
 */
package de.zenrotec.dreamepg;

import de.zenrotec.dreamepg.wizardpager.core.PageGroup;

/**
 * The Android TV wizard: finds the TVs and sends them this app's connection settings.
 */
public final class WizardActivityTV extends WizardActivityMaterial {

    @Override
    protected PageGroup createPageGroup() {
        return new SetupWizardConnection(this);
    }
}
