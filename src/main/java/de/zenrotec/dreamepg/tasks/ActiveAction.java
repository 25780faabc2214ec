/*
 * Task that holds only a name, a priority and an active flag, which starts true.
 */
package de.zenrotec.dreamepg.tasks;

public final class ActiveAction extends Task
{

	private boolean active = true;

	public ActiveAction(final String name, final TaskPriority priority)
	{
		super(name, priority);
	}
}
