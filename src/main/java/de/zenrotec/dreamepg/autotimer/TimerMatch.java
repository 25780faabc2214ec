/*
 * Holds one auto timer match rule as a type name and a value, and maps the type to and from codes
 * 0 to 3.
 */
package de.zenrotec.dreamepg.autotimer;

public final class TimerMatch {

	public String type;
	public String group;
	public String value;
	public String flag;

	public String getValue() {
		if (value == null)
			return "";
		return value;
	}

	public int getTypeCode() {
		// Null or unknown types report 0, the same as title.
		if ("title".equals(type))
			return 0;
		else if ("description".equals(type))
			return 1;
		else if ("shortdescription".equals(type))
			return 2;
		else if ("dayofweek".equals(type))
			return 3;

		return 0;
	}

	public void setTypeFromText(String type) {
		try {
			// Codes outside 0 to 3 become title; non-numeric text leaves the type unchanged.
			int num = Integer.parseInt(type);
			if (num == 0)
				this.type = "title";
			else if (num == 1)
				this.type = "description";
			else if (num == 2)
				this.type = "shortdescription";
			else if (num == 3)
				this.type = "dayofweek";
			else
				this.type = "title";
		} catch (Exception e) {
			// ignore
		}
	}
}
