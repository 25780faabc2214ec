/*
 * Wraps one string value with a getter and a setter.
 */
package de.zenrotec.dreamepg.model;

public final class Label {
	public String value;

	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}
}
