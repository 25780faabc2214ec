/*
 * Lazily created singleton that, when the use_chromecast preference is on (default true), observes
 * the selected renderer and the renderer list from ChromecastSession. Both observers react to any
 * change by sending INVALIDATE_OPTIONS_MENU through EpgManager, and the constructor also registers
 * ExternalMonitor. The instance methods check the preference on every call and report false when
 * it is off. The static methods read ChromecastSession directly without checking it.
 */
package de.zenrotec.dreamepg.chromecast;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.RendererItem;

/**
 * Acts as its own LifecycleOwner by lending the process lifecycle, so its LiveData observers stay
 * attached for the life of the process and get updates while the app is started.
 */
public final class ChromecastManager implements LifecycleOwner {
    private static ChromecastManager instance;
    private final Context appContext;
    /**
     * Kept in fields; both stay null when the preference is off.
     */
    private Observer rendererObserver;
    private Observer listObserver;

    private ChromecastManager(Context context) {
        this.appContext = context;

        // The preference is read once here, so turning it on later adds no observers to this
        // instance until clearInstance is called and a new manager is built.
        if (PreferenceProfiles.getInstance(appContext).getBoolean("use_chromecast", true)) {
            EpgManager.logDebug("Init chromecast observer");
            rendererObserver = new Observer<RendererItem>() {
                @Override
                public void onChanged(RendererItem rendererItem) {
                    if (rendererItem != null)
                        EpgManager.logDebug("Chromecast Activity SELECTED RENDERER: onChanged " + rendererItem.displayName);

                    EpgManager.getInstance(appContext).notifyListeners("INVALIDATE_OPTIONS_MENU", null);
                }
            };

            listObserver = new Observer<List<RendererItem>>() {
                @Override
                public void onChanged(List<RendererItem> renderers) {
                    if (renderers != null)
                        EpgManager.logDebug("Chromecast Activity RENDERER: onChanged " + renderers.size());

                    EpgManager.getInstance(appContext).notifyListeners("INVALIDATE_OPTIONS_MENU", null);
                }
            };

            // renderers
            ChromecastSession.getSelectedRendererData().observe(this, rendererObserver);
            ChromecastSession.getRendererList().observe(this, listObserver);

            ExternalMonitor.register();
        }
    }

    /**
     * The next getInstance call builds a new manager, which reads the preference again.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * The context from the first call is kept; later calls ignore theirs until clearInstance.
     */
    public static ChromecastManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChromecastManager(context);
        }
        return instance;
    }

    @Override
    public Lifecycle getLifecycle() {
        return ProcessLifecycleOwner.get().getLifecycle();
    }

    public boolean hasDevices() {
        if (PreferenceProfiles.getInstance(appContext).getBoolean("use_chromecast", true)) {
            return !ChromecastSession.getRendererList().getItems().isEmpty();
        }
        return false;
    }

    public boolean isCastActive() {
        if (PreferenceProfiles.getInstance(appContext).getBoolean("use_chromecast", true)) {
            return ChromecastSession.isConnected();
        }
        return false;
    }

    public static RendererItem getSelectedRenderer() {
        try {
            // If the cast or the session call throws, null is returned instead.
            return (RendererItem) ChromecastSession.getSelectedRendererData().getValue();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies the session list, skipping null entries and any entry whose name matches one already
     * taken, so the first of each name wins. For example, items named x and x plus one with a null
     * name give two entries: the first x and the unnamed one, since a null name never matches.
     */
    public static List<RendererItem> getRenderers() {
        List<RendererItem> renderers = new ArrayList<>();
        EpgManager.logDebug("Chromecast renderers: " + ChromecastSession.getRendererList().getItems().size());
        for (RendererItem renderer : ChromecastSession.getRendererList().getItems()) {
            if (renderer != null && !containsRenderer(renderer, renderers)) {
                EpgManager.logDebug("Chromecast device: " + renderer.name + "/" + renderer.displayName);
                renderers.add(renderer);
            }
        }

        return renderers;
    }

    private static boolean containsRenderer(RendererItem item, List<RendererItem> items) {
        for (RendererItem renderer : items) {
            if (renderer.name != null && renderer.name.equals(item.name))
                return true;
        }
        return false;
    }

    public static void selectRenderer(RendererItem renderer) {
        if (renderer != null) {
            EpgManager.logDebug("Selecting Chromecast device: " + renderer.name + "/" + renderer.displayName);
        }

        // Null is passed on unchanged; only the log line is skipped for it.
        ChromecastSession.select(renderer);
    }
}
