/*
 * Player variant of the wizard: it keeps all of the base class's pager and button handling and
 * swaps only the page group, the main screen and the update service that the base class starts at
 * the end.
 */
package de.zenrotec.dreamepg;

import de.zenrotec.dreamepg.billing.BillingManager;
import de.zenrotec.dreamepg.setup.ProfileWizardPages;
import de.zenrotec.dreamepg.setup.StartWizardPages;
import de.zenrotec.dreamepg.wizardpager.core.PageGroup;

import java.beans.PropertyChangeEvent;

/**
 * The player's wizard: the first-start pages (welcome, data policy, receiver), or the profile
 * pages when opened for a connection profile. Its end starts the player's data update and main
 * screen.
 */
public final class WizardActivityPlayer extends WizardActivityMaterial {

    @Override
    protected PageGroup createPageGroup() {
        // Only the ProfileMode extra is checked here, so StreamMode and Settings have no effect in
        // this wizard.
        if (isProfileMode())
            return new ProfileWizardPages(this);
        return new StartWizardPages(this);
    }

    @Override
    protected Class<?> getMainActivityClass() {
        return MainActivityPlayer.class;
    }

    @Override
    protected Class<?> getUpdateServiceClass() {
        return BackgroundServicePlayer.class;
    }

    /**
     * The data policy page's "buy ad-free" button asks for the purchase.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // The base handling runs first, so the action button events keep working;
        // PURCHASE_REQUESTED is an extra case on top.
        super.propertyChange(event);
        if ("PURCHASE_REQUESTED".equals(event.getPropertyName()))
            BillingManager.getInstance(this).buyPremium();
    }
}
