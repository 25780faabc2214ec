/*
 * Static, process-wide cast state. The first call to either getter starts watching connectivity,
 * which in turn starts and stops libVLC renderer discovery. Discoverer events are moved to the
 * main thread and added to or removed from rendererList, and removing the selected renderer also
 * clears selectedRenderer. The player reads and sets the selection through
 * getSelectedRendererData, isConnected and select.
 */
package de.zenrotec.dreamepg.chromecast;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.os.Handler;
import android.os.Looper;

import de.zenrotec.dreamepg.VlcHolder;
import de.zenrotec.dreamepg.api.EpgManager;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.RendererDiscoverer;
import org.videolan.libvlc.RendererItem;

/**
 * Holds the cast renderers found by libVLC's renderer discoverers and the selected one.
 * Discovery runs while the network is connected (ExternalMonitor.connectivityState); an unknown
 * state counts as connected.
 */
public final class ChromecastSession {
    private static final MutableLiveData<RendererItem> selectedRenderer = new MutableLiveData<RendererItem>();
    private static final ObservableDeviceList<RendererItem> rendererList = new ObservableDeviceList<RendererItem>();
    private static final List<RendererDiscoverer> discoverers = new ArrayList<RendererDiscoverer>();
    /**
     * Set once and never reset, so connectivity is observed only once per process.
     */
    private static boolean monitoring = false;

    private ChromecastSession() {
    }

    public static MutableLiveData<RendererItem> getSelectedRendererData() {
        startMonitoring();
        return selectedRenderer;
    }

    public static ObservableDeviceList<RendererItem> getRendererList() {
        startMonitoring();
        return rendererList;
    }

    /**
     * True while a renderer is selected.
     */
    public static boolean isConnected() {
        return selectedRenderer.getValue() != null;
    }

    /**
     * Selects the renderer the player casts to; null disconnects.
     */
    public static void select(RendererItem renderer) {
        // setValue must run on the main thread, as for any MutableLiveData.
        selectedRenderer.setValue(renderer);
    }

    private static synchronized void startMonitoring() {
        if (monitoring)
            return;
        monitoring = true;

        Boolean connected = ExternalMonitor.connectivityState.getValue();
        // An initial null counts as connected here, but a null delivered later to the observer
        // stops discovery.
        if (connected == null || connected)
            startDiscovery();

        // observeForever is never removed, so this observer lives as long as the process.
        ExternalMonitor.connectivityState.observeForever(new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean connected) {
                if (connected != null && connected)
                    startDiscovery();
                else
                    stopDiscovery();
            }
        });
    }

    private static synchronized void startDiscovery() {
        // A non-empty list means discovery already runs; if every discoverer failed to start, the
        // list stays empty and a later call tries again.
        if (!discoverers.isEmpty())
            return;

        try {
            LibVLC libVlc = VlcHolder.getVlc();
            // One handler for all discoverers, bound to the main looper.
            final Handler handler = new Handler(Looper.getMainLooper());
            for (RendererDiscoverer.Description description : RendererDiscoverer.list(libVlc)) {
                RendererDiscoverer discoverer = new RendererDiscoverer(libVlc, description.name);
                discoverer.setEventListener(new RendererDiscoverer.EventListener() {
                    @Override
                    public void onEvent(final RendererDiscoverer.Event event) {
                        final RendererItem item = event.getItem();
                        if (item == null)
                            return;
                        // The list is LiveData, so it changes on the main thread
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (event.type == RendererDiscoverer.Event.ItemAdded)
                                    rendererList.addItem(item);
                                else if (event.type == RendererDiscoverer.Event.ItemDeleted) {
                                    rendererList.removeItem(item);
                                    // Compared by identity, so the selection is cleared only when
                                    // the very same item object is removed.
                                    if (item == selectedRenderer.getValue())
                                        selectedRenderer.setValue(null);
                                }
                            }
                        });
                    }
                });
                // Only discoverers that started are kept; the others are released at once, so
                // stopDiscovery never sees them.
                if (discoverer.start())
                    discoverers.add(discoverer);
                else
                    discoverer.release();
            }
            EpgManager.logDebug("Chromecast discoverers started: " + discoverers.size());
        } catch (Exception e) {
            EpgManager.logDebug("Chromecast discovery failed: " + e.getMessage());
        }
    }

    private static synchronized void stopDiscovery() {
        for (RendererDiscoverer discoverer : discoverers) {
            discoverer.stop();
            discoverer.release();
        }
        discoverers.clear();

        // The list object from getItems is emptied and set again, so observers get one empty
        // update.
        List<RendererItem> items = rendererList.getItems();
        items.clear();
        rendererList.setValue(items);
    }
}
