/*
 * Task holding a source service and visible and retry flags; execute does nothing. The constructor
 * always sets dirty to false and bouquet to null.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.Service2;

public final class SilentAction extends Task
{
	private final Bouquet bouquet;

	final Service2 source;
	final boolean  dirty;
	final boolean  visible;
	final boolean  retry;

	public SilentAction(final String name, final TaskPriority priority, final Service2 source, final boolean visible, final boolean retry)
	{
		super(name, priority);
		this.source = source;
		this.dirty = false;
		this.bouquet = null;
		this.visible = visible;
		this.retry = retry;
	}

	@Override
	public final void execute(final Activity activity)
	{
	}
}
