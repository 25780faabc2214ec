/*
 * Holds one receiver timer as mutable public fields, filled either from text values through the
 * set* methods or copied from an EpgEvent, and turned back into an EpgEvent with toEvent. Numeric
 * setters parse strings, and on bad input they either keep the old value or reset to 0, depending
 * on the setter. Time setters take seconds since the epoch. begin and end keep the full Date,
 * while beginMillis and endMillis hold the time with seconds cleared, and hashKey builds a key
 * from name, beginMillis and serviceName. The EpgEvent constructor and toEvent map fields across
 * under different names, so a change to one mapping needs the matching change in the other.
 */
package de.zenrotec.dreamepg.timer;

import java.util.Date;

import de.zenrotec.dreamepg.model.EpgEvent;

public final class TimerEntry
{
	/**
	 * Set only by setDate from epoch seconds; neither the EpgEvent constructor nor toEvent touches
	 * it.
	 */
	public Date		_date;
	public Date	begin;
	public Date	end;
	/**
	 * Epoch millis of begin with seconds set to zero when filled by setBegin; the EpgEvent
	 * constructor copies event.startMinute here instead, and hashKey reads it.
	 */
	public long	beginMillis;
	public long	endMillis;
	public Date	endedAt;
	public String badname;
	public boolean	enabled	= false;
	public int		result;
	public int	flags;

	public int	retries;

	public int	type;

	public String	extdata;
	public int	padding;

	public int	duration;

	public String	name;
	public String	shortDescription;
	public String	extendedDescription;

	public int		durationMinute;

	public String	location;
	
	public String	isLiveflag;
	public String	recordType;


	public boolean	manual		= false;
	public String	serviceName;
	public int		status;
	/**
	 * Filled by setWeight and written to the event's sequence in toEvent.
	 */
	public int sort;
	public int priority;
	public String serviceRef;

	public String folder;
	public String path;

	public String autoTimerName = null;

	public String extra;
	public String info;

	public String fileName, nextActivation, firstTryPrepare, cancelled, toggleDisabledImg, logEntries;
	public int backoff;

	public TimerEntry()
	{

	}

	/**
	 * Copies an EpgEvent into this entry, with toEvent doing the reverse mapping, e.g. event.flags
	 * to serviceRef and event.recordType to padding.
	 */
	public TimerEntry(EpgEvent event)
	{
		serviceRef = event.flags;
		try
		{
			// A non-numeric or null recordingFlag leaves status at 0.
			status = Integer.valueOf(event.recordingFlag);
		}
		catch (Exception e1)
		{
			try
			{
				status = 0;
			}
			catch (Exception e)
			{
				return;
			}
		}
		// Everything below runs in one try block, so the first exception skips all later
		// assignments; type is assigned last, so a non-numeric ownerId only leaves type at 0.
		try
		{
			begin = event.startTime;
			beginMillis = event.startMinute;
			end = event.endTime;
			// A missing end time falls back to begin, giving a zero-length timer.
			if (end == null)
				end = begin;
			endMillis = event.endMinute;

			try
			{
				retries = Integer.valueOf(event.getLiveFlag());
			}
			catch (Exception e1)
			{
				retries = 0;
			}

			try
			{
				padding = Integer.valueOf(event.getRecordType());
			}
			catch (Exception e1)
			{
				padding = 0;
			}
			// Integer division drops partial minutes: 5430 seconds gives 90.
			durationMinute = event.durationSeconds / 60;
			name = event.getName();
			shortDescription = event.shortText;
			extendedDescription = event.longText;
			location = event.getServiceName();
			serviceName = event.getServiceRef();
			folder = event.path;
			path = event.getSubtitle();
			enabled = event.isCopied();
			manual = event.locked;
			endedAt = event.lastModified;
			type = Integer.valueOf(event.ownerId);
		}
		catch (Exception e)
		{
		}
	}

	public final void setStatus(String value)
	{
		try
		{
			status = Integer.parseInt(value);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Takes epoch seconds, e.g. "1700000000" becomes a Date at 1700000000000 ms; unparsable input
	 * leaves begin and beginMillis unchanged.
	 */
	public final void setBegin(String value)
	{
		try
		{
			begin = new Date(Long.parseLong(value) * 1000L);
			beginMillis = truncateToMinute(begin);
		}
		catch (Exception e)
		{
		}
	}

	public final void setEnd(String value)
	{
		try
		{
			end = new Date(Long.parseLong(value) * 1000L);
			endMillis = truncateToMinute(end);
		}
		catch (Exception e)
		{
		}
	}

	public final void setDate(String value)
	{
		try
		{
			_date = new Date(Long.parseLong(value) * 1000L);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Unlike setStatus or setPadding, bad input resets retries to 0 instead of keeping the
	 * previous value.
	 */
	public final void setRetries(String value)
	{

		try
		{
			retries = Integer.parseInt(value);
		}
		catch (Exception e)
		{
			retries = 0;
		}

	}

	public final void setType(String value)
	{
		try
		{
			type = Integer.parseInt(value);
		}
		catch (Exception e)
		{
			type = 0;
		}

	}

	public final void setPadding(String value)
	{
		try
		{
			padding = Integer.parseInt(value);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Divides the parsed number by 60 with integer division, e.g. "3599" yields 59; bad input
	 * keeps the old value.
	 */
	public final void setDurationMinutes(String value)
	{
		try
		{
			durationMinute = Integer.parseInt(value) / 60;
		}
		catch (Exception e)
		{
		}
	}

	public final void setName(String value)
	{
		name = EpgEvent.unescapeXml(value);
	}

	/**
	 * Removes every literal "N/A" after XML unescaping; a null result stays null.
	 */
	public final void setShortDescription(String value)
	{
		shortDescription = EpgEvent.unescapeXml(value);
		if (shortDescription != null)
			shortDescription = shortDescription.replace("N/A", "");
	}

	public final void setExtendedDescription(String value)
	{
		extendedDescription = EpgEvent.unescapeXml(value);
		if (extendedDescription != null)
			extendedDescription = extendedDescription.replace("N/A", "");
	}

	public final void setLocation(String value)
	{
		location = EpgEvent.unescapeXml(value);
	}

	public final String getServiceName()
	{
		if (serviceName == null)
			return "";

		return serviceName;
	}

	/**
	 * "None" in any letter case is stored as an empty folder; every other value, including null,
	 * is stored as given.
	 */
	public final void setFolder(String value)
	{
		if ("None".equalsIgnoreCase(value))
			folder = "";
		else
			folder = value;

	}

	public final void setResult(String value)
	{
		try
		{
			result = Integer.parseInt(value);
		}
		catch (Exception e)
		{
		}
	}

	public final void setWeight(String value)
	{
		try
		{
			sort = Integer.parseInt(value);
		}
		catch (Exception e)
		{
		}
	}

	public final void setPriority(String value)
	{
		try
		{
			priority = Integer.parseInt(value);
		}
		catch (Exception e)
		{
		}
	}

	public final void setDuration(String value)
	{
		try
		{
			duration = Integer.parseInt(value);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Only status 1 counts as active.
	 */
	public final boolean isActive()
	{
		boolean active2 = false;
		if (status == 1)
			active2 = true;

		return active2;
	}

	/**
	 * Numeric fields become decimal strings, e.g. padding 5 gives recordType "5"; starred is
	 * always set to true.
	 */
	public final EpgEvent toEvent()
	{
		EpgEvent e = new EpgEvent();

		e.setName(name);
		e.setShortText(shortDescription);
		e.setLongText(extendedDescription);
		e.setStartTime(begin);
		e.setEndTime(end);
		e.setServiceName(location);
		e.setServiceRef(serviceName);
		e.recordType = "" + padding;
		e.recordingFlag = "" + status;
		e.flags = serviceRef;
		e.liveFlag = "" + retries;
		e.ownerId = "" + type;
		e.setPath(folder);
		e.sequence = "" + sort;
		e.summary = path;

		e.starred = true;
		e.copied = enabled;
		e.locked = manual;
		e.lastModified = endedAt;

		return e;
	}

	/**
	 * Only result -100 counts as an error.
	 */
	public final boolean isError()
	{
		boolean error2 = false;
		if (result == -100)
			error2 = true;
		return error2;
	}

	/**
	 * Null or any other text, including "TRUE", gives false.
	 */
	public final void setEnabled(String string)
	{
		enabled  = "True".equals(string) || "true".equals(string) || "1".equals(string);
	}

	public final void setManual(String string)
	{
		manual  = "True".equals(string) || "true".equals(string) || "1".equals(string);
	}

	/**
	 * Zero, negative or unparsable values leave endedAt unchanged.
	 */
	public final void setEndedAt(String e)
	{
		try
		{
			if (Long.parseLong(e) > 0)
				endedAt = new Date(Long.parseLong(e) * 1000L);
		}
		catch (Exception e1)
		{
		}
	}

	/**
	 * Merges the two descriptions without repeating text: if one is empty the other is returned,
	 * with null turned into ""; equal texts are returned once; if one contains the other, the
	 * containing one wins, e.g. "News" and "News at 8" give "News at 8"; otherwise both are joined
	 * with a space.
	 */
	public final String getDisplayName()
	{
		if (shortDescription == null || shortDescription.length() == 0)
		{
			if (extendedDescription == null)
				return "";
			else
				return extendedDescription;
		}
		else if (extendedDescription == null || extendedDescription.length() == 0)
		{
			if (shortDescription == null)
				return "";
			else
				return shortDescription;
		}
		else
		{
			if (extendedDescription.equals(shortDescription))
			{

				if (shortDescription == null)
					return "";
				else
					return shortDescription;
			}
			else
			{
				if (shortDescription.contains(extendedDescription))
					return shortDescription;
				else if (extendedDescription.contains(shortDescription))
					return extendedDescription;
				else
					return shortDescription + " " + extendedDescription;
			}
		}
	}

	/**
	 * Type 1 means flagged; type comes from ownerId or setType.
	 */
	public final boolean isFlagged()
	{
		return (type == 1);
	}

	/**
	 * Finds the AutoTimer log marker in the unescaped text and takes what follows, skipping one
	 * character and trimming, up to the first dot past position 0, e.g. the marker followed by "
	 * Sports. added" gives "Sports". Text without the marker leaves autoTimerName unchanged, and
	 * only null clears it.
	 */
	public final void parseAutoTimerName(String sourceETime)
	{
		if (sourceETime != null)
		{
			String eTime = org.apache.commons.lang3.StringEscapeUtils.unescapeXml(sourceETime);
			if (eTime != null && eTime.contains("[AutoTimer] Try to add new timer based on AutoTimer"))
			{
				// the AutoTimer name follows the log marker, up to the first dot
				String timerName = eTime.substring(eTime.indexOf("[AutoTimer] Try to add new timer based on AutoTimer")
						+ "[AutoTimer] Try to add new timer based on AutoTimer".length() + 1).trim();
				autoTimerName = timerName.indexOf(".") > 0 ? timerName.substring(0, timerName.indexOf(".")) : timerName;
			}
		}
		else
			autoTimerName = null;
	}

	/**
	 * Works on a copy, so the caller's Date is not changed; null yields 0.
	 */
	public static long truncateToMinute(Date date)
	{
		if (date != null)
		{
			date = new Date(date.getTime());
			date.setSeconds(0);
		}
		else
			return 0;
		return date.getTime();
	}

	/**
	 * Concatenates name, beginMillis and serviceName, so null fields appear as "null" and entries
	 * with the same three values share a key.
	 */
	public final int hashKey()
	{
		return (name + beginMillis + serviceName).hashCode();
	}

}
