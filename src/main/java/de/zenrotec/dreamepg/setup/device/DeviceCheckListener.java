/*
 * Keeps a device's enabled flag in step with its checkbox: each check change writes the new state
 * to Shortcut.enabled, which the discovery page's adapter later counts when the user presses next.
 */
package de.zenrotec.dreamepg.setup.device;

import android.widget.CompoundButton;

import de.zenrotec.dreamepg.model.Shortcut;

final class DeviceCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final DeviceDiscoveryPage page;
	final Shortcut device;

	DeviceCheckListener(final DeviceDiscoveryPage inPage, final Shortcut inDevice)
	{
		page = inPage;
		device = inDevice;
	}

	@Override
	public final void onCheckedChanged(final CompoundButton inButtonView, final boolean inIsChecked)
	{
		device.enabled = inIsChecked;
	}
}
