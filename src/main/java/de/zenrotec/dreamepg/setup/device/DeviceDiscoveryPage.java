/*
 * Finds streaming receivers on the local network and lets the user pick one of them. Binding the
 * view starts a background DiscoveryTask that merges three sources: devices stored in preferences,
 * a one-time probe of addresses sharing the first three parts of the local IP on its own thread,
 * and repeated SSDP multicast searches. Every hit is announced through EpgManager as a
 * DEVICE_DISCOVERED event. propertyChange, registered as a listener in the constructor, collects
 * these events into the static discoveredDevices list and rebuilds one checkbox per device on the
 * UI thread. The shared searching flag ends both the probe and the receive loops. onNext stops the
 * search and, when exactly one device is checked, saves it as the host and runs ChannelCheckTask,
 * which either starts the data update or reports that no channels were found.
 */
package de.zenrotec.dreamepg.setup.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.zenrotec.dreamepg.EpgUpdater;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.WizardActivityPlayer;
import de.zenrotec.dreamepg.adapters.DeviceSelectAdapter;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.dialog.ManualDeviceDialog;
import de.zenrotec.dreamepg.model.Shortcut;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceDiscoveryPage extends WizardFragment implements PropertyChangeListener
{
	/**
	 * Static, so it is shared by every instance of this page: bindView sets it, onPostExecute and
	 * onNext cancel and clear it, and onComplete cancels it.
	 */
	public static AsyncTask<String, Void, Boolean>	discoveryTask;
	/**
	 * Rebuilt by propertyChange on every redraw; onNext reads its enabled count, so it stays null
	 * until the first device has been drawn.
	 */
	public static DeviceSelectAdapter							deviceAdapter;
	/**
	 * Copy-on-write, so propertyChange can remove entries while iterating, because the iterator
	 * works on a snapshot; only propertyChange adds entries.
	 */
	public static CopyOnWriteArrayList<Shortcut>	discoveredDevices	= new CopyOnWriteArrayList<Shortcut>();
	public ChannelCheckTask												checkTask;
	/**
	 * True while a search runs; the subnet loop checks it before each address and the SSDP loop
	 * after each reply, so clearing it ends both.
	 */
	public boolean																searching;

	/**
	 * Static reference to the last bound layout, which DiscoveryTask and the propertyChange
	 * redraws use to find the progress bar and the device container.
	 */
	static View																		rootView;
	/**
	 * discoverDevices starts this thread only while the field is null, so the subnet probe runs
	 * once per page instance, even across recursive passes.
	 */
	private Thread																discoveryThread;
	/**
	 * Holds the checkboxes added by earlier redraws, so the next redraw can remove them from the
	 * layout before adding new ones.
	 */
	private List<CheckBox>														deviceCheckBoxes		= new ArrayList<CheckBox>();

	public DeviceDiscoveryPage()
	{
		super();
		// Registering here is what routes DEVICE_DISCOVERED events to propertyChange; onDestroy
		// removes the listener again.
		EpgManager.getInstance(getHostActivity()).addListener(this);
	}

	@Override
	public void onDestroy()
	{
		EpgManager.getInstance(getActivity()).removeListener(this);
		super.onDestroy();
	}

	/**
	 * Runs discoverDevices off the UI thread. searchEnabled is always true here, so every SSDP
	 * pass uses the 8 second receive timeout and the search repeats.
	 */
	final class DiscoveryTask extends AsyncTask
	{
		private boolean								searchEnabled;
		private List<Shortcut>				foundDevices;
		private DeviceDiscoveryPage	page;

		public DiscoveryTask(final DeviceDiscoveryPage inPage)
		{
			page = inPage;
			searchEnabled = true;
		}

		@Override
		protected final Object doInBackground(final Object[] inArg0)
		{
			// With a count of 10, the nested calls cover counts 10 down to -1, which makes twelve
			// SSDP passes in total.
			foundDevices = discoverDevices(searchEnabled, 10);
			return null;
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			// Runs on the UI thread after all passes are done: it hides the spinner, cancels and
			// forgets the static task, and clears searching so the subnet thread stops and a later
			// bindView can start a new search.
			final DeviceDiscoveryPage discoveryPage = page;
			((ProgressBar) rootView.findViewById(R.id.progressSearchDevices)).setVisibility(View.GONE);

			if (discoveryTask != null)
				discoveryTask.cancel(true);
			discoveryTask = null;

			discoveryPage.searching = false;
		}
	}

	/**
	 * Stores the page key in the arguments bundle under "key", so the key is kept when Android
	 * recreates the fragment.
	 */
	public static DeviceDiscoveryPage newInstance(final String inKey)
	{
		final Bundle args = new Bundle();
		args.putString("key", inKey);

		final DeviceDiscoveryPage fragment = new DeviceDiscoveryPage();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void bindView(final View inView)
	{
		// Kept static so the discovery callbacks, which may run after this call has returned, can
		// still reach the current layout.
		DeviceDiscoveryPage.rootView = inView;
		inView.findViewById(R.id.scrollview_text);

		// Search devices
		if (!searching)
		{
			if (!searching)
			{
				searching = true;
				getHostActivity();
				discoveryTask = new DiscoveryTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
			}
		}
	}

	/**
	 * Runs one discovery pass. Then, while inAddDiscovery is set and inDiscoveryCount is at least
	 * 0, it calls itself with the count lowered by one. Results from nested passes reach the page
	 * only through DEVICE_DISCOVERED events, because their returned lists are discarded.
	 */
	public final List<Shortcut> discoverDevices(final boolean inAddDiscovery, final int inDiscoveryCount)
	{
		EpgManager.logDebug("Starting device discovery...");
		final List<String> seenAddresses = new ArrayList<String>();
		final List<Shortcut> devices = new ArrayList<Shortcut>();

		// Stored devices come first, read as a semicolon-separated list. Blank entries are skipped
		// but still counted, so "a;;b" produces names ending in 1 and 3.
		final String installedDevices = PreferenceProfiles.getInstance().getString("DEVICES_INSTALLED", "");
		final String[] addressList = installedDevices.split(";");
		for (int i = 0; i < addressList.length; i++)
		{
			if (addressList[i].trim().length() > 0)
			{
				// Add installed devices
				final Shortcut device = new Shortcut("", addressList[i], "FritzBox " + (i + 1), true);
				// Marking stored devices as expanded lets propertyChange replace them when a
				// matching device is reported later.
				device.expanded = true;

				devices.add(device);

				EpgManager.getInstance(getHostActivity()).notifyListeners("DEVICE_DISCOVERED", device);
			}
		}

		// The thread captures this call's devices and seenAddresses lists, so an address handled
		// by the probe is skipped by this call's SSDP loop, and the other way round.
		if (discoveryThread == null)
		{
			discoveryThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Wait a moment
						Thread.sleep(5000);

						// Check local subnet
						final String localIp = DeviceClient.getLocalIp();
						for (int i = 1; i < 256; i++)
						{
							if (!searching)
								break;
							if (localIp != null && localIp.lastIndexOf(".") > 0)
							{
								final String ip = localIp.substring(0, localIp.lastIndexOf(".") + 1) + i;
								final String macAddress = EpgManager.getMacAddress(ip);

								if (!seenAddresses.contains(ip))
								{
									seenAddresses.add(ip);
									DeviceClient deviceClient = DeviceClient.getInstance();
									if (deviceClient.isHostReachable(ip))
									{
										EpgManager.logDebug("DEBUG: Checking manual IP " + ip + " reachable.");
										// Probe hits have an empty name and type, so
										// isSupportedDevice accepts them on reachability alone.
										addDevice(devices, macAddress, "", "", ip);
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						EpgManager.logError("Exception in Thread", e);
					}
				}
			});
			discoveryThread.start();
		}

		EpgManager.logDebug("DEBUG: Sending discover packet");
		MulticastSocket socket = null;
		try
		{
			// SSDP search packet
			final InetAddress group = InetAddress.getByName("239.255.255.250");
			// Binds port 1900 and joins the standard SSDP multicast group, so replies to the
			// M-SEARCH below reach this socket.
			socket = new MulticastSocket(1900);
			socket.setReuseAddress(true);
			// A receive that waits longer than this timeout throws, which ends the pass: after 8
			// seconds in repeated mode, otherwise after 30 seconds.
			if (inAddDiscovery)
				socket.setSoTimeout(8000);
			else
				socket.setSoTimeout(30000);
			socket.joinGroup(group);

			// Send packet
			final byte[] sendBuffer = "M-SEARCH * HTTP/1.1\r\nST: urn:ses-com:device:SatIPServer:1\r\nMX: 3\r\nMAN: \"ssdp:discover\"\r\nHOST: 239.255.255.250:1900\r\n\r\n".getBytes("UTF-8");
			// The M-SEARCH asks only for Sat>IP servers and allows devices to delay their replies
			// by up to 3 seconds.
			final DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, group, 1900);
			socket.send(sendPacket);

			// Receive responses
			do
			{
				// The loop condition is checked only after a receive returns, so once searching is
				// cleared the pass still waits for one more reply or for the timeout.
				final byte[] receiveBuffer = new byte[8192];
				final DatagramPacket incomingPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
				socket.receive(incomingPacket);

				final String searchResult = incomingPacket.getAddress().getHostAddress();
				// Each call has its own seenAddresses, so a device that answers every pass is
				// fetched and reported again in each; propertyChange keeps it from being listed
				// twice.
				if (!seenAddresses.contains(searchResult))
				{
					seenAddresses.add(searchResult);

					// The description XML is fetched from the address that parseSsdpLocation reads
					// from the reply, and the model, friendly name and device type are taken from
					// its tags.
					final String serviceInfo = EpgManager.getInstance(getHostActivity()).parseSsdpLocation(incomingPacket);
					final String xml = EpgManager.getInstance(getHostActivity()).httpGet(serviceInfo);
					final String modelName = EpgManager.getInstance(getHostActivity()).extractXmlTag(xml, "modelName");
					final String friendlyName = EpgManager.getInstance(getHostActivity()).extractXmlTag(xml, "friendlyName");
					final String deviceType = EpgManager.getInstance(getHostActivity()).extractXmlTag(xml, "deviceType");
					final String macAddress = EpgManager.getMacAddress(searchResult);

					EpgManager.logDebug("DEBUG: Device found: " + searchResult + "/" + macAddress + "/" + modelName + "/" + friendlyName + "/" + deviceType);

					addDevice(devices, macAddress, friendlyName, deviceType, searchResult);
				}
			}
			while (searching);
		}
		catch (Exception ex)
		{
		}
		finally
		{
			// Closing in finally also runs after the timeout exception, so each pass releases port
			// 1900 before the nested pass binds it again.
			if (socket != null)
				socket.close();
		}

		if (inAddDiscovery && inDiscoveryCount >= 0)
		{
			discoverDevices(inAddDiscovery, inDiscoveryCount - 1);
		}

		return devices;
	}

	/**
	 * Inserts the device at the front of the list and announces it, but only if containsDevice
	 * finds no match and isSupportedDevice accepts it. Otherwise the list is left unchanged and no
	 * event is sent.
	 */
	public static void addDevice(final List<Shortcut> inDevices, final String inMacAddress, final String inFriendlyName, final String inType, final String inIpAddress)
	{
		final Shortcut device = new Shortcut(inMacAddress, inIpAddress, inFriendlyName, false);

		if (!containsDevice(inDevices, device))
		{
			if (isSupportedDevice(inFriendlyName, inType, inIpAddress))
			{
				device.enabled = true;
				inDevices.add(0, device);

				EpgManager.getInstance(getHostActivity()).notifyListeners("DEVICE_DISCOVERED", device);
			}
		}
	}

	/**
	 * Accepts a Sat>IP server whose friendly name contains the fixed marker, compared in upper
	 * case so that letter case does not matter. In every other case the device is accepted only if
	 * EpgUpdater reports its address as reachable.
	 */
	private static boolean isSupportedDevice(final String inFriendlyName, final String inType, final String inIpAddress)
	{
		if (inType != null && inType.equals("urn:ses-com:device:SatIPServer:1"))
		{
			if (inFriendlyName != null && inFriendlyName.toUpperCase().contains("FRITZ"))
				return true;
		}
		if (EpgUpdater.getInstance(getHostActivity()).isHostReachable(inIpAddress))
			return true;

		return false;
	}

	@Override
	public final boolean onNext()
	{
		// Stop searching
		if (discoveryTask != null)
			searching = false;
		// searching is cleared only when a task exists; the static task is then cancelled and
		// forgotten.
		if (discoveryTask != null)
			discoveryTask.cancel(true);
		discoveryTask = null;

		// Switch to single device
		if (deviceAdapter != null && deviceAdapter.countEnabled() == 1)
		{
			// With exactly one device checked, the loop keeps the last enabled entry, which is
			// that device; its path is saved as the internal host, with the port fixed at 554.
			Shortcut device = null;
			for (int i = 0; i < deviceAdapter.getCount(); i++)
				if (deviceAdapter.getItem(i).enabled)
					device = deviceAdapter.getItem(i);
			if (device != null)
			{
				PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_host_internal", device.path);
				PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_port_internal", "554");

				// The progress dialog returned by showProgress is handed to the task, which
				// dismisses it when the check ends.
				checkTask = new ChannelCheckTask(getHostActivity(), this, EpgManager.getInstance(getHostActivity()).showProgress(R.string.check_connection, getHostActivity()));
				checkTask.execute();
			}

			// Every branch returns false, so the page never advances by itself; after a successful
			// channel check, onCheckPostExecute calls the host activity's startDataUpdate.
			return false;
		}
		else
		// Warn user to switch to single device
		if (deviceAdapter != null && deviceAdapter.countEnabled() > 1)
		{
			// With more than one device checked, only a notice is shown and the page stays. Any
			// exception from show() is ignored.
			final AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
			builder.setTitle(R.string.more_device_selected_title);
			builder.setMessage(R.string.more_device_selected_msg);
			builder.setPositiveButton(R.string.close, null);
			final AlertDialog dialog = builder.create();
			try
			{
				dialog.show();
			}
			catch (Exception e)
			{
				// ignore exception
			}
		}
		else
		{
			// This branch handles both the case with no adapter yet and the case with no device
			// checked.
			final AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
			builder.setTitle(R.string.no_device_selected_title);
			builder.setMessage(R.string.no_device_selected_msg);
			builder.setPositiveButton(R.string.close, null);
			final AlertDialog dialog = builder.create();
			try
			{
				dialog.show();
			}
			catch (Exception e)
			{
				// ignore exception
			}
		}
		return false;
	}

	/**
	 * Two devices count as the same when both kind and label match, or when the paths match. Null
	 * fields never match, so an entry with a null kind or label can be found only by its path.
	 */
	private static boolean containsDevice(final List<Shortcut> inDevices, final Shortcut inDevice)
	{
		for (final Shortcut d : inDevices)
		{
			if (d.kind != null && d.kind.equals(inDevice.kind) && d.label != null && d.label.equals(inDevice.label))
				return true;

			if (d.path != null && d.path.equals(inDevice.path))
				return true;
		}

		return false;
	}

	/**
	 * Reloads bouquets off the UI thread and counts all services to decide whether any channels
	 * are available; onPostExecute then runs on the UI thread.
	 */
	public final class ChannelCheckTask extends AsyncTask
	{
		private int																channelCount;
		private boolean														hasChannels			= false;
		private final Activity										activity;
		private final DeviceDiscoveryPage	page;
		private final DialogInterface							dialog;

		public ChannelCheckTask(final Activity inActivity, final DeviceDiscoveryPage inPage, final DialogInterface inDialog)
		{
			page = inPage;
			activity = inActivity;
			dialog = inDialog;
		}

		@Override
		protected final Object doInBackground(final Object[] inArg0)
		{
			// The bouquet update and the cache clear happen before the count. hasChannels is true
			// for any count above zero, so 0 services leads to the no-channels dialog.
			EpgUpdater.getInstance(activity).updateBouquets(activity);
			EpgManager.getInstance(activity).clearBouquets();

			channelCount = EpgManager.getInstance(activity).getAllServices().size();
			hasChannels = channelCount > 0;

			return null;
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			try
			{
				// Errors while dismissing are swallowed, so onCheckPostExecute still runs.
				if (dialog != null)
					dialog.dismiss();
			}
			catch (Exception e)
			{
			}

			onCheckPostExecute(hasChannels);
		}
	}

	/**
	 * With channels, clears picons and starts the data update; the cast requires the host activity
	 * to be a WizardActivityPlayer. Without channels, shows the no-channels notice and stays on
	 * the page.
	 */
	private static void onCheckPostExecute(final boolean inHasChannels)
	{
		if (inHasChannels)
		{
			EpgManager.getInstance(getHostActivity()).clearPicons();

			// Start data update
			((WizardActivityPlayer) getHostActivity()).startDataUpdate();
		}
		else
		{
			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
			builder.setTitle(R.string.nochannels_title);
			builder.setMessage(R.string.nochannels_msg);
			builder.setPositiveButton(R.string.close, null);
			final android.support.v7.app.AlertDialog dialog = builder.create();
			try
			{
				dialog.show();
			}
			catch (Exception e)
			{
				// ignore exception
			}
		}
	}

	/**
	 * Merges each DEVICE_DISCOVERED event into discoveredDevices and redraws the device
	 * checkboxes; other property names are ignored. Events arrive from discovery threads, so all
	 * view work goes through runOnUiThread.
	 */
	@Override
	public final void propertyChange(final PropertyChangeEvent e)
	{
		if ("DEVICE_DISCOVERED".equals(e.getPropertyName()))
		{
			final Shortcut newDevice = (Shortcut) e.getNewValue();

			// Remove devices which have been set through settings -->
			List<Shortcut> l = discoveredDevices;
			// First removes at most one stored (expanded) entry that matches the new device by
			// kind and label or by path, so a network hit replaces a preference entry instead of
			// doubling it.
			for (final Shortcut d : l)
			{
				if (d.expanded)
				{
					if (d.kind != null && d.kind.equals(newDevice.kind) && d.label != null && d.label.equals(newDevice.label))
					{
						l.remove(d);
						break;
					}

					if (d.path != null && d.path.equals(newDevice.path))
					{
						l.remove(d);
						break;
					}
				}
			}
			// Ende Remove devices which have been set through settings <--

			if (!containsDevice(discoveredDevices, newDevice))
			{
				// A device not yet listed is appended and the list is redrawn. A device already
				// listed skips the add, and the list is still redrawn by the branch below.
				discoveredDevices.add(newDevice);

				if (discoveredDevices.size() > 0)
				{
					getHostActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Before the first bindView rootView is null; then nothing is drawn
							// and deviceAdapter stays as it was.
							if (rootView != null)
							{
								ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressSearchDevices);
								if (progressBar != null)
									progressBar.setVisibility(View.GONE);

								DeviceSelectAdapter da = new DeviceSelectAdapter(getHostActivity(), discoveredDevices);
								LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layoutDevices);

								// Clear list
								for (CheckBox cb : deviceCheckBoxes)
									layout.removeView(cb);

								// Add devices
								for (int i = 0; i < da.getCount(); i++)
								{
									// Each device gets a new themed checkbox, bound through
									// DeviceCheckListener, so toggling it updates that device's
									// enabled flag.
									final CheckBox cb = new CheckBox(new ContextThemeWrapper(getHostActivity(), R.style.WizardFormLabelCheckbox));
									final Shortcut device = da.getItem(i);
									// A device with a non-empty kind shows the kind with the path
									// in parentheses on the next line; otherwise only the path is
									// shown.
									if (device.kind != null && device.kind.length() != 0)
										cb.setText(device.kind + "\n(" + device.path + ")");
									else
										cb.setText(device.path);
									cb.setChecked(device.enabled);
									cb.setOnCheckedChangeListener(new DeviceCheckListener(DeviceDiscoveryPage.this, device));

									deviceCheckBoxes.add(cb);
									layout.addView(cb);
								}

								// Publishing the new adapter makes onNext count the devices that
								// were just drawn.
								deviceAdapter = da;
							}
						}
					});
				}
			}
			else if (discoveredDevices.size() > 0)
			{
				// Redraws from the unchanged list when the reported device was already present.
				getHostActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressSearchDevices);
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);

						DeviceSelectAdapter da = new DeviceSelectAdapter(getHostActivity(), discoveredDevices);
						LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layoutDevices);

						// Clear list
						for (CheckBox cb : deviceCheckBoxes)
							layout.removeView(cb);

						// Add devices
						for (int i = 0; i < da.getCount(); i++)
						{
							final CheckBox cb = new CheckBox(new ContextThemeWrapper(getHostActivity(), R.style.WizardFormLabelCheckbox));
							final Shortcut device = da.getItem(i);
							if (device.kind != null && device.kind.length() != 0)
								cb.setText(device.kind + "\n(" + device.path + ")");
							else
								cb.setText(device.path);
							cb.setChecked(device.enabled);
							cb.setOnCheckedChangeListener(new DeviceCheckListener(DeviceDiscoveryPage.this, device));

							deviceCheckBoxes.add(cb);
							layout.addView(cb);
						}

						deviceAdapter = da;
					}
				});
			}
		}
	}

	/**
	 * Stops the search and opens the manual device dialog, passing this page as its deviceHolder;
	 * any exception is only logged.
	 */
	@Override
	public final void onComplete()
	{
		final ManualDeviceDialog m = new ManualDeviceDialog();
		try
		{
			m.deviceHolder = this;

			// Stop searching
			searching = false;
			if (discoveryTask != null)
				discoveryTask.cancel(true);

			m.show(getHostActivity().getFragmentManager(), "fragment_manual_dialog");
		}
		catch (Exception e)
		{
			EpgManager.logDebug("Exception: " + e);
		}
	}

	@Override
	public final int getLayoutResId()
	{
		return R.layout.wizard_dvb_02_connection;
	}
}
