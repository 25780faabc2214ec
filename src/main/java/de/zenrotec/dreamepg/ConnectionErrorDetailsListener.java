/*
 * Opens a second dialog with the connection-error details when Details is pressed in the error
 * dialog that ProfileAutoSwitcher builds. The dialog offers Close, Help and Send to support. Help
 * opens a setup help page through an ACTION_VIEW intent. Send to support passes the check result,
 * the details and the log text to EpgManager.contactSupport.
 */
package de.zenrotec.dreamepg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

final class ConnectionErrorDetailsListener implements DialogInterface.OnClickListener {
    final ProfileAutoSwitcher owner;
    /**
     * Error text chosen in onPostExecute: EpgManager's error message, or the underscore message
     * when the internal host contains an underscore.
     */
    final String details;
    /**
     * Result of the check when the first dialog was built; it is sent to support as the Result
     * line.
     */
    final boolean connected;

    ConnectionErrorDetailsListener(ProfileAutoSwitcher owner, String details, boolean connected) {
        this.owner = owner;
        this.details = details;
        this.connected = connected;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EpgManager.getInstance(owner.context);
        AlertDialog alert = new AlertDialog.Builder(owner.context, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light)
                .setTitle(owner.context.getString(R.string.connection_failed_msg) + " Details:").setMessage(details).setPositiveButton(R.string.close, null)
                .setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String urlStr = owner.context.getString(R.string.help_link_setup);

                        EpgManager.getInstance();
                        // In Dream player mode the Help button opens a separate player help link
                        // instead of the general setup link.
                        if (EpgManager.isDreamPlayer()) {
                            urlStr = owner.context.getString(R.string.help_link_setup_player);
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                        owner.context.startActivity(intent);
                    }
                }).setNegativeButton(R.string.send_to_support, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Activity act = null;

                        // contactSupport gets the Activity only when the switcher's context is
                        // one, and null otherwise.
                        if (owner.context instanceof Activity)
                            act = (Activity) owner.context;
                        // The support text puts the result, DeviceClient's device name, these
                        // details, DeviceClient's result message and EpgManager's log text on
                        // separate lines.
                        EpgManager.getInstance(owner.context).contactSupport("Connection", "\nResult: " + connected + " \nDevice Error: "
                                + DeviceClient.getInstance().deviceName + "\n" + details
                                + "\n" + DeviceClient.getInstance().resultMessage + "\n" + EpgManager.getLogText(), act);
                    }
                }).create();
        // Exceptions from show() are ignored, so a dialog that cannot be shown does nothing.
        try {
            alert.show();
        } catch (Exception e) {
        }
    }

}
