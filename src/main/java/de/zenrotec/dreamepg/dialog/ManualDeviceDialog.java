/*
 * Lets the user enter a host name or IP address by hand during device setup. On OK the entry is
 * saved and put at the top of the discovered device list, which gets a fresh adapter. Any running
 * discovery is cancelled, the host and port are stored as the internal connection settings, and a
 * connection check starts with a progress indicator. Nothing happens on OK when deviceHolder was
 * not set.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.adapters.DeviceSelectAdapter;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Shortcut;
import de.zenrotec.dreamepg.setup.device.DeviceDiscoveryPage;
import de.zenrotec.dvbc.player.R;

public final class ManualDeviceDialog extends BaseDialogFragment
{
	public DeviceDiscoveryPage deviceHolder;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		LayoutInflater inflater = LayoutInflater.from(getHostActivity());

		View content = inflater.inflate(R.layout.fragment_manualdevice, null);
		final EditText ipEdit = (EditText) content.findViewById(R.id.editTextIP);
		// Pre-fills a default host name that the user can overwrite.
		ipEdit.setText("fritz.box");

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Dark);
		builder.setTitle(R.string.hostname_or_ip_address).setView(content).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id)
			{
				String ip = ipEdit.getText().toString();

				if (deviceHolder != null)
				{
					DeviceDiscoveryPage page = deviceHolder;
					PreferenceProfiles.getInstance().putString("DEVICES", ip);
					Shortcut device = new Shortcut("", ip, DeviceDiscoveryPage.getHostActivity().getString(R.string.server));
					// Inserting at index 0 puts the manual entry first; the adapter is then
					// rebuilt over the same static list.
					DeviceDiscoveryPage.discoveredDevices.add(0, device);
					DeviceDiscoveryPage.deviceAdapter = new DeviceSelectAdapter(DeviceDiscoveryPage.getHostActivity(), DeviceDiscoveryPage.discoveredDevices);

					// Stop a running discovery before checking the entered host
					if (DeviceDiscoveryPage.discoveryTask != null)
					{
						// Clears the page's searching flag together with cancelling the discovery
						// task; the static task reference is cleared in every case afterwards.
						page.searching = false;
						DeviceDiscoveryPage.discoveryTask.cancel(true);
					}
					DeviceDiscoveryPage.discoveryTask = null;

					PreferenceProfiles.getInstance(DeviceDiscoveryPage.getHostActivity()).putString("edittext_host_internal", device.path);
					// A manually entered host is always stored with port "554".
					PreferenceProfiles.getInstance(DeviceDiscoveryPage.getHostActivity()).putString("edittext_port_internal", "554");
					// ChannelCheckTask is an inner class of the page, so it is created through the
					// page instance, receives the indicator returned by showProgress, and is kept
					// in page.checkTask before running.
					page.checkTask = page.new ChannelCheckTask(DeviceDiscoveryPage.getHostActivity(), page,
							EpgManager.getInstance(DeviceDiscoveryPage.getHostActivity()).showProgress(R.string.check_connection, DeviceDiscoveryPage.getHostActivity()));
					page.checkTask.execute(new String[0]);
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id)
			{
				dialog.cancel();
			}
		});

		return builder.create();
	}

}
