/*
 * Parses a movie-list response into EventDetails objects, one for each element of the movies
 * array. parse walks the top-level object and hands each element to parseRecording, which maps
 * known keys onto event fields and skips the rest. The directory value is kept on the instance and
 * stamped as category on each recording created afterwards, so it only applies when it precedes
 * movies in the object.
 */
package de.zenrotec.dreamepg.ad.json;

import android.util.JsonReader;
import android.util.JsonToken;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EventDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class RecordingJsonParser extends BaseJsonParser {
	private boolean enabled = false;
	public boolean hasDirectory = false;
	/**
	 * Set from the response's directory key and reused for every later recording, including across
	 * parse calls on this instance.
	 */
	private String directory;


	@Override
	public final List<?> parse(JsonReader jr) {
		List<EventDetails> events = new ArrayList<EventDetails>();
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				if (JsonToken.NAME.equals(jr.peek())) {
					final String key = jr.nextName();

					if ("movies".equals(key)) {
						try {
							jr.beginArray();
							while (jr.hasNext()) {
								final EventDetails result = this.parseRecording(jr);
								events.add(result);
							}
							jr.endArray();
						} catch (Exception e) {
							jr.skipValue();
						}
					} else if ("directory".equals(key)) {
						this.directory = readString(jr);
						hasDirectory = true;
					} else {
						jr.skipValue();
					}

				} else {
					jr.skipValue();
				}
			}
			jr.endObject();
			jr.close();
		} catch (Exception e) {
			EpgManager.logError("JSON Exception Complete ", e);
		}

		return events;
	}

	private EventDetails parseRecording(JsonReader jr) throws IOException {
		final EventDetails event = new EventDetails();
		event.category = directory;

		jr.beginObject();
		try {
			while (jr.hasNext()) {
				if (!JsonToken.NAME.equals(jr.peek())) {
					jr.skipValue();
					continue;
				}

				final String key = jr.nextName();
				try {
					if ("eventname".equals(key)) {
						event.setTitle(readString(jr));

					} else if ("serviceref".equals(key)) {
						event.subtitle = readString(jr);
					} else if ("servicename".equals(key)) {
						event.setDescription(readString(jr));
					} else if ("description".equals(key)) {
						event.setShortText(readString(jr));
					} else if ("descriptionExtended".equals(key)) {
						event.setLongText(readString(jr));
					} else if ("recordingtime".equals(key)) {
						event.startTimestamp = readString(jr);
					} else if ("length".equals(key)) {
						event.durationText = readString(jr);
					} else if ("filename".equals(key)) {
						event.url = readString(jr);
					} else if ("tags".equals(key)) {
						event.channel = readString(jr);
					} else if ("filesize".equals(key)) {
						event.durationValue = readString(jr);
					} else if ("lastseen".equals(key)) {
						event.ageRating = readString(jr);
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
		// Runs after the loop even when the loop ended in an exception. If the reader is not at
		// the object's end, this throws to the array handler in parse.
		jr.endObject();

		return event;
	}
}
