/*
 * Click listener for the No button of the bouquet update prompt; it forwards to the fragment's
 * onUpdateSkipped.
 */
package de.zenrotec.dreamepg.ui;

import android.content.DialogInterface;

final class SkipUpdateClickListener implements DialogInterface.OnClickListener {

    DreamFragment fragment;

    SkipUpdateClickListener(DreamFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.onUpdateSkipped();
    }
}
