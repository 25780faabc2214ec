package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libVLC's RendererDiscoverer (the real library is native and can't run on the JVM;
 * it finds Chromecasts over mDNS). Here the renderers are those that a test or run registers with
 * the static register call; a started discoverer reports each registered renderer as ItemAdded
 * (also those registered later) and each unregistered one as ItemDeleted, on the main thread.
 */
public class RendererDiscoverer {
    private static final String MDNS = "microdns_renderer";
    private static final List<RendererItem> registered = new ArrayList<RendererItem>();
    private static final List<RendererDiscoverer> started = new ArrayList<RendererDiscoverer>();

    public static class Description {
        public final String name;
        public final String longName;

        Description(String name, String longName) {
            this.name = name;
            this.longName = longName;
        }
    }

    public static class Event {
        public static final int ItemAdded = 0x502;
        public static final int ItemDeleted = 0x503;

        public final int type;
        private final RendererItem item;

        Event(int type, RendererItem item) {
            this.type = type;
            this.item = item;
        }

        public RendererItem getItem() {
            return item;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final LibVLC libVLC;
    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventListener listener;

    public RendererDiscoverer(LibVLC libVLC, String name) {
        this.libVLC = libVLC;
        this.name = name;
    }

    /** The discoverers this libVLC has: mDNS (Chromecast). */
    public static Description[] list(LibVLC libVLC) {
        // The libVLC argument is ignored and the single mDNS entry is always returned, while
        // libVLC lists the discoverers its build has.
        return new Description[] { new Description(MDNS, "mDNS Renderer") };
    }

    /** Stand-in only: makes a Chromecast renderer known, as if it had answered on the network. */
    public static RendererItem register(String name, String displayName) {
        RendererItem item = new RendererItem(name, displayName, "chromecast");
        List<RendererDiscoverer> to;
        synchronized (registered) {
            registered.add(item);
            to = new ArrayList<RendererDiscoverer>(started);
        }
        for (RendererDiscoverer d : to)
            d.post(Event.ItemAdded, item);
        return item;
    }

    /** Stand-in only: the renderer has left the network. */
    public static void unregister(RendererItem item) {
        List<RendererDiscoverer> to;
        synchronized (registered) {
            if (!registered.remove(item))
                return;
            to = new ArrayList<RendererDiscoverer>(started);
        }
        for (RendererDiscoverer d : to)
            d.post(Event.ItemDeleted, item);
    }

    static boolean isRegistered(RendererItem item) {
        synchronized (registered) {
            return registered.contains(item);
        }
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** False for an unknown discoverer name or a released libVLC. */
    public boolean start() {
        if (!MDNS.equals(name) || libVLC == null || libVLC.isReleased())
            return false;
        List<RendererItem> known;
        synchronized (registered) {
            if (started.contains(this))
                return true;
            started.add(this);
            known = new ArrayList<RendererItem>(registered);
        }
        libVLC.log(android.util.Log.DEBUG, "main renderer discovery", "started " + name + ", " + known.size() + " renderer(s)");
        for (RendererItem item : known)
            post(Event.ItemAdded, item);
        return true;
    }

    public void stop() {
        synchronized (registered) {
            started.remove(this);
        }
    }

    public void release() {
        stop();
        listener = null;
    }

    private void post(final int type, final RendererItem item) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                boolean running;
                synchronized (registered) {
                    running = started.contains(RendererDiscoverer.this);
                }
                if (l != null && running)
                    l.onEvent(new Event(type, item));
            }
        });
    }
}
