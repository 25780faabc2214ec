package de.zenrotec.dreamepg;

import android.content.DialogInterface;

/**
 * List-item listener that only records the tapped index; the action runs when the positive button
 * is pressed.
 */
final class MainActivity$63 implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    MainActivity$63(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.mainActivity.selectedDownloadOption = which;

    }
}
