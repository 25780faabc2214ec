/*
 * Dialog for adding a device by hand. On OK it stores the entered address in the preferences and
 * makes the name unique against the host page's device list. It then removes existing entries with
 * the same path, puts the new Shortcut first, rebuilds the page's adapter and asks the wizard
 * activity to refresh. The host field must be set before OK is pressed, because a null host makes
 * OK do nothing.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.dreamepg.adapters.DeviceSelectAdapter;
import de.zenrotec.dreamepg.dialog.BaseDialogFragment;
import de.zenrotec.dreamepg.model.Shortcut;
import de.zenrotec.dvbc.player.R;

public final class ManualSetupDialog extends BaseDialogFragment 
{
	DeviceDiscoveryPage host;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final View textEntryView = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_manualsetup, null);

		final EditText ipField = (EditText)textEntryView.findViewById(R.id.editTextIP);
		final EditText deviceNameField = (EditText)textEntryView.findViewById(R.id.editTextDeviceName);
		// Prefills a default device name that the user can overwrite.
		deviceNameField.setText("Android/Fire TV");

		return new AlertDialog.Builder(getHostActivity())
			.setTitle(R.string.enterip)
			.setView(textEntryView)
			.setCancelable(true)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					String ip = ipField.getText().toString();
					String name = deviceNameField.getText().toString();

					if (host != null)
					{
						DeviceDiscoveryPage page = host;
						PreferenceProfiles.getInstance(page.getHostActivity()).putString("DEVICES", ip);

						// Append a number until the device name is unique
						int suffix = 2;
						// The suffix is appended to the already suffixed name, so with "Box" and
						// "Box2" both taken the result is "Box23".
						while (page.containsName(page.devices, name))
						{
							name = name + suffix;
							suffix++;
						}

						// The first Shortcut argument is empty, and only path, which holds the
						// address, is compared when removing duplicates.
						Shortcut device = new Shortcut("", ip, name);
						for (Shortcut existing : page.devices)
						{
							if (existing.path.equals(device.path))
							{
								page.devices.remove(existing);
							}
						}
						page.devices.add(0, device);
						// The adapter is rebuilt over the updated list, and refreshDevices is
						// called only when the host activity is a WizardActivityMaterial.
						page.deviceAdapter = new DeviceSelectAdapter(page.getHostActivity(), page.devices);
						if (page.getHostActivity() instanceof WizardActivityMaterial)
						{
							((WizardActivityMaterial) page.getHostActivity()).refreshDevices();
						}
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
				}
			}).create();
	}

}
