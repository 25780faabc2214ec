/*
 * Handles the result of an autotimer parse run. On success it queues a timer refresh and presents
 * the returned message either as a long toast or as a dialog, as chosen by showDialog. Failures
 * show nothing.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import de.zenrotec.dvbc.player.R;
import de.zenrotec.dreamepg.api.EpgManager;

import java.text.MessageFormat;

public final class AutoTimerParseAction extends Task {
    private boolean showDialog = false;

    public AutoTimerParseAction(String message, TaskPriority priority, boolean showDialog) {
        super(message, priority);
        this.showDialog = showDialog;
    }

    @Override
    public final void execute(final Activity activity) {
        if (this.success) {
            // The two-argument TimerRefreshAction leaves dataAvailable false, so when it runs it
            // posts the refresh-finished notifications.
            TaskManager.getInstance(activity).addTask(new TimerRefreshAction("Timer Update", TaskPriority.NORMAL));
            if (!this.showDialog) {
                // The message is prefixed with a newline and put into the pattern's first
                // argument. Every apostrophe is then stripped from the formatted text.
                Toast toast = Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.autotimer_parse_result), "\n" + this.message).replace("'", ""), Toast.LENGTH_LONG);
                try {
                    // Any exception from show is swallowed, so the toast or dialog may not appear
                    // and nothing reports it.
                    toast.show();
                } catch (Exception e) {
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
                builder.setTitle(R.string.menu_parse_autotimer);
                builder.setMessage(this.message);
                builder.setPositiveButton(activity.getString(R.string.close), null);
                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
        }
    }
}
