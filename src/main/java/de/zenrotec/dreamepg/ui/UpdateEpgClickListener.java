/*
 * Click listener for the Yes button of the bouquet update prompt. It restarts BackgroundService
 * with extras that request an EPG and movie-link update for the prompted bouquet.
 */
package de.zenrotec.dreamepg.ui;

import android.content.DialogInterface;
import android.content.Intent;

import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.model.Bouquet;

final class UpdateEpgClickListener implements DialogInterface.OnClickListener {

    Bouquet bouquet;
    DreamFragment fragment;

    UpdateEpgClickListener(DreamFragment fragment, Bouquet bouquet) {
        this.fragment = fragment;
        this.bouquet = bouquet;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(DreamFragment.getMainActivity(), BackgroundService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("UPDATE_EPG", true);
        intent.putExtra("UPDATE_MOVIELINK", true);
        // The bouquet is marked by using its title as a boolean extra key set to true.
        intent.putExtra(bouquet.title, true);
        // Any running instance of the service is asked to stop before the start request with the
        // new extras is sent.
        DreamFragment.getMainActivity().stopService(new Intent(DreamFragment.getMainActivity(), BackgroundService.class));
        DreamFragment.getMainActivity().startService(intent);
    }
}
