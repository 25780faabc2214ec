/*
 * Parses the text of one SSDP datagram once, in the constructor; later lookups only read the
 * lower-cased header map.
 */
package de.zenrotec.dreamepg.api;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One SSDP answer (an HTTP-style datagram): its status line and its headers, looked up by name in
 * any case.
 */
public final class SsdpResponse {

	public final String statusLine;

	private final Map<String, String> headers = new HashMap<String, String>();

	public SsdpResponse(String text) {
		String[] lines = text.split("\r\n");
		statusLine = lines.length > 0 ? lines[0].trim() : null;
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			// Splits at the first colon, so "CACHE-CONTROL: max-age=1800" stores cache-control
			// with the value max-age=1800; lines without a name are skipped, and a repeated header
			// keeps its last value.
			if (colon > 0)
				headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US), lines[i].substring(colon + 1).trim());
		}
	}

	/**
	 * Returns the trimmed value of the header, or null when the answer has none.
	 */
	public String getHeader(String name) {
		return headers.get(name.toLowerCase(Locale.US));
	}
}
