package org.videolan.libvlc;

/**
 * Stand-in for libVLC's RendererItem (the real library is native and can't run on the JVM): a
 * device to cast to, as RendererDiscoverer reports it. Made by RendererDiscoverer.register.
 */
public class RendererItem {
    public final String name;
    public final String displayName;
    public final String type;

    RendererItem(String name, String displayName, String type) {
        this.name = name;
        this.displayName = displayName;
        this.type = type;
    }

    @Override
    public String toString() {
        return type + ":" + name + " (" + displayName + ")";
    }
}
