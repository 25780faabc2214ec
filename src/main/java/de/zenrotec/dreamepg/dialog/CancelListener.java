/*
 * Click handler for the cancel button of the delete-options dialog: it keeps a reference to its
 * fragment but does nothing when clicked.
 */
package de.zenrotec.dreamepg.dialog;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
    final RecordingPathDialogFragment fragment;

    CancelListener(RecordingPathDialogFragment paramRecordingPathDialogFragment) {
        this.fragment = paramRecordingPathDialogFragment;
    }

    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    }
}
