/*
 * Shared base for the JSON parsers in this package. Each subclass turns a JsonReader into a list
 * of model objects. The static helpers read one value of any token type into a string, so field
 * handlers never need to check token types.
 */
package de.zenrotec.dreamepg.ad.json;

import android.util.JsonReader;
import android.util.JsonToken;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Searchable;

import java.io.IOException;
import java.util.List;

public abstract class BaseJsonParser implements Searchable {
	public abstract List<?> parse(JsonReader jr);

	/**
	 * Consumes one value or name and returns it as text. A null token, and any other token such as
	 * an array or object, is skipped whole and yields an empty string.
	 */
	public static String readString(JsonReader jr) throws IOException {
		if (JsonToken.STRING.equals(jr.peek())) {
			return EpgManager.cleanControlChars(jr.nextString());
		}

		if (JsonToken.NUMBER.equals(jr.peek())) {
			return EpgManager.cleanControlChars(String.valueOf(jr.nextString()));
		}

		if (JsonToken.NULL.equals(jr.peek())) {
			jr.skipValue();
			return "";
		}

		if (JsonToken.NAME.equals(jr.peek())) {
			return EpgManager.cleanControlChars(jr.nextName());
		}

		if (JsonToken.BOOLEAN.equals(jr.peek())) {
			return String.valueOf(jr.nextBoolean()).toString();
		}

		EpgManager.logDebug("Unknown JSON type " + jr.peek());

		jr.skipValue();
		return "";
	}

	// Reads a boolean, a number (1 = true) or a string and returns it as "True"/"False"
	public static String readFlag(JsonReader jr) throws IOException {
		if (JsonToken.BOOLEAN.equals(jr.peek())) {
			if (jr.nextBoolean())
				return "True";
			else
				return "False";
		}

		// Any number other than 1, for example 0 or 2, gives "False", while nextInt throws on a
		// non-integral number such as 1.5.
		if (JsonToken.NUMBER.equals(jr.peek())) {
			if (jr.nextInt() == 1)
				return "True";
			else
				return "False";
		}

		if (JsonToken.STRING.equals(jr.peek())) {
			return (jr.nextString());
		}

		jr.skipValue();
		return "False";
	}
}
