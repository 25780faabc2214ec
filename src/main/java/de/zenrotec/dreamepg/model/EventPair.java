/*
 * Holds two events as first and second, both set by the constructor.
 */
package de.zenrotec.dreamepg.model;

public final class EventPair {
	public EpgEvent first, second;

	public EventPair(EpgEvent first, EpgEvent second) {
		this.first = first;
		this.second = second;
	}
}
