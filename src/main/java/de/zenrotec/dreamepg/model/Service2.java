/*
 * Models one channel entry and keeps its reference and name in its own fields in place of the
 * inherited ones. The reference getter turns each "%3A" back into ":". The setter marks the
 * service as special when the reference starts with 1:64: or 1:832:, and Bouquet keeps special
 * services out of playable.
 */
package de.zenrotec.dreamepg.model;

public final class Service2 extends EpgEvent {
	public String displayName, provider, serviceName2;
	private String serviceRef3;

	public boolean isSpecial = false, isLocked = false, isHidden = false;
	
	public int channelNumber, bouquetIndex;

	@Override
	public final String getServiceRef() {
		if (serviceRef3 != null)
			return serviceRef3.replace("%3A", ":");
		else
			return serviceRef3;
		
	}

	@Override
	public final void setServiceRef(String serviceRef2) {
		this.serviceRef3 = serviceRef2;
		this.isSpecial = this.serviceRef3 != null && (this.serviceRef3.startsWith("1:64:") || this.serviceRef3.startsWith("1:832:"));
	}


	@Override
	public final String getServiceName() {
		return serviceName2;
	}

	@Override
	public final void setServiceName(String serviceName) {
		this.serviceName2 = unescapeXml(serviceName);
	}

	
	/**
	 * Checks the stored reference before decoding, so an encoded "1%3A832%3A" does not match.
	 */
	public final boolean isUhd() {
		return serviceRef3 != null && serviceRef3.startsWith("1:832:");
	}

	@Override
	public final String toString() {
		return serviceName2;
	}
	
	/**
	 * Replaces double quotes with single quotes; a null displayName gives null.
	 */
	public final String getEscapedName() {
		if ( displayName != null )
			return displayName.replace("\"", "\'");
		else
			return null;
	}
}
