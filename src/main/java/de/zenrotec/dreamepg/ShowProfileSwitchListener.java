/*
 * Handles the Next button of the connection-error dialog by broadcasting
 * SHOW_PROFILE_SWITCH_DIALOG, with no value, to EpgManager's listeners.
 */
package de.zenrotec.dreamepg;

import android.content.DialogInterface;

import de.zenrotec.dreamepg.api.EpgManager;

final class ShowProfileSwitchListener implements DialogInterface.OnClickListener {

    final ProfileAutoSwitcher owner;

    ShowProfileSwitchListener(ProfileAutoSwitcher owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EpgManager.getInstance(owner.context).notifyListeners("SHOW_PROFILE_SWITCH_DIALOG", null);
    }

}
