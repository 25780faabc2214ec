/*
 * Base for a group of wizard pages. The constructor builds the page list through the subclass's
 * createPages, onPage forwards each page event to the registered listeners in list order, and
 * collectPages returns a fresh list that is empty when pages is null.
 */
package de.zenrotec.dreamepg.wizardpager.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class PageGroup implements PageListener {
    protected Context context;
    private List<PageListener> listeners = new ArrayList<>();
    public PageList pages;

    public PageGroup(Context context) {
        this.context = context;
        // createPages runs inside this constructor before subclass field initializers, so it must
        // not rely on subclass fields.
        this.pages = createPages();
    }

	protected abstract PageList createPages();

	@Override
    public final void onPage(final WizardPage page) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPage(page);
        }
    }

	public final List<WizardPage> collectPages() {
        final ArrayList<WizardPage> result = new ArrayList<>();
        if (pages != null)
            pages.copyInto(result);
        return result;
    }
}
