/*
 * A task with only a name and priority, and no execute behaviour of its own.
 */
package de.zenrotec.dreamepg.tasks;

public final class PlainTask extends Task {

	public PlainTask(String name, TaskPriority priority) {
		super(name, priority);
	}
}
