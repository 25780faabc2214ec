/*
 * Task holding only the name and priority passed to Task.
 */
package de.zenrotec.dreamepg.tasks;

public final class QuietAction extends Task
{

	public QuietAction(final String name, final TaskPriority priority)
	{
		super(name, priority);
	}
}
