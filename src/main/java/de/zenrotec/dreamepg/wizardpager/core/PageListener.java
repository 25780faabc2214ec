/*
 * Receives a page each time that page's setData stores new data.
 */
package de.zenrotec.dreamepg.wizardpager.core;

public interface PageListener {
    void onPage(WizardPage page);
}
