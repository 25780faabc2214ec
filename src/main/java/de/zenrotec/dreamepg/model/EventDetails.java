/*
 * Holds the details of one event or recording as raw receiver strings and converts them on demand.
 * The start comes from a seconds timestamp or, failing that, from the date at the start of the
 * url's last segment. Durations and the age rating are parsed with 0 as the fallback. The text
 * setters unescape XML entities through EpgEvent.unescapeXml.
 */
package de.zenrotec.dreamepg.model;

import android.annotation.SuppressLint;
import android.content.Context;

import de.zenrotec.dreamepg.api.EpgManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class EventDetails {
	public String title, shortText, longText, description;
	public String channel, startTimestamp, durationValue, durationText;
	public String ageRating, category, url, info;
	// service reference of the recording (e2servicereference)
	public String subtitle;
	private int cachedMinutes = -1;

	public final void setTitle(String title) {
		this.title = EpgEvent.unescapeXml(title);
	}

	/**
	 * Resolves a service name through the EpgManager instance for the given context.
	 */
	public static String translate(Context ctx, String serviceRef) {
		return EpgManager.getInstance(ctx).findServiceNameByRef(serviceRef);
	}

	public final void setDescription(String description) {
		this.description = EpgEvent.unescapeXml(description);
	}

	public final void setShortText(String shortText) {
		this.shortText = EpgEvent.unescapeXml(shortText);
	}

	public final void setLongText(String longText) {
		this.longText = EpgEvent.unescapeXml(longText);
	}

	/**
	 * Multiplies a seconds timestamp by 1000. "-1", null or unparsable text falls back to
	 * parseDateFromUrl.
	 */
	public final Date getStartDate() {

		try {
			if ("-1".equals(startTimestamp))
				return parseDateFromUrl();

			return new Date(Long.parseLong(startTimestamp) * 1000L);
		} catch (Exception e) {
			return parseDateFromUrl();
		}

	}

	@SuppressLint("SimpleDateFormat")
	private Date parseDateFromUrl() {

		try {

			if (url != null && url.contains("/")) {
				String end = url.substring(url.lastIndexOf("/") + 1);
				if (end.contains("-")) {
					end = end.substring(0, end.indexOf("-") - 1).trim();

					SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HHmm");
					Date date = format.parse(end);
					return date;
				}
			}
		} catch (Exception e2) {

		}

		return new Date();

	}

	/**
	 * Returns the absolute parsed value, or 0 when durationValue is missing or not a number.
	 */
	public final long getDurationMillis() {
		try {
			return Math.abs(Long.parseLong(durationValue));
		} catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * Reads durationText as hours:minutes, so "1:30" gives 90. Null or non-numeric parts give 0.
	 */
	public final int getDurationMinutes() {
		try {

			if (cachedMinutes != -1)
				return cachedMinutes;
			else if (durationText.contains(":")) {
				return Integer.parseInt(durationText.substring(0, durationText.indexOf(":"))) * 60
						+ Integer.parseInt(durationText.substring(durationText.indexOf(":") + 1));
			}
		} catch (Exception e) {

		}

		return 0;
	}

	/**
	 * Parses ageRating as an integer and falls back to 0 for null or non-numeric text.
	 */
	public final int getAgeRating() {
		try {
			return Integer.valueOf(ageRating);
		} catch (Exception e) {
			return 0;
		}
	}
}
