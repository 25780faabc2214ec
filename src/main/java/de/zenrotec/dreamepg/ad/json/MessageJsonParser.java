/*
 * Parses a status reply object into a single ApiResult, taking its message text and its success
 * flag. The returned list always holds exactly one result, which keeps its defaults when reading
 * fails.
 */
package de.zenrotec.dreamepg.ad.json;

import android.util.JsonReader;
import android.util.JsonToken;

import de.zenrotec.dreamepg.parser.ApiResult;
import de.zenrotec.dreamepg.api.EpgManager;

import java.util.Collections;
import java.util.List;

public final class MessageJsonParser extends BaseJsonParser {

	@Override
	public final List<?> parse(JsonReader jr) {
		ApiResult result = new ApiResult();

		try {
			jr.beginObject();
			while (jr.hasNext()) {
				if (JsonToken.NAME.equals(jr.peek())) {
					final String key = jr.nextName();
					if ("message".equals(key)) {
						result.message = readString(jr);
					} else if ("result".equals(key)) {
						result.setSuccess(readFlag(jr));
					}
				} else {
					jr.skipValue();
				}
			}
			jr.endObject();
			jr.close();

		} catch (Exception e) {
			EpgManager.logDebug("JSON Exception");
		}
		return Collections.singletonList(result);
	}
}
