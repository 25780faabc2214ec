package de.zenrotec.dreamepg.tasks;

/**
 * Task with no behaviour beyond the base name and priority.
 */
public final class SimpleTask extends Task {

	public SimpleTask(String name, TaskPriority priority) {
		super(name, priority);
	}

}
