/*
 * Builds the premium purchase alert in the app's dialog theme. The positive button hands the
 * purchase to the billing manager of the host activity. The negative button only cancels, so
 * nothing is stored and the dialog can be shown again later.
 */
package de.zenrotec.dreamepg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.billing.BillingManager;
import de.zenrotec.dreamepg.dialog.BaseDialogFragment;
import de.zenrotec.dvbc.player.R;

/**
 * Offers the in-app premium purchase (shown for premium-only actions and as the start-up nag);
 * "buy" starts the purchase through the billing service, "later" closes it.
 */
public final class BuyDialogFragment extends BaseDialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme());
        builder.setTitle(R.string.premium_buy_title);
        builder.setMessage(R.string.premium_buy_msg);
        builder.setPositiveButton(R.string.buy_now, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Only starts the purchase flow. The premium preference is written later by the
                // billing result, not in this handler.
                BillingManager.getInstance(getHostActivity()).buyPremium();
            }
        });
        builder.setNegativeButton(R.string.buy_later, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder.create();
    }
}
