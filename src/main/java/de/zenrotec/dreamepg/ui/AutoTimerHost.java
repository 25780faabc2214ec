/*
 * Callback interface with one method per picker button; each method gets requestCode so the host
 * can tell pickers apart.
 */
package de.zenrotec.dreamepg.ui;

import java.util.Date;

/**
 * Receives the buttons of a date picker. requestCode is the picker's numeric tag.
 */
public interface AutoTimerHost
{
	public void onDateSelected(Date date, int requestCode);

	public void onNeutralClick(int requestCode);

	public void onOtherClick(int requestCode);
}
