/*
 * A mutable pair of a string key and a string value, with no checks.
 */
package de.zenrotec.dreamepg.model;

public final class KeyValue {
	public String key, value;
}
