/*
 * Welcome page for the TV setup. It inflates its own layout, sets the title text, and passes the
 * view to bindView. It stays registered as an EpgManager listener from onCreate to onDestroy but
 * ignores the events.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class TvWelcomePage extends WizardFragment implements
        PropertyChangeListener {

	private View rootView;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the
	 * given page key.
	 */
	public static TvWelcomePage newInstance(final String key) {
		final Bundle args = new Bundle();
		args.putString("key", key);

		final TvWelcomePage fragment = new TvWelcomePage();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Events from EpgManager are ignored.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The listener is added in onCreate and removed in onDestroy.
		EpgManager.getInstance(getActivity()).addListener(this);
	}

	@Override
	public void onDestroy() {
		EpgManager.getInstance(getActivity()).removeListener(this);
		super.onDestroy();
	}

	/**
	 * Inflates wizard_tv_00_welcome and sets its title.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// attachToRoot is false, so the fragment framework attaches the returned view.
		final View v = inflater.inflate(R.layout.wizard_tv_00_welcome, container, false);
		final TextView title = v.findViewById(android.R.id.title);
		// The title text comes from the androidtv_setup string.
		title.setText(getResources().getString(R.string.androidtv_setup));

		return v;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		rootView = view;

		// Runs the inherited bindView once the view exists, after storing the view in rootView.
		bindView(view);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.wizard_tv_00_welcome;
	}
}
