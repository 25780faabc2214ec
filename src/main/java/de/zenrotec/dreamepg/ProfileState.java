/*
 * Static holder only: the private constructor stops instances, and callers read and assign
 * currentTitle directly.
 */
package de.zenrotec.dreamepg;

/**
 * Title of the receiver profile whose cached data is loaded.
 */
public final class ProfileState {

	public static String currentTitle = "";

	private ProfileState() {
	}
}
