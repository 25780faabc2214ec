/*
 * Holds a named channel list and sorts its services into three lists as they are added. Every
 * service goes into all. The first capacity services also go into shown, and the non-special ones
 * among those go into playable. setName unescapes the title and marks the bouquet as radio when
 * the title starts with "Radio:". The reference field takes the place of the inherited service
 * reference.
 */
package de.zenrotec.dreamepg.model;

import de.zenrotec.dreamepg.api.EpgManager;

import java.util.ArrayList;
import java.util.List;

public final class Bouquet extends EpgEvent {
	public String title;
	
	public int index;

	public final List<Service2> shown = new ArrayList<Service2>();
	public final List<Service2> playable = new ArrayList<Service2>();
	public final List<Service2> all = new ArrayList<Service2>();

	private boolean sorted = true;

	public boolean radio = false;
	public boolean isDefault = false;
	public int count = 0;

	/**
	 * Cap on the size of shown; services beyond it are kept only in all.
	 */
	private final int capacity;

	public Bouquet(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * The bouquet reference ("1:7:1:... FROM BOUQUET ..." or a playlist key like "HD").
	 */
	public String reference;

	@Override
	public final String getServiceRef() {
		return reference == null ? "" : reference;
	}

	@Override
	public final void setServiceRef(String serviceRef) {
		reference = serviceRef;
	}

	public final boolean isRadio() {
		return radio;
	}
	
	@Override
	public final String getName() {
		return title;
	}

	@Override
	public final void setName(String name) {
		title = name;
		title = unescapeXml(title);

		// setName only ever sets radio to true; a later name without the prefix leaves it as it
		// was.
		if (title.startsWith("Radio:"))
			radio = true;
	}
	
	/**
	 * Returns the position within playable, not shown or all, of the first service with an equal
	 * reference, or -1 for a null service or no match; e.g. with shown [special A, B], B is at
	 * playable index 0.
	 */
	public final int indexOfService(Service2 service) {
		int index = 0;
		if (service != null)
			for (Service2 svc : playable) {
				if (service == null) 
					EpgManager.logDebug("ERROR: service was null");
				
				if (svc == null)
					EpgManager.logDebug("ERROR: svc was null");
				
				if (service.getServiceRef() == null)
					EpgManager.logDebug("ERROR: serviceref was null");
				
				if (svc.getServiceRef() == null)
					EpgManager.logDebug("ERROR: svcref was null");
				
				
				if (service.getServiceRef().equals(svc.getServiceRef()))
					return index;
				index++;
			}
		
		return -1;
	}
	
	@Override
	public final String toString() {
		return title;
	}

	/**
	 * Clears all three lists first, so capacity counts again from an empty shown list.
	 */
	public final void setServices(List<Service2> services) {
		shown.clear();
		playable.clear();
		all.clear();

		for (Service2 service : services)
			addService(service);
	}

	public final void addService(Service2 service) {
		if (shown.size() < capacity) {
			shown.add(service);
			if (!service.isSpecial)
				playable.add(service);
		}

		all.add(service);
	}

}
