/*
 * Collects the key strings for values such as title, service, times, file, url, progress, type,
 * bouquet, transcode and iptv. The fields are static but not final.
 */
package de.zenrotec.dreamepg.model;

public final class ExtraKeys {
	public static String titleKey = "title", titleNextKey = "title_next";
	public static String serviceRefKey = "svcRef", serviceNameKey = "svcName";
	public static String durationKey = "duration", startKey = "start", endKey = "end";

	public static String fileKey = "file", urlKey = "url", initialUrlKey = "initialurl";

	public static String progressKey = "progress";
	public static String typeKey = "type";

	public static String bouquetKey = "bq";

	public static String transcodeKey = "transcode";
	public static String iptvKey = "iptv";
}
