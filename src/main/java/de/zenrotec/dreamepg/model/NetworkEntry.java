/*
 * Holds one interface's address, netmask, gateway, type, name and MAC as plain strings.
 */
package de.zenrotec.dreamepg.model;

public final class NetworkEntry {
	public String address, netmask, gateway;
	public String type, name, mac;
}
