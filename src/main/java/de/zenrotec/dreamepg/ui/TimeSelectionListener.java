/*
 * Receives a picked time with its numeric id, or a neutral-button click.
 */
package de.zenrotec.dreamepg.ui;

import java.util.Date;

public interface TimeSelectionListener
{
	public void onTimeBuilt(Date time, int id);

	public void onNeutralClick();
}
