/*
 * Shows a rating dialog with a RatingBar and routes the user by the score when they press save. A
 * score of 4 or more opens a follow-up asking them to rate in the store. Anything lower opens a
 * follow-up offering feedback, which queues a contact FileTask. In both branches the follow-up is
 * shown first and the rating dialog is cancelled afterwards. The no buttons only close the dialog
 * they belong to.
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
import android.widget.RatingBar;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.tasks.FileTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dvbc.player.R;

public final class RateDialogFragment extends BaseDialogFragment {
    public final Dialog onCreateDialog(Bundle paramBundle) {
        View localView = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_rate, null);
        // Final so the button listener can read the bar's value at click time rather than when the
        // dialog is built.
        final RatingBar localRatingBar = (RatingBar) localView.findViewById(R.id.ratingBar);
        return new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(this.getHostActivity()).getDialogTheme())
                .setTitle(R.string.rate_title)
                .setView(localView).setCancelable(true)
                .setNegativeButton(getHostActivity().getString(R.string.rating_no), null)
                .setPositiveButton(R.string.rating_save, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        float rating = localRatingBar.getRating();
                        AlertDialog.Builder localBuilder;
                        // Example: 4.0 or 4.5 stars leads to the store prompt, while 3.5 or an
                        // untouched bar at 0 leads to the feedback prompt.
                        if (rating >= 4.0F) {
                            localBuilder = new AlertDialog.Builder(RateDialogFragment.this.getHostActivity(),
                                    EpgManager.getInstance(RateDialogFragment.this.getHostActivity()).getDialogTheme());
                            localBuilder.setTitle(R.string.rate_title);
                            localBuilder.setMessage(R.string.rate_store);
                            localBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    // Uses premium_link by default and switches to free_link only
                                    // when the demo_installed preference is true and EpgManager
                                    // does not report isAmazon.
                                    String str = RateDialogFragment.this.getHostActivity().getResources().getString(R.string.premium_link);
                                    if (PreferenceProfiles.getInstance(RateDialogFragment.this.getHostActivity()).getBoolean("demo_installed", false)
                                            && !EpgManager.getInstance(RateDialogFragment.this.getHostActivity()).isAmazon()) {
                                        str = RateDialogFragment.this.getHostActivity().getResources().getString(R.string.free_link);
                                    }
                                    // If no activity can open the link, the exception is swallowed
                                    // and the prompt simply closes.
                                    try {
                                        Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(str));
                                        RateDialogFragment.this.getHostActivity().startActivity(localIntent);
                                    } catch (Exception localActivityNotFoundException) {
                                    }
                                }
                            });
                            localBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                }
                            });
                            // The follow-up is a plain AlertDialog on the host activity, not a
                            // fragment, so cancelling the rating dialog on the next line does not
                            // close it.
                            localBuilder.create().show();
                            paramDialogInterface.cancel();
                        } else {
                            localBuilder = new AlertDialog.Builder(RateDialogFragment.this.getHostActivity(),
                                    EpgManager.getInstance(RateDialogFragment.this.getHostActivity()).getDialogTheme());
                            localBuilder.setTitle(R.string.rate_title);
                            localBuilder.setMessage(R.string.rate_optimize);
                            localBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    // Queued with the subject "App rating" and null as the fourth
                                    // argument, where the premium dialog passes the installer
                                    // name.
                                    FileTask localFileTask = new FileTask("Contact", Task.TaskPriority.NORMAL_BEFORE,
                                            "App rating", null, RateDialogFragment.this.getHostActivity());
                                    TaskManager.getInstance(RateDialogFragment.this.getHostActivity()).addTask(localFileTask);
                                }
                            });
                            // No listener, so declining feedback just closes the prompt.
                            localBuilder.setNegativeButton(R.string.no, null);
                            localBuilder.create().show();
                            paramDialogInterface.cancel();
                        }
                    }
                }).create();
    }
}
