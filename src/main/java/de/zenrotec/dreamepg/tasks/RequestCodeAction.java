/*
 * Task holding a title, a message and the request code 222, which getRequestCode returns; execute
 * does nothing.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

public final class RequestCodeAction extends Task
{
	public final int getRequestCode()
	{
		return this.requestCode;
	}


	private final String  title;
	private final String  message4;
	/**
	 * The field is final with an initializer, so every instance reports 222.
	 */
	final         int     requestCode = 222;
	private       boolean handled;

	public RequestCodeAction(final String name, final TaskPriority priority, final String title, final String message4)
	{
		super(name, priority);
		this.title = title;
		this.message4 = message4;
		// handled starts true for every instance.
		this.handled = true;
	}

	@Override
	public final void execute(final Activity activity)
	{
	}
}
