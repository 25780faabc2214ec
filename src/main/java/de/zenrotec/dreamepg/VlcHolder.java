/*
 * Holds one LibVLC shared by the app, created lazily under the class lock. The first getVlc call
 * that finds no instance installs CrashReporter, checks the CPU and builds the library. restartVlc
 * replaces the library with one built from current preferences, and buildOptions gathers those
 * preferences.
 */
package de.zenrotec.dreamepg;

import android.content.Context;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.player.VlcOptions;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.util.VLCUtil;

public final class VlcHolder {

	private static LibVLC vlc;

	public synchronized static LibVLC getVlc() {

		if (vlc == null) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());

			final Context context = ApplicationPlayer.getAppContext();
			// Check if lib is compatible
			if (!VLCUtil.hasCompatibleCPU(context)) {
				EpgManager.logDebug("No compatible CPU found");
				throw new IllegalStateException("No compatible CPU found " + VLCUtil.getErrorMsg());
			} else {
				vlc = new LibVLC(context, buildOptions(context));
			}
		}

		return vlc;
	}

	/**
	 * Returns null if getVlc never succeeded. Otherwise it releases the old library first, so
	 * nothing obtained through the previous instance may be used afterwards.
	 */
	public synchronized static LibVLC restartVlc() {

		if (vlc != null) {
			vlc.release();
			final Context context = ApplicationPlayer.getAppContext();
			vlc = new LibVLC(ApplicationPlayer.getAppContext(), buildOptions(context));
		}

		return vlc;
	}

	/**
	 * Reads each setting with its default and passes the values by position to
	 * VlcOptions.buildOptions, so the argument order must match that method's parameters.
	 */
	public static ArrayList<String> buildOptions(Context context) {

		final int networkCaching = PreferenceProfiles.getInstance(context).getInt("settings_buffer", 0);
		final int deblocking = PreferenceProfiles.getInstance(context).getInt("settings_deblocking", 0);
		final int chroma = PreferenceProfiles.getInstance(context).getInt("settings_chroma", 2);
		final boolean frameSkip = PreferenceProfiles.getInstance(context).getBoolean("frame_skip", false);
		final boolean audioStretch = PreferenceProfiles.getInstance(context).getBoolean("audio_stretch", false);
		final int deinterlacing = PreferenceProfiles.getInstance(context).getInt("resampler", -1);
		final boolean enableDeint = PreferenceProfiles.getInstance(context).getBoolean("deinterlacing", true);
		final int opengl = PreferenceProfiles.getInstance(context).getInt("opengl", -1);

		final boolean isDVB = EpgManager.getInstance(context).isDvbPlayer();

		String sColor = PreferenceProfiles.getInstance(context).getString("subtitle_color", "16777215");
		String sSize = PreferenceProfiles.getInstance(context).getString("subtitle_size", "16");
		boolean sBold = PreferenceProfiles.getInstance(context).getBoolean("subtitle_bold", false);
		boolean sBackground = PreferenceProfiles.getInstance(context).getBoolean("subtitle_background", false);

		String deintMode = PreferenceProfiles.getInstance(context).getString("deinterlacing_mode", "x");

		boolean useChromeCast = PreferenceProfiles.getInstance(context).getBoolean("use_chromecast", true);
		boolean castAudioPass = PreferenceProfiles.getInstance(context).getBoolean("cast_audio_pass", false);
		int castQuality = PreferenceProfiles.getInstance(context).getInt("cast_quality", 2);

		// Only the stored value 1 enables this option. Any other value, including the default 0,
		// leaves it off.
		boolean m2hWNew = PreferenceProfiles.getInstance(context).getInteger("m2hwnew", 0) == 1;

		ArrayList<String> result = VlcOptions.buildOptions(networkCaching, deblocking, frameSkip, audioStretch, deinterlacing, enableDeint, opengl, isDVB, sColor, sSize, sBold,
				sBackground, deintMode, useChromeCast, castAudioPass, castQuality, m2hWNew);

		return result;

	}
}
