/*
 * Holds a status text, a finished flag and three percentages parsed from strings. Each setter
 * removes percent signs and outer spaces, so " 45% " gives 45. Null or non-numeric input gives 0.
 */
package de.zenrotec.dreamepg.model;

public final class Progress {
	public String statusText;

	public int startPercent, currentPercent, endPercent;
	public boolean finished;

	public final void setStartPercent(String startPos) {
		try {
			this.startPercent = Integer.parseInt(startPos.replace("%", "").trim());
		} catch (Exception e) {
			this.startPercent = 0;
		}
	}

	public final void setCurrentPercent(String currentPos) {
		try {
			this.currentPercent = Integer.parseInt(currentPos.replace("%", "").trim());
		} catch (Exception e) {
			this.currentPercent = 0;
		}
	}

	public final void setEndPercent(String endPos) {
		try {
			this.endPercent = Integer.parseInt(endPos.replace("%", "").trim());
		} catch (Exception e) {
			this.endPercent = 0;
		}
	}
}
