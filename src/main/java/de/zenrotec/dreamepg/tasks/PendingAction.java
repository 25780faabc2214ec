/*
 * Task holding only the name and priority passed to Task.
 */
package de.zenrotec.dreamepg.tasks;

public final class PendingAction extends Task
{
	public PendingAction(final String name, final TaskPriority priority)
	{
		super(name, priority);
	}
}
