/*
 * Represents a saved search as an AutoTimer, mapping the AutoTimer accessors onto its own public
 * fields and converting them to and from stored text. Word lists become comma-separated text,
 * match lists semicolon-separated type=value pairs, and start and end are epoch seconds in
 * strings. Name and description use title and match, category and day filter use dtFrom and dtTo,
 * start uses endTime3 and end uses lastBegin. Include and exclude words map to serviceRefs and
 * bouquets, include matches to excludeList and exclude matches to includeList.
 */
package de.zenrotec.dreamepg.search;

import de.zenrotec.dreamepg.autotimer.AutoTimer;
import de.zenrotec.dreamepg.autotimer.TimerMatch;
import de.zenrotec.dreamepg.database.EpgDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public final class SearchRequest extends AutoTimer implements Cloneable {

	@Override
	public String getName() {
		return title;
	}
	
	@Override
	public void setName(String name) {
		this.title = name;
	}

	@Override
	public String getDescription() {
		return match;
	}

	@Override
	public void setDescription(String description) {
		this.match = description;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String getCategory() {
		return dtFrom;
	}
	
	@Override
	public void setCategory(String category) {
		this.dtFrom = category;		
	}

	@Override
	public String getDayFilter() {
		return dtTo;
	}

	@Override
	public void setDayFilter(String dayFilter) {
		this.dtTo = dayFilter;
	}

	@Override
	public String getStartTime2() {		
		return endTime3;
	}

	@Override
	public void setStartTime(String startTime) {
		this.endTime3 = startTime;
	}

	@Override
	public String getBefore() {
		return lastBegin;
	}

	@Override
	public void setEndTime(String endTime) {
		this.lastBegin = endTime;
	}

	@Override
	public void setEndDate(Date end)
	{
		if (end != null)
		{
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(end);			
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);			
			lastBegin = ""+(cal.getTimeInMillis()/1000);
		}
	}
	
	@Override
	public void setStartDate(Date start)
	{		
		endTime3 = ""+(start.getTime()/1000);
	}		
	
	@Override
	public List<String> getIncludeWords() {
		return serviceRefs;
	}

	@Override
	public List<String> getExcludeWords() {
		return bouquets;
	}

	@Override
	public List<TimerMatch> getIncludeMatches() {
		return excludeList;
	}

	@Override
	public List<TimerMatch> getExcludeMatches() {
		return includeList;
	}
	
	@Override
	public void setIncludeWordList(List<String> words)	{
		serviceRefs.clear();
		serviceRefs.addAll(words);
	}
	
	/**
	 * Non-empty text is added to the existing entries without clearing them; only null or empty
	 * clears. String.split drops trailing empty parts, so "a,b," adds "a" and "b", while "a,,b"
	 * adds an empty middle entry.
	 */
	@Override
	public void setIncludeWords(String includeWords)	{
		if (includeWords != null && includeWords.length() != 0)
		{
			String[] words = includeWords.split(",");
			Collections.addAll(serviceRefs, words);
		}
		else
			serviceRefs.clear();
	}
	
	@Override
	public void setExcludeWords(String excludeWords)	{
		if (excludeWords != null && excludeWords.length() != 0)
		{
			String[] words = excludeWords.split(",");
			Collections.addAll(bouquets, words);
		}
		else
			bouquets.clear();
	}
	
	@Override
	public void setExcludeWordList(List<String> words)	{
		bouquets.clear();
		bouquets.addAll(words);
	}
	
	/**
	 * Replaces excludeList. Each ';' part is cut at its first '=' into type text and value, and
	 * parts without '=' are skipped: "T=abc;junk;U=d=e" gives two matches with values "abc" and
	 * "d=e".
	 */
	@Override
	public void setIncludeMatches(String text)	{
		excludeList.clear();
		if (text != null && text.length() > 0)
		{
			String[] textParts = text.split(";");
			for (String part : textParts)
			{
				if (part.contains("="))
				{
					TimerMatch newMatch = new TimerMatch();
					newMatch.setTypeFromText(part.substring(0, part.indexOf("=")));
					newMatch.value = part.substring(part.indexOf("=")+1);
					excludeList.add(newMatch);
				}
			}
		}
	}
	
	@Override
	public void setExcludeMatches(String text)	{
		includeList.clear();
		if (text != null && text.length() > 0)
		{
			String[] textParts = text.split(";");
			for (String part : textParts)
			{
				if (part.contains("="))
				{
					TimerMatch newMatch = new TimerMatch();
					newMatch.setTypeFromText(part.substring(0, part.indexOf("=")));
					newMatch.value = part.substring(part.indexOf("=")+1);
					includeList.add(newMatch);
				}
			}
		}
	}
	
	
	@Override
	public String getIncludeCountText(String single, String multiple, String empty) 
	{
		if (excludeList.size() == 1)
			return excludeList.size() + " " + single;
		else if (excludeList.size() > 1)
			return excludeList.size() + " " + multiple;
		return empty;		
	}

	@Override
	public String getExcludeCountText(String single, String multiple, String empty) 
	{
		if (includeList.size() == 1)
			return includeList.size() + " " + single;
		else if (includeList.size() > 1)
			return includeList.size() + " " + multiple;
		return empty;		
	}
	
	@Override
	public String getEnabledText()
	{
		if (enabled)
			return "1";
		else
			return "0";
	}
	
	@Override
	public void setEnabledFromInt(int i)
	{
		enabled = 1 == i;
	}
	
	@Override
	public void setEnabledFromText(String enabledText)
	{
		enabled = ("yes".equals(enabledText) || "1".equals(enabledText));
	}
		

	public SearchRequest()
	{
		super();		
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException  
	{  
		return (SearchRequest) super.clone();
	}  
	
	/**
	 * Copies every field and fills fresh lists; the TimerMatch objects themselves are shared
	 * because addAll copies references.
	 */
	public SearchRequest(SearchRequest orig)
	{
		super();	
		this.title = orig.title;
		this.match = orig.match;
		this.enabled = orig.enabled;
		this.fullText = orig.fullText;
		this.type = orig.type;
		this.dtFrom  = orig.dtFrom;
		this.dtTo = orig.dtTo;
		this.lastBegin = orig.lastBegin;
		this.endTime3 = orig.endTime3;
		this.extraText = orig.extraText;
		this.serviceRefs.addAll(orig.serviceRefs);
		this.bouquets.addAll(orig.bouquets);
		this.excludeList.addAll(orig.excludeList);
		this.includeList.addAll(orig.includeList);
	}

	public String title = "";
	public String match = "";
	public boolean enabled = true;
	public boolean fullText = false;

	public int type = 0;

	public String dtFrom = "";
	public String dtTo = "";
	public String lastBegin = "";
	public String endTime3 = "";

	private String extraText = "";	
	public final List<String> serviceRefs = new ArrayList<String>();
	public final List<String> bouquets = new ArrayList<String>();
	public final List<TimerMatch> excludeList = new ArrayList<TimerMatch>();
	public final List<TimerMatch> includeList = new ArrayList<TimerMatch>();

	@Override
	public boolean hasCategory() {		
		return dtFrom != null && dtFrom.length() > 0;
	}

	@Override
	public Date getStartDate() {
		if (endTime3 != null && endTime3.length() > 0)
		{
			try
			{
				return new Date(Long.parseLong(endTime3)*1000);
			}
			catch (Exception ex)
			{
				return null;
			}			
		}
		else
			return null;
	}

	@Override
	public Date getEndDate() {
		if (lastBegin != null && lastBegin.length() > 0)
		{
			try
			{
				return new Date(Long.parseLong(lastBegin) *1000);
			}
			catch (Exception ex)
			{
				return null;
			}
		}
		else
			return null;
	}	
	
	@Override
	public long getEndTimestamp() {
		if (getEndDate() != null)
			return getEndDate().getTime()/1000;
		else
			return 0;
	}

	@Override
	public long getStartTimestamp() {
		if (getStartDate() != null)
			return getStartDate().getTime()/1000;
		else
			return 0;
	}

	@Override
	public boolean hasStartTime() {		
		return endTime3 != null && endTime3.length() > 0;
	}

	@Override
	public String getIncludeWordsText() {
		StringBuilder b = new StringBuilder();
		int i = 0;

		for (String s : serviceRefs)
		{
			if (i > 0)
				b.append(",");
			
			b.append(EpgDatabase.sanitizeServiceRef(s));
			i++;
		}
		return b.toString();
	}

	@Override
	public String getExcludeWordsText() {
		StringBuilder b = new StringBuilder();
		int i = 0;

		for (String s : bouquets)
		{
			if (i > 0)
				b.append(",");
			b.append(s);
			i++;
		}
		return b.toString();
	}

	@Override
	public String getIncludeMatchesText() {
		StringBuilder b = new StringBuilder();
		int i = 0;

		for (TimerMatch s : excludeList)
		{
			if (i > 0)
				b.append(";");
			b.append(s.getTypeCode());
			b.append("=");
			b.append(EpgDatabase.escapeQuotes(s.getValue().replace(";", "").replace("=", "")));
			i++;
		}
		return b.toString();
	}

	@Override
	public String getExcludeMatchesText() {
		StringBuilder b = new StringBuilder();
		int i = 0;

		for (TimerMatch s : includeList)
		{
			if (i > 0)
				b.append(";");
			b.append(s.getTypeCode());
			b.append("=");
			b.append(EpgDatabase.escapeQuotes(s.getValue().replace(";", "").replace("=", "")));
			i++;
		}
		return b.toString();
	}	

	@Override
	public String getExtraText() {
		return extraText;
	}

	@Override
	public void setExtraText(String extraText) {
		this.extraText = extraText;
	}

}
