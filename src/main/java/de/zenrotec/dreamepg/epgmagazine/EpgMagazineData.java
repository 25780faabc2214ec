/*
 * Plain per-column data of the magazine: the context, the service reference and name, and the
 * event list, plus one query that slices the events into hour blocks.
 */
package de.zenrotec.dreamepg.epgmagazine;

import android.content.Context;

import de.zenrotec.dreamepg.model.EpgEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One column of the magazine: a service and its events. The load task fills the events while the
 * view draws them, so the list is safe to read while it is written.
 */
final class EpgMagazineData {

	final Context context;

	/**
	 * The service reference (picon and service lookups use it).
	 */
	final String name;

	/**
	 * The service name, drawn in the column header.
	 */
	final String description;

	final List<EpgEvent> events = new CopyOnWriteArrayList<EpgEvent>();

	EpgMagazineData(Context context, String serviceRef, String serviceName) {
		this.context = context;
		this.name = serviceRef;
		this.description = serviceName;
	}

	/**
	 * The events that start within the hour beginning at hourStart, in list order; the view draws
	 * them stacked in that hour's block, and a tap picks one by its index.
	 */
	List<EpgEvent> getEventsInHour(Calendar hourStart) {
		long from = hourStart.getTimeInMillis();
		// Half-open hour: with hourStart 20:00, events starting at 20:00 or 20:59 are included and
		// one at 21:00 belongs to the next hour; events without a start, or that started before
		// 20:00, are left out.
		long to = from + 60L * 60L * 1000L;
		List<EpgEvent> result = new ArrayList<EpgEvent>();
		for (EpgEvent e : events) {
			if (e.startTime != null && e.startTime.getTime() >= from && e.startTime.getTime() < to)
				result.add(e);
		}
		return result;
	}
}
