/*
 * Dialog dismiss listener that stops the swipe-refresh spinner by calling hideRefreshing on its
 * fragment.
 */
package de.zenrotec.dreamepg.ui;

import android.content.DialogInterface;

final class RefreshOnDismissListener implements DialogInterface.OnDismissListener {

    DreamFragment fragment;

    RefreshOnDismissListener(DreamFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        fragment.hideRefreshing();
    }
}
