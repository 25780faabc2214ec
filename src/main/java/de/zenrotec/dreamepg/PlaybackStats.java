/*
 * Holds static playback timing values and two per-instance counters, all starting at zero.
 */
package de.zenrotec.dreamepg;

public final class PlaybackStats {

	private static long startTime = 0l;
	private static long lastTime = 0l;
	private static long peakTime = 0l;
	private static long totalTime = 0l;

	int countA = 0;

	int countB = 0;

}
