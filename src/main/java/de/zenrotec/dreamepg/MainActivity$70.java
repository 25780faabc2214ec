package de.zenrotec.dreamepg;

import android.content.DialogInterface;

import de.zenrotec.dreamepg.api.EpgManager;

/**
 * Dialog button that opens the player link, passing whether the build counts as Amazon.
 */
public final class MainActivity$70 implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        EpgManager.openPlayerLink(this.mainActivity, EpgManager.getInstance(this.mainActivity).isAmazon());
    }

    public MainActivity$70(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

}
