/*
 * Shows the data policy as HTML in a WebView and picks its buttons from two inputs: whether
 * consent is already stored and the adFree flag. Accepting stores consent, then tells EpgManager
 * listeners "CONSENT_ACCEPTED". Declining opens a notice, and when that notice closes the policy
 * dialog is opened again through EpgManager.showDataDialog. The dialog cannot be closed by
 * touching outside it or by the back key, so only its buttons close it.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

import java.io.IOException;

public final class DataPolicyDialog extends BaseDialogFragment {

    /**
     * Set by the caller before the dialog is created, and passed on to readDataPolicy and
     * showDataDialog; false forces the accept/decline buttons even when consent is stored, and
     * adds the purchase button.
     */
    public boolean adFree = true;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogLayout = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_datapolicy, null);
        final View layout = dialogLayout;
        WebView webView = (WebView) dialogLayout.findViewById(R.id.webviewpolicy);
        try {
            // If reading the policy throws IOException, the WebView stays empty but the dialog is
            // still built and shown.
            String html = EpgManager.getInstance(getHostActivity()).readDataPolicy(getHostActivity(), "background-color:#ffffff;color:#000000", this.adFree);
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } catch (IOException e) {
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity()).setTitle(R.string.datapolicy).setView(layout).setCancelable(true);
        // Example: consent stored and adFree true gives only a close button; no consent, or adFree
        // false, gives accept and decline.
        if (!EpgManager.getInstance(getHostActivity()).hasDataPolicyConsent(getHostActivity()) || !this.adFree) {
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Consent is stored before listeners are notified, so a listener that checks
                    // hasDataPolicyConsent already sees it.
                    EpgManager.getInstance(DataPolicyDialog.this.getHostActivity()).setDataPolicyConsent(DataPolicyDialog.this.getHostActivity(), true);
                    EpgManager.getInstance(DataPolicyDialog.this.getHostActivity()).notifyListeners("CONSENT_ACCEPTED", null);
                }
            }).setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(DataPolicyDialog.this.getHostActivity(), android.support.design.R.style.Theme_AppCompat_Light_Dialog_Alert);
                    builder.setTitle(R.string.need_datapolicy_title);
                    builder.setMessage(R.string.need_datapolicy_msg);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // This runs on any dismissal of the notice, so declining always leads back to
                    // the policy dialog, with the same adFree value.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialog) {
                            EpgManager.getInstance(DataPolicyDialog.this.getHostActivity());
                            EpgManager.showDataDialog(DataPolicyDialog.this.getHostActivity(), DataPolicyDialog.this.adFree);
                        }
                    });
                    try {
                        builder.create().show();
                    } catch (Exception e) {
                    }
                }
            });
            if (!this.adFree) {
                builder.setNeutralButton(R.string.buy_adfree, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        EpgManager.getInstance(DataPolicyDialog.this.getHostActivity()).notifyListeners("PURCHASE_REQUESTED", null);
                    }
                });
            }
        } else {
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        final AlertDialog alert = builder.create();
        // This overrides the builder's setCancelable(true), so touching outside the dialog does
        // not close it.
        alert.setCancelable(false);
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consume the back key so the dialog cannot be dismissed with it
                return keyCode == 4;
            }
        });
        return alert;
    }
}
