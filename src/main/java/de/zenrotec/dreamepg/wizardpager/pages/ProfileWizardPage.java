/*
 * Wizard page for creating or editing a profile. bindView sets the title and makes the host's
 * profile active, allocating a new id first for a new profile. It then fills the name and
 * profile-type controls from the preferences and shows the auto-switch checkbox only for the
 * "Other" type. onNext validates the name, adds or updates the profile, and saves the name, the
 * type and, for "Other", the auto-switch flag. The view is kept in a static field that bindView
 * sets and onNext reads, so bindView must run before onNext.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public final class ProfileWizardPage extends WizardFragment {
	private static View rootView;

	public static ProfileWizardPage newInstance(final String key) {
		ProfileWizardPage fragment = new ProfileWizardPage();

		Bundle args = new Bundle();
		args.putString("key", key);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void bindView(final View rootView) {
		if (getHostActivity().isNewProfile())
			((TextView) rootView.findViewById(R.id.mi_title)).setText(getWizardResources().getString(R.string.create_profile));
		else
			((TextView) rootView.findViewById(R.id.mi_title)).setText(getWizardResources().getString(R.string.edit_profile));

		ProfileWizardPage.rootView = rootView;
		// Sets the shared EpgManager restarting flag each time this page is bound.
		EpgManager.restarting = true;

		final EditText editTextWizardProfileName = (EditText) rootView.findViewById(R.id.editTextWizardProfileName);
		final RadioButton radioButtonProfileExternal = (RadioButton) rootView.findViewById(R.id.radioButtonProfileExternal);
		final RadioButton radioButtonOtherReceiver = (RadioButton) rootView.findViewById(R.id.radioButtonOtherReceiver);
		final CheckBox checkBoxAutoSwitch = (CheckBox) rootView.findViewById(R.id.checkBoxWizardAutoSwitch);
		int profileId = 0;

		// A new profile gets a fresh id that becomes both the host's profile id and the active
		// profile before any preference is read below, and its auto-switch box starts checked.
		if (getHostActivity().isNewProfile()) {
			profileId = PreferenceProfiles.getInstance(getHostActivity()).createProfileId();
			getHostActivity().setProfileId(profileId);
			PreferenceProfiles.getInstance(getHostActivity()).setActiveProfileId(getHostActivity().getProfileId());
			checkBoxAutoSwitch.setChecked(true);
		} else {
			PreferenceProfiles.getInstance(getHostActivity()).setActiveProfileId(getHostActivity().getProfileId());
			checkBoxAutoSwitch.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("autoswitch", true));
		}

		final TextView tvProfileType = (TextView) rootView.findViewById(R.id.textViewProfileType);

		// Profile id 0 is handled as the default profile: its name falls back to the localized
		// default name, and the type buttons, type label and auto-switch box are hidden.
		if (getHostActivity().getProfileId() == 0) {
			final String defaultProfileName = getHostActivity().getString(R.string.default_profile);
			editTextWizardProfileName.setText(PreferenceProfiles.getInstance(getHostActivity()).getString("profile_name", defaultProfileName));
			editTextWizardProfileName.setEnabled(true);
			radioButtonOtherReceiver.setVisibility(View.GONE);
			radioButtonProfileExternal.setVisibility(View.GONE);
			tvProfileType.setVisibility(View.GONE);
			checkBoxAutoSwitch.setVisibility(View.GONE);
		} else {
			editTextWizardProfileName.setText(PreferenceProfiles.getInstance(getHostActivity()).getString("profile_name", ""));
			editTextWizardProfileName.setEnabled(true);
			radioButtonOtherReceiver.setVisibility(View.VISIBLE);
			radioButtonProfileExternal.setVisibility(View.VISIBLE);
			tvProfileType.setVisibility(View.VISIBLE);
		}

		// A missing profile_type counts as "External", so only a stored "Other" checks the
		// other-receiver button and shows the checkbox. For profile 0 this branch can make the
		// checkbox visible again.
		if ("Other".equals(PreferenceProfiles.getInstance(getHostActivity()).getString("profile_type", "External"))) {
			radioButtonOtherReceiver.setChecked(true);
			checkBoxAutoSwitch.setVisibility(View.VISIBLE);
		} else {
			radioButtonProfileExternal.setChecked(true);
			checkBoxAutoSwitch.setVisibility(View.GONE);
		}

		// Both radio listeners toggle the same checkbox, so whichever button fires keeps its
		// visibility in step with the selection.
		radioButtonOtherReceiver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					checkBoxAutoSwitch.setVisibility(View.VISIBLE);
				} else {
					checkBoxAutoSwitch.setVisibility(View.GONE);
				}
			}
		});

		radioButtonProfileExternal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					checkBoxAutoSwitch.setVisibility(View.GONE);
				} else {
					checkBoxAutoSwitch.setVisibility(View.VISIBLE);
				}
			}
		});

		getHostActivity().hideKeyboard();
	}

	@Override
	public boolean onNext() {
		final View rootView = ProfileWizardPage.rootView;

		final EditText editTextWizardProfileName = (EditText) rootView.findViewById(R.id.editTextWizardProfileName);
		final RadioButton radioButtonProfileExternal = (RadioButton) rootView.findViewById(R.id.radioButtonProfileExternal);

		// The duplicate check runs only for new profiles and compares the name with commas
		// removed, so "Home," matches an existing "Home".
		if (getHostActivity().isNewProfile()) {
			final List<String> allProfiles = PreferenceProfiles.getInstance(getHostActivity()).getProfileNamesWithActive(false);
			if (allProfiles.contains(editTextWizardProfileName.getText().toString().replace(",", ""))) {
				EpgManager.getInstance(getHostActivity()).showInfoDialogNoTheme(R.string.profile_exists_title, R.string.profile_exists_msg, getHostActivity());
				return false;
			}
		}

		// Commas are removed before the length test, so a name such as ",," counts as empty.
		if (editTextWizardProfileName.getText().toString().replace(",", "").length() <= 0) {
			EpgManager.getInstance(getHostActivity()).showInfoDialogNoTheme(R.string.profile_empty_title, R.string.profile_empty_msg, getHostActivity());
			return false;
		}

		if (getHostActivity().isNewProfile()) {
			// The saved name keeps any commas; only the checks above remove them.
			PreferenceProfiles.getInstance(getHostActivity()).addProfile(getHostActivity().getProfileId(), editTextWizardProfileName.getText().toString());
			getHostActivity().clearNewProfile();
		} else
			PreferenceProfiles.getInstance(getHostActivity()).updateProfile(getHostActivity().getProfileId(), editTextWizardProfileName.getText().toString());

		PreferenceProfiles.getInstance(getHostActivity()).putString("profile_name", editTextWizardProfileName.getText().toString());

		// The type is "External" when that button is checked and "Other" otherwise, and profile 0
		// always gets "Default" whatever the buttons show.
		String profileType = "Other";
		if (radioButtonProfileExternal.isChecked())
			profileType = "External";

		if (getHostActivity().getProfileId() == 0)
			profileType = "Default";

		PreferenceProfiles.getInstance(getHostActivity()).putString("profile_type", profileType);

		final CheckBox checkBoxAutoSwitch = (CheckBox) rootView.findViewById(R.id.checkBoxWizardAutoSwitch);
		// Auto-switch is saved only for "Other" profiles; for other types the stored value is left
		// unchanged.
		if ("Other".equals(profileType))
			PreferenceProfiles.getInstance(getHostActivity()).putBoolean("autoswitch", checkBoxAutoSwitch.isChecked());

		return true;
	}

	public int getLayoutResId() {
		return R.layout.wizard_00_profile;
	}
}
