/*
 * Task holding only the name and priority passed to Task.
 */
package de.zenrotec.dreamepg.tasks;

/**
 * Plain Task
 *
 */
public final class PlainAction extends Task
{

	public PlainAction(final String name, final TaskPriority priority)
	{
		super(name, priority);
	}
}
