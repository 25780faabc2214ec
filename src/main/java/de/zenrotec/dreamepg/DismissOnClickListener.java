/*
 * Closes the dialog whose button was pressed; the connection check uses it for the OK button of
 * its success message.
 */
package de.zenrotec.dreamepg;

import android.content.DialogInterface;

final class DismissOnClickListener implements android.content.DialogInterface.OnClickListener {
	private final SettingsActivity activity;

	public DismissOnClickListener(SettingsActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int arg1) {
		dialog.dismiss();
	}
}
