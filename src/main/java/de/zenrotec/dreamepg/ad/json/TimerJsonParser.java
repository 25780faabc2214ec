/*
 * Parses a timer-list response into TimerEntry objects, one for each element of the timers array.
 * parse walks the top-level object, hands each element to parseTimer and closes the reader in
 * finally. parseTimer maps each known key onto an entry field or setter, reading most values as
 * text through readString and yes/no values through readFlag, and skips unknown keys. Any VPS
 * plugin key it sees marks the parser through vpsPluginUsed.
 */
package de.zenrotec.dreamepg.ad.json;

import android.util.JsonReader;
import android.util.JsonToken;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.timer.TimerEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class TimerJsonParser extends BaseJsonParser {

	/**
	 * Set to true when any timer carries a vpsplugin_ key. Nothing in this class resets it, so it
	 * stays true across later parse calls on the same instance.
	 */
	public boolean vpsPluginUsed = false;

	@Override
	public final List<?> parse(JsonReader jr) {
		List<TimerEntry> entries = new ArrayList<TimerEntry>();
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				if (JsonToken.NAME.equals(jr.peek())) {
					final String key = jr.nextName();

					if ("timers".equals(key)) {
						try {
							jr.beginArray();
							while (jr.hasNext()) {
								final TimerEntry result = parseTimer(jr);
								entries.add(result);
							}
							jr.endArray();
						} catch (Exception e) {
							jr.skipValue();
						}
					}
				} else {
					jr.skipValue();
				}
			}
			jr.endObject();
		} catch (Exception e) {
			EpgManager.logError("JSON Exception Complete", e);
		} finally {
			try {
				jr.close();
			} catch (Exception e) {
				EpgManager.logDebug("JSON Exception Closing Reader");
			}
		}

		return entries;
	}

	private TimerEntry parseTimer(JsonReader jr) throws IOException {
		final TimerEntry entry = new TimerEntry();

		// beginObject sits outside the try, so a non-object element throws straight to parse,
		// which stops reading the array there.
		jr.beginObject();
		try {
			while (jr.hasNext()) {
				if (!JsonToken.NAME.equals(jr.peek())) {
					jr.skipValue();
					continue;
				}

				final String key = jr.nextName();
				try {
					if ("eit".equals(key)) {
						entry.serviceRef = readString(jr);
					} else if ("disabled".equals(key)) {
						entry.setStatus(readString(jr));
					} else if ("begin".equals(key)) {
						entry.setBegin(readString(jr));
					} else if ("end".equals(key)) {
						entry.setEnd(readString(jr));
					} else if ("startprepare".equals(key)) {
						entry.setDate(readString(jr));
					} else if ("justplay".equals(key)) {
						entry.setRetries(readString(jr));
					} else if ("afterevent".equals(key)) {
						entry.setPadding(readString(jr));
					} else if ("duration".equals(key)) {
						entry.setDurationMinutes(readString(jr));
					} else if ("name".equals(key)) {
						entry.setName(readString(jr));
					} else if ("description".equals(key)) {
						entry.setShortDescription(readString(jr));
					} else if ("descriptionextended".equals(key)) {
						entry.setExtendedDescription(readString(jr));
					} else if ("servicename".equals(key)) {
						entry.setLocation(readString(jr));
					} else if ("servicereference".equals(key)) {
						// Both spellings feed serviceName; whichever appears later in the object
						// wins.
						entry.serviceName = readString(jr);
					} else if ("serviceref".equals(key)) {
						entry.serviceName = readString(jr);
					} else if ("dirname".equals(key)) {
						entry.setFolder(readString(jr));
					} else if ("tags".equals(key)) {
						entry.path = readString(jr);
					} else if ("filename".equals(key)) {
						entry.fileName = readString(jr);
					} else if ("nextactivation".equals(key)) {
						entry.nextActivation = readString(jr);
					} else if ("firsttryprepare".equals(key)) {
						// readFlag turns true or 1 into "True", and false, 0 or any other number
						// into "False".
						entry.firstTryPrepare = readFlag(jr);
					} else if ("state".equals(key)) {
						entry.setResult(readString(jr));
					} else if ("repeated".equals(key)) {
						entry.setWeight(readString(jr));
					} else if ("dontsave".equals(key)) {
						entry.setPriority(readString(jr));
					} else if ("cancled".equals(key)) {
						entry.cancelled = readFlag(jr);
					} else if ("toggledisabled".equals(key)) {
						entry.setDuration(readString(jr));
					} else if ("toggledisabledimg".equals(key)) {
						entry.toggleDisabledImg = readString(jr);
					} else if ("always_zap".equals(key)) {
						entry.setType(readString(jr));
					} else if ("logentries".equals(key)) {
						// Log entries are nested arrays; only AutoTimer lines are of interest
						try {
							// Expects an array of arrays. Every inner value is read as text, and
							// each line containing the AutoTimer marker goes to
							// parseAutoTimerName.
							jr.beginArray();
							while (jr.hasNext()) {
								jr.beginArray();
								while (jr.hasNext()) {
									final String result = readString(jr);
									if (result != null) {
										if (result.contains("[AutoTimer] Try to add new timer")) {
											entry.parseAutoTimerName(result);
										}
									}
								}
								jr.endArray();
							}
							jr.endArray();
						} catch (Exception e) {
							EpgManager.logError("Error reading logentries", e);
						}
					} else if ("vpsplugin_enabled".equals(key)) {
						// Each of the three vpsplugin_ keys flags the parser before its value is
						// read, so the flag is set even if reading fails.
						vpsPluginUsed = true;
						entry.setEnabled(readFlag(jr));
					} else if ("vpsplugin_overwrite".equals(key)) {
						vpsPluginUsed = true;
						entry.setManual(readFlag(jr));
					} else if ("vpsplugin_time".equals(key)) {
						vpsPluginUsed = true;
						entry.setEndedAt(readString(jr));
					} else {
						jr.skipValue();
					}
				} catch (Exception e) {
					EpgManager.logDebug("JSON Exception: " + key + " " + e.getMessage());
					jr.skipValue();
				}
			}
		} catch (Exception e) {
			EpgManager.logDebug("JSON Exception HasNext: " + e.getMessage());
		}
		jr.endObject();

		return entry;
	}
}
