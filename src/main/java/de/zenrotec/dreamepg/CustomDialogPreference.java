/*
 * Adds no behaviour over DialogPreference. Its two-argument constructor is the one that preference
 * XML inflation calls, so settings layouts can name this class.
 */
package de.zenrotec.dreamepg;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Confirmation / button preference of the settings screens: a plain dialog preference whose
 * dialog EpgManager.fixPreferenceClick styles.
 */
public class CustomDialogPreference extends DialogPreference {

	public CustomDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
