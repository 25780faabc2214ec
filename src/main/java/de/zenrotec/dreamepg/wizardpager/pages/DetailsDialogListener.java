/*
 * Builds the second dialog that opens when Details is tapped after a failed connection check. It
 * repeats the failure title, shows the device name and the client's last result message, and
 * offers three buttons. Help opens the setup help page, using the player-specific link when the
 * manager reports the player build. Send to support passes a debug text to the manager's support
 * contact routine; that text is built from the values captured at construction plus the manager's
 * log.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

final class DetailsDialogListener implements DialogInterface.OnClickListener
{
	/**
	 * These hold the bouquet count, connection result and final message text from the connection
	 * check. They are snapshotted here and only read when the support text is built.
	 */
	final WebInterfaceStep page;
	final int deviceCount;
	final boolean connected;
	final String message;

	DetailsDialogListener(WebInterfaceStep page, int deviceCount, boolean connected, String message)
	{
		this.page = page;
		this.deviceCount = deviceCount;
		this.connected = connected;
		this.message = message;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The host activity is fetched statically for each use, so the builder and both button
		// handlers use whichever activity is current when they run.
		AlertDialog.Builder builder = new AlertDialog.Builder(WebInterfaceStep.getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
		builder.setTitle(WebInterfaceStep.getHostActivity().getString(R.string.connection_failed_msg) + " Details:");
		builder.setMessage(DeviceClient.getInstance().deviceName + " " + DeviceClient.getInstance().resultMessage);
		builder.setPositiveButton(R.string.close, null);

		builder.setNeutralButton(R.string.help, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				String helpUrl = WebInterfaceStep.getHostActivity().getString(R.string.help_link_setup);
				if (EpgManager.getInstance().isDreamPlayer())
					helpUrl = WebInterfaceStep.getHostActivity().getString(R.string.help_link_setup_player);

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
				WebInterfaceStep.getHostActivity().startActivity(browserIntent);
			}
		});

		builder.setNegativeButton(R.string.send_to_support, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				// The count is labelled Bouquets because the check stores the bouquet list size in
				// deviceCount. The device name and result message are read live from the client
				// singleton at click time, not from the snapshot.
				String debug = "Bouquets: " + deviceCount + "\n" +
					"Result: " + connected + " " + "\n" +
					"Device Error: " + DeviceClient.getInstance().deviceName + "\n" + message + "\n" + DeviceClient.getInstance().resultMessage + "\n" + EpgManager.getLogText();

				((EpgManager) EpgManager.getInstance(WebInterfaceStep.getHostActivity())).contactSupport("Connection", debug, WebInterfaceStep.getHostActivity());
			}
		});

		AlertDialog dialogEx = builder.create();
		try
		{
			dialogEx.show();
		}
		catch (Exception e)
		{
		}
	}
}
