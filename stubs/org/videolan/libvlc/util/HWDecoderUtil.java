package org.videolan.libvlc.util;

import android.os.Build;

/**
 * Stand-in for libVLC's HWDecoderUtil (the real library is native and can't run on the JVM): the
 * decoder and audio output libVLC would pick for the device, from the Android version and maker.
 */
public class HWDecoderUtil {

    public enum Decoder {
        UNKNOWN, NONE, OMX, MEDIACODEC, ALL
    }

    public enum AudioOutput {
        OPENSLES, AUDIOTRACK, ALL
    }

    /** MediaCodec and OMX from Android 4.3 on; before that the device is unknown. */
    public static Decoder getDecoderFromDevice() {
        // Below SDK 18 this is always UNKNOWN, while libVLC looks up the device's SoC in a table.
        return Build.VERSION.SDK_INT >= 18 ? Decoder.ALL : Decoder.UNKNOWN;
    }

    /** Amazon devices need AudioTrack; other devices may use either output. */
    public static AudioOutput getAudioOutputFromDevice() {
        if (contains(Build.MANUFACTURER, "Amazon") || contains(Build.BRAND, "Amazon"))
            return AudioOutput.AUDIOTRACK;
        return AudioOutput.ALL;
    }

    private static boolean contains(String value, String part) {
        return value != null && value.contains(part);
    }
}
