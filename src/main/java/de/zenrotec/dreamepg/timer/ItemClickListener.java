/*
 * Handles a tap on a whole autotimer row. With nothing selected it opens that row's editor;
 * otherwise it toggles the row's selection.
 */
package de.zenrotec.dreamepg.timer;

import android.view.View;

import de.zenrotec.dreamepg.autotimer.AutoTimer;

final class ItemClickListener implements View.OnClickListener {
	    private final AutoTimer item;
	    private final TimerListAdapter adapter;
	
	    ItemClickListener(TimerListAdapter adapter,AutoTimer item) {
		this.adapter = adapter;
		this.item = item;
	    }
	
	    /**
	     * Here v is the row view this listener was set on, so the row itself is toggled.
	     */
	    @Override
	    public void onClick(View v) {
		if (adapter.getSelectedEvents().size() == 0) {
		    adapter.clearSelection();
		    TimerFragment f = (TimerFragment) adapter.fragment;
		    if (f != null) {
			f.onActionDone();
			f.showAutoTimerEditor(adapter.activity, item, false, false);
		    }
		} else
		    adapter.toggleSelection(v, item);
	    }
	}
