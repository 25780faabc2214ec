/*
 * Static helpers that cut substrings out of a single log line; both return an empty string, never
 * null, when the line is null or the marker is missing.
 */
package de.zenrotec.dreamepg;

/**
 * Cuts values out of libVLC log lines (the EPG lines read by EpgUpdater).
 */
public final class TextExtractor {

	private TextExtractor() {
	}

	/**
	 * Text after the first start marker up to the next end marker, or to the end of the line when
	 * the end marker does not follow. Empty when the start marker is missing.
	 */
	public static String extractBetween(String line, String start, String end) {
		if (line == null)
			return "";
		int from = line.indexOf(start);
		if (from < 0)
			return "";
		from += start.length();
		// The search for the end marker starts after the start marker, so the same text can serve
		// as both; e.g. extractBetween("a=1;b=2", "a=", ";") gives "1".
		int to = line.indexOf(end, from);
		if (to < 0)
			to = line.length();
		return line.substring(from, to);
	}

	/**
	 * Description text of an "EPG_EIT_EXT event id=" line: the part after "text=" (or after the
	 * first quote), with the quotes removed.
	 */
	public static String extractExtendedText(String line) {
		if (line == null)
			return "";
		int from = line.indexOf("text=");
		if (from >= 0) {
			from += "text=".length();
		} else {
			from = line.indexOf("'");
			if (from < 0)
				return "";
		}
		return line.substring(from).replace("'", "").replace("(null)", "");
	}
}
