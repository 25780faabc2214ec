/*
 * First wizard page: it shows the welcome screen, lets the user switch the app language and opens
 * the help link when the step completes. bindView sets the restarting flag, retitles the page in
 * profile mode, switches to profile 0, preselects the spinner from the stored language, and
 * restarts the app when a different language is picked. WelcomeStep.performAction calls onComplete
 * on its fragment.
 */
package de.zenrotec.dreamepg.setup.device;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;
import android.widget.TextView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

/**
 * This fragment shows a welcome message.
 */
public final class WelcomeFragment extends WizardFragment {

	/**
	 * Creates a new welcome page for the given wizard key.
	 */
	public static WelcomeFragment newInstance(String key) {
		Bundle args = new Bundle();
		// Kept in the arguments bundle, which Android keeps when it recreates the fragment.
		args.putString("key", key);

		WelcomeFragment fragment = new WelcomeFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final int getLayoutResId() {
		return R.layout.wizardplayer_01_welcome;
	}

	@Override
	public final void bindView(View rootView) {
		EpgManager.restarting = true;
		// Outside profile mode the title is left as the layout sets it.
		if (getHostActivity().isProfileMode())
			if (getHostActivity().isNewProfile())
				((TextView) rootView.findViewById(R.id.mi_title)).setText(getWizardResources().getString(R.string.create_profile));
			else
				((TextView) rootView.findViewById(R.id.mi_title)).setText(getWizardResources().getString(R.string.edit_profile));
		// Switches to profile 0 before the language is read below.
		PreferenceProfiles.getInstance(getActivity()).setActiveProfile(0);

		final Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner_wizard_lang);
		final String language = PreferenceProfiles.getInstance(getActivity()).getString("language_id", "en");
		PreferenceProfiles.getInstance(getActivity()).getString("theme_id", "light");

		// Spinner positions are de 0, en 1, fr 2, it 3, pt 4; any other stored value, including
		// the default "en", selects 1.
		if ("de".equals(language))
			spinner.setSelection(0);
		else if ("fr".equals(language))
			spinner.setSelection(2);
		else if ("it".equals(language))
			spinner.setSelection(3);
		else if ("pt".equals(language))
			spinner.setSelection(4);
		else
			spinner.setSelection(1);

		PreferenceProfiles.getInstance().putBoolean("v20", true);
		PreferenceProfiles.getInstance().putBoolean("v6", true);

		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only position 1 maps to "en"; every other position maps to "de". Example: with
				// "en" stored, picking position 0 gives "de", which differs, so language_id
				// becomes "de", time_format becomes "0" and the app restarts.
				String newLang = "de";
				if (position == 1)
					newLang = "en";

				// A selection that maps to the stored language, such as the one the spinner may
				// report for its starting position, writes nothing and does not restart.
				if (!newLang.equals(language)) {
					PreferenceProfiles.getInstance(getActivity()).putString("language_id", newLang);

					if ("de".equals(newLang))
						PreferenceProfiles.getInstance(getActivity()).putString("time_format", "0");
					else
						PreferenceProfiles.getInstance(getActivity()).putString("time_format", "1");
					EpgManager.restartApp(getActivity());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// Keeps the soft keyboard hidden on this page; any failure here is ignored.
		try {
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} catch (Exception e) {

		}

		// Remember that the free version is installed
		if (!EpgManager.getInstance(getActivity()).isVariantOne() && EpgManager.getInstance(getActivity()).isPackageInstalled("de.zenrotec.dreamepg.free"))
			PreferenceProfiles.getInstance(getActivity()).putBoolean("demo_installed", true);
	}

	@Override
	public final void onComplete() {
		try {
			// Any failure, such as no app able to open the link, is logged instead of crashing the
			// wizard.
			String url = getActivity().getResources().getString(R.string.help_link);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			getActivity().startActivity(i);
		} catch (Exception ex) {
			EpgManager.logError("Error buttonclick", ex);
		}
	}

}
