/*
 * Holds a key and a value with optional indices and a length. The two-argument constructor leaves
 * both indices at -1 and the length at 0.
 */
package de.zenrotec.dreamepg.model;

public final class Range {
	public String key, value;
	private int startIndex = -1, length;
	public int endIndex = -1; 
	
	public Range(String key, String value, int startIndex, int endIndex, int length) {
		this.key = key;
		this.value = value;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.length = length;
	}
	
	public Range(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
