/*
 * Holds a rate with index and count; the fraction is dropped, so 12.9 gives "12".
 */
package de.zenrotec.dreamepg.model;

public final class Measurement {
	public double rate;
	public int index, count;

	public final String getValueAsString() {
		return "" + Double.valueOf(rate).intValue();
	}
}
