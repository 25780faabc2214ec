/*
 * Model for one wizard step, holding a key, an optional namespace, a data Bundle and flags for
 * ordering, action-button visibility, required and last-page state. setData replaces the bundle
 * and then notifies the listener, while bindView and performAction hand off to a fragment that is
 * created lazily.
 */
package de.zenrotec.dreamepg.wizardpager.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;

public abstract class WizardPage {
    private WizardFragment fragment;
    protected PageListener listener;
    protected String key;
    protected String namespace;

	protected Bundle data = new Bundle();

	public int order;

	public boolean actionButtonVisible;

	/**
	 * A page that is not required may be left by swiping while it is incomplete.
	 */
	public boolean required = true;

	protected boolean lastPage = false;

	protected WizardPage(final PageListener listener, final String key) {
        this.listener = listener;
        this.key = key;
    }

	public abstract Fragment createFragment();

	public final String getFullKey() {
        // With namespace "net" and key "ip" the result is "net:ip"; without a namespace it is just
        // the key.
        if (namespace != null)
            return namespace + ":" + key;
        return key;
    }

	public final void setData(final Bundle data) {
        this.data = data;
        listener.onPage(this);
    }

	// Convenience:
    public final WizardPage prepare() {
        lastPage = true;
        return this;
    }

	// Convenience:
    public final WizardPage setActionButton(final boolean optional, final int order) {
        this.actionButtonVisible = optional;
        this.order = order;
        return this;
    }

	public final void bindView(View view) {
        if (getFragment() != null && view != null)
            getFragment().bindView(view);
    }

	public final WizardFragment getFragment() {
        // The fragment is created once on first access and then cached; createFragment must return
        // a WizardFragment or this cast throws ClassCastException.
        if (fragment == null)
            fragment = (WizardFragment)createFragment();
        return fragment;
    }

	public void performAction() {
        if (getFragment() != null)
            getFragment().onComplete();
    }
}
