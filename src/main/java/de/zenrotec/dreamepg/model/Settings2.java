/*
 * Holds a position, visibility, timer entries, a limit and flags for sorting, recursion and
 * compact mode, all set by the constructor. The given list is kept, not copied.
 */
package de.zenrotec.dreamepg.model;

import de.zenrotec.dreamepg.timer.TimerEntry;

import java.util.ArrayList;
import java.util.List;

public final class Settings2 {
	private int position = 0;
	private boolean visible = true;
	private final boolean recursive, sorted, compact;
	private final int limit;
	
	private List<TimerEntry> items = new ArrayList<TimerEntry>();

	public Settings2(int pos, boolean vis, List<TimerEntry> items, boolean isSorted, boolean isRecursive, int limit, boolean isCompact) {
		this.position = pos;
		this.visible = vis;
		this.items = items;
		this.sorted = isSorted;
		this.recursive = isRecursive;
		this.limit = limit;
		this.compact = isCompact;
	}
}
