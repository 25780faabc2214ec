/*
 * Holds one static flag shared across the whole app, initially false.
 */
package de.zenrotec.dreamepg;

/**
 * Whether the app works offline (no receiver reachable).
 */
public final class OfflineState {

	public static boolean active = false;

	private OfflineState() {
	}
}
