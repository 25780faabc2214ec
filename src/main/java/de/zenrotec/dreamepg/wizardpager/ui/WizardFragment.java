/*
 * Gives every wizard page one lifecycle: onCreateView inflates the layout named by getLayoutResId,
 * onViewCreated then hands that view to bindView, and the other methods are defaults that pages
 * override for the host's buttons. The host is found through WizardActivityMaterial.getInstance(),
 * not getActivity, and can be null, which getWizardResources checks before using it.
 */
package de.zenrotec.dreamepg.wizardpager.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.dreamepg.api.EpgManager;

/**
 * Base of every wizard page: inflates the page's layout, hands the view to bindView once, and
 * gives the host's buttons their hooks. The host is the running wizard activity.
 */
public abstract class WizardFragment extends Fragment {

	/**
	 * The running wizard; static, so static page code and dialogs reach it too.
	 */
	public static WizardActivityMaterial getHostActivity() {
		return WizardActivityMaterial.getInstance();
	}

	/**
	 * The wizard's resources (its language), or the fragment's own while no wizard runs.
	 */
	public Resources getWizardResources() {
		if (getHostActivity() != null)
			return getHostActivity().getResources();
		return getResources();
	}

	public int getScreenWidth() {
		// The width is the x of the host activity's screen size, not of this fragment's container.
		return EpgManager.getScreenSize(getHostActivity()).x;
	}

	/**
	 * The layout the base inflates; 0 shows no view.
	 */
	public int getLayoutResId() {
		return 0;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// With 0, onCreateView returns null, so no view exists and onViewCreated, and with it
		// bindView, is never called.
		if (getLayoutResId() == 0)
			return null;
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(getLayoutResId(), container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// bindView is reached only through here, so a page that overrides onViewCreated must call
		// super or its views stay unbound.
		bindView(view);
	}

	/**
	 * Fills the page's views; called once the view is created.
	 */
	public void bindView(final View rootView) {
	}

	/**
	 * Called when the page becomes the current page.
	 */
	public void onShowPage(final View rootView) {
	}

	/**
	 * Next button: true lets the wizard move on, false keeps the page (it may move on itself).
	 */
	public boolean onNext() {
		return true;
	}

	public boolean goNext() {
		return true;
	}

	/**
	 * Back button: true lets the wizard go back.
	 */
	public boolean onPrevious() {
		return true;
	}

	/**
	 * The page's action button.
	 */
	public void onComplete() {
	}

	public boolean isSkippable() {
		return false;
	}

	/**
	 * Stops the page's running work; called when the wizard closes.
	 */
	public void cancelTasks() {
	}
}
