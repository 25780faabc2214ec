/*
 * Starts or extends multi-selection when an autotimer row is long-pressed.
 */
package de.zenrotec.dreamepg.timer;

import android.view.View;

import de.zenrotec.dreamepg.autotimer.AutoTimer;

final class ItemLongClickListener implements View.OnLongClickListener {
	    private final AutoTimer item;
	    private final TimerListAdapter adapter;
	
	    ItemLongClickListener(TimerListAdapter adapter,AutoTimer item) {
		this.adapter = adapter;
		this.item = item;
	    }
	
	    @Override
	    public boolean onLongClick(View v) {
		// The boolean from toggleSelection tells Android whether the long press was consumed.
		return adapter.toggleSelection(v, item);
	    }
	}
