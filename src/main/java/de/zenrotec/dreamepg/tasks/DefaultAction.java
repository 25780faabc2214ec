/*
 * Empty task built with a null name and a null priority.
 */
package de.zenrotec.dreamepg.tasks;

/**
 * Default Action, empty
 *
 */
public final class DefaultAction extends Task
{
	protected DefaultAction()
	{
		super(null, null);
	}
}
