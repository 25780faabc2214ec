/*
 * Builds the command-line and per-media option strings handed to libVLC. buildOptions turns player
 * settings into a global argument list, choosing loop-filter skipping, video output and audio
 * resampler from machine specs or the board when set to auto. applyMediaOptions adds ':'-prefixed
 * options such as hardware decoding to one Media, and demuxOptions returns a list for parsing
 * media without decoding it. Board checks read Android system properties by reflection and cache
 * them in propertyCache. The latest global options and decoder label are kept in static fields.
 */
package de.zenrotec.player;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.util.HWDecoderUtil;
import org.videolan.libvlc.util.VLCUtil;

public class VlcOptions {

	/**
	 * Hold the joined list from the latest buildOptions call and the label of the decoder choice
	 * from the latest applyMediaOptions call.
	 */
	public static String lastOptions = "";
	public static String lastHwDecoder = "";

	private static final String				TAG			= "d";
	/**
	 * Maps a system property name to its value or to the "none" fallback, so later board checks
	 * reuse the first lookup.
	 */
	private static final HashMap<String, String>	propertyCache	= new HashMap<String, String>();

	public static int getDefaultFlag() {
		return 0;
	}

	/**
	 * A flag and its value may be separate list elements, as with --avcodec-skiploopfilter and its
	 * number, so the order of adds matters.
	 */
	public static ArrayList<String> buildOptions(int cacheLevel, int decoderThreads, boolean hurryUp, boolean timeStretch, int audioMode, boolean deinterlace, int vout, boolean verbose, String freetypeColor, String freetypeRelFontsize, boolean videoAdvancedMode, boolean freetypeBackgroundOpacity, String deinterlaceMode, boolean chromecastOptionsEnabled,
			boolean chromecastPassthrough, int chromecastQuality, boolean mediacodecM2hw) {
		final ArrayList<String> options = new ArrayList<String>(50);

		int skiploopfilter = -1;

		// decoderThreads 0 picks the skip level from the CPU. ARMv6 without ARMv7, or MIPS, gives
		// 4; more than two cores at 1200 MHz or 1200 BogoMIPS gives 1; anything else gives 3. For
		// example, 4 cores at 1500 MHz yield 1. Values 1 to 3 are used directly, while null specs,
		// a parse error or any other value leave -1.
		if (decoderThreads == 0) {
			try {
				final VLCUtil.MachineSpecs m = VLCUtil.getMachineSpecs();
				if (m == null) {
					skiploopfilter = -1;
				} else if ((m.hasArmV6 && !m.hasArmV7) || m.hasMips) {
					skiploopfilter = 4;
				} else if ((m.frequency >= 1200 && m.processors > 2) || (m.bogoMIPS >= 1200 && m.processors > 2)) {
					skiploopfilter = 1;
				} else {
					skiploopfilter = 3;
				}
			} catch (final NumberFormatException e) {
				skiploopfilter = -1;
			}
		} else if (decoderThreads == 1) {
			skiploopfilter = 1;
		} else if (decoderThreads == 2) {
			skiploopfilter = 2;
		} else if (decoderThreads == 3) {
			skiploopfilter = 3;
		}

		// set vout
		if (vout == -1 && isMsm8960Board() != null) {
			vout = isMsm8960Board() ? 1 : 0;
		}
		if (vout != -1) {
			if (vout == 1) {
				options.add("--vout=gles2,none");
			} else if (vout == 0) {
				options.add("--vout=android_display,none");
			}
		}

		//audio options
		options.add("--audio-resampler");
		if (audioMode==-1) {
			// As in the decoderThreads branch, null specs or a parse error are handled; both fall
			// back to the two-core choice.
			VLCUtil.MachineSpecs m = null;
			try {
				m = VLCUtil.getMachineSpecs();
			} catch (final NumberFormatException e) {
				m = null;
			}
			// audio options
			if (Build.MODEL != null && Build.MODEL.toUpperCase().startsWith("AFT")) {
				options.add("soxr");
			} else {
				if (m != null && m.processors > 2) { // check for more than 2 cores
					options.add("soxr");
				} else {
					options.add("ugly");
				}
			}
		} else if (audioMode==0) {
			options.add("soxr");
		} else if (audioMode==1) {
			options.add("ugly");
		}

		// cacheLevel 0 to 4 maps to 1500, 2000, 3000, 4000 and 5000 ms, and any other value keeps
		// 1500. The same value sets network, live and stream-output mux caching below.
		int networkCaching = 1500;
		if (cacheLevel == 0) {
			networkCaching = 1500;
		} else if (cacheLevel == 1) {
			networkCaching = 2000;
		} else if (cacheLevel == 2) {
			networkCaching = 3000;
		} else if (cacheLevel == 3) {
			networkCaching = 4000;
		} else if (cacheLevel == 4) {
			networkCaching = 5000;
		}

		options.add("--http-reconnect"); //always set to true
		options.add("--sout-keep"); //always set to true

		if (timeStretch) {
			options.add("--audio-time-stretch");
		} else {
			options.add("--no-audio-time-stretch");
		}

		//decoding
		options.add("--avcodec-skiploopfilter");
		options.add(String.valueOf(skiploopfilter));
		options.add("--network-caching=" + String.valueOf(networkCaching));
		options.add("--live-caching=" + String.valueOf(networkCaching));
		options.add("--sout-mux-caching=" + String.valueOf(networkCaching));

		if (verbose) {
			options.add("-v");
		}

		if (deinterlace) {
			options.add("--video-filter=deinterlace");
			options.add("--deinterlace-mode=" + String.valueOf(deinterlaceMode));
			options.add("--vout-filter=" + String.valueOf(deinterlaceMode));
			options.add("--deinterlace-mode");
			options.add(deinterlaceMode);
		}

		options.add("--freetype-rel-fontsize=" + String.valueOf(freetypeRelFontsize));

		if (videoAdvancedMode) {
			options.add("--freetype-bold");
		}

		options.add("--freetype-color=" + String.valueOf(freetypeColor));
		if (freetypeBackgroundOpacity) {
			options.add("--freetype-background-opacity=128");
		} else {
			options.add("--freetype-background-opacity=0");
		}

		if (hurryUp) {
			options.add("--avcodec-hurry-up");
			options.add("1");
			options.add("--avcodec-corrupted");
			options.add("1");
		}

		// Chromecast options are added only when enabled, and passthrough is written as either the
		// flag or its --no- form.
		if (chromecastOptionsEnabled) {
			// chromecast options
			if (chromecastPassthrough) {
				options.add("--sout-chromecast-audio-passthrough");
			} else {
				options.add("--no-sout-chromecast-audio-passthrough");
			}
			options.add("--sout-chromecast-conversion-quality=" + String.valueOf(chromecastQuality));
		}

		if (mediacodecM2hw) {
			options.add("--mediacodec-m2hw");
		}

		Log.i("VLC-Options", options.toString());
		// lastOptions keeps the list's toString form, e.g. "[--audio-resampler, soxr, ...]".
		lastOptions = options.toString();
		return options;
	}

	/**
	 * Disables video, audio and subtitle output and sets codec none, so media is only demuxed,
	 * with verbose logging and fuzzy subtitle autodetection at 1.
	 */
	public static ArrayList<String> demuxOptions() {
		final ArrayList<String> options = new ArrayList<String>();

		options.add("--demux");
		options.add("--no-video");
		options.add("--no-audio");
		options.add("--no-spu");
		options.add("-v");
		options.add("--codec");
		options.add("none");
		options.add("--sub-autodetect-fuzzy");
		options.add("1");

		return options;
	}

	public static void applyMediaOptionsDefault(final Media m, int hwDecoderMode, int timeshiftProfile, boolean chromecastPassthroughEnabled, boolean chromecastPassthrough, int chromecastQuality, String streamTitle) {
		applyMediaOptions(m, hwDecoderMode, timeshiftProfile, false, chromecastPassthroughEnabled, chromecastPassthrough, chromecastQuality, streamTitle);
	}

	/**
	 * Per-media options carry a ':' prefix. networkCaching follows the same 0 to 4 table as
	 * buildOptions and is passed into setHWDecoderEnabled. hwDecoderMode 0 is auto, 1 full, 2 full
	 * without MediaCodec and OMX direct rendering, 3 disabled, 4 OMX and 5 MediaCodec. Any other
	 * value adds no decoder option and leaves lastHwDecoder unchanged.
	 */
	public static void applyMediaOptions(final Media m, int hwDecoderMode, int timeshiftProfile, final boolean noVideo, boolean chromecastPassthroughEnabled, boolean chromecastPassthrough, int chromecastQuality, String streamTitle) {
		final ArrayList<String> options = new ArrayList<String>(10);

		int networkCaching = 1500;
		if (timeshiftProfile == 0) {
			networkCaching = 1500;
		} else if (timeshiftProfile == 1) {
			networkCaching = 2000;
		} else if (timeshiftProfile == 2) {
			networkCaching = 3000;
		} else if (timeshiftProfile == 3) {
			networkCaching = 4000;
		} else if (timeshiftProfile == 4) {
			networkCaching = 5000;
		}

		if (hwDecoderMode == 3) {
			options.addAll(m.setHWDecoderEnabled(false, false, networkCaching)); //disable
			lastHwDecoder = "Disabled";
		} else if (hwDecoderMode == 1) {
			options.addAll(m.setHWDecoderEnabled(true, true, networkCaching));
			lastHwDecoder = "Full";
		} else if (hwDecoderMode == 0 || hwDecoderMode == 1) { //auto
			// In auto mode, models starting with AFT get forced decoding, a UNIVERSAL8895 board is
			// pinned to OMX, and all others use the library's choice without forcing.
			if (Build.MODEL != null && Build.MODEL.toUpperCase().startsWith("AFT")) {
				options.addAll(m.setHWDecoderEnabled(true, true, networkCaching));
				lastHwDecoder = "Auto Full";
			} else {
				if (getBoardDecoder() != null) {
					options.addAll(m.setHWDecoderEnabled(true, false, networkCaching, getBoardDecoder()));
				} else {
					options.addAll(m.setHWDecoderEnabled(true, false, networkCaching));
				}
				lastHwDecoder = "Auto";
			}
		} else if (hwDecoderMode == 2) {
			options.addAll(m.setHWDecoderEnabled(true, true, networkCaching));
			options.add(":no-mediacodec-dr");
			options.add(":no-omxil-dr");
			lastHwDecoder = "Full - No Codecs";
		} else if (hwDecoderMode == 4) { //omx
			options.addAll(m.setHWDecoderEnabled(true, false, networkCaching, HWDecoderUtil.Decoder.OMX));
			lastHwDecoder = "OMX";
		} else if (hwDecoderMode == 5) { //media codec
			options.addAll(m.setHWDecoderEnabled(true, false, networkCaching, HWDecoderUtil.Decoder.MEDIACODEC));
			lastHwDecoder = "MediaCodec";
		}

		if (noVideo) {
			options.add(":no-video");
		}

		options.add(":input-fast-seek");

		if (chromecastPassthroughEnabled) {
			options.add(":sout-chromecast-audio-passthrough=" + String.valueOf(chromecastPassthrough));
			options.add(":sout-chromecast-conversion-quality=" + String.valueOf(chromecastQuality));
		}

		if (streamTitle != null) {
			// Every '=' is removed from the title, so "A=B" becomes ":meta-title=AB".
			options.add(":meta-title=" + streamTitle.replace("=", ""));
		}

		// Options are added only after the list is complete, so the logged list matches what the
		// Media received.
		for (final String option : options) {
			m.addOption(option);
		}
		Log.i(TAG, "VLC-MediaOptions: " + options.toString());
	}

	/**
	 * Enables hardware decoding without forcing it, with zero caching, and turns video off for
	 * this Media.
	 */
	public static void disableVideoDecoding(final Media m) {
		m.setHWDecoderEnabled(true, false, 0);
		m.addOption(":no-video");
	}

	/**
	 * Returns true for an MSM8960 board, compared case-insensitively, and null otherwise,
	 * including when the property reads as "none".
	 */
	private static Boolean isMsm8960Board() {
		final String board = getSystemProperty("ro.product.board");
		if (board != null && "MSM8960".equals(board.toUpperCase())) {
			return true;
		}
		return null;
	}

	/**
	 * Returns OMX only for a UNIVERSAL8895 board; null tells the caller to call
	 * setHWDecoderEnabled without a decoder argument.
	 */
	private static HWDecoderUtil.Decoder getBoardDecoder() {
		final String board = getSystemProperty("ro.product.board");
		if (board != null && "UNIVERSAL8895".equals(board.toUpperCase())) {
			return HWDecoderUtil.Decoder.OMX;
		}
		return null;
	}

	/**
	 * Returns opensles_android only when the device reports OPENSLES; AUDIOTRACK and any other
	 * result give android_audiotrack.
	 */
	public static String getAudioOutput() {
		final HWDecoderUtil.AudioOutput audioOutput = HWDecoderUtil.getAudioOutputFromDevice();

		boolean useOpenSLES = false;
		if ((audioOutput == HWDecoderUtil.AudioOutput.AUDIOTRACK || audioOutput == HWDecoderUtil.AudioOutput.OPENSLES)) {
			useOpenSLES = (audioOutput == HWDecoderUtil.AudioOutput.OPENSLES);
		}

		Log.i("Audio options", useOpenSLES ? "opensles_android" : "android_audiotrack");
		if (useOpenSLES) {
			return "opensles_android";
		}
		return "android_audiotrack";
	}

	/**
	 * The cached value is either the property or "none", so a failed read is not retried.
	 */
	private static String getSystemProperty(final String name) {
		final String defaultValue = "none";
		String value = propertyCache.get(name);
		if (value == null) {
			value = readSystemProperty(name, defaultValue);
			propertyCache.put(name, value);
		}
		return value;
	}

	/**
	 * android.os.SystemProperties is hidden API, so its static get(String, String) is reached by
	 * reflection. Any failure, such as a missing class or method or an invocation error, returns
	 * defaultValue.
	 */
	private static String readSystemProperty(final String name, final String defaultValue) {
		try {
			final Class<?> class_SystemProperties = ClassLoader.getSystemClassLoader().loadClass("android.os.SystemProperties");
			final Method method_get = class_SystemProperties.getMethod("get", new Class<?>[] {
				String.class, String.class
			});
			return (String) method_get.invoke(class_SystemProperties, name, defaultValue);
		} catch (final Exception e) {
			return defaultValue;
		}
	}
}
