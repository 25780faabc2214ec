/*
 * Reports a failed autotimer operation: when the inherited success flag is false, execute shows a
 * dialog with a fixed title, a localized explanation and the task's message. On success it does
 * nothing.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dvbc.player.R;
import de.zenrotec.dreamepg.api.EpgManager;

public final class AutoTimerDefectAction extends Task {
    protected AutoTimerDefectAction() {
        super(null, null);
    }

    @Override
    public final void execute(Activity activity) {
        if (!this.success) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
            builder.setTitle(R.string.autotimer_defect_title);
            // The localized explanation comes first, then a blank line, then the inherited message
            // text.
            builder.setMessage(activity.getString(R.string.autotimer_defect_msg) + "\n\n" + this.message);
            builder.setPositiveButton(activity.getString(R.string.close), null);
            builder.create().show();
        }
    }
}
