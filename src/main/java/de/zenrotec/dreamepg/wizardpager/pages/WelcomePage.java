/*
 * First wizard page. bindView resets the active profile to 0, shows a welcome title that depends
 * on the app variant, and sets a language spinner from the stored language. Picking a different
 * language saves it with a matching time format and restarts the app. bindView also hides the soft
 * keyboard and, outside one variant, records whether a certain package is installed. onComplete
 * then starts the data import.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

public final class WelcomePage extends WizardFragment {

	public static WelcomePage newInstance(final String key) {
		WelcomePage fragment = new WelcomePage();

		Bundle args = new Bundle();
		args.putString("key", key);
		fragment.setArguments(args);
		return fragment;
	}

	public void bindView(final View v) {
		EpgManager.restarting = true;
		// The default profile is made active before any preference is read, so the reads below use
		// profile 0.
		PreferenceProfiles.getInstance(getHostActivity()).setActiveProfile(0);

		// Lookup references on the new view
		final Spinner spinnerWizardLanguage = (Spinner) v.findViewById(R.id.spinner_wizard_lang);

		String currentLanguage = PreferenceProfiles.getInstance(getHostActivity()).getString("language_id", "en");
		PreferenceProfiles.getInstance(getHostActivity()).getString("theme_id", "light");
		
		// The title is the variant's welcome string followed by the app name.
		String welcome = getHostActivity().getString(R.string.welcome_to_dream_epg);
		if (EpgManager.getInstance().isDreamPlayer())
			welcome = getHostActivity().getString(R.string.welcome_to_dream_player);

		((TextView) v.findViewById(R.id.mi_title)).setText(welcome + getHostActivity().getString(R.string.app_name));

		// Spinner positions map to languages as de 0, en 1, fr 2, it 3, pt 4, pl 5 and es 6; any
		// other stored code selects English.
		if ("de".equals(currentLanguage)) {
			spinnerWizardLanguage.setSelection(0);
		} else if ("fr".equals(currentLanguage)) {
			spinnerWizardLanguage.setSelection(2);
		} else if ("it".equals(currentLanguage)) {
			spinnerWizardLanguage.setSelection(3);
		} else if ("pt".equals(currentLanguage)) {
			spinnerWizardLanguage.setSelection(4);
		} else if ("pl".equals(currentLanguage)) {
			spinnerWizardLanguage.setSelection(5);
		} else if ("es".equals(currentLanguage)) {
			spinnerWizardLanguage.setSelection(6);
		} else
			spinnerWizardLanguage.setSelection(1);

		spinnerWizardLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Positions outside 1 to 6 fall back to "de", matching position 0 in the mapping
				// above.
				String newLang = "de";
				if (position == 1)
					newLang = "en";
				else if (position == 2)
					newLang = "fr";
				else if (position == 3)
					newLang = "it";
				else if (position == 4)
					newLang = "pt";
				else if (position == 5)
					newLang = "pl";
				else if (position == 6)
					newLang = "es";

				// Only a real change saves and restarts; selecting position 1 while "en" is stored
				// does nothing.
				if (!newLang.equals(currentLanguage)) {
					PreferenceProfiles.getInstance(getHostActivity()).putString("language_id", newLang);
					// Every listed language except English gets time_format "0", and "en", the
					// only remaining value, gets "1".
					if ("de".equals(newLang))
						PreferenceProfiles.getInstance(getHostActivity()).putString("time_format", "0");
					else if ("it".equals(newLang))
						PreferenceProfiles.getInstance(getHostActivity()).putString("time_format", "0");
					else if ("fr".equals(newLang))
						PreferenceProfiles.getInstance(getHostActivity()).putString("time_format", "0");
					else if ("pt".equals(newLang))
						PreferenceProfiles.getInstance(getHostActivity()).putString("time_format", "0");
					else if ("pl".equals(newLang))
						PreferenceProfiles.getInstance(getHostActivity()).putString("time_format", "0");
					else if ("es".equals(newLang))
						PreferenceProfiles.getInstance(getHostActivity()).putString("time_format", "0");
					else
						PreferenceProfiles.getInstance(getHostActivity()).putString("time_format", "1");

					// The restart comes only after both language_id and time_format have been
					// written.
					EpgManager.restartApp(getHostActivity());
				}
			}

			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		// A failure to set the soft-input mode is ignored, so the rest of bindView still runs.
		try {
			getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} catch (final Exception e) {
		}

		// check if free version is installed
		if (!EpgManager.getInstance(getHostActivity()).isVariantOne()) {
			// demo_installed is set to true when the package is present and is never cleared here.
			if (EpgManager.getInstance(getHostActivity()).isPackageInstalled("de.zenrotec.dreamepg.free"))
				PreferenceProfiles.getInstance(getHostActivity()).putBoolean("demo_installed", true);
		}
	}

	@Override
	public void onComplete() {
		// The import receives the stored setup_complete flag, which is false when it has never
		// been set.
		EpgManager.getInstance(getHostActivity()).importData(getHostActivity(), PreferenceProfiles.getInstance().getBoolean("setup_complete", false));
	}

	@Override
	public boolean onNext() {
		return true;
	}

	public int getLayoutResId() {
		int id = R.layout.wizard_01_welcome;
		return id;
	}
}
