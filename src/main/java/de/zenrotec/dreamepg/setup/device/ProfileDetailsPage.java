/*
 * Lets the user name a profile and choose its type in the wizard, either creating a new profile id
 * or editing the current profile. bindView makes the profile active, fills the name field from
 * preferences, and shows the type radios and the auto-switch checkbox only where they apply.
 * onNext checks the name, then saves the name, the type and, for the Other type, the auto-switch
 * choice. The view is kept in a static field, so onNext reads the widgets of the most recently
 * bound layout.
 */
package de.zenrotec.dreamepg.setup.device;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

public final class ProfileDetailsPage extends WizardFragment
{
	private static View	rootView;

	public static ProfileDetailsPage newInstance(final String inKey)
	{
		final Bundle args = new Bundle();
		args.putString("key", inKey);

		final ProfileDetailsPage fragment = new ProfileDetailsPage();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onCreate(final Bundle inSavedInstanceState)
	{
		super.onCreate(inSavedInstanceState);
	}

	@Override
	public final void bindView(final View inView)
	{
		rootView = inView;

		EpgManager.restarting = true;

		final EditText editTextProfileName = (EditText) inView.findViewById(R.id.editTextWizardProfileName);
		final RadioButton radioButtonExternal = (RadioButton) inView.findViewById(R.id.radioButtonProfileExternal);
		final RadioButton radioButtonOther = (RadioButton) inView.findViewById(R.id.radioButtonOtherReceiver);
		final CheckBox checkBoxAutoSwitch = (CheckBox) inView.findViewById(R.id.checkBoxWizardAutoSwitch);

		// A new profile gets a fresh id, which is made active before any preference below is read,
		// and auto-switch starts checked. An existing profile is made active and its stored
		// auto-switch value is loaded, defaulting to true.
		if (WizardActivityMaterial.isNewProfile())
		{
			// Add a new profile
			((TextView) inView.findViewById(R.id.mi_title)).setText(getWizardResources().getString(R.string.create_profile));
			WizardActivityMaterial.setProfileId(PreferenceProfiles.getInstance(getHostActivity()).createProfileId());
			PreferenceProfiles.getInstance(getHostActivity()).setActiveProfileId(WizardActivityMaterial.getProfileId());
			checkBoxAutoSwitch.setChecked(true);
		}
		else
		{
			// Edit a profile
			((TextView) inView.findViewById(R.id.mi_title)).setText(getWizardResources().getString(R.string.edit_profile));

			PreferenceProfiles.getInstance(getHostActivity()).setActiveProfileId(WizardActivityMaterial.getProfileId());
			checkBoxAutoSwitch.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("autoswitch", true));
		}

		final TextView textViewProfileType = (TextView) inView.findViewById(R.id.textViewProfileType);

		// Profile id 0 falls back to the localized default name and hides the type radios, their
		// label and the auto-switch box. Any other profile falls back to an empty name and shows
		// the type choice.
		if (WizardActivityMaterial.getProfileId() == 0)
		{
			final String defaultProfileName = getHostActivity().getString(R.string.default_profile);
			final String profileName = PreferenceProfiles.getInstance(getHostActivity()).getString("profile_name", defaultProfileName);

			editTextProfileName.setText(profileName);
			editTextProfileName.setEnabled(true);

			// Hide settings for default profile
			radioButtonOther.setVisibility(View.GONE);
			radioButtonExternal.setVisibility(View.GONE);
			textViewProfileType.setVisibility(View.GONE);
			checkBoxAutoSwitch.setVisibility(View.GONE);
		}
		else
		{
			editTextProfileName.setText(PreferenceProfiles.getInstance(getHostActivity()).getString("profile_name", ""));
			editTextProfileName.setEnabled(true);

			// Show settings
			radioButtonOther.setVisibility(View.VISIBLE);
			radioButtonExternal.setVisibility(View.VISIBLE);
			textViewProfileType.setVisibility(View.VISIBLE);
		}

		// Only a stored "Other" selects the Other radio and shows auto-switch. Any other value,
		// including the "Default" that onNext writes for profile 0 or a missing entry, selects
		// External and hides it.
		final String profileType = PreferenceProfiles.getInstance(getHostActivity()).getString("profile_type", "External");
		if ("Other".equals(profileType))
		{
			radioButtonOther.setChecked(true);
			checkBoxAutoSwitch.setVisibility(View.VISIBLE);
		}
		else
		{
			radioButtonExternal.setChecked(true);
			checkBoxAutoSwitch.setVisibility(View.GONE);
		}

		// The two listeners mirror each other, so the auto-switch box is visible exactly while
		// Other is checked, whichever button fires.
		radioButtonOther.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
			{
				if (isChecked)
					checkBoxAutoSwitch.setVisibility(View.VISIBLE);
				else
					checkBoxAutoSwitch.setVisibility(View.GONE);
			}
		});

		radioButtonExternal.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
			{
				if (isChecked)
					checkBoxAutoSwitch.setVisibility(View.GONE);
				else
					checkBoxAutoSwitch.setVisibility(View.VISIBLE);
			}
		});

		editTextProfileName.setVisibility(View.VISIBLE);
		editTextProfileName.clearFocus();
		inView.clearFocus();
	}

	@Override
	public final boolean onNext()
	{
		final EditText editTextProfileName = (EditText) rootView.findViewById(R.id.editTextWizardProfileName);
		final RadioButton radioButtonExternal = (RadioButton) rootView.findViewById(R.id.radioButtonProfileExternal);
		// Commas are stripped only for the emptiness check, while the saved name keeps the text as
		// typed: "," is rejected, but "a,b" is saved as "a,b".
		final String profileName = editTextProfileName.getText().toString().replace(",", "");

		if (profileName.length() > 0)
		{
			// Calling clearNewProfile after addProfile makes a second onNext for the same profile
			// take the update path.
			if (WizardActivityMaterial.isNewProfile())
			{
				// Add the profile to the list
				PreferenceProfiles.getInstance(getHostActivity()).addProfile(WizardActivityMaterial.getProfileId(), editTextProfileName.getText().toString());
				WizardActivityMaterial.clearNewProfile();
			}
			else
			{
				// Update the profile name
				PreferenceProfiles.getInstance(getHostActivity()).updateProfile(WizardActivityMaterial.getProfileId(), editTextProfileName.getText().toString());
			}
			PreferenceProfiles.getInstance(getHostActivity()).putString("profile_name", editTextProfileName.getText().toString());

			// The type defaults to Other and becomes External when that radio is checked; profile
			// 0 always gets Default, whatever the radios show.
			String profileType = "Other";
			if (radioButtonExternal.isChecked())
				profileType = "External";
			if (WizardActivityMaterial.getProfileId() == 0)
				profileType = "Default";

			PreferenceProfiles.getInstance(getHostActivity()).putString("profile_type", profileType);

			final CheckBox checkBoxAutoSwitch = (CheckBox) rootView.findViewById(R.id.checkBoxWizardAutoSwitch);
			// Auto-switch is saved only for Other profiles; for any other type the stored value is
			// left as it is.
			if ("Other".equals(profileType))
				PreferenceProfiles.getInstance(getHostActivity()).putBoolean("autoswitch", checkBoxAutoSwitch.isChecked());
		}
		else
			return false;

		// Reaching this line means the name was non-empty and everything was saved; an empty name
		// returns false above without writing anything.
		return true;
	}

	@Override
	public final int getLayoutResId()
	{
		return R.layout.wizardplayer_00_profile;
	}
}
