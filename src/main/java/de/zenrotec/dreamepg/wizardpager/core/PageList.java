package de.zenrotec.dreamepg.wizardpager.core;

import java.util.ArrayList;

/**
 * Use this class when creating pages in your page model. It extends {@link ArrayList} and has an
 * extra convenience constructor for adding multiple pages at once.
 */
@SuppressWarnings("serial")
public final class PageList extends ArrayList<WizardPage> {

	public PageList() {
    }

	/**
	 * Adds the pages in argument order; with no arguments the list starts empty.
	 */
	public PageList(final WizardPage... pages) {
        super();
        for (final WizardPage page : pages) {
            this.add(page);
        }
    }

	/**
	 * Appends to dst without clearing it, so pages already in dst stay ahead of these.
	 */
	public void copyInto(final ArrayList<WizardPage> dst) {
        for (final WizardPage page : this)
            dst.add(page);
    }
}
