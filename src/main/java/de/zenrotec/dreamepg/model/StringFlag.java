/*
 * Reads rawValue as a flag: null counts as enabled, otherwise only "true", in any case and
 * trimmed.
 */
package de.zenrotec.dreamepg.model;

public final class StringFlag {
	public String rawValue;

	public StringFlag() {
	}

	public final boolean isEnabled() {
		if (rawValue == null)
			return true;

		return "true".equalsIgnoreCase(rawValue.trim());
	}
}
