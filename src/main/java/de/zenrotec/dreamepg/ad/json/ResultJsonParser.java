/*
 * Parses a reply whose Result array carries a success flag followed by a message into a single
 * ApiResult. The result is returned alone in a list, even when reading fails.
 */
package de.zenrotec.dreamepg.ad.json;

import android.util.JsonReader;
import android.util.JsonToken;

import de.zenrotec.dreamepg.parser.ApiResult;
import de.zenrotec.dreamepg.api.EpgManager;

import java.util.Collections;
import java.util.List;

public final class ResultJsonParser extends BaseJsonParser {
	@Override
	public final List<?> parse(JsonReader jr) {
		ApiResult result = new ApiResult();
		try {
			jr.beginObject();
			while (jr.hasNext()) {
				if (JsonToken.NAME.equals(jr.peek())) {
					final String key = jr.nextName();
					if ("Result".equals(key)) {
						try {
							jr.beginArray();
							// Elements are consumed in pairs, flag then message, and each pair
							// overwrites the last: [true, "Done"] gives success "True" and message
							// "Done".
							while (jr.hasNext()) {
								result.setSuccess(readFlag(jr));
								result.message = readString(jr);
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
			jr.close();
		} catch (Exception e) {
			EpgManager.logDebug("JSON Exception:" + e.getMessage());
		}
		return Collections.singletonList(result);
	}
}
