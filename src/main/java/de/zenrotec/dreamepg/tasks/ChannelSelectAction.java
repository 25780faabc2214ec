/*
 * Task that carries a DreamFragment, returned by getView2, and adds no behaviour of its own.
 */
package de.zenrotec.dreamepg.tasks;

import de.zenrotec.dreamepg.ui.DreamFragment;

public final class ChannelSelectAction extends Task
{

	private final DreamFragment view;

	public ChannelSelectAction(final String name, final TaskPriority priority, final DreamFragment view)
	{
		super(name, priority);
		this.view = view;
	}

	public final DreamFragment getView2()
	{
		return this.view;
	}
}
