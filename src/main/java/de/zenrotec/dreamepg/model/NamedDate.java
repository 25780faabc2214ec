/*
 * Pairs a name with a date, both set by the constructor and left mutable.
 */
package de.zenrotec.dreamepg.model;

import java.util.Date;

public final class NamedDate {
	public String name;
	public Date date;

	public NamedDate(String name, Date date) {
		this.name = name;
		this.date = date;
	}
}
