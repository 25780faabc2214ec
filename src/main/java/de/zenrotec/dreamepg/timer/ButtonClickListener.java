/*
 * Handles a tap on an autotimer row's detail button. With no selection active it opens the editor
 * for the bound item; otherwise it toggles that item's selection.
 */
package de.zenrotec.dreamepg.timer;

import android.view.View;

import de.zenrotec.dreamepg.autotimer.AutoTimer;

final class ButtonClickListener implements View.OnClickListener {
	    private final AutoTimer item;
	    private final TimerListAdapter adapter;
	    /**
	     * The whole row is what gets toggled, not the button that received the tap.
	     */
	    private final View itemView;
	
	    ButtonClickListener(TimerListAdapter adapter,AutoTimer item, View itemView) {
		this.adapter = adapter;
		this.item = item;
		this.itemView = itemView;
	    }
	
	    @Override
	    public void onClick(View v) {
		if (adapter.getSelectedEvents().size() == 0) {
		    adapter.clearSelection();
		    TimerFragment f = (TimerFragment) adapter.fragment;
		    if (f != null) {
			f.onActionDone();
			f.showAutoTimerEditor(adapter.activity,item, false, false);
		    }
		} else
		    adapter.toggleSelection(itemView, item);
	    }
	}
