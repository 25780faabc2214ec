/*
 * Builds AutoTimer objects from a timer document. When a timer element opens, its attributes are
 * copied into the current AutoTimer. Opening include, exclude and afterevent tags store their
 * attributes in fields, so that the matching closing tag can build a TimerMatch from them and from
 * the element text. Service references, bouquets and tags are taken from element text as their
 * tags close.
 */
package de.zenrotec.dreamepg.parser;

import org.xml.sax.Attributes;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.autotimer.AutoTimer;
import de.zenrotec.dreamepg.autotimer.TimerMatch;

public final class TimerXmlHandler extends BaseXmlHandler {

	/**
	 * Stored attributes last until the next element of the same kind overwrites them; each is null
	 * when the element lacked the attribute.
	 */
	private String whereAttr;
	private String afterTo;
	private String afterFrom;

	public TimerXmlHandler(String tagName) {
		super(tagName);
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// super runs first: when the item tag is timer, current is already the new AutoTimer when
		// its attributes are read.
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("timer"))
		{
			AutoTimer currentTimer = (AutoTimer)current;
			// Attributes are applied only while an AutoTimer exists.
			if (currentTimer != null)
			{
				// getValue returns null for an absent attribute, so each field or setter below may
				// receive null.
				currentTimer.label = attributes.getValue("id");
				currentTimer.setName(attributes.getValue("name"));
				currentTimer.setDescription(attributes.getValue("match"));
				currentTimer.setEnabledFromText(attributes.getValue("enabled"));
				currentTimer.setStartTime(attributes.getValue("after"));
				currentTimer.setEndTime(attributes.getValue("before"));
				currentTimer.setDurationLimit(attributes.getValue("counter"));
				currentTimer.folder = attributes.getValue("counterformat");
				currentTimer.encoding = attributes.getValue("encoding");
				currentTimer.setCategory(attributes.getValue("from"));
				currentTimer.tags = attributes.getValue("lsatactivation");
				currentTimer.setExtraText(attributes.getValue("lastbegin"));
				currentTimer.location = attributes.getValue("left");
				currentTimer.serviceRef = attributes.getValue("location");
				currentTimer.setOffsetFromText(attributes.getValue("maxduration"));
				currentTimer.setNameSpec(attributes.getValue("offset"));
				currentTimer.setActionFromText(attributes.getValue("overrideAlternatives"));
				currentTimer.caseMode = attributes.getValue("searchCase");
				currentTimer.searchType = attributes.getValue("searchType");
				// True only for exactly "yes"; an absent attribute or any other value gives false.
				currentTimer.forceNew = "yes".equals(attributes.getValue("series_labeling"));
				currentTimer.setDayFilter(attributes.getValue("to"));
				currentTimer.setSkipRunningFromText(attributes.getValue("vps_enabled"));

				// For each numeric attribute, a missing or empty value leaves the field unchanged,
				// and a non-number is caught and also leaves it unchanged. For example, "2" sets
				// priority to 2.
				try {
					String s = attributes.getValue("searchForDuplicateDescription");
					if (s != null && s.length() > 0)
					{
						currentTimer.priority = Integer.parseInt(s);
					}
				} catch (Exception e) {
				}
				try {
					String s = attributes.getValue("avoidDuplicateDescription");
					if (s != null && s.length() > 0)
					{
						currentTimer.matchMode = Integer.parseInt(s);
					}
				} catch (Exception e) {
				}

				try {
					String s = attributes.getValue("justplay");
					if (s != null && s.length() > 0)
					{
						// Example: "1" gives true, while "0" or "2" gives false.
						currentTimer.active = (Integer.parseInt(s) == 1);
					}
				} catch (Exception e) {
				}

				try {
					String s = attributes.getValue("setEndtime");
					if (s != null && s.length() > 0)
					{
						currentTimer.version = Integer.parseInt(s);

					}
				} catch (Exception e) {
				}

			}
		}
		else
			if (localName.equals("include") ||  localName.equals("exclude"))
			{
				// include and exclude share this one field, so each closing tag uses the where
				// value of the latest include or exclude opening tag.
				whereAttr = attributes.getValue("where");
			}
			else
				if (localName.equals("afterevent"))
				{
					// Kept for the closing afterevent tag, which builds its TimerMatch from them.
					afterTo = attributes.getValue("to");
					afterFrom = attributes.getValue("from");
				}
	}

	public void endElement(String uri, String localName, String qName)
	{
		AutoTimer currentTimer = (AutoTimer)current;
		if (currentTimer != null)
		{
			// serviceref and e2servicereference are handled alike. The check upper-cases the text,
			// so "from bouquet" in any letter case matches.
			if ("serviceref".equals(localName) || "e2servicereference".equals(localName))
			{
				// references containing "FROM BOUQUET" go to the same list as bouquets
				if (EpgManager.cleanControlChars(text) != null && EpgManager.cleanControlChars(text).toUpperCase().contains("FROM BOUQUET"))
				{
					currentTimer.getExcludeWords().add(EpgManager.cleanControlChars(text));
				}
				else
					currentTimer.getIncludeWords().add(EpgManager.cleanControlChars(text));
			}
			else
				if ("bouquet".equals(localName))
				{
					currentTimer.getExcludeWords().add(EpgManager.cleanControlChars(text));
				}
				else
					if ("include".equals(localName))
					{
						// The TimerMatch combines the where attribute stored at the opening tag
						// with the cleaned element text.
						TimerMatch tm = new TimerMatch();
						tm.type = whereAttr;
						tm.value = EpgManager.cleanControlChars(text);

						currentTimer.getExcludeMatches().add(tm);
					}
					else
						if ("exclude".equals(localName))
						{
							TimerMatch tm = new TimerMatch();
							tm.type = whereAttr;
							tm.value = EpgManager.cleanControlChars(text);

							currentTimer.getIncludeMatches().add(tm);
						}
						else
							if ("afterevent".equals(localName))
							{
								// flag and group come from the to and from attributes stored at
								// the afterevent opening tag.
								TimerMatch tm = new TimerMatch();
								tm.flag = afterTo;
								tm.group = afterFrom;
								tm.value = EpgManager.cleanControlChars(text);

								currentTimer.services.add(tm);
							}
							else
								if ("e2tags".equals(localName))
								{
									currentTimer.summary = EpgManager.cleanControlChars(text);
								}
		}
		// Called last so the timer reaches items only after its last child tags are handled.
		super.endElement(uri, localName, qName);
	}

	protected void createItem() {
		current = new AutoTimer();
	}

}
