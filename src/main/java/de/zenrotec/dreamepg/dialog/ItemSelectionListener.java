/*
 * Callback that receives a list of timer matches with an integer position.
 */
package de.zenrotec.dreamepg.dialog;

import java.util.List;

import de.zenrotec.dreamepg.autotimer.TimerMatch;

public interface ItemSelectionListener {
	public void onItemsSelected(List<TimerMatch> items, int position);
}
