/*
 * Handles the outcome of switching the device to a service. A failure that mentions standby
 * prompts the user and, on OK, hands this same task back to TaskManager; other failures show an
 * error. Both outcomes post ACTIVE_SERVICE_INFORMATION with the service, and a success may also
 * toast the event now playing on it.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dvbc.player.R;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Service2;

public final class ZapFailedAction extends Task {
    private final Service2 service;
    private final boolean showInfo;
    /**
     * This is set once the standby prompt has been confirmed, so a later standby failure of the
     * same task skips the prompt and shows the error instead.
     */
    boolean dialogShown = false;

    public ZapFailedAction(String message, TaskPriority priority, Service2 service, boolean showInfo) {
        super(message, priority);
        this.service = service;
        this.showInfo = showInfo;
    }

    /**
     * Defaults showInfo to true.
     */
    public ZapFailedAction(String message, TaskPriority priority, Service2 service) {
        this(message, priority, service, true);
    }

    public final Service2 getService() {
        return this.service;
    }

    public final boolean isDialogShown() {
        return this.dialogShown;
    }

    @Override
    public final void execute(final Activity activity) {
        if (!this.success) {
            // The match ignores case, and a null message goes straight to the error branch.
            if (this.message != null && this.message.toLowerCase().contains("standby") && !this.dialogShown) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
                builder.setTitle(R.string.start_device);
                builder.setMessage(R.string.standby_msg);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Retry the zap once after the user confirmed
                        ZapFailedAction.this.dialogShown = true;
                        TaskManager.getInstance(activity).addTask(ZapFailedAction.this);
                    }
                });
                // Cancel only dismisses the dialog; the task is not queued again.
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            } else {
                // The error text comes from DeviceClient's resultMessage, not from this task's
                // message.
                EpgManager.getInstance(activity).showMessage(activity, activity.getString(R.string.zap_failed), DeviceClient.getInstance().resultMessage, false);
            }
            EpgManager.getInstance(activity).notifyListeners("ACTIVE_SERVICE_INFORMATION", this.service);
        } else {
            EpgManager.getInstance(activity).notifyListeners("ACTIVE_SERVICE_INFORMATION", this.service);
            if (this.showInfo) {
                // Looks the event up by service reference and serviceName2, passing the localized
                // no-details text.
                EpgEvent nowPlayingEvent = EpgManager.getInstance(activity).database.getNowPlayingEvent(this.service.getServiceRef(), this.service.serviceName2, activity.getString(R.string.no_details));
                // No toast is shown when there is no event, the event is flagged, it has no name,
                // or its name is exactly "*****".
                if (nowPlayingEvent != null && !nowPlayingEvent.flagged && nowPlayingEvent.getName() != null && !nowPlayingEvent.getName().equals("*****")) {
                    EpgManager.getInstance(activity);
                    // The toast is also skipped on DreamPlayer and on Android TV.
                    if (!EpgManager.isDreamPlayer()) {
                        String str = activity.getString(R.string.now_playing_string) + ": " + nowPlayingEvent.getName();
                        EpgManager.getInstance(activity);
                        if (!EpgManager.isAndroidTv()) {
                            Task.showToast(activity, str, -1);
                        }
                    }
                }
            }
        }
    }
}
