/*
 * Tracks network connectivity as a broadcast receiver and publishes it through the static
 * connectivityState LiveData; it also holds a static observable list of USB devices. One instance
 * is created when the class loads and adds itself as a process lifecycle observer. register
 * attaches it for CONNECTIVITY_ACTION broadcasts. unregister detaches it, sets connectivity to
 * false and empties the USB list. ChromecastManager calls register directly when casting is
 * enabled.
 */
package de.zenrotec.dreamepg.chromecast;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.zenrotec.dreamepg.ApplicationPlayer;
import de.zenrotec.dreamepg.api.EpgManager;

import java.util.List;

public class ExternalMonitor extends BroadcastReceiver implements LifecycleObserver {
    /**
     * LiveData's setValue must run on the main thread, which is where onReceive of a receiver
     * registered without a handler is called.
     */
    public static volatile MutableLiveData<Boolean> connectivityState = new MutableLiveData<>();
    private static final ExternalMonitor instance = new ExternalMonitor();
    public static ObservableDeviceList<UsbDevice> usbDevices = new ObservableDeviceList<>();
    private ConnectivityManager connectivityManager = null;

    public ExternalMonitor() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    static void register() {
        EpgManager.logDebug("Chromecast ExternalMonitor register()");

        Context context = ApplicationPlayer.getAppContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so the receiver is not bound to any activity.
        context.registerReceiver(instance, filter);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    static void unregister() {
        EpgManager.logDebug("Chromecast ExternalMonitor unregister()");
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch absorbs it, and the resets below are then skipped.
            ApplicationPlayer.getAppContext().unregisterReceiver(instance);
            connectivityState.setValue(false);
            List<UsbDevice> devices = usbDevices.getItems();
            // getItems returns the list object the LiveData holds, so clearing it and setting the
            // same list again notifies observers of the now empty list.
            devices.clear();
            usbDevices.setValue(devices);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = false;
        switch (intent.getAction()) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                EpgManager.logDebug("Chromecast Connectivity Action");

                // Fetched on the first broadcast and reused afterwards.
                if (connectivityManager == null) {
                    connectivityManager = (ConnectivityManager) ApplicationPlayer.getAppContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                }
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                isConnected = activeNetwork != null && activeNetwork.isConnected();
                // The null check covers the first broadcast, when no value has been set yet, so
                // that one is always published; after that only a change between true and false is
                // published.
                if (connectivityState.getValue() == null || isConnected != connectivityState.getValue()) {
                    // Only publish when the value has changed
                    connectivityState.setValue(isConnected);
                }
                break;
        }
    }
}
