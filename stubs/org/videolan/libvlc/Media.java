package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.util.HWDecoderUtil;

/**
 * Stand-in for libVLC's Media (the real library is native and can't run on the JVM): a location
 * with its ":" options and the state its MediaPlayer reports. setHWDecoderEnabled keeps the
 * older patched form that the player code calls: it returns the options for the decoder choice
 * instead of adding them.
 */
public class Media {

    /** Media states, as libvlc_state_t. */
    public static class State {
        public static final int NothingSpecial = 0;
        public static final int Opening = 1;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int Ended = 6;
        public static final int Error = 7;
    }

    final LibVLC libVLC;
    final Uri uri;
    final List<String> options = new ArrayList<String>();
    private volatile int state = State.NothingSpecial;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public void addOption(String option) {
        synchronized (options) {
            options.add(option);
        }
    }

    boolean hasOption(String option) {
        synchronized (options) {
            return options.contains(option);
        }
    }

    public List<String> setHWDecoderEnabled(boolean enabled, boolean force, int networkCaching) {
        return setHWDecoderEnabled(enabled, force, networkCaching, enabled ? HWDecoderUtil.getDecoderFromDevice() : HWDecoderUtil.Decoder.NONE);
    }

    /**
     * Software decoding gives ":codec=all"; hardware decoding gives the caching options (1500 ms
     * when networkCaching is 0) and the codec list for the decoder, software last. An unknown
     * decoder counts as all decoders only when forced.
     */
    public List<String> setHWDecoderEnabled(boolean enabled, boolean force, int networkCaching, HWDecoderUtil.Decoder decoder) {
        List<String> result = new ArrayList<String>();
        if (!enabled)
            decoder = HWDecoderUtil.Decoder.NONE;
        if (decoder == HWDecoderUtil.Decoder.UNKNOWN && force)
            decoder = HWDecoderUtil.Decoder.ALL;
        if (decoder == null || decoder == HWDecoderUtil.Decoder.NONE || decoder == HWDecoderUtil.Decoder.UNKNOWN) {
            result.add(":codec=all");
            return result;
        }
        int caching = networkCaching > 0 ? networkCaching : 1500;
        result.add(":file-caching=" + caching);
        result.add(":network-caching=" + caching);
        StringBuilder codec = new StringBuilder(":codec=");
        if (decoder == HWDecoderUtil.Decoder.MEDIACODEC || decoder == HWDecoderUtil.Decoder.ALL)
            codec.append("mediacodec_ndk,mediacodec_jni,");
        if (decoder == HWDecoderUtil.Decoder.OMX || decoder == HWDecoderUtil.Decoder.ALL)
            codec.append("iomx,");
        codec.append("all");
        result.add(codec.toString());
        return result;
    }

    public int getState() {
        return state;
    }

    /** Drops the caller's hold; a MediaPlayer that was given this media keeps its own. */
    public void release() {
    }

    void setState(int state) {
        this.state = state;
    }
}
