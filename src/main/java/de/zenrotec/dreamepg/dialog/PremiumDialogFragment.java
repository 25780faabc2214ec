/*
 * Builds an alert dialog that offers the premium purchase. The buy image in the layout and the
 * positive button both go through openPremiumLink. That method opens the premium_link resource,
 * and when EpgManager reports isAmazon it falls back to a fixed store URL if the first start
 * fails. installMode is read only while the dialog is built, so it must be set before show(). In
 * install mode the message text is swapped, five text views are hidden, and a support button
 * replaces the buy-later button. Both the buy button and the support button then show a fresh
 * install-mode copy, so the prompt comes back after each choice.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.tasks.FileTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dvbc.player.R;

public final class PremiumDialogFragment extends BaseDialogFragment {
    /**
     * Read in onCreateDialog, so changing it after the dialog exists has no effect; the copies
     * made by the buttons set it to true before showing.
     */
    public boolean installMode = false;

    public final Dialog onCreateDialog(Bundle paramBundle) {
        // Inflated without a parent because the builder attaches the view through setView.
        final View localView1 = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_premium, null);
        ((ImageView) localView1.findViewById(R.id.imageViewBuy)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                PremiumDialogFragment.this.openPremiumLink();
            }
        });

        final AlertDialog.Builder localBuilder = new AlertDialog
                .Builder(getHostActivity(), EpgManager.getInstance(this.getHostActivity()).getDialogTheme())
                .setTitle(R.string.premium_available_title)
                .setView(localView1).setCancelable(true)
                .setPositiveButton(R.string.buy_now, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        PremiumDialogFragment.this.openPremiumLink();
                        // In install mode a new fragment takes the place of the one being closed,
                        // so the prompt reappears; any exception from show is swallowed and the
                        // prompt is then not repeated.
                        if (PremiumDialogFragment.this.installMode) {
                            PremiumDialogFragment localPremiumDialogFragment = new PremiumDialogFragment();
                            // The copy gets this fragment's host activity through its activity
                            // field before it is shown.
                            localPremiumDialogFragment.activity = PremiumDialogFragment.this.getHostActivity();
                            localPremiumDialogFragment.installMode = true;
                            try {
                                localPremiumDialogFragment.show(PremiumDialogFragment.this.getFragmentManager(), "fragment_buy_dialog");
                            } catch (Exception localException) {
                            }
                        }
                    }
                }).setNegativeButton(R.string.buy_later, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // Outside install mode this is the only way besides back or outside touch
                        // to close without opening the link.
                        paramDialogInterface.cancel();
                    }
                });
        // Install mode shows install_msg in textView2 and hides textView3 to textView7, leaving a
        // shorter message.
        if (this.installMode) {
            ((TextView) localView1.findViewById(R.id.textView2)).setText(R.string.install_msg);
            localView1.findViewById(R.id.textView3).setVisibility(View.GONE);
            localView1.findViewById(R.id.textView4).setVisibility(View.GONE);
            localView1.findViewById(R.id.textView5).setVisibility(View.GONE);
            localView1.findViewById(R.id.textView6).setVisibility(View.GONE);
            localView1.findViewById(R.id.textView7).setVisibility(View.GONE);

            // Calling setNegativeButton again replaces the buy-later button set above, so in
            // install mode the negative slot becomes a support button.
            localBuilder.setNegativeButton(R.string.menu_support, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // Starts empty so a failed lookup leaves an empty installer name; the "" +
                    // concatenation turns a null installer name into the text "null".
                    String str = "";
                    try {
                        str = "" + PremiumDialogFragment.this.getHostActivity().getApplication().getPackageManager().getInstallerPackageName(PremiumDialogFragment.this.getHostActivity().getApplication().getPackageName());
                    } catch (Exception e) {
                        // ignore
                    }

                    // The installer name goes into both the subject text and the fourth argument
                    // of the queued contact task.
                    FileTask localFileTask = new FileTask("Contact", Task.TaskPriority.NORMAL_BEFORE,
                            "dream EPG Premium (" + str + ")", str, PremiumDialogFragment.this.getHostActivity());
                    TaskManager.getInstance(PremiumDialogFragment.this.getHostActivity()).addTask(localFileTask);
                    PremiumDialogFragment localPremiumDialogFragment = new PremiumDialogFragment();
                    localPremiumDialogFragment.activity = PremiumDialogFragment.this.getHostActivity();
                    localPremiumDialogFragment.installMode = true;
                    try {
                        // Unlike the copy from the buy button, this copy cannot be dismissed with
                        // back or an outside touch.
                        localPremiumDialogFragment.setCancelable(false);
                        localPremiumDialogFragment.show(PremiumDialogFragment.this.getFragmentManager(), "fragment_buy_dialog");
                    } catch (Exception localException) {
                        // ignore
                    }
                }
            });
        }
        return localBuilder.create();
    }

    /**
     * Opens premium_link with a VIEW intent; if starting it throws, for example because no
     * activity can handle the URI, a fixed store URL is tried only when EpgManager reports
     * isAmazon, otherwise nothing happens.
     */
    final void openPremiumLink() {
        String str = getResources().getString(R.string.premium_link);
        try {
            Intent localIntent1 = new Intent("android.intent.action.VIEW", Uri.parse(str));
            getHostActivity().startActivity(localIntent1);
        } catch (Exception localActivityNotFoundException) {
            if (EpgManager.getInstance(getHostActivity()).isAmazon()) {
                Intent localIntent2 = new Intent("android.intent.action.VIEW", Uri.parse("http://www.amazon.de/dp/B00EQX8LDU"));
                getHostActivity().startActivity(localIntent2);
            }
        }
    }
}
