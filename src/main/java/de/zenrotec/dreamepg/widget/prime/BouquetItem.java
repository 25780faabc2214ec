/*
 * Holds one row of the prime-time widget list: the texts shown for an event, its service reference
 * for picons and clicks, and its start time text passed on when tapped.
 */
package de.zenrotec.dreamepg.widget.prime;

public final class BouquetItem {

	private int id;

	public BouquetItem(final int id, final String title, final String description, final String serviceRef, final String eventDate, final String channelName, final String time) {
		this.title = title;
		this.description = description;
		this.serviceRef = serviceRef;
		this.eventDate = eventDate;
		this.channelName = channelName;
		this.id = id;
		startTime = time;
	}

	String title;

	String description;

	String serviceRef;

	String eventDate;

	String channelName;

	String startTime;
}
