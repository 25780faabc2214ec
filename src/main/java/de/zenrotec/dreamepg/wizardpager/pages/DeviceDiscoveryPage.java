/*
 * Finds TV devices on the local network for a setup wizard and lets the user choose which ones to
 * keep. When the page is shown, it starts a background DiscoverDevicesTask. The task first
 * re-announces devices stored in preferences, then sends an SSDP M-SEARCH and reads replies until
 * a socket timeout or until the search flag is cleared. Each device found is broadcast through
 * EpgManager as a DEVICE_DISCOVERED event, and propertyChange merges it into the shared static
 * list and rebuilds the list adapter on the UI thread. The static fields outlive a single fragment
 * instance, so a re-created page does not start a second search while one is running.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.adapters.DeviceSelectAdapter;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Shortcut;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wizard page that searches the local network for Android TV / Fire TV devices.
 */
public final class DeviceDiscoveryPage extends WizardFragment implements PropertyChangeListener {
    // Static discovery state (preserved across page re-creation)
    static CopyOnWriteArrayList<Shortcut> devices = new CopyOnWriteArrayList<>();
    /**
     * Public and static because DeviceSetupPage's CheckDevicesTask reads its items directly;
     * whatever this adapter holds when onNext succeeds is what the next page checks.
     */
    public static DeviceSelectAdapter deviceAdapter;
    /**
     * True while a scan is running. It keeps onShowPage from starting a second task and keeps the
     * receive loop in discoverDevices going. showManualDialog, onNext and onPostExecute clear it.
     */
    static boolean searching = false;
    /**
     * Kept so the scan can be cancelled from showManualDialog and onNext; set back to null when
     * the task finishes.
     */
    static AsyncTask<String, Void, Boolean> discoveryTask;
    /**
     * Root view of the most recently shown page, used by the listener and by the task's
     * onPostExecute, which can run after the instance that started them has been replaced.
     */
    static View pageView;

    private ListView deviceList;

    /** Create a new device discovery page. */
    public static DeviceDiscoveryPage newInstance(final String key) {
        final Bundle args = new Bundle();
        args.putString("key", key);
        DeviceDiscoveryPage fragment = new DeviceDiscoveryPage();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stops discovery before opening the manual entry dialog. Clearing searching ends the receive
     * loop after its current receive, and cancel(true) also interrupts the task thread. Any
     * exception thrown while showing the dialog is swallowed.
     */
    protected final void showManualDialog() {
        ManualSetupDialog md = new ManualSetupDialog();
        try {
            md.host = this;
            searching = false;
            if (discoveryTask != null) {
                discoveryTask.cancel(true);
            }
            md.show(getHostActivity().getFragmentManager(), "fragment_manual_dialog");
        } catch (final Exception ex) {
        }
    }

    /**
     * Compares case-insensitively against kind, not label; returns false for an empty list, and a
     * null name throws when equalsIgnoreCase is called on it.
     */
    static boolean containsName(final List<Shortcut> list, final String name) {
        for (final Shortcut s : list) {
            if (name.equalsIgnoreCase(s.kind)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // Any other property name is ignored.
        if ("DEVICE_DISCOVERED".equals(evt.getPropertyName())) {
            Shortcut newFound = (Shortcut) evt.getNewValue();

            // An expanded entry, which comes from stored configuration, that matches the new
            // device by kind plus label or by path is removed so the fresh entry can replace it.
            // Only the first match is removed. Removing inside the loop does not throw, because a
            // CopyOnWriteArrayList iterator walks a snapshot.
            for (final Shortcut shortcut : devices) {
                if (!shortcut.expanded) {
                    continue;
                }

                if (shortcut.kind != null && shortcut.kind.equals(newFound.kind) && shortcut.label != null && shortcut.label.equals(newFound.label)) {
                    devices.remove(shortcut);
                    break;
                }
                if (shortcut.path != null && shortcut.path.equals(newFound.path)) {
                    devices.remove(shortcut);
                    break;
                }
            }
            // After that removal, a remaining non-expanded entry with the same key still counts as
            // a duplicate. In that case the list is left unchanged, but the adapter is rebuilt
            // anyway.
            if (!isDuplicate(devices, newFound)) {
                // Add if not already known
                devices.add(newFound);
                if (devices.size() > 0) {
                    // propertyChange can be reached from the discovery task's background thread
                    // through notifyListeners, so all view work is posted to the UI thread.
                    getHostActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            View loading = pageView.findViewById(R.id.progressSearchDevices);
                            if (loading != null) {
                                loading.setVisibility(View.GONE);
                            }
                            // A new adapter is built over the shared list each time instead of
                            // notifying the existing one.
                            deviceAdapter = new DeviceSelectAdapter(getHostActivity(), devices);
                            deviceList.setAdapter(deviceAdapter);
                        }
                    });
                }
            } else if (devices.size() > 0) {
                getHostActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        View loading = pageView.findViewById(R.id.progressSearchDevices);
                        if (loading != null) {
                            loading.setVisibility(View.GONE);
                        }
                        deviceAdapter = new DeviceSelectAdapter(getHostActivity(), devices);
                        deviceList.setAdapter(deviceAdapter);
                    }
                });
            }
        }
    }

    private static boolean isDuplicate(final List<Shortcut> devices, final Shortcut newFound) {
        for (final Shortcut shortcut : devices) {
            if (shortcut.kind != null && shortcut.kind.equals(newFound.kind) && shortcut.label != null && shortcut.label.equals(newFound.label)) {
                return true;
            }
            if (shortcut.path != null && shortcut.path.equals(newFound.path)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final void onShowPage(View rootView) {
        super.onShowPage(rootView);

        pageView = rootView;
        EpgManager.logDebug("DEBUG: onShowPage()");
        // Registering here lets DEVICE_DISCOVERED events sent by the task reach this instance.
        EpgManager.getInstance(getHostActivity()).addListener(this);

        // Init UI
        deviceList = (ListView) rootView.findViewById(R.id.ListViewDevices);
        // Sizes are derived from the screen height: for a height of 1920, the list becomes
        // 1920/3.6 = 533 and the scroll view 1920/1.9 = 1010 after truncation to int.
        final int height = EpgManager.getInstance(getHostActivity()).getScreenHeight();

        final ScrollView sv = (ScrollView) rootView.findViewById(R.id.scrollViewTV);
        if (deviceList != null) {
            double h = height / 3.6;
            final ViewGroup.LayoutParams hp = deviceList.getLayoutParams();
            hp.height = (int) h;
        }
        if (sv != null) {
            double h = height / 1.9;
            final ViewGroup.LayoutParams hp = sv.getLayoutParams();
            hp.height = (int) h;
        }

        // Only starts fresh when no scan is running: the old list is cleared, the adapter emptied,
        // the spinner shown and a new task started. If the page is shown again during a scan, the
        // running task and its list are kept.
        if (!searching) {
            devices.clear();
            // Start scanning devices
            EpgManager.logDebug("DEBUG: startSearch() " + devices.size());
            if (deviceAdapter != null) {
                deviceAdapter.clear();
            }

            final View loading = pageView.findViewById(R.id.progressSearchDevices);
            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }

            if (!searching) {
                searching = true;
                devices.clear();
                // Runs on the thread-pool executor, so the long blocking scan does not hold up
                // other AsyncTasks queued on the default serial executor.
                discoveryTask = new DiscoverDevicesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
            }
        }
    }

    /**
     * Runs on the task's background thread. Stored devices are added first, then SSDP responders;
     * known TV models are inserted at the front and others appended. When myQuick is true it calls
     * itself with tries decremented until tries drops below 0, so a start value of 10 gives rounds
     * for 10 down to -1, twelve in all. Only the outermost call's list is returned; later rounds
     * reach the page through their broadcasts.
     */
    public final List<Shortcut> discoverDevices(final boolean myQuick, int tries) {
        final List<String> ignore = new ArrayList<>();
        final List<Shortcut> res = new ArrayList<>();

        EpgManager.logDebug("Starting device discovery...");
        final String installedDevices = PreferenceProfiles.getInstance(getHostActivity()).getString("DEVICES_INSTALLED", "");
        final String installedDevicesNames = PreferenceProfiles.getInstance(getHostActivity()).getString("DEVICES_INSTALLED_NAMES", "");
        final String[] installed = installedDevices.split(";");
        final String[] installedNames = installedDevicesNames.split(";");
        for (int j = 0; j < installed.length; j++) {
            if (installed[j].trim().length() > 0) {
                String installedName = "Android/Fire TV";
                if (installedNames.length > j) {
                    installedName = installedNames[j];
                }
                final Shortcut newDevice = new Shortcut("", installed[j], installedName, true);
                // expanded marks entries that came from stored configuration; propertyChange and
                // DeviceSetupPage's check treat them differently from scanned ones.
                newDevice.expanded = true;
                res.add(newDevice);

                // Broadcast
                EpgManager.getInstance(getHostActivity()).notifyListeners("DEVICE_DISCOVERED", newDevice);
            }
        }

        // UPnP Discovery
        MulticastSocket socket = null;
        try {
            EpgManager.logDebug("My IP: " + EpgManager.getLocalIp());
            // Standard SSDP multicast group and port. Binding the socket to 1900 also makes it the
            // source port of the search, so unicast replies arrive on the same socket.
            InetAddress group = InetAddress.getByName("239.255.255.250");
            socket = new MulticastSocket(1900);
            socket.setReuseAddress(true);

            // The timeout applies to each receive call, not to the whole round. The loop keeps
            // going while packets arrive at least every 5 s (quick) or 30 s, and the first silent
            // wait throws SocketTimeoutException and ends the round.
            if (myQuick) {
                socket.setSoTimeout(5000);
            } else {
                socket.setSoTimeout(30000);
            }
            socket.joinGroup(group);
            // MX: 3 asks responders to spread their replies over up to 3 seconds.
            String query = "M-SEARCH * HTTP/1.1\r\n" + "ST: upnp:rootdevice\r\n" + "MX: 3\r\n" + "MAN: \"ssdp:discover\"\r\n" + "HOST: 239.255.255.250:1900\r\n\r\n";
            byte[] b = query.getBytes("UTF-8");
            DatagramPacket send = new DatagramPacket(b, b.length, group, 1900);
            socket.send(send);

            do {
                byte[] buf = new byte[8192];
                DatagramPacket recv = new DatagramPacket(buf, buf.length);
                socket.receive(recv);
                String ip = recv.getAddress().getHostAddress();
                // Only the first reply per source IP is handled in a round. The ignore list is
                // local to this call, so each recursive round probes every device again. The
                // continue in a do-while jumps to the searching check.
                if (ignore.contains(ip)) {
                    continue;
                }
                ignore.add(ip);

                // Get device info
                final String location = EpgManager.getInstance(getHostActivity()).parseSsdpLocation(recv);
                String xml = EpgManager.getInstance(getHostActivity()).httpGet(location);
                final String model = EpgManager.getInstance(getHostActivity()).extractXmlTag(xml, "modelName");
                final String name = EpgManager.getInstance(getHostActivity()).extractXmlTag(xml, "friendlyName");

                // We found a device
                final Shortcut newDevice = new Shortcut(EpgManager.getMacAddress(ip), ip, name, false);
                EpgManager.logDebug("Device found: " + newDevice.path + "/" + newDevice.label);
                if (!isDuplicate(res, newDevice)) {
                    // Add if not already known
                    if (newDevice.path.equals("192.168.1.49") || newDevice.path.equals("192.168.49.1")) {
                        continue;
                    }

                    // Check model
                    if (isKnownTvModel(name, model)) {
                        newDevice.enabled = true;
                        res.add(0, newDevice);
                    } else {
                        newDevice.enabled = false;
                        res.add(newDevice);
                    }

                    // Broadcast
                    EpgManager.getInstance(getHostActivity()).notifyListeners("DEVICE_DISCOVERED", newDevice);
                } else {
                    // Check model
                    if (isKnownTvModel(name, model)) {
                        newDevice.enabled = true;
                    }

                    // Update device
                    updateDevice(res, newDevice);

                    // Broadcast
                    EpgManager.getInstance(getHostActivity()).notifyListeners("DEVICE_DISCOVERED", newDevice);
                }
            } while (searching);
        } catch (Exception ex) {
            // SocketTimeout
            if (!(ex instanceof SocketTimeoutException)) {
                EpgManager.logDebug("Error while scanning devices " + ex.toString());
            }
        } finally {
            // Closing in finally releases port 1900 before the next recursive round binds it
            // again.
            if (socket != null) {
                socket.close();
            }
        }

        // Recursive scan
        if (myQuick) {
            if (tries >= 0) {
                discoverDevices(myQuick, --tries);
            }
        }

        return res;
    }

    /**
     * Case-insensitive checks of name and model against a fixed set of names and substrings; null
     * values skip the checks that need them. For example, name "55PU123" matches on "55pu",
     * "65OLED" matches through matchesModelCode, and "Kitchen" matches nothing and returns false.
     */
    private static boolean isKnownTvModel(String name, String model) {
        if ("Nexus Player".equalsIgnoreCase(name) || "Nexus Player".equalsIgnoreCase(model)) {
            return true;
        }

        if (model != null && model.toLowerCase().contains("androidtv")) {
            return true;
        }

        if (name != null && name.toLowerCase().contains("androidtv")) {
            return true;
        }

        if (model != null && model.toLowerCase().contains("android tv")) {
            return true;
        }

        if (name != null && name.toLowerCase().contains("android tv")) {
            return true;
        }

        if ("FireTV".equalsIgnoreCase(model)) {
            return true;
        }

        // Amazon / Fire TV
        if (name != null && name.toLowerCase().contains("amazon")) {
            return true;
        }

        if (model != null && model.toLowerCase().contains("amazon")) {
            return true;
        }
        if (model != null && model.toLowerCase().contains("fire")) {
            return true;
        }

        if (name != null && name.toLowerCase().contains("fire")) {
            return true;
        }

        if (name != null && name.toLowerCase().contains("55pu")) {
            return true;
        }

        if (matchesModelCode(name)) {
            return true;
        }

        // Others
        if (name != null && name.toLowerCase().contains("mibox")) {
            return true;
        }

        return false;
    }

    // Two digits followed by 'P' or by 'OL' (case-insensitive)
    private static boolean matchesModelCode(final String name) {
        if (!(name != null && name.length() >= 3)) {
            return false;
        }

        boolean b = false;
        if (isDigit(name.charAt(0)) && isDigit(name.charAt(1)) && ('P' == name.charAt(2) || 'p' == name.charAt(2))) {
            b = true;
        }
        if (b) {
            return true;
        }

        if (name.length() >= 4 && isDigit(name.charAt(0)) && isDigit(name.charAt(1)) && ('O' == name.charAt(2) || 'o' == name.charAt(2)) && ('L' == name.charAt(3) || 'l' == name.charAt(3))) {
            return true;
        }

        return false;
    }

    /**
     * Accepts only ASCII '0' to '9', unlike Character.isDigit, which also accepts other Unicode
     * digits.
     */
    private static boolean isDigit(char ch) {
        return '0' == ch || '1' == ch || '2' == ch || '3' == ch || '4' == ch || '5' == ch || '6' == ch || '7' == ch || '8' == ch || '9' == ch;
    }

    /**
     * Updates every matching entry, not only the first. For a kind-plus-label match, copying label
     * and kind changes nothing, so only enabled changes there.
     */
    private static void updateDevice(final List<Shortcut> devices, final Shortcut newFound) {
        for (final Shortcut shortcut : devices) {
            if (shortcut.kind != null && shortcut.kind.equals(newFound.kind) && shortcut.label != null && shortcut.label.equals(newFound.label)) {
                shortcut.label = newFound.label;
                shortcut.kind = newFound.kind;
                shortcut.enabled = newFound.enabled;
            }
            if (shortcut.path != null && shortcut.path.equals(newFound.path)) {
                shortcut.label = newFound.label;
                shortcut.kind = newFound.kind;
                shortcut.enabled = newFound.enabled;
            }
        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wizard_tv_01_setup;
    }

    @Override
    public final boolean onNext() {
        if (deviceAdapter != null && deviceAdapter.getCount() > 0 && deviceAdapter.countEnabled() > 0) {
            StringBuilder devicesString = new StringBuilder();
            for (int i = 0; i < deviceAdapter.getCount(); i++) {
                Shortcut device = deviceAdapter.getItem(i);
                if (device.enabled) {
                    if (devicesString.length() > 0) {
                        devicesString.append(";").append(device.path);
                    } else {
                        devicesString = new StringBuilder(device.path);
                    }
                }
            }

            // Save devices
            PreferenceProfiles.getInstance(getHostActivity()).putString("DEVICES", devicesString.toString());

            // Stop search
            searching = false;
            if (discoveryTask != null) {
                discoveryTask.cancel(true);
            }

            // Done
            return true;
        } else if (deviceAdapter != null && deviceAdapter.getCount() > 0 && deviceAdapter.countEnabled() == 0) {
            final Activity activity = getHostActivity();
            EpgManager.getInstance(getHostActivity());
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            builder.setTitle(R.string.nodevice_selected_title);
            builder.setMessage(R.string.androidtv_nodevice_selected_msg);
            builder.setNegativeButton(R.string.close, null);
            builder.setPositiveButton(R.string.enterip, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    showManualDialog();
                }
            });
            final AlertDialog dialog = builder.create();
            // A failure to show the dialog is swallowed; the page still returns false.
            try {
                dialog.show();
            } catch (Exception e) {
            }

            return false;
        } else {
            final Activity activity = getHostActivity();
            EpgManager.getInstance(getHostActivity());
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            builder.setTitle(R.string.nodevices_found_title);
            builder.setMessage(R.string.androidtv_nodevices_found_msg);
            builder.setNegativeButton(R.string.close, null);
            builder.setPositiveButton(R.string.enterip, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    showManualDialog();
                }
            });
            final AlertDialog dialog = builder.create();
            try {
                dialog.show();
            } catch (Exception e) {
            }
            return false;
        }
    }

    @Override
    public final void onComplete() {
        // Opens the manual entry dialog, which also stops any running scan.
        showManualDialog();
    }

    /**
     * Inner, non-static class, so it can call the enclosing page's discoverDevices and
     * getHostActivity. quickScan is always true here, which gives 5 s receive timeouts and
     * repeated rounds.
     */
    final class DiscoverDevicesTask extends AsyncTask<String, Void, Boolean> {
        private DeviceDiscoveryPage page;
        private boolean quickScan;
        private List<Shortcut> foundDevices;

        public DiscoverDevicesTask(final DeviceDiscoveryPage page) {
            this.page = page;
            this.quickScan = true;
        }

        @Override
        protected final void onPostExecute(final Boolean result2) {
            final DeviceDiscoveryPage page = this.page;
            // Runs on the UI thread once the scan ends: re-enables the two neutral buttons and
            // hides the spinner. It also clears discoveryTask and searching so the next onShowPage
            // starts a fresh search.
            final Button button = (Button) getHostActivity().findViewById(R.id.neutral_button_left);
            if (button != null) {
                button.setText(page.getWizardResources().getString(R.string.autodetect_androidtv));
                button.setEnabled(true);
            }
            View loading = pageView.findViewById(R.id.progressSearchDevices);
            loading.setVisibility(View.GONE);
            discoveryTask = null;
            searching = false;

            final Button manualdButton = (Button) getHostActivity().findViewById(R.id.neutral_button_right);
            if (manualdButton != null) {
                manualdButton.setText(page.getWizardResources().getString(R.string.enterip));
                manualdButton.setEnabled(true);
            }
        }

        @Override
        protected final Boolean doInBackground(final String... params) {
            // The page list is filled through the DEVICE_DISCOVERED broadcasts sent during the
            // scan; the return value carries no result.
            foundDevices = discoverDevices(quickScan, 10);

            return null;
        }
    }
}
