/*
 * Models one auto timer rule on top of the EPG event base class and converts its settings to and
 * from text forms. Word lists are kept as comma-joined strings, and match rules as
 * semicolon-separated type=value pairs, with a parse method and a format method for each. Start
 * and end bounds are stored as epoch seconds inside strings and turned into Date objects on
 * demand. Those conversions return null when a bound is unset or unparsable. The name spec holds a
 * name and an optional short name joined by a comma, and the setters for either part rebuild the
 * whole spec. Copies come from the copy constructor or from clone, and both give the new object
 * its own list containers.
 */
package de.zenrotec.dreamepg.autotimer;

import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.EpgEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class AutoTimer extends EpgEvent implements Cloneable {

	public String label = "";
	public int matchMode = 0;
	public int priority = 2;
	public int action = 1;
	public int offset = 0;
	public int durationLimit = 0;
	public String serviceRef = "";
	public String nameSpec = "";
	public String searchType = "partial";
	// sensitive, insensitive
	public String caseMode = "insensitive";
	public String encoding = "ISO8859-15";
	public String folder = "";
	public String location = "";
	public String tags = "";
	public boolean active = false;
	public int version = 1;
	public int sortOrder = 0;

	public boolean forceNew = false;

	public boolean skipRunning = false;

	private List<String> includeWords =  new ArrayList<>();
	private List<String> excludeWords =  new ArrayList<>();
	private List<TimerMatch> includeMatches =  new ArrayList<>();

	private List<TimerMatch> excludeMatches =  new ArrayList<>();

	/**
	 * Only the value of the first entry is read, by getFirstServiceName and getRecordType;
	 * setServiceName replaces the whole list with one entry.
	 */
	public List<TimerMatch> services =  new ArrayList<>();

	public AutoTimer() {

	}

	/**
	 * Fields are copied one at a time. Each list gets new contents through addAll, but the
	 * TimerMatch objects inside are the same instances as in the source, so changing a match in
	 * one timer changes it in the other.
	 */
	public AutoTimer(AutoTimer copy) {
		label = copy.label;
		setName(copy.getName());
		setDescription(copy.getDescription());
		setEnabled(copy.isEnabled());
		matchMode = copy.matchMode;
		priority = copy.priority;
		action = copy.action;
		offset = copy.offset;
		setCategory(copy.getCategory());
		this.setDayFilter(copy.getDayFilter());
		serviceRef = copy.serviceRef;
		nameSpec = copy.nameSpec;
		searchType = copy.searchType;
		caseMode = copy.caseMode;
		encoding = copy.encoding;
		// This assigns the raw field directly, so the copied end value never passes through
		// setEndTime's sentinel check.
		endTime2 = copy.endTime2;
		setStartTime(copy.getStartTime2());
		folder = copy.folder;
		location = copy.location;
		tags = copy.tags;
		setExtraText(copy.getExtraText());
		active = copy.active;
		version = copy.version;
		forceNew = copy.forceNew;
		skipRunning = copy.skipRunning;

		this.includeWords.addAll(copy.getIncludeWords());
		this.excludeWords.addAll(copy.getExcludeWords());
		this.includeMatches.addAll(copy.getIncludeMatches());
		this.excludeMatches.addAll(copy.getExcludeMatches());
		this.services.addAll(copy.services);

		summary = copy.getSubtitle();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void setActionFromBoolean(boolean enabled2) {
		if (enabled2)
			action = 1;
		else
			action = 0;
	}

	public final String getOffsetText() {
		if (offset == 0)
			return "";
		else
			return offset + "";
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDayFilter() {
		return dayFilter;
	}

	public void setDayFilter(String dayFilter) {
		this.dayFilter = dayFilter;
	}

	/**
	 * A null or empty serviceRef falls back to the inherited path field.
	 */
	public final String getServiceRef() {
		if (serviceRef == null || serviceRef.length() == 0)
			return path;

		return serviceRef;
	}

	/**
	 * Example: "News,N" splits into ["News","N"] and yields "News", and "News" with no comma is
	 * returned whole. "News," splits into just ["News"] because split drops trailing empty parts,
	 * so the result is "".
	 */
	public final String getNameFromSpec() {
		if (nameSpec != null && nameSpec.length() > 0) {
			if (!nameSpec.contains(",")) {
				return nameSpec;
			}
			String[] parts = nameSpec.split(",");
			if (parts.length > 1)
				return parts[0];
		}
		return "";
	}

	/**
	 * Same split as getNameFromSpec but takes the second part, so "News,N" gives "N" and "a,b,c"
	 * gives "b". A spec without a comma returns the full spec as the short name too.
	 */
	public final String getShortNameFromSpec() {
		if (nameSpec != null && nameSpec.length() > 0) {
			if (!nameSpec.contains(",")) {
				return nameSpec;
			}
			String[] parts = nameSpec.split(",");
			if (parts.length > 1)
				return parts[1];
		}
		return "";
	}

	/**
	 * Both derived names are recomputed from the new spec, so specName and shortName always mirror
	 * what nameSpec holds after this call.
	 */
	public final void setNameSpec(String nameSpec) {
		this.nameSpec = nameSpec;
		this.shortName = getShortNameFromSpec();
		this.specName = getNameFromSpec();
	}

	/**
	 * This getter and the two below return the field's default whenever the field is null or
	 * empty.
	 */
	public final String getSearchType() {
		if (searchType == null || searchType.length() == 0)
			return "partial";
		return searchType;
	}

	public final String getCaseMode() {
		if (caseMode == null || caseMode.length() == 0)
			return "insensitive";
		return caseMode;
	}

	public final boolean isCaseSensitive() {
		// Reads the raw field, so null, empty or any text other than "sensitive" counts as
		// insensitive, which matches getCaseMode's fallback.
		return "sensitive".equals(caseMode);
	}

	public final String getEncoding() {
		if (encoding == null || encoding.length() == 0)
			return "ISO8859-15";
		return encoding;
	}

	public String getBefore() {
		return endTime2;
	}

	public void setEndTime(String endTime) {
		if ("2145913200".equals(endTime)) // sentinel value for no end time
			this.endTime2 = "";
		else
			this.endTime2 = endTime;
	}

	public String getStartTime2() {
		return startTime2;
	}

	public void setStartTime(String startTime) {
		this.startTime2 = startTime;
	}

	public void setStartDate(Date startTime) {
		// Stores whole epoch seconds as a decimal string, dropping milliseconds. A null argument
		// throws NullPointerException, unlike setEndDate.
		this.startTime2 = startTime.getTime() / 1000 + "";
	}

	@SuppressWarnings("WeakerAccess")
	public void setEndDate(Date endTime) {
		// A null date leaves the current end value unchanged.
		if (endTime != null) {
			Calendar endTimeCal = GregorianCalendar.getInstance();
			endTimeCal.setTime(endTime);
			// The hour and minute are moved to 23:59 in the default time zone, but seconds and
			// milliseconds are kept. For example, 10:15:30 on a given day becomes 23:59:30 on that
			// day.
			endTimeCal.set(Calendar.HOUR_OF_DAY, 23);
			endTimeCal.set(Calendar.MINUTE, 59);
			this.endTime2 = endTimeCal.getTimeInMillis() / 1000 + "";
		}
	}

	public final String getDurationLimitText() {
		if (durationLimit == 0)
			return "";
		else
			return durationLimit + "";
	}

	public final void setDurationLimit(String durationLimit2) {
		try {
			// Null or non-numeric text throws NumberFormatException, which is caught here and
			// stored as 0. 0 is the value that getDurationLimitText shows as blank.
			this.durationLimit = Integer.parseInt(durationLimit2);
		} catch (Exception e) {
			this.durationLimit = 0;
		}
	}

	public String getExtraText() {
		return extraText;
	}

	public void setExtraText(String extraText) {
		this.extraText = extraText;
	}

	@Override
	public final boolean isCopied() {
		return skipRunning;
	}

	public List<String> getIncludeWords() {
		return includeWords;
	}

	public List<String> getExcludeWords() {
		return excludeWords;
	}

	public List<TimerMatch> getIncludeMatches() {
		return includeMatches;
	}

	public List<TimerMatch> getExcludeMatches() {
		return excludeMatches;
	}

	public void setEnabledFromText(String enabled) {
		// Only "yes" or "1" enables; any other text, including null, disables.
		this.enabled = "yes".equals(enabled) || "1".equals(enabled);
	}

	public final void setOffsetFromText(String offset) {
		try {
			// Blank or unparsable offsets reset to 0, whereas setActionFromText leaves action
			// unchanged on bad input.
			if (offset != null && offset.length() > 0)
				this.offset = Integer.parseInt(offset);
			else
				this.offset = 0;
		} catch (Exception e) {
			this.offset = 0;
		}
	}

	public final void setActionFromText(String action) {
		try {
			if (action != null && action.length() > 0)
				this.action = Integer.parseInt(action);
		} catch (Exception e) {
			// ignore
		}
	}

	public final void setSkipRunningFromText(String skipRunning) {
		this.skipRunning = "yes".equals(skipRunning) || "1".equals(skipRunning);
	}

	public String getExcludeWordsText() {
		// Words are joined with commas as stored, unlike getIncludeWordsText, which passes each
		// word through sanitizeServiceRef.
		StringBuilder params = new StringBuilder();
		int pos = 0;
		for (String curVal : excludeWords) {
			if (pos > 0)
				params.append(",");
			params.append(curVal);
			pos++;
		}
		return params.toString();
	}

	public String getIncludeMatchesText() {
		// Produces "code=value" pairs joined by ";". Each value has every ';' and '=' removed
		// first so that setIncludeMatches can split the result again. For example, a title match
		// "a;b" becomes "0=ab" before escapeQuotes is applied.
		StringBuilder params = new StringBuilder();
		int pos = 0;
		for (TimerMatch curVal : includeMatches) {
			if (pos > 0)
				params.append(";");
			params.append(curVal.getTypeCode());
			params.append("=");
			params.append(EpgDatabase.escapeQuotes(curVal.getValue().replace(";", "").replace("=", "")));

			pos++;
		}
		return params.toString();
	}

	public String getExcludeMatchesText() {
		StringBuilder params = new StringBuilder();
		int pos = 0;
		for (TimerMatch curVal : excludeMatches) {
			if (pos > 0)
				params.append(";");
			params.append(curVal.getTypeCode());
			params.append("=");
			params.append(EpgDatabase.escapeQuotes(curVal.getValue().replace(";", "").replace("=", "")));

			pos++;
		}
		return params.toString();
	}

	public String getIncludeWordsText() {
		StringBuilder params = new StringBuilder();
		int pos = 0;
		for (String curVal : includeWords) {
			if (pos > 0)
				params.append(",");
			params.append(EpgDatabase.sanitizeServiceRef(curVal));
			pos++;
		}
		return params.toString();
	}

	public void setEnabledFromInt(int num) {
		// Only exactly 1 enables; 0, 2 or negative values all disable.
		enabled = (num == 1);
	}

	public final String getFirstServiceName() {
		if (services != null && services.size() > 0)
			return services.get(0).getValue();
		else
			return "";
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies every field reference; the five lists are then replaced with new
		// ArrayLists, so adding or removing entries on the copy does not touch this object. The
		// TimerMatch elements themselves stay shared.
		AutoTimer copy = (AutoTimer) super.clone();
		copy.includeWords = new ArrayList<>(includeWords);
		copy.excludeWords = new ArrayList<>(excludeWords);
		copy.includeMatches = new ArrayList<>(includeMatches);
		copy.excludeMatches = new ArrayList<>(excludeMatches);
		copy.services = new ArrayList<>(services);
		return copy;
	}

	public String getEnabledText() {
		if (isEnabled())
			return "1";
		else
			return "0";
	}

	public boolean hasCategory() {
		return (category != null && category.length() > 0);
	}

	public boolean hasStartTime() {
		return (startTime2 != null && startTime2.length() > 0);
	}

	@SuppressWarnings("WeakerAccess")
	public Date getStartDate() {
		// The field holds epoch seconds, so the value is multiplied by 1000 for Date. A blank or
		// non-numeric value gives null.
		if (startTime2 != null && startTime2.length() > 0)
			try {
				long time = Long.parseLong(startTime2) * 1000;
				return new Date(time);
			} catch (Exception e) {
				return null;
			}
		return null;
	}

	public Date getEndDate() {
		if (endTime2 != null && endTime2.length() > 0)
			try {
				return new Date(Long.parseLong(endTime2) * 1000);
			} catch (Exception e) {
				return null;
			}
		return null;
	}

	@SuppressWarnings("unused")
	public long getEndTimestamp() {
		// An unset or unparsable end gives 0. getEndDate is called twice and parses the field each
		// time.
		if (getEndDate() != null)
			return getEndDate().getTime() / 1000;
		else
			return 0;
	}

	@SuppressWarnings("unused")
	public long getStartTimestamp() {
		if (getStartDate() != null)
			return getStartDate().getTime() / 1000;
		else
			return 0;
	}

	@Override
	public final String getLiveFlag() {
		// The active flag is reported as "1" or "0".
		if (active)
			return "1";
		return "0";
	}

	public final void setServiceName(String serviceName) {
		// Any previous services are discarded. The new TimerMatch keeps a null type, which
		// getTypeCode reports as 0.
		if (services != null) {
			services.clear();
			TimerMatch match = new TimerMatch();
			match.value = serviceName;
			services.add(match);
		}
	}

	@Override
	public final String getRecordType() {
		if (services != null && services.size() > 0)
			return services.get(0).getValue();
		else
			return "";
	}

	public void setIncludeWordList(List<String> includeWords) {
		// The list is cleared before copying, so passing this object's own list from
		// getIncludeWords would leave it empty.
		this.includeWords.clear();
		this.includeWords.addAll(includeWords);
	}

	public void setIncludeWords(String includeWords) {
		// A null or empty string empties the list.
		if (includeWords == null || includeWords.length() == 0) {
			this.includeWords.clear();
			return;
		}
		Collections.addAll(this.includeWords, includeWords.split(","));
	}

	public void setExcludeWords(String excludeWords) {
		if (excludeWords == null || excludeWords.length() == 0) {
			this.excludeWords.clear();
			return;
		}

		Collections.addAll(this.excludeWords, excludeWords.split(","));
	}

	public void setExcludeWordList(List<String> excludeWords) {
		this.excludeWords.clear();
		this.excludeWords.addAll(excludeWords);
	}

	public void setIncludeMatches(String includeWords) {
		// The list is always cleared first, so null or empty input leaves no matches. Pieces
		// without '=' are skipped, and the value is everything after the first '='. For example,
		// "1=foo;bad;0=x=y" gives a description match "foo" and a title match "x=y".
		this.includeMatches.clear();
		if (includeWords != null && includeWords.length() > 0) {
			for (String curWord : includeWords.split(";")) {
				if (curWord.contains("=")) {
					TimerMatch match = new TimerMatch();
					match.setTypeFromText(curWord.substring(0, curWord.indexOf("=")));
					match.value = curWord.substring(curWord.indexOf("=") + 1);
					this.includeMatches.add(match);
				}
			}
		}

	}

	public void setExcludeMatches(String excludeWords) {
		this.excludeMatches.clear();
		if (excludeWords != null && excludeWords.length() > 0) {
			for (String curWord : excludeWords.split(";")) {
				if (curWord.contains("=")) {
					TimerMatch match = new TimerMatch();
					match.setTypeFromText(curWord.substring(0, curWord.indexOf("=")));
					match.value = curWord.substring(curWord.indexOf("=") + 1);
					this.excludeMatches.add(match);
				}
			}
		}

	}

	public String getIncludeCountText(String singular, String plural, String none) {
		// For example, with singular "match", plural "matches" and none "none", 0 matches give
		// "none", 1 gives "1 match" and 3 give "3 matches".
		String extraText = none;
		if (includeMatches.size() == 1)
			extraText = includeMatches.size() + " " + singular;
		else if (includeMatches.size() > 1)
			extraText = includeMatches.size() + " " + plural;
		return extraText;
	}

	public String getExcludeCountText(String singular, String plural, String none) {
		String extraText = none;
		if (excludeMatches.size() == 1)
			extraText = excludeMatches.size() + " " + singular;
		else if (excludeMatches.size() > 1)
			extraText = excludeMatches.size() + " " + plural;
		return extraText;
	}

	// Rebuilds the name spec as "name,shortName"
	public final void setSpecName(String specName) {
		this.specName = specName;
		// A blank name clears the whole spec, and setNameSpec then also blanks shortName. A null
		// argument throws here.
		if (specName.trim().length() == 0) {
			setNameSpec("");
			return;
		}
		// The short name is appended only when it is non-blank and differs from the name. For
		// example, "News" with "N" gives "News,N", while "News" with "News" or "" gives "News".
		if (!specName.equals(shortName) && shortName.trim().length() != 0)
			setNameSpec(specName + "," + shortName);
		else
			setNameSpec(specName);
	}

	public final void setShortName(String shortName) {
		this.shortName = shortName;
		// Without a name no spec is kept. Calling setShortName("N") while specName is blank stores
		// "" and setNameSpec resets shortName to "".
		if (specName.trim().length() == 0) {
			setNameSpec("");
			return;
		}
		if (!specName.equals(shortName) && shortName.trim().length() != 0)
			setNameSpec(specName + "," + shortName);
		else
			setNameSpec(specName);
	}

	/**
	 * These fields start as empty strings rather than null, so the trim calls in setSpecName and
	 * setShortName do not fail on a fresh object.
	 */
	private String name = "";
	private String specName = "";
	private String shortName = "";
	private String endTime2 = "";
	private String startTime2 = "";
	private String category = "";
	private String dayFilter = "";
	private String description = "";
	private boolean enabled = true;
	private String extraText = "";
}
