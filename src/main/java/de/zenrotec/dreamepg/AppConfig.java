package de.zenrotec.dreamepg;

/**
 * Build-wide switches.
 */
public final class AppConfig {

	/**
	 * Pause of 100 ms between the per-service and per-location requests to the device.
	 */
	public static boolean delayEnabled = false;
}
