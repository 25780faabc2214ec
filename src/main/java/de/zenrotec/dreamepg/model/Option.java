/*
 * Holds one string value and a flag saying whether it is enabled.
 */
package de.zenrotec.dreamepg.model;

public final class Option {
	public String value;
	public boolean enabled;
}
