/*
 * Models one programme guide entry, and Bouquet and Service2 build on it. Start, end and duration
 * are kept in step. setStartMillis and the duration setters recompute the end, and setEndTime
 * recomputes the duration. Every time setter also stores a minute-truncated copy in startMinute or
 * endMinute. Text setters unescape XML entities. The short and long text setters also strip a
 * leading copy of the name, so setName has to run before them for that to happen.
 */
package de.zenrotec.dreamepg.model;

import de.zenrotec.dreamepg.database.EpgDatabase;

import java.util.Date;

public class EpgEvent {

	public String subtitle, description;
	
	public EpgEvent() {

	}

	/**
	 * Copies by plain assignment, so the Dates and linked are shared and the setters' unescaping
	 * and hdFlag update are skipped. subtitle, description, recordId, the minute fields, the UI
	 * flags, the priority fields, rating, next and previous are not copied.
	 */
	public EpgEvent(EpgEvent event) {
		eventId = event.eventId;
		startTime = event.startTime;
		endTime = event.endTime;
		durationSeconds = event.durationSeconds;
		genre = event.genre;
		name = event.name;
		shortText = event.shortText;
		longText = event.longText;
		serviceName = event.serviceName;
		serviceRef = event.serviceRef;
		linked = event.linked;
		path = event.path;
		summary = event.summary;
		flags = event.flags;
		sequence = event.sequence;
		recordType = event.recordType;
		liveFlag = event.liveFlag;
		recordingFlag = event.recordingFlag;
		thumbnail = event.thumbnail;
		poster = event.poster;
		copied = event.isCopied();
		locked = event.locked;
		lastModified = event.lastModified;
		ownerId = event.ownerId;
	}

	public String flags = "0";
	public String sequence = "0";

	public String liveFlag = "0";

	public String recordType = "3";

	public final String getEventId() {
		return eventId;
	}

	public final Date getStartTime() {
		return startTime;
	}

	public String eventId;

	public Long recordId;

	/**
	 * Each of these getters returns 0 when the time is unset, which cannot be told apart from the
	 * epoch.
	 */
	public final long getStartSeconds() {
		if (startTime != null) {
			return startTime.getTime() / 1000;
		} else {
			return 0;
		}
	}

	public final long getStartMillis() {
		if (startTime != null) {
			return startTime.getTime();
		} else {
			return 0;
		}
	}

	public final long getEndMillis() {
		if (endTime != null) {
			return endTime.getTime();
		} else {
			return 0;
		}
	}

	public final long getEndSeconds() {
		if (endTime != null) {
			return endTime.getTime() / 1000;
		} else {
			return 0;
		}
	}

	public long startMinute;

	/**
	 * Works on a copy, so the caller's Date is unchanged. Only the seconds are cleared and
	 * milliseconds stay, so 10:15:42.500 becomes 10:15:00.500. Null gives 0.
	 */
	public static long truncateToMinute(Date date) {
		if (date != null) {
			Date dateTruncated = new Date(date.getTime());
			dateTruncated.setSeconds(0);

			return dateTruncated.getTime();
		}

		return 0;
	}

	/**
	 * Unlike setStartTime, this also recomputes the end: with durationSeconds 5400, a start of
	 * 20:00 gives an end of 21:30.
	 */
	public final void setStartMillis(long startTime) {
		this.startTime = new Date(startTime);
		this.startMinute = truncateToMinute(this.startTime);
		recalculateEnd();
	}

	public final void setEndMillis(long endTime) {
		setEndTime(new Date(endTime));
	}

	public final void setStartTime(Date startTime) {
		this.startTime = startTime;
		this.startMinute = truncateToMinute(this.startTime);
	}

	/**
	 * Does nothing without a start or with a negative duration; a duration of 0 makes the end
	 * equal the start.
	 */
	public final void recalculateEnd() {
		if (startTime != null && durationSeconds >= 0) {
			endTime = new Date(startTime.getTime() + durationSeconds * 1000);
			endMinute = truncateToMinute(endTime);
		}
	}

	public final Date getEndTime() {
		return endTime;
	}

	public long endMinute;

	/**
	 * The duration comes out in whole seconds truncated toward zero. It becomes negative when the
	 * end precedes the start, and a negative duration then stops recalculateEnd from moving the
	 * end. A null end gives endMinute 0 and leaves the duration as it was.
	 */
	public final void setEndTime(Date endTime) {
		this.endTime = endTime;
		this.endMinute = truncateToMinute(this.endTime);

		// recalculate duration
		if (this.endTime != null && startTime != null) {
			durationSeconds = (int) ((this.endTime.getTime() - startTime.getTime()) / 1000);
		}
	}

	public Date startTime, endTime;

	public int durationSeconds = 0;

	public final void setDuration(int duration) {
		try {
			durationSeconds = duration;
		} catch (Exception e) {
		}

		recalculateEnd();
	}

	/**
	 * The text is whole minutes, so "90" gives 5400 seconds. Null or unparsable text keeps the
	 * previous duration, but the end is still recomputed from it.
	 */
	public final void setDurationMinutes(String duration) {
		try {
			durationSeconds = Integer.parseInt(duration) * 60;
		} catch (Exception e) {
		}

		recalculateEnd();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = unescapeXml(name);
	}

	/**
	 * Null becomes an empty string. &amp; is replaced last, so "&amp;lt;" decodes to "&lt;" and
	 * not to "<".
	 */
	public static String unescapeXml(String xml) {
		if (xml == null)
			return "";

		xml = xml.replace("&quot;", "\"");
		xml = xml.replace("&quot;", "\"");
		xml = xml.replace("&apos;", "'");
		xml = xml.replace("&lt;", "<");
		xml = xml.replace("&gt;", ">");
		xml = xml.replace("&amp;", "&");

		return xml;
	}

	public String summary = "";
	public String genre, ownerId = "0";

	public String recordingFlag = "0";

	private String name;

	public boolean starred = false;

	public boolean flagged = false;

	private boolean hdFlag = false;
	public boolean reminder = false;

	public boolean hidden = false;
	
	public boolean copied = false;

	public boolean locked = false;

	public Date lastModified = null;

	/**
	 * If one text is null or empty, the other is returned, or "" if both are. If one contains the
	 * other, the containing text wins. Otherwise both are joined with a space, so "News" and
	 * "Weather" give "News Weather".
	 */
	public final String getDisplayText() {
		if (shortText != null && shortText.length() != 0) {
			if (longText != null && longText.length() != 0) {
				if (longText.equals(shortText)) {
					return shortText == null ? "" : shortText;
				} else {
					if (shortText.contains(longText)) {
						return shortText;
					} else {
						if (longText.contains(shortText)) {
							return longText;
						} else {
							return shortText + " " + longText;
						}
					}
				}
			} else {
				return shortText == null ? "" : shortText;
			}
		} else {
			return longText == null ? "" : longText;
		}
	}

	public int priorityValue = 0;

	private boolean priorityOverride = false;

	public final String getTruncatedDisplayText(int len) {
		if (getDisplayText().length() > len)
			return getDisplayText().substring(0, len);
		else
			return getDisplayText();
	}

	/**
	 * A leading copy of the current name is cut before unescaping, so with name "News", "News at
	 * ten" leaves " at ten". Null becomes "". Every "N/A" is then removed wherever it appears.
	 */
	public final void setShortText(String shortText) {
		if (name != null && shortText != null && shortText.startsWith(name)) {
			this.shortText = shortText.substring(name.length());
			this.shortText = unescapeXml(this.shortText);
		} else {
			this.shortText = unescapeXml(shortText);
		}

		if (this.shortText != null)
			this.shortText = this.shortText.replace("N/A", "");
	}

	/**
	 * Same rules as setShortText, applied to the long text.
	 */
	public final void setLongText(String longText) {
		if (name != null && longText != null && longText.startsWith(name)) {
			this.longText = longText.substring(name.length());
			this.longText = unescapeXml(this.longText);
		} else {
			this.longText = unescapeXml(longText);
		}

		if (this.longText != null)
			this.longText = this.longText.replace("N/A", "");
	}

	public String shortText, longText;
	private String serviceName, serviceRef;

	public EpgEvent linked;

	public String path;

	public final Service2 toService() {
		Service2 service = new Service2();
		service.setServiceName(serviceName);
		service.setServiceRef(serviceRef);
		return service;
	}

	public String getServiceRef() {
		if (serviceRef == null) {
			return "";
		} else {
			return serviceRef;
		}
	}

	/**
	 * Also sets the private hdFlag when the reference starts with 1:64: or 1:832:; Service2
	 * replaces this with its isSpecial flag.
	 */
	public void setServiceRef(String serviceRef) {
		this.serviceRef = serviceRef;
		this.hdFlag = this.serviceRef != null && (this.serviceRef.startsWith("1:64:") || this.serviceRef.startsWith("1:832:"));
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = unescapeXml(serviceName);
	}

	/**
	 * Adds a missing trailing slash to a non-empty path, so "/media/hdd/movie" gives
	 * "/media/hdd/movie/". "None" and "None/" are both stored as "". Null and "" are stored as
	 * given.
	 */
	public final void setPath(String path) {
		if (path != null && !path.endsWith("/") && path.length() > 0)
			this.path = path + "/";
		else
			this.path = path;

		if ("None/".equals(this.path))
			this.path = "";
	}
	
	/**
	 * Reads summary, not the subtitle field; null gives "".
	 */
	public final String getSubtitle() {
		if ( summary == null )
			return "";
		else
			return summary;
	}
	
	public final int getSequenceNumber() {
		
		if (sequence != null)
			try {
				return Integer.valueOf(sequence); 
			} catch (Exception e) {
				return 0;
			}
		else
			return 0;
			
	}

	public String thumbnail, poster;

	public final Long getRecordId() {
		return recordId;
	}

	/**
	 * Both bounds are exclusive, and a missing start or end gives false.
	 */
	public final boolean isOnAir() {
		Date now = new Date();
		return startTime != null && endTime != null && now.after(startTime) && now.before(endTime);
	}

	public final boolean hasEnded() {
		Date now = new Date();
		if (endTime != null)
			return endTime.getTime() < now.getTime();
		else
			return false;
	}

	/**
	 * The names must be equal and the other event's name non-null. The other event's null service
	 * reference or null start acts as a wildcard; otherwise the starts must match to the
	 * millisecond.
	 */
	public final boolean isSameEvent(EpgEvent compareEvent) {
		return compareEvent != null && compareEvent.getName() != null && compareEvent.getName().equals(getName())
				&& (compareEvent.getServiceRef() == null || compareEvent.getServiceRef().equals(getServiceRef()))
				&& (compareEvent.startTime == null || (startTime != null && compareEvent.startTime.getTime() == startTime.getTime()));
	}

	/**
	 * A value sets priorityValue and marks it as overridden, so prepareForPlayback keeps it. Null
	 * only clears the mark and leaves priorityValue unchanged.
	 */
	public final void setPriorityOverride(Integer priorityOverride) {
		if (priorityOverride != null) {
			this.priorityValue = priorityOverride;
			this.priorityOverride = true;
		} else
			this.priorityOverride = false;
	}

	/**
	 * Before a stream URL is built: without an override the playback starts from the beginning.
	 */
	public final void prepareForPlayback() {
		if (!priorityOverride)
			priorityValue = 0;
	}

	/**
	 * Uses EpgDatabase's short date-time format; without a start it returns only the name, which
	 * may be null.
	 */
	public final String getTitleWithDate() {
		if (startTime != null)
			return name + " (" + EpgDatabase.getShortDateTimeFormat().format(startTime) + ")";
		else
			return name;
	}

	public String getRecordType() {
		return recordType;
	}

	public String getLiveFlag() {
		return liveFlag;
	}

	public boolean isCopied() {
		return copied;
	}

	/**
	 * The flag strings count as set only for exactly "1".
	 */
	public final boolean isRecording() {
		return "1".equals(recordingFlag);
	}

	public final boolean isLive() {
		return "1".equals(liveFlag);
	}

	public final void setDurationSeconds(int seconds) {
		durationSeconds = seconds;
		recalculateEnd();
	}

	public final void setPriority(int prio) {
		priority = prio;
	}

	public final String getPrevious() {
		return thumbnail;
	}

	public final String getNext() {
		return poster;
	}

	public final boolean hasPoster() {
		return poster != null && poster.length() > 0;
	}

	public EpgEvent next, previous;

	public Integer priority;

	public Integer rating;

	public final String toDebugString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n------------------------------\n");
		builder.append(name + "\n");
		builder.append(shortText + "\n");
		builder.append("Service: " + serviceName + "/" + serviceRef + "\n");

		if (startTime != null)
			builder.append("Start: " + EpgDatabase.getDateTimeFormat().format(startTime) + "\n");
		if (endTime != null)
			builder.append("End: " + EpgDatabase.getDateTimeFormat().format(endTime) + "\n");

		builder.append("------------------------------\n");
		return builder.toString();
	}
}
