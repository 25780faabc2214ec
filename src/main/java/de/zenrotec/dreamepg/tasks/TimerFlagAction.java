/*
 * Task holding an enabled flag, a recursive flag and a message, each returned by its own getter.
 */
package de.zenrotec.dreamepg.tasks;

public final class TimerFlagAction extends Task
{

	private       boolean enabled;
	private final boolean recursive;
	/**
	 * The null initializer is always replaced by the constructor's message2 argument, which
	 * getMessage returns.
	 */
	private       String  message2    = null;

	public TimerFlagAction(final String name, final TaskPriority priority, final boolean enabled, final String message2, final boolean recursive)
	{
		super(name, priority);
		this.enabled = enabled;
		this.message2 = message2;
		this.recursive = recursive;
	}

	public final boolean isEnabled()
	{
		return this.enabled;
	}


	public final boolean isRecursive()
	{
		return this.recursive;
	}


	public final String getMessage()
	{
		return this.message2;
	}
}
