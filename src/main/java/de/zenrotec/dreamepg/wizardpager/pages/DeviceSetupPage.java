/*
 * Second wizard step: checks the devices chosen on the discovery page and sends the app's
 * connection settings to them. When the page is shown, CheckDevicesTask reads
 * DeviceDiscoveryPage.deviceAdapter in the background, probes each enabled device over HTTP and
 * fills an InstalledDeviceAdapter on the UI thread. onNext accepts only when the adapter's enabled
 * and installed counts are equal and above zero. It then saves the device lists to preferences,
 * starts a SendSetupTask for each device whose dirty flag is false, and finishes the activity. The
 * busy flag prevents overlapping checks and lets a running check stop early.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.adapters.InstalledDeviceAdapter;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.api.HttpRequest;
import de.zenrotec.dreamepg.model.Shortcut;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard page that checks the selected devices and sends them the setup data.
 */
public final class DeviceSetupPage extends WizardFragment {
    // Static check state (preserved across page re-creation)
    static InstalledDeviceAdapter deviceAdapter;
    /**
     * Kept so onNext can cancel a check still in progress; cleared in onPostExecute.
     */
    static AsyncTask<String, Void, Boolean> checkTask;
    static View pageView;

    ListView deviceList;

    /**
     * Set before a check starts and cleared by onPostExecute or onNext. The running check reads it
     * after each device and stops once it is false.
     */
    boolean busy = false;

    /** Create a new device setup page. */
    public static DeviceSetupPage newInstance(final String key) {
        final Bundle args = new Bundle();
        args.putString("key", key);
        DeviceSetupPage fragment = new DeviceSetupPage();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onShowPage(final View rootView) {
        // Stores the root view for the task's onPostExecute, then starts a check through
        // onComplete.
        pageView = rootView;
        onComplete();
    }

    @Override
    public final void onComplete() {
        if (!busy) {
            startDeviceCheck();
        }
    }

    private void startDeviceCheck() {
        // Exceptions are swallowed. If the spinner view is missing, the NullPointerException
        // happens before busy is set, so a later call can try again.
        try {
            final View loading = pageView.findViewById(R.id.progressSearchDevices);
            loading.setVisibility(View.VISIBLE);

            if (!busy) {
                busy = true;
                // Uses the thread-pool executor so the blocking HTTP probes do not wait behind
                // other AsyncTasks.
                checkTask = new CheckDevicesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final boolean onNext() {
        if (deviceAdapter != null && deviceAdapter.countEnabled() > 0 && deviceAdapter.countInstalled() > 0 && deviceAdapter.countEnabled() == deviceAdapter.countInstalled()) {
            // Save devices
            StringBuilder devicesString = new StringBuilder();
            StringBuilder deviceNamesString = new StringBuilder();
            for (int i = 0; i < deviceAdapter.getCount(); i++) {
                Shortcut device = deviceAdapter.getItem(i);
                // Joins paths and kinds with ';' in adapter order, over all items rather than only
                // enabled ones. Paths A, B with kinds k1, k2 give "A;B" and "k1;k2", which
                // DeviceDiscoveryPage.discoverDevices later reads back as stored devices.
                if (i > 0) {
                    devicesString.append(";").append(device.path);
                    deviceNamesString.append(";").append(device.kind);
                } else {
                    devicesString = new StringBuilder(device.path);
                    deviceNamesString = new StringBuilder(device.kind);
                }

                // Send setup data
                if (!device.dirty) {
                    // execute() uses the default serial executor, so the sends run one after
                    // another.
                    new SendSetupTask(this, device).execute();
                }
            }
            PreferenceProfiles.getInstance(getHostActivity()).putString("DEVICES", devicesString.toString());
            PreferenceProfiles.getInstance(getHostActivity()).putString("DEVICES_INSTALLED", devicesString.toString());
            PreferenceProfiles.getInstance(getHostActivity()).putString("DEVICES_INSTALLED_NAMES", deviceNamesString.toString());

            // Cancels a check that may still be running and clears busy before the activity
            // closes.
            if (checkTask != null) {
                checkTask.cancel(true);
            }
            busy = false;
            getHostActivity().finish();

            // Done
            return false;
        } else {
            final Activity activity = getHostActivity();
            EpgManager.getInstance(getHostActivity());
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            // A single device with nothing installed gets the singular title; every other case
            // gets the plural title with the same message.
            if (deviceAdapter != null && deviceAdapter.getCount() == 1 && deviceAdapter.countInstalled() == 0) {
                builder.setTitle(R.string.app_notinstalled_title);
                builder.setMessage(R.string.androidtv_app_notinstalled_msg);
            } else {
                builder.setTitle(R.string.app_notinstalled_many_title);
                builder.setMessage(R.string.androidtv_app_notinstalled_msg);
            }
            builder.setPositiveButton(R.string.close, null);
            final AlertDialog dialog = builder.create();
            try {
                dialog.show();
            } catch (Exception e) {
            }

            return false;
        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wizard_tv_02_connection;
    }

    final class CheckDevicesTask extends AsyncTask<String, Void, Boolean> {
        private DeviceSetupPage page;
        private List<Shortcut> found = new ArrayList<>();

        public CheckDevicesTask(final DeviceSetupPage page) {
            this.page = page;
        }

        @Override
        protected final void onPostExecute(final Boolean result2) {
            final DeviceSetupPage page = this.page;
            final List<Shortcut> found = this.found;
            // State is cleared first so a new check can be started even if this one found nothing.
            checkTask = null;
            page.busy = false;
            final View loading = pageView.findViewById(R.id.progressSearchDevices);
            loading.setVisibility(View.GONE);

            // The adapter is replaced only when something was found; otherwise the previous list
            // stays on screen.
            if (found != null && found.size() > 0) {
                deviceAdapter = new InstalledDeviceAdapter(getHostActivity(), found);
                page.deviceList = (ListView) pageView.findViewById(R.id.ListViewDevices);
                page.deviceList.setAdapter(deviceAdapter);
            }
        }

        @Override
        protected final Boolean doInBackground(final String... params) {
            if (DeviceDiscoveryPage.deviceAdapter != null) {
                for (int i = 0; i < DeviceDiscoveryPage.deviceAdapter.getCount(); i++) {
                    Shortcut s = DeviceDiscoveryPage.deviceAdapter.getItem(i);

                    // Enabled entries from stored configuration are accepted without any network
                    // probe and marked selected.
                    if (s.expanded && s.enabled) {
                        // Manual config
                        s.selected = true;
                        found.add(s);
                    } else {
                        if (s.enabled) {
                            int port = EpgManager.getInstance(getHostActivity()).getAndroidTvPort(getHostActivity());
                            String address = "http://" + s.path + ":" + port + "/available";
                            String addressSetup = "http://" + s.path + ":" + port + "/setup";
                            final String responseAvailable = EpgManager.getInstance(getHostActivity()).httpGet(address);
                            final String responseSetup = EpgManager.getInstance(getHostActivity()).httpGet(addressSetup);
                            s.selected = "OK".equals(responseAvailable);
                            s.dirty = "TRUE".equals(responseSetup);
                            found.add(s);
                        }
                    }

                    // Reads the enclosing page's busy flag, so onNext clearing it stops the loop
                    // after the current device.
                    if (!busy) {
                        return null;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Sends the stored connection, streaming, picon and FTP preferences, including the stored
     * passwords, as request parameters to the device's base URL.
     */
    final class SendSetupTask extends AsyncTask<String, Void, Boolean> {
        private final Shortcut device;
        private DeviceSetupPage page;

        public SendSetupTask(final DeviceSetupPage page, final Shortcut device) {
            this.page = page;
            this.device = device;
        }

        @Override
        protected final Boolean doInBackground(final String... params) {
            return sendSetupData();
        }

        private Boolean sendSetupData() {
            try {
                EpgManager.logDebug("Sending setup data to " + device.path);
                int port = EpgManager.getInstance(getHostActivity()).getAndroidTvPort(getHostActivity());
                final String address = "http://" + device.path + ":" + port;

                // Send data
                HttpRequest request = new HttpRequest(address);
                request.open();
                request.addParameter("setup", "true");
                request.addParameter("edittext_host_internal", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_host_internal", ""));
                request.addParameter("edittext_port_internal", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_port_internal", ""));
                request.addParameter("check_https_internal", Boolean.valueOf(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_https_internal", false)).toString());

                request.addParameter("check_useauthentication_internal", Boolean.valueOf(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_useauthentication_internal", false)).toString());
                request.addParameter("edittext_user_internal", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_user_internal", ""));

                request.addParameter("edittext_password_internal", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_password_internal", ""));
                request.addParameter("edittext_host_streaming", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_host_streaming", ""));
                request.addParameter("edittext_port_streaming_service", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_port_streaming_service", ""));
                request.addParameter("edittext_port_streaming_movie", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_port_streaming_movie", ""));
                request.addParameter("check_usepicons", Boolean.valueOf(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_usepicons", false)).toString());
                request.addParameter("edittext_picon_dir", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_picon_dir", ""));
                request.addParameter("edittext_host_ftp", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_host_ftp", ""));
                request.addParameter("edittext_portftp", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_portftp", ""));
                request.addParameter("edittext_user_ftp", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_user_ftp", ""));
                request.addParameter("edittext_password_ftp", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_password_ftp", ""));
                request.send();
                // The response is only logged. Exceptions are logged and swallowed, and null is
                // always returned, so no caller learns whether the send succeeded.
                EpgManager.logDebug("Response: " + request.readResponse());
            } catch (Exception e) {
                EpgManager.logDebug("Exception while sending to Android TV " + e.getMessage());
            }

            return null;
        }
    }
}
