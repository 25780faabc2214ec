/*
 * Holds a single int value, starting at 0, and carries the empty Marked type.
 */
package de.zenrotec.dreamepg.model;

public class Offset implements Marked {

	public int value = 0;
}
