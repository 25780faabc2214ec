/*
 * Empty task built with a null name and a null priority.
 */
package de.zenrotec.dreamepg.tasks;

public final class FallbackAction extends Task
{
	protected FallbackAction()
	{
		super(null, null);
	}
}
