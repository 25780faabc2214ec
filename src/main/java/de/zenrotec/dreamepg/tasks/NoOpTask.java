/*
 * A named, prioritised task whose Context execute is empty and whose Activity execute is the
 * inherited empty one.
 */
package de.zenrotec.dreamepg.tasks;

import android.content.Context;

public final class NoOpTask extends Task {

	public NoOpTask(String name, TaskPriority priority) {
		super(name, priority);
	}

	@Override
	public final void execute(Context context) {
	}
}
