/*
 * Describes a receiver by host, model, firmware, address and MAC, with package, interface and
 * volume lists that callers fill in place.
 */
package de.zenrotec.dreamepg.model;

import java.util.ArrayList;
import java.util.List;

public final class Receiver {
	public String hostname, model, firmware, address, mac;
	public final List<KeyValue> packages = new ArrayList<KeyValue>();
	public final List<NetworkEntry> interfaces = new ArrayList<NetworkEntry>();
	public final List<StorageInfo> volumes = new ArrayList<StorageInfo>();

	public final List<NetworkEntry> getActiveInterfaces() {
		List<NetworkEntry> result = new ArrayList<NetworkEntry>();
		for (NetworkEntry i : interfaces) {
			if (i.address != null && !i.address.equals("0.0.0.0")) {
				result.add(i);
			}
		}
		return result;
	}

	public final List<StorageInfo> getVolumes() {
		return volumes;
	}
}
